/*
 * Checks that a MailMessage with a text part and a file attachment survives toJSON and fromJSON,
 * and that the constructor validates addresses. The attachment keeps the content it had when
 * built. cleanup leaves the temporary folder given to buildFileAttachmentPart empty. The received
 * message still holds the data afterwards.
 */
package de.bravania.shared.communication.generic.server.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.mail.internet.AddressException;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MailMessageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mailWithAttachmentSurvivesJSONAndCleanupRemovesTheCopy() throws Exception {
		File file = tmp.newFile("bericht.txt");
		Files.write(file.toPath(), "Inhalt".getBytes(StandardCharsets.UTF_8));
		File tmpPath = tmp.newFolder("tmp");
		MailBodyPart attachment = MailBodyPart.buildFileAttachmentPart("Anhang.txt", file, tmpPath);
		MailMessage mail = new MailMessage("a@example.com", new String[] { "b@example.com" }, null, null, "Betreff",
				new MailBodyPart[] { MailBodyPart.buildPlainTextPart("Hallo") }, new MailBodyPart[] { attachment });

		// the attachment is a snapshot: later changes to the file do not reach the mail
		Files.write(file.toPath(), "geaendert".getBytes(StandardCharsets.UTF_8));
		// The JSON is turned into text and parsed again, so fromJSON must rebuild all parts from
		// that text alone.
		MailMessage received = MailMessage.fromJSON(new JSONObject(mail.toJSON().toString()));
		// cleanup runs before the received copy is checked, so its data cannot depend on the
		// temporary file.
		mail.cleanup();

		assertEquals("Betreff", received.getSubject());
		assertArrayEquals(new String[] { "b@example.com" }, received.getTo());
		assertArrayEquals("Hallo".getBytes(StandardCharsets.UTF_8), received.getMessageParts()[0].getData());
		MailBodyPart part = received.getAttachmentParts()[0];
		assertEquals("Anhang.txt", part.getFileName());
		assertArrayEquals("Inhalt".getBytes(StandardCharsets.UTF_8), part.getData());
		// Nothing is left in the temporary folder after cleanup.
		assertEquals(0, tmpPath.list().length);
	}

	@Test
	public void badOrMissingAddressesAreRefused() {
		// Refused cases: a sender without @, a receiver with a double @, and no receiver at all.
		String[][] cases = { { "kein-at-zeichen", "b@example.com" }, { "a@example.com", "b@@example.com" }, { "a@example.com", null } };
		for (String[] c : cases) {
			try {
				// A null receiver becomes an empty array, so the constructor sees no receivers
				// rather than null.
				new MailMessage(c[0], c[1] == null ? new String[0] : new String[] { c[1] }, null, null, "x", null, null);
				fail("angenommen: " + c[0] + " -> " + c[1]);
			} catch (AddressException expected) {
				// The exception must carry a reason.
				assertFalse(expected.getMessage().isEmpty());
			}
		}
	}
}
