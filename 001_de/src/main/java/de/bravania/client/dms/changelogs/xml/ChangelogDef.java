/*
 * JAXB binding for one build's changelog. The build number and release date come from required XML
 * attributes and the entries from repeated child elements. With field access, JAXB reads and
 * writes the fields directly rather than through the accessors.
 */
package de.bravania.client.dms.changelogs.xml;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Die Änderungen eines Builds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "changelogDef", propOrder = { "entry" })
public class ChangelogDef {

	// Has no setter. getEntry creates the list lazily, so callers never get null and add entries
	// through the returned live list.
	@XmlElement(required = true)
	protected List<ChangelogentryDef> entry;
	@XmlAttribute(name = "build", required = true)
	@XmlSchemaType(name = "positiveInteger")
	protected BigInteger build;
	@XmlAttribute(name = "releaseDate", required = true)
	@XmlSchemaType(name = "date")
	protected XMLGregorianCalendar releaseDate;

	public List<ChangelogentryDef> getEntry() {
		if (entry == null) {
			entry = new ArrayList<ChangelogentryDef>();
		}
		return this.entry;
	}

	public BigInteger getBuild() {
		return build;
	}

	public void setBuild(BigInteger value) {
		this.build = value;
	}

	public XMLGregorianCalendar getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(XMLGregorianCalendar value) {
		this.releaseDate = value;
	}
}
