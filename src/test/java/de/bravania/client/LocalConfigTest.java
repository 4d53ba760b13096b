/*
 * Checks LocalConfig in two modes: synchronous, where each set or delete reaches the XML file at
 * once, and asynchronous, where nothing is written until save(). Each check rereads the file
 * through a fresh instance.
 */
package de.bravania.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LocalConfigTest {

	@Test
	public void synchronousConfigWritesEveryChangeAndKeepsDefaultsOutOfTheFile() throws Exception {
		// The sub folder does not exist yet, so the first synchronous write has to create it.
		File file = new File(Files.createTempDirectory("cfg").toFile(), "sub/config.xml");
		LocalConfig config = new LocalConfig(file, "Test");
		config.setSynchronous(true);
		config.setProperty("client.uuid", "u-1");
		config.setBoolean("client.running", true);
		// The port was never set, so 37271 comes from the built-in defaults.
		assertEquals(Integer.valueOf(37271), Integer.valueOf(config.getProperty("comm.server.endpoint.serverPort")));

		LocalConfig reread = new LocalConfig(file, "Test");
		assertEquals("u-1", reread.getProperty("client.uuid"));
		assertEquals("x", reread.getProperty("missing", "x"));
		assertEquals(10, reread.getInteger("message.auto-idle.after").intValue());
		// Defaults such as the auto-idle value 10 are served on read but are not written to the
		// file.
		assertFalse(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("message.auto-idle.after"));

		// Setting null removes the key, just as delete does.
		config.setProperty("client.uuid", null);
		config.delete("client.running");
		reread = new LocalConfig(file, "Test");
		assertNull(reread.getProperty("client.uuid"));
		assertFalse(reread.getBoolean("client.running"));
	}

	@Test
	public void asynchronousConfigWritesOnlyOnSave() throws Exception {
		File file = new File(Files.createTempDirectory("cfg").toFile(), "config.xml");
		LocalConfig config = new LocalConfig(file, "Test");
		config.setString("a", "1");
		assertFalse(file.exists());
		config.save();
		assertEquals("1", new LocalConfig(file, "Test").getString("a"));
	}
}
