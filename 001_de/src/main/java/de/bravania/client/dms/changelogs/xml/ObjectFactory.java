/*
 * JAXB registry that creates the three changelog types and maps the root element name changelogs,
 * in no namespace, to ChangelogsDef.
 */
package de.bravania.client.dms.changelogs.xml;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * JAXB-Registry der changelog.dat (Wurzelelement &lt;changelogs&gt;).
 */
@XmlRegistry
public class ObjectFactory {

	private static final QName _Changelogs_QNAME = new QName("", "changelogs");

	public ObjectFactory() {
	}

	public ChangelogsDef createChangelogsDef() {
		return new ChangelogsDef();
	}

	public ChangelogDef createChangelogDef() {
		return new ChangelogDef();
	}

	public ChangelogentryDef createChangelogentryDef() {
		return new ChangelogentryDef();
	}

	@XmlElementDecl(namespace = "", name = "changelogs")
	public JAXBElement<ChangelogsDef> createChangelogs(ChangelogsDef value) {
		return new JAXBElement<ChangelogsDef>(_Changelogs_QNAME, ChangelogsDef.class, null, value);
	}
}
