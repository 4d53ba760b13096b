/*
 * Checks DataTransferer against a StandinServer. A raw ClientCommEngine connects, and a proxy
 * Client exposes a DMSEnvironment rooted in a temp folder. Files are then sent to the server's
 * transfer folder. One test sends a 200 KiB random file and a nested folder with delete-on-finish;
 * the other checks that a missing entry aborts the transfer before anything reaches the server.
 */
package de.bravania.client.server.datatransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.bravania.client.Client;
import de.bravania.client.CobolEnvironmentType;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.stubs.server.StandinServer;
import de.pridanex.api.comm.CommunicationManager;
import de.pridanex.api.comm.endpoint.ConnectionState;
import de.pridanex.api.comm.endpoint.client.ClientCommEngine;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Files under the DMS folder go to the server stand-in's transfer folder, keeping their relative paths. */
public class DataTransfererTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StandinServer server;
	private ClientCommEngine commEngine;

	@After
	public void tearDown() {
		// Both fields may still be null if connectedTransferer failed early.
		if (commEngine != null) commEngine.stopEngine();
		if (server != null) server.stop();
	}

	private DataTransferer connectedTransferer(File dmsBase) throws Exception {
		server = new StandinServer(0, tmp.newFolder("standin"));
		server.start();
		commEngine = CommunicationManager.createClientCommEngine("DMSClient");
		commEngine.setTargetAddress("127.0.0.1", server.getPort());
		commEngine.startEngine();
		// Polls every 20 ms for up to 10 seconds until the connection is established and the
		// server has sent its transfer address; a timeout throws nothing, and the asserts that
		// follow fail instead.
		long until = System.currentTimeMillis() + 10000;
		while ((commEngine.getConnectionState() != ConnectionState.ESTABLISHED || commEngine.getTransferServerAddress() == null)
				&& System.currentTimeMillis() < until)
			Thread.sleep(20);
		File config = new File(dmsBase, "iscobol.properties");
		// The environment is given an empty properties file, which is created here so it exists.
		Files.write(config.toPath(), new byte[0]);
		DMSEnvironment env = new DMSEnvironment(CobolEnvironmentType.ISCobol, dmsBase, config);
		Client client = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] { Client.class },
				(proxy, method, args) -> "getDMSEnvironment".equals(method.getName()) ? env : null);
		return new DataTransferer(client, commEngine, null);
	}

	@Test
	public void sendsFilesAndFoldersWithTheirPathsRelativeToTheDmsFolder() throws Exception {
		File base = tmp.newFolder("dms");
		// 200 KiB of random bytes from the fixed seed 1, so every run sends the same content.
		byte[] big = new byte[200 * 1024];
		new Random(1).nextBytes(big);
		new File(base, "daten").mkdirs();
		Files.write(new File(base, "daten/kunden.dat").toPath(), big);
		new File(base, "formulare/sub").mkdirs();
		Files.write(new File(base, "formulare/sub/b.txt").toPath(), "B".getBytes());

		DataTransferer transferer = connectedTransferer(base);
		// A path relative to the DMS folder is accepted, and so is the absolute path of a folder,
		// which is sent with its subfolders so formulare/sub/b.txt keeps its relative path.
		transferer.addFile("daten/kunden.dat");
		transferer.addFile(new File(base, "formulare").getAbsolutePath());
		transferer.setDeleteOnFinish(true);
		transferer.startTransfer();

		assertArrayEquals(big, Files.readAllBytes(new File(server.getTransferDir(), "daten/kunden.dat").toPath()));
		assertArrayEquals("B".getBytes(), Files.readAllBytes(new File(server.getTransferDir(), "formulare/sub/b.txt").toPath()));
		// With delete-on-finish set, the source file is gone after a successful transfer.
		assertFalse(new File(base, "daten/kunden.dat").exists());
	}

	@Test
	public void missingFileIsRefusedBeforeAnythingIsSent() throws Exception {
		File base = tmp.newFolder("dms");
		Files.write(new File(base, "da.txt").toPath(), "x".getBytes());
		DataTransferer transferer = connectedTransferer(base);
		transferer.addFile("da.txt");
		// The missing file comes after an existing one, so the test shows the whole batch is
		// checked before sending starts.
		transferer.addFile("fehlt.txt");
		try {
			transferer.startTransfer();
			fail("fehlende Datei muss abgelehnt werden");
		} catch (TransferException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("fehlt.txt"));
		}
		// The transfer folder stays empty, so not even da.txt was sent.
		assertEquals(0, server.getTransferDir().list().length);
	}
}
