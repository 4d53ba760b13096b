/*
 * Checked exception for failures while installing or updating the client.
 */
package de.bravania.share;

/**
 * Fehler während der Installation bzw. Aktualisierung des Clients
 */
public class InstallerException extends Exception {

	private static final long serialVersionUID = 1L;

	public InstallerException(String message) {
		super(message);
	}

	public InstallerException(Throwable cause) {
		// Takes the cause's localized message as its own, so a null cause throws
		// NullPointerException here.
		super(cause.getLocalizedMessage(), cause);
	}

	public InstallerException(String message, Throwable cause) {
		super(message, cause);
	}
}
