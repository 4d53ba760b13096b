/*
 * Checks that SMSSender.normalizeNumber brings German mobile numbers written with slashes,
 * brackets or spaces into the +49 form. Landline, foreign, malformed or empty input throws
 * MobileNumberFormatException.
 */
package de.bravania.client.tools.smsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SMSSenderTest {

	/**
	 * Passes only if normalizeNumber throws for the number.
	 */
	private static void refused(String number) {
		try {
			SMSSender.normalizeNumber(number);
			fail(number + " is no German mobile number");
		} catch (MobileNumberFormatException expected) {
		}
	}

	@Test
	public void acceptsOnlyGermanMobileNumbers() throws Exception {
		assertEquals("+49 171 1234567", SMSSender.normalizeNumber("0171/1234567"));
		assertEquals("+49 171 1234567", SMSSender.normalizeNumber("+49 (171) 123 45 67"));
		refused("030 12345678");     // Festnetz
		refused("+43 664 1234567");  // österreichische Mobilnummer
		refused("0171-12a");         // fehlerhaft
		refused("");
	}
}
