package de.bravania.shared.communication.generic.server.mail;

/**
 * Ein Mailserver, der mehrteilige Mails (Textteile und Anhänge) versendet. Auf dem Client über den generischen
 * Dienst ("mailserver", Methode "sendMail"), auf dem Server über das echte Mailsystem.
 */
public interface GenericMailServer {

	public static final String TARGET = "mailserver";

	public static final String METHOD_SEND_MAIL = "sendMail";

	void sendMultipartMail(String from, String[] to, String[] cc, String[] bcc, String subject, MailBodyPart[] messageParts,
			MailBodyPart[] attachmentParts) throws MailException;
}
