package de.pridanex.api.comm.endpoint.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.bravania.stubs.server.StandinFileTransfer;
import de.bravania.stubs.server.StandinServer;
import de.pridanex.api.comm.CommunicationManager;
import de.pridanex.api.comm.endpoint.ConnectionState;
import de.pridanex.api.comm.endpoint.RequestRejectedException;
import de.pridanex.api.comm.endpoint.client.ClientCommEngine;
import de.pridanex.api.comm.endpoint.transfer.remotestation.InputDataSenderStream;
import de.pridanex.api.comm.endpoint.transfer.remotestation.OutputDataReceiverStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TransferChannelTest {

	private StandinServer server;
	private ClientCommEngine client;

	@Before
	public void setUp() throws Exception {
		System.setProperty("standin.update.port", "0"); // the stand-in's update listener on a free port
		// Port 0 and a fresh temporary folder give each test its own server.
		server = new StandinServer(0, Files.createTempDirectory("standin").toFile());
		server.start();
		client = CommunicationManager.createClientCommEngine("DMSClient");
		client.setTargetAddress("127.0.0.1", server.getPort());
		client.startEngine();
		// Waits up to 10 seconds for both the established connection and the transfer server
		// address. The assertion after the loop fails setUp if the address never arrives.
		long until = System.currentTimeMillis() + 10000;
		while ((client.getConnectionState() != ConnectionState.ESTABLISHED || client.getTransferServerAddress() == null)
				&& System.currentTimeMillis() < until) {
			Thread.sleep(20);
		}
		assertNotNull(client.getTransferServerAddress());
	}

	@After
	public void tearDown() {
		client.stopEngine();
		server.stop();
	}

	private byte[] roundTrip(String name, byte[] content) throws Exception {
		InputDataSenderStream upload = new InputDataSenderStream(new ByteArrayInputStream(content));
		// The name bytes give the path relative to the server's transfer folder, as the file check
		// below shows.
		client.requestUpload(upload, StandinFileTransfer.ID, name.getBytes(StandardCharsets.UTF_8));
		// Each wait allows 20 seconds; false means either a timeout or a non-zero end code.
		assertTrue("upload", upload.awaitEnd(20000));
		assertArrayEquals(content, Files.readAllBytes(new File(server.getTransferDir(), name).toPath()));

		ByteArrayOutputStream target = new ByteArrayOutputStream();
		// The download is collected in memory, and the caller compares the returned bytes with the
		// uploaded ones.
		OutputDataReceiverStream download = new OutputDataReceiverStream(target);
		client.requestDownload(download, StandinFileTransfer.ID, name.getBytes(StandardCharsets.UTF_8));
		assertTrue("download", download.awaitEnd(20000));
		return target.toByteArray();
	}

	@Test
	public void fileUploadedAndDownloadedByteForByte() throws Exception {
		// several packets of 40 KiB (MTU) and a short last one
		byte[] content = new byte[3 * 40 * 1024 + 123];
		// A fixed seed gives the same 123003 bytes on every run, and the name includes a
		// subfolder.
		new Random(7).nextBytes(content);
		assertArrayEquals(content, roundTrip("sub/daten.bin", content));
		// empty file: no data block at all
		assertArrayEquals(new byte[0], roundTrip("leer.txt", new byte[0]));
	}

	@Test
	public void downloadWhoseTargetFailsOnCloseIsNotComplete() throws Exception {
		Files.write(new File(server.getTransferDir(), "c.txt").toPath(), new byte[] { 1, 2, 3 });
		// close always throws, so transferFinished records PROTOCOL_ERROR instead of 0 even though
		// all three bytes were written.
		OutputDataReceiverStream download = new OutputDataReceiverStream(new BufferedOutputStream(new ByteArrayOutputStream()) {
			@Override
			public void close() throws IOException {
				throw new IOException("Datenträger voll");
			}
		});
		client.requestDownload(download, StandinFileTransfer.ID, "c.txt".getBytes(StandardCharsets.UTF_8));
		assertFalse(download.awaitEnd(20000));
		assertEquals(RemoteException.PROTOCOL_ERROR, download.getErrorCode());
	}

	@Test
	public void missingFileAndPathOutsideFolderAreRejected() throws Exception {
		try {
			// A missing file is refused when the request is made, and the message must name the
			// file.
			client.requestDownload(new OutputDataReceiverStream(new ByteArrayOutputStream()), StandinFileTransfer.ID,
					"fehlt.bin".getBytes(StandardCharsets.UTF_8));
			fail();
		} catch (RequestRejectedException e) {
			assertTrue(e.getMessage().contains("fehlt.bin"));
		}
		try {
			// A name that climbs out of the transfer folder must be refused, and nothing may
			// appear in the server's data folder.
			client.requestUpload(new InputDataSenderStream(new ByteArrayInputStream(new byte[1])), StandinFileTransfer.ID,
					"../draussen.bin".getBytes(StandardCharsets.UTF_8));
			fail();
		} catch (RequestRejectedException e) {
			assertEquals(false, new File(server.getDataDir(), "draussen.bin").exists());
		}
	}
}
