package de.bravania.client.dms;

/**
 * Fehler bei Vorgängen in der DMS-Umgebung (Login, Firmen, Programmstart).
 */
public class DMSException extends Exception {

	private static final long serialVersionUID = 1L;

	public DMSException(String message) {
		super(message);
	}

	public DMSException(String message, Throwable cause) {
		super(message, cause);
	}

	public DMSException(Throwable cause) {
		super(cause);
	}
}
