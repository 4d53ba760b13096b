/*
 * Reads CSV through CSVDriver, from an ISO-8859-1 temporary file and from a StringReader. It
 * checks header names, quoting, 1-based typed getters and the two kinds of error: ParserException,
 * with a line number, for a quote that is never closed, and ValueFormatException for text read as
 * an int.
 */
package de.renvofen.csv.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.renvofen.csv.driver.parser.ParserException;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Test;

public class CSVDriverTest {

	@Test
	public void readsQuotedSemicolonSeparatedIso88591FileWithHeader() throws Exception {
		File file = File.createTempFile("csvdriver", ".csv");
		file.deleteOnExit();
		// The rows test different cases. The first quotes every field, with a separator inside one
		// field and doubled quotes standing for a single quote. The second has a quoted field that
		// spans a CRLF. The third has only two of the three columns.
		String content = "\"Kdnr\";\"Name\";\"Bemerkung\"\r\n"
				+ "\"1001\";\"Müller; Jörg\";\"sagt \"\"Grüß Gott\"\"\"\r\n"
				+ "1002;Weiß;\"zwei\r\nZeilen\"\r\n"
				+ "1003;Groß\r\n";
		// Written as ISO-8859-1, each umlaut and ß is one byte, and the reader on the next line is
		// given the same charset.
		Files.write(file.toPath(), content.getBytes(Charset.forName("ISO-8859-1")));

		CSVReader reader = new CSVDriver(file, '"', ';', true, "ISO-8859-1").start();
		CSVMetaData meta = reader.getCSVMetaData();
		assertEquals(3, meta.getColumnCount());
		// Column numbers start at 1, so column 3 is the third header, Bemerkung.
		assertEquals("Bemerkung", meta.getColumnNameFor(3));

		assertTrue(reader.next());
		assertEquals(1001, reader.getInt(1));
		assertEquals("Müller; Jörg", reader.getString(2));
		assertEquals("sagt \"Grüß Gott\"", reader.getString("Bemerkung"));
		assertTrue(reader.next());
		assertEquals("Weiß", reader.getString(2));
		assertEquals("zwei\r\nZeilen", reader.getString(3));
		assertTrue(reader.next());
		assertEquals("Groß", reader.getString(2));
		// A column missing from a row reads as an empty string.
		assertEquals("", reader.getString(3));
		assertFalse(reader.next());
		reader.close();
	}

	@Test
	public void unclosedQuoteIsAParserError() throws Exception {
		CSVReader reader = new CSVDriver(new StringReader("a;b\n1;\"offen\n2;3\n"), '"', ';', true).start();
		try {
			reader.next();
			fail("ParserException erwartet");
		} catch (ParserException e) {
			assertEquals(4, e.getLineNumber());
		}
	}

	@Test(expected = ValueFormatException.class)
	public void textInNumberColumnIsAValueFormatError() throws Exception {
		// Both rows, x and abc, are text, so getInt(1) must throw ValueFormatException whichever
		// row next() delivers first.
		CSVReader reader = new CSVDriver(new StringReader("x\nabc\n"), '"', ';', false).start();
		reader.next();
		reader.getInt(1);
	}
}
