/*
 * Checked exception that Crypter throws for missing or too-short input, carrying any underlying
 * security failure as its cause.
 */
package de.renvofen.commons.crypt;

/**
 * Fehler beim Ver- oder Entschluesseln
 */
public class CrypterException extends Exception {

	private static final long serialVersionUID = 1L;

	public CrypterException(String message) {
		super(message);
	}

	public CrypterException(String message, Throwable cause) {
		super(message, cause);
	}
}
