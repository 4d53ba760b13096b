/*
 * Checks and holds one outgoing mail and converts it to and from the JSON parameters of the
 * mailserver service. The constructor validates each address before storing anything and replaces
 * null cc, bcc, subject and part arrays with empty ones, so the getters and toJSON never meet
 * those nulls. fromJSON goes back through the same constructor, so received data is checked again.
 */
package de.bravania.shared.communication.generic.server.mail;

import java.io.IOException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Eine Mail mit Absender, Empfängern, Betreff, Textteilen und Anhängen, wie sie an den generischen Dienst
 * "mailserver" geht.
 */
public class MailMessage {

	private String from;
	private String[] to;
	private String[] cc;
	private String[] bcc;
	private String subject;
	private MailBodyPart[] messageParts;
	private MailBodyPart[] attachmentParts;

	/**
	 * @throws AddressException Falls eine Adresse syntaktisch falsch ist oder kein Empfänger angegeben wurde
	 */
	public MailMessage(String from, String[] to, String[] cc, String[] bcc, String subject, MailBodyPart[] messageParts,
			MailBodyPart[] attachmentParts) throws AddressException {
		// A null sender is rejected like any bad address. Null cc or bcc arrays are allowed, but a
		// null element inside them is not.
		checkAddress(from);
		if (to == null || to.length == 0) {
			throw new AddressException("Es wurde kein Empfänger angegeben");
		}
		checkAddresses(to);
		checkAddresses(cc);
		checkAddresses(bcc);
		this.from = from;
		// The arrays are stored as passed, and the getters return them unchanged.
		this.to = to;
		this.cc = cc != null ? cc : new String[0];
		this.bcc = bcc != null ? bcc : new String[0];
		this.subject = subject != null ? subject : "";
		this.messageParts = messageParts != null ? messageParts : new MailBodyPart[0];
		this.attachmentParts = attachmentParts != null ? attachmentParts : new MailBodyPart[0];
	}

	private static void checkAddresses(String[] addresses) throws AddressException {
		if (addresses != null) {
			for (String address : addresses) {
				checkAddress(address);
			}
		}
	}

	private static void checkAddress(String address) throws AddressException {
		if (address == null) {
			throw new AddressException("Leere Mailadresse");
		}
		// The strict InternetAddress parse accepts exactly one address, so a comma-separated list
		// throws; validate then adds further syntax checks.
		new InternetAddress(address, true).validate();
	}

	public String getFrom() {
		return from;
	}

	public String[] getTo() {
		return to;
	}

	public String[] getCc() {
		return cc;
	}

	public String[] getBcc() {
		return bcc;
	}

	public String getSubject() {
		return subject;
	}

	public MailBodyPart[] getMessageParts() {
		return messageParts;
	}

	public MailBodyPart[] getAttachmentParts() {
		return attachmentParts;
	}

	/**
	 * Die Mail als JSON-Parameter für den generischen Dienst
	 *
	 * @throws MailException Falls ein Anhang nicht gelesen werden kann
	 */
	public JSONObject toJSON() throws MailException {
		JSONObject json = new JSONObject();
		json.put("from", from);
		json.put("to", new JSONArray(to));
		json.put("cc", new JSONArray(cc));
		json.put("bcc", new JSONArray(bcc));
		json.put("subject", subject);
		try {
			json.put("messageParts", partsToJSON(messageParts));
			json.put("attachmentParts", partsToJSON(attachmentParts));
		} catch (IOException e) {
			throw new MailException("Der Anhang konnte nicht gelesen werden: " + e.getLocalizedMessage(), e);
		}
		return json;
	}

	private static JSONArray partsToJSON(MailBodyPart[] parts) throws IOException {
		JSONArray array = new JSONArray();
		for (MailBodyPart part : parts) {
			array.put(part.toJSON());
		}
		return array;
	}

	public static MailMessage fromJSON(JSONObject json) throws AddressException {
		// A missing from throws JSONException; a missing to becomes null, and the constructor then
		// throws the no-recipient AddressException.
		return new MailMessage(json.getString("from"), toStrings(json.optJSONArray("to")), toStrings(json.optJSONArray("cc")),
				toStrings(json.optJSONArray("bcc")), json.optString("subject", ""), toParts(json.optJSONArray("messageParts")),
				toParts(json.optJSONArray("attachmentParts")));
	}

	private static String[] toStrings(JSONArray array) {
		if (array == null) {
			return null;
		}
		String[] strings = new String[array.length()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = array.getString(i);
		}
		return strings;
	}

	private static MailBodyPart[] toParts(JSONArray array) {
		if (array == null) {
			return null;
		}
		MailBodyPart[] parts = new MailBodyPart[array.length()];
		for (int i = 0; i < parts.length; i++) {
			// Parts rebuilt from JSON hold their data in memory without a temporary file, so
			// cleanup deletes nothing for them.
			parts[i] = MailBodyPart.fromJSON(array.getJSONObject(i));
		}
		return parts;
	}

	/**
	 * Löscht die temporären Kopien der Anhänge.
	 */
	public void cleanup() {
		// After cleanup, attachment parts have neither data nor a temp file, so a later toJSON
		// sends them with empty data.
		for (MailBodyPart part : messageParts) {
			part.cleanup();
		}
		for (MailBodyPart part : attachmentParts) {
			part.cleanup();
		}
	}
}
