/*
 * Parses a changelog XML document into the JAXB classes, writes it out again with the same
 * context, and checks that both reads give the same content. assertContent holds the expectations
 * for both passes.
 */
package de.bravania.client.dms.changelogs.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

public class ChangelogXmlTest {

	/**
	 * Two changelogs, newest first; the bugfix entry has no content element.
	 */
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<changelogs>\n"
			+ "  <changelog build=\"4712\" releaseDate=\"2026-11-20\">\n"
			+ "    <entry type=\"feature\"><log>Neue Auswertung</log><content>Zeile 1\nZeile 2</content></entry>\n"
			+ "    <entry type=\"bugfix\"><log>Absturz behoben</log></entry>\n"
			+ "  </changelog>\n"
			+ "  <changelog build=\"4711\" releaseDate=\"2026-10-01\">\n"
			+ "    <entry type=\"change\"><log>Geänderte Maske</log></entry>\n"
			+ "  </changelog>\n"
			+ "</changelogs>\n";

	@SuppressWarnings("unchecked")
	private static ChangelogsDef read(JAXBContext jaxb, String xml) throws JAXBException {
		Unmarshaller unmarshaller = jaxb.createUnmarshaller();
		// The root comes back as a JAXBElement wrapping ChangelogsDef, so getValue() unwraps it.
		return ((JAXBElement<ChangelogsDef>) unmarshaller.unmarshal(new StreamSource(new StringReader(xml)))).getValue();
	}

	private static void assertContent(ChangelogsDef changelogs) {
		assertEquals(2, changelogs.getChangelog().size());
		ChangelogDef newest = changelogs.getChangelog().get(0);
		assertEquals(BigInteger.valueOf(4712), newest.getBuild());
		assertEquals(2026, newest.getReleaseDate().getYear());
		// The release date's month counts from 1, so 2026-11-20 gives 11.
		assertEquals(11, newest.getReleaseDate().getMonth());
		assertEquals(20, newest.getReleaseDate().getDay());
		assertEquals(2, newest.getEntry().size());
		assertEquals(EntryType.FEATURE, newest.getEntry().get(0).getType());
		assertEquals("Neue Auswertung", newest.getEntry().get(0).getLog());
		assertEquals("Zeile 1\nZeile 2", newest.getEntry().get(0).getContent());
		assertEquals(EntryType.BUGFIX, newest.getEntry().get(1).getType());
		// A missing content element reads as null.
		assertNull(newest.getEntry().get(1).getContent());
		ChangelogDef older = changelogs.getChangelog().get(1);
		assertEquals(BigInteger.valueOf(4711), older.getBuild());
		assertEquals(EntryType.CHANGE, older.getEntry().get(0).getType());
		assertEquals("Geänderte Maske", older.getEntry().get(0).getLog());
	}

	@Test
	public void changelogXmlRoundTripsThroughTheJaxbClasses() throws JAXBException {
		JAXBContext jaxb = JAXBContext.newInstance(ObjectFactory.class);
		ChangelogsDef changelogs = read(jaxb, XML);
		assertContent(changelogs);

		Marshaller marshaller = jaxb.createMarshaller();
		StringWriter written = new StringWriter();
		// ChangelogsDef is wrapped through createChangelogs because the marshaller needs the root
		// element name that the wrapper carries.
		marshaller.marshal(new ObjectFactory().createChangelogs(changelogs), written);

		// The second read must pass the same assertions, so nothing was lost in writing.
		assertContent(read(jaxb, written.toString()));
	}
}
