/*
 * JAXB binding for one changelog entry. The type comes from a required attribute, followed by a
 * required log element and an optional content element, in the order fixed by propOrder.
 */
package de.bravania.client.dms.changelogs.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Eine Änderung: Art, Kurzbeschreibung und optionaler Text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "changelogentryDef", propOrder = { "log", "content" })
public class ChangelogentryDef {

	@XmlElement(required = true)
	protected String log;
	// Not marked required, so this stays null when the element is absent and readers have to check
	// for that.
	protected String content;
	@XmlAttribute(name = "type", required = true)
	protected EntryType type;

	public String getLog() {
		return log;
	}

	public void setLog(String value) {
		this.log = value;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String value) {
		this.content = value;
	}

	public EntryType getType() {
		return type;
	}

	public void setType(EntryType value) {
		this.type = value;
	}
}
