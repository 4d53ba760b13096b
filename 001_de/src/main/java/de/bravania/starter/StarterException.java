/*
 * Checked exception for start-up failures that can carry a numeric error code and an arbitrary
 * extra object for the message shown to the user. The constructors without these arguments leave
 * the code at 0 and the extra object at null.
 */
package de.bravania.starter;

/**
 * Fehler beim Starten; Fehlercode und Zusatzinformation (z.B. der DMS-Basispfad) für die Meldung an den Benutzer
 */
@SuppressWarnings("serial")
public class StarterException extends Exception {

	private int errorCode = 0;
	private Object additinalInformation = null;

	public StarterException(String message) {
		super(message);
	}

	public StarterException(String message, Throwable cause) {
		super(message, cause);
	}

	public StarterException(Throwable cause) {
		super(cause);
	}

	public StarterException(int errorCode, Object additinalInformation, String message) {
		super(message);
		this.errorCode = errorCode;
		this.additinalInformation = additinalInformation;
	}

	public StarterException(int errorCode, Object additinalInformation, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
		this.additinalInformation = additinalInformation;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public Object getAdditinalInformation() {
		return additinalInformation;
	}
}
