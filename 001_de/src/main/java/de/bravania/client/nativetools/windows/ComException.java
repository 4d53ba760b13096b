package de.bravania.client.nativetools.windows;

/**
 * Fehler beim Zugriff auf ein COM-Objekt
 */
@SuppressWarnings("serial")
public class ComException extends Exception {

	public ComException(String message) {
		super(message);
	}

	public ComException(Throwable cause) {
		super(cause);
	}
}
