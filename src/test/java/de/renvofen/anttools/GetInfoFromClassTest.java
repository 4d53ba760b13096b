/*
 * Redirects System.out, runs GetInfoFromClass.main with "version" and this class's name, and
 * expects the printed text to be exactly 3.1.4, the value of the VERSION field below.
 */
package de.renvofen.anttools;

import static org.junit.Assert.assertEquals;

import de.renvofen.commons.Version;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class GetInfoFromClassTest {

	public static final Version VERSION = Version.parseString("3.1.4");

	@Test
	public void printsTheStaticVersionOfAClass() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			GetInfoFromClass.main(new String[] {"version", GetInfoFromClassTest.class.getName()});
		} finally {
			// Restoring System.out in finally keeps later tests from writing into this buffer even
			// when main throws.
			System.setOut(old);
		}
		assertEquals("3.1.4", out.toString().trim());
	}
}
