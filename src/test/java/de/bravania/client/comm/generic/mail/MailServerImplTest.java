package de.bravania.client.comm.generic.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.bravania.client.Client;
import de.bravania.client.CobolEnvironmentType;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.tools.CalendarException;
import de.bravania.client.dms.tools.DMSTools;
import de.bravania.client.server.service.GenericServiceProxy;
import de.bravania.stubs.server.StandinServer;
import de.pridanex.api.comm.CommunicationManager;
import de.pridanex.api.comm.endpoint.ConnectionState;
import de.pridanex.api.comm.endpoint.client.ClientCommEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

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

	private File standin;
	private DMSEnvironment env;

	private MailServer connect() throws Exception {
		standin = tmp.newFolder("standin");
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
		// The environment is built over an existing configuration file; an empty one is enough
		// here.
		Files.write(config.toPath(), new byte[0]);
		env = new DMSEnvironment(CobolEnvironmentType.ISCobol, base, config);
		// The proxy answers getDMSEnvironment with env and every other Client method with null.
		Client client = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] { Client.class },
				(proxy, method, args) -> "getDMSEnvironment".equals(method.getName()) ? env : null);
		return new MailServerImpl(client, new GenericServiceProxy(client, commEngine));
	}

	/**
	 * Walks the MIME tree depth first and returns the first text/plain body, or null when there is
	 * none.
	 */
	private static String plainText(Part part) throws Exception {
		if (part.isMimeType("text/plain")) return (String) part.getContent();
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				String text = plainText(multipart.getBodyPart(i));
				if (text != null) return text;
			}
		}
		return null;
	}

	private String outboxMail() throws Exception {
		File[] outbox = new File(standin, "outbox/mail").listFiles();
		assertEquals(1, outbox.length);
		return new String(Files.readAllBytes(outbox[0].toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void mailWithAttachmentIsWrittenToTheOutbox() throws Exception {
		MailServer mailServer = connect();
		File screenshot = tmp.newFile("screenshot.png");
		Files.write(screenshot.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });

		mailServer.sendMail("kunde@example.com", "support@vendor.example", "Support-Anfrage [Fehler]: Drucker",
				"Ich möchte einen Fehler melden", new Attachment[] { new Attachment(screenshot, "screenshot-0.png") });

		String eml = outboxMail();
		assertTrue(eml, eml.contains("To: support@vendor.example"));
		assertTrue(eml, eml.contains("Subject: Support-Anfrage [Fehler]: Drucker"));
		// The body contains an umlaut, so it is checked as the Base64 of its UTF-8 bytes rather
		// than as plain text.
		assertTrue(eml, eml.contains(Base64.getEncoder().encodeToString("Ich möchte einen Fehler melden".getBytes(StandardCharsets.UTF_8))));
		assertTrue(eml, eml.contains("filename=\"screenshot-0.png\""));
		assertTrue(eml, eml.contains(Base64.getEncoder().encodeToString(Files.readAllBytes(screenshot.toPath()))));
		// The attachment is copied into the environment's TMP path for sending, and that path must
		// be empty again afterwards.
		assertEquals("die temporären Kopien der Anhänge sind weg", 0, env.getTmpPath().list().length);
	}

	/** SENDICALBYMAIL: a moved appointment goes out with the text templates and the .ics; a move without uid is refused. */
	@Test
	public void movedAppointmentIsMailedWithItsCalendar() throws Exception {
		MailServer mailServer = connect();
		Date start = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-14 09:00");
		Date before = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-11 14:00");
		// Passing a previous date marks the appointment as moved; without a uid, that call is
		// refused with CalendarException.
		try {
			DMSTools.sendCalendarByMail(mailServer, DMSTools.CalendarMethod.PUBLISH, null, 1, "Inspektion", "Bitte Schein mitbringen",
					start, before, 3600, "Werkstatt", "Max Mustermann", "max@autohaus.example", "Hans Meier", "hans@example.org");
			fail("Verschiebung ohne uid angenommen");
		} catch (CalendarException expected) {
		}
		// With the uid termin-7, the same call goes through and returns that uid.
		String uid = DMSTools.sendCalendarByMail(mailServer, DMSTools.CalendarMethod.PUBLISH, "termin-7", 1, "Inspektion",
				"Bitte Schein mitbringen", start, before, 3600, "Werkstatt", "Max Mustermann", "max@autohaus.example", "Hans Meier",
				"hans@example.org");
		assertEquals("termin-7", uid);
		String eml = outboxMail();
		assertTrue(eml, eml.contains("Subject: Verschoben: Inspektion"));
		assertTrue(eml, eml.contains("name=\"Servicetermin.ics\""));
		String text = plainText(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(eml.getBytes(StandardCharsets.UTF_8))));
		// The day and month may be written out in any form, hence the [^\n]* between them; only
		// the year and the time are fixed.
		assertTrue(text, text.matches("(?s).*Bisheriger Termin: [^\\n]*11[^\\n]*2026, 14:00 Uhr.*"));
		// A duration of 3600 seconds from 09:00 gives the end time 10:00.
		assertTrue(text, text.matches("(?s).*\\nTermin: [^\\n]*14[^\\n]*2026, 09:00 - 10:00.*"));
	}
}
