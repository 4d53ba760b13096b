/*
 * Covers several Utils helpers: phone number normalising, both through main and directly;
 * parseParameter, which turns a command line into a ParameterList; hexToBytes; and Version parsing
 * and formatting. It also checks that an unclosed quote and non-numeric version text are refused
 * with FormatException.
 */
package de.renvofen.commons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.renvofen.commons.parameter.Parameter;
import de.renvofen.commons.parameter.ParameterList;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void mainPrintsNormalisedPhoneNumber() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			// Called with no arguments, main is expected to print one fixed normalised number.
			Utils.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertEquals("+491234567890", out.toString().trim());
	}

	@Test
	public void normalizePhoneNumberRules() {
		// The expected results trace three prefixes. A single leading 0, as in "0171 / 123 456",
		// becomes +49 with the spaces and slash dropped, giving +49171123456. A leading 00 becomes
		// +, so "0043 123" gives +43123. An existing + is kept while the dash goes, so "+41-123"
		// gives +41123. An empty input stays empty.
		assertEquals("+49171123456", Utils.normalizePhoneNumber("0171 / 123 456"));
		assertEquals("+43123", Utils.normalizePhoneNumber("0043 123"));
		assertEquals("+41123", Utils.normalizePhoneNumber("+41-123"));
		assertEquals("", Utils.normalizePhoneNumber(""));
	}

	@Test
	public void parseParameterReadsNamedQuotedAndRepeatedValues() {
		// DATAEXPORT, the first word, is not a parameter. The single quotes keep the comma and
		// space inside one value, the repeated --value yields two entries in their order, and
		// --leer has no value.
		ParameterList params = Utils.parseParameter("DATAEXPORT --session 3 --name 'Kunde, Name' --value a --value b --leer");
		assertEquals("3", params.getParameterValue("session"));
		assertEquals("Kunde, Name", params.getParameter("name").getValue());
		Parameter[] values = params.getParameters("value");
		assertEquals(2, values.length);
		assertEquals("b", values[1].getValue());
		assertTrue(params.containsParameter("leer"));
		// A parameter given without a value counts as present, but its value is null.
		assertNull(params.getParameterValue("leer"));
		// notEmpty is true only when every named parameter has a value. "leer" has none, so the
		// first call gives false.
		assertFalse(params.notEmpty("session", "leer"));
		assertTrue(params.notEmpty("session", "name"));
		// Asking for a name that was never given returns null rather than throwing.
		assertNull(params.getParameter("fehlt"));
	}

	@Test(expected = FormatException.class)
	public void parseParameterRefusesUnclosedQuote() {
		Utils.parseParameter("X --name 'offen");
	}

	@Test
	public void hexToBytesReadsRegistryBinary() {
		// Each pair of hex digits becomes one byte, so "FF" becomes (byte) 0xff, which is -1.
		assertArrayEquals(new byte[] {0x0a, (byte) 0xff, 0x10}, Utils.hexToBytes("0AFF10"));
	}

	@Test
	public void versionRoundTrip() {
		assertEquals("2.0.0", Version.parseString("2.0.0").toString());
		// "16.0" has no patch part. After setBuild(1234), toString fills the patch with 0 and
		// prints all four parts, and parsing that text gives the build back.
		Version v = Version.parseString("16.0");
		assertEquals(16, v.getMajor());
		v.setBuild(1234);
		assertEquals("16.0.0.1234", v.toString());
		assertEquals(1234, Version.parseString(v.toString()).getBuild());
	}

	@Test(expected = FormatException.class)
	public void versionRefusesText() {
		Version.parseString("Word 2016");
	}
}
