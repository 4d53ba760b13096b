package de.bravania.share;

/**
 * Fehler in einer Hilfsfunktion von {@link Utils}, z.B. eine fehlende Umgebungsvariable
 */
public class UtilsException extends Exception {

	private static final long serialVersionUID = 1L;

	public UtilsException(String message) {
		super(message);
	}

	public UtilsException(String message, Throwable cause) {
		super(message, cause);
	}
}
