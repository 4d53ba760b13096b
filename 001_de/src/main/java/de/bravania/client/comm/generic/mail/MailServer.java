/*
 * Mail-sending contract in two forms: sender, one recipient and plain text with file attachments,
 * or recipient, cc and bcc lists with prebuilt body and attachment parts.
 */
package de.bravania.client.comm.generic.mail;

import de.bravania.shared.communication.generic.server.mail.MailBodyPart;
import de.bravania.shared.communication.generic.server.mail.MailException;

/**
 * Versendet Mails über den Server.
 */
public interface MailServer {

	void sendMail(String from, String to, String subject, String message, Attachment[] attachments) throws MailException;

	void sendMail(String from, String[] to, String[] cc, String[] bcc, String subject, MailBodyPart[] messageParts,
			MailBodyPart[] attachmentParts) throws MailException;
}
