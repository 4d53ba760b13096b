package de.bravania.client.comm.generic.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.bravania.client.Client;
import de.bravania.client.CobolEnvironmentType;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.server.service.GenericServiceProxy;
import de.bravania.stubs.server.StandinServer;
import de.pridanex.api.comm.CommunicationManager;
import de.pridanex.api.comm.endpoint.ConnectionState;
import de.pridanex.api.comm.endpoint.client.ClientCommEngine;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A support mail with an attachment lands in the server stand-in's outbox. */
public class MailServerImplTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StandinServer server;
	private ClientCommEngine commEngine;

	@After
	public void tearDown() {
		if (commEngine != null) commEngine.stopEngine();
		if (server != null) server.stop();
	}

	@Test
	public void mailWithAttachmentIsWrittenToTheOutbox() throws Exception {
		File standin = tmp.newFolder("standin");
		server = new StandinServer(0, standin);
		server.start();
		commEngine = CommunicationManager.createClientCommEngine("DMSClient");
		commEngine.setTargetAddress("127.0.0.1", server.getPort());
		commEngine.startEngine();
		long until = System.currentTimeMillis() + 10000;
		while (commEngine.getConnectionState() != ConnectionState.ESTABLISHED && System.currentTimeMillis() < until)
			Thread.sleep(20);
		File base = tmp.newFolder("dms");
		File config = new File(base, "iscobol.properties");
		Files.write(config.toPath(), new byte[0]);
		DMSEnvironment env = new DMSEnvironment(CobolEnvironmentType.ISCobol, base, config);
		Client client = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] { Client.class },
				(proxy, method, args) -> "getDMSEnvironment".equals(method.getName()) ? env : null);
		File screenshot = tmp.newFile("screenshot.png");
		Files.write(screenshot.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });

		MailServer mailServer = new MailServerImpl(client, new GenericServiceProxy(client, commEngine));
		mailServer.sendMail("kunde@example.com", "support@vendor.example", "Support-Anfrage [Fehler]: Drucker",
				"Ich möchte einen Fehler melden", new Attachment[] { new Attachment(screenshot, "screenshot-0.png") });

		File[] outbox = new File(standin, "outbox/mail").listFiles();
		assertEquals(1, outbox.length);
		String eml = new String(Files.readAllBytes(outbox[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(eml, eml.contains("To: support@vendor.example"));
		assertTrue(eml, eml.contains("Subject: Support-Anfrage [Fehler]: Drucker"));
		assertTrue(eml, eml.contains(Base64.getEncoder().encodeToString("Ich möchte einen Fehler melden".getBytes(StandardCharsets.UTF_8))));
		assertTrue(eml, eml.contains("filename=\"screenshot-0.png\""));
		assertTrue(eml, eml.contains(Base64.getEncoder().encodeToString(Files.readAllBytes(screenshot.toPath()))));
		assertEquals("die temporären Kopien der Anhänge sind weg", 0, env.getTmpPath().list().length);
	}
}
