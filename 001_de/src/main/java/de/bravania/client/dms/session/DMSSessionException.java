package de.bravania.client.dms.session;

/**
 * Fehler beim Starten oder Betreiben einer DMS-Sitzung.
 */
public class DMSSessionException extends Exception {

	private static final long serialVersionUID = 1L;

	public DMSSessionException(String message) {
		super(message);
	}

	public DMSSessionException(String message, Throwable cause) {
		super(message, cause);
	}
}
