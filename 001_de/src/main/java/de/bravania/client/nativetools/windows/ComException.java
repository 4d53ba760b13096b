package de.bravania.client.nativetools.windows;

/**
 * Fehler beim Zugriff auf ein COM-Objekt (ungeprüft wie die ComFailException von JACOB)
 */
@SuppressWarnings("serial")
public class ComException extends RuntimeException {

	public ComException(String message) {
		super(message);
	}

	public ComException(Throwable cause) {
		super(cause);
	}
}
