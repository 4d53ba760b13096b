/*
 * Checked exception for mail failures. The cause-only constructor reuses the cause's localized
 * message and needs a non-null cause.
 */
package de.bravania.shared.communication.generic.server.mail;

/**
 * Fehler beim Aufbau oder Versand einer Mail.
 */
public class MailException extends Exception {

	public MailException(String message) {
		super(message);
	}

	public MailException(String message, Throwable cause) {
		super(message, cause);
	}

	public MailException(Throwable cause) {
		super(cause.getLocalizedMessage(), cause);
	}
}
