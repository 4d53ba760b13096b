/*
 * Checks SingleInstance on a temporary base directory. createLock opens a loopback ServerSocket
 * that a second SingleInstance on the same directory finds, reporting its port. A port recorded in
 * the PORT_FILE file counts as a running instance only while something still listens on it.
 */
package de.bravania.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

public class SingleInstanceTest {

	@Test
	public void secondInstanceFindsTheRunningOneUntilItShutsDown() throws Exception {
		File base = Files.createTempDirectory("singleinstance").toFile();
		SingleInstance running = new SingleInstance(base);
		assertFalse(running.isOtherInstanceRunning());
		// The lock socket must be bound to loopback only.
		ServerSocket ss = running.createLock();
		assertTrue(ss.getInetAddress().isLoopbackAddress());

		SingleInstance second = new SingleInstance(base);
		assertTrue(second.isOtherInstanceRunning());
		assertEquals(ss.getLocalPort(), second.getRemotePort());

		// After shutdown, the second instance finds no other instance and getRemotePort falls back
		// to -1.
		running.shutdown();
		assertFalse(second.isOtherInstanceRunning());
		assertEquals(-1, second.getRemotePort());
	}

	@Test
	public void stalePortFileMeansNoInstance() throws Exception {
		File base = Files.createTempDirectory("singleinstance").toFile();
		int port;
		// The socket is closed at once, leaving a port number on which nothing listens.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		Files.write(new File(base, SingleInstance.PORT_FILE).toPath(), String.valueOf(port).getBytes());
		assertFalse(new SingleInstance(base).isOtherInstanceRunning());
	}
}
