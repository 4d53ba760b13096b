package de.bravania.client.tools.smsclient;

/**
 * Die angegebene Nummer ist keine (deutsche) Mobilnummer.
 */
public class MobileNumberFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public MobileNumberFormatException(String message) {
		super(message);
	}
}
