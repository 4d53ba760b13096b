package de.bravania.shared.utils;

/**
 * Fehler beim Ver- oder Entschluesseln (siehe {@link Crypter})
 */
public class CrypterException extends de.renvofen.commons.crypt.CrypterException {

	private static final long serialVersionUID = 1L;

	public CrypterException(String message) {
		super(message);
	}

	public CrypterException(String message, Throwable cause) {
		super(message, cause);
	}
}
