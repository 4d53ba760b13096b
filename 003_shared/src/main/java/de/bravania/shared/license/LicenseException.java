package de.bravania.shared.license;

/**
 * Fehler beim Laden, Pruefen oder Signieren einer Lizenz
 */
public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}

	public LicenseException(String message, Throwable cause) {
		super(message, cause);
	}
}
