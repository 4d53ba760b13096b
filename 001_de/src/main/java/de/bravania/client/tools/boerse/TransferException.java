package de.bravania.client.tools.boerse;

/**
 * Eine Übertragung an eine Fahrzeugbörse ist fehlgeschlagen.
 */
public class TransferException extends Exception {

	public TransferException(String message, Throwable cause) {
		super(message, cause);
	}
}
