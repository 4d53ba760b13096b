/*
 * JAXB binding for the root element: a list of per-build changelogs with no setter, created lazily
 * so it is never null and is changed in place.
 */
package de.bravania.client.dms.changelogs.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wurzel der changelog.dat: die Changelogs der Builds, neuester zuerst.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "changelogsDef", propOrder = { "changelog" })
public class ChangelogsDef {

	@XmlElement(required = true)
	protected List<ChangelogDef> changelog;

	// A document without changelog elements yields an empty list.
	public List<ChangelogDef> getChangelog() {
		if (changelog == null) {
			changelog = new ArrayList<ChangelogDef>();
		}
		return this.changelog;
	}
}
