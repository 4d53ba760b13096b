/*
 * Sets one value of each supported type in a PropertiesConfig, passes its Properties through the
 * text form of store and load, and reads everything back through a new PropertiesConfig. The
 * second test covers the other cases. Missing keys give null, false or the given default, and text
 * that cannot be parsed falls back to the default. Setting null removes the key. A byte array
 * saved with one password cannot be read with another.
 */
package de.renvofen.commons.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.renvofen.commons.crypt.CrypterException;

import java.awt.Dimension;
import java.awt.Point;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import org.junit.Test;

public class PropertiesConfigTest {

	private static final char[] PASSWORD = "test-passwort".toCharArray();

	@Test
	public void valuesRoundTripThroughStoredProperties() throws Exception {
		PropertiesConfig config = new PropertiesConfig();
		config.setString("mail.sender", "a@b.de");
		config.setInteger("db.port", 5432);
		config.setLong("keepalive.interval", 60000L);
		config.setBoolean("db.enabled", true);
		config.setIntArray("httpserver.ports", new int[] { 37269, 37270 });
		// 9999999999 is larger than any int, so long arrays must not pass through int at any step.
		config.setLongArray("filter", new long[] { 1L, 9999999999L });
		config.setStringArray("customer.mail", new String[] { "x@y.de", "a,b@c.de" });
		config.setDimension("size", new Dimension(650, 380));
		config.setPoint("position", new Point(-10, 20));
		config.setByteArray("db.pass", "geheim".getBytes("UTF-8"), PASSWORD);
		config.setString(2, "company[{company}].efa.login", "efa2");

		StringWriter stored = new StringWriter();
		// Going through store and load means every value must survive as escaped text, not only as
		// an object held in memory.
		config.getProperties().store(stored, null);
		Properties loaded = new Properties();
		loaded.load(new StringReader(stored.toString()));
		PropertiesConfig read = new PropertiesConfig(loaded);

		assertEquals("a@b.de", read.getString("mail.sender"));
		assertEquals(Integer.valueOf(5432), read.getInteger("db.port"));
		assertEquals(Long.valueOf(60000L), read.getLong("keepalive.interval"));
		assertTrue(read.getBoolean("db.enabled"));
		assertArrayEquals(new int[] { 37269, 37270 }, read.getIntArray("httpserver.ports"));
		assertArrayEquals(new long[] { 1L, 9999999999L }, read.getLongArray("filter"));
		assertArrayEquals(new String[] { "x@y.de", "a,b@c.de" }, read.getStringArray("customer.mail"));
		assertEquals(new Dimension(650, 380), read.getDimension("size", null));
		assertEquals(new Point(-10, 20), read.getPoint("position"));
		assertEquals("geheim", new String(read.getByteArray("db.pass", PASSWORD), "UTF-8"));
		assertEquals("efa2", read.getString("company[2].efa.login"));
		assertFalse(loaded.getProperty("db.pass").contains("geheim"));
	}

	@Test
	public void missingUnreadableAndDeletedValues() throws Exception {
		PropertiesConfig config = new PropertiesConfig();
		assertNull(config.getInteger("x"));
		assertEquals(7, config.getInteger("x", 7));
		// Without a default, a missing boolean reads as false.
		assertFalse(config.getBoolean("x"));
		assertTrue(config.getBoolean("x", true));
		assertNull(config.getPoint("x"));
		assertEquals(new Dimension(1, 2), config.getDimension("x", new Dimension(1, 2)));
		assertNull(config.getByteArray("x", PASSWORD));

		config.setString("x", "kein int");
		// "kein int" cannot be parsed, so getInteger returns the default 3 instead of throwing.
		assertEquals(3, config.getInteger("x", 3));
		// Setting null deletes the key altogether, so isNotEmpty turns false as well.
		config.setString("x", null);
		assertFalse(config.getProperties().containsKey("x"));
		assertFalse(config.isNotEmpty("x"));

		config.setByteArray("pw", new byte[] { 1, 2, 3 }, PASSWORD);
		// The wrong password must make getByteArray throw CrypterException rather than return
		// bytes.
		try {
			config.getByteArray("pw", "falsch".toCharArray());
			fail("mit falschem Passwort entschluesselt");
		} catch (CrypterException expected) {
		}
	}
}
