package de.bravania.client.dms;

/**
 * Lizenzfehler, den der Server beim Login meldet (z.B. 1565: Limit der Arbeitsplätze erreicht).
 */
public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	private int errorCode;

	public LicenseException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
