/*
 * Unchecked exception that GenericRequest.parseFrom throws when the request text lacks a target or
 * method or is malformed JSON.
 */
package de.bravania.shared.communication.generic;

public class GenericFormatException extends RuntimeException {

	public GenericFormatException() {
	}

	public GenericFormatException(String message, Throwable cause) {
		super(message, cause);
	}

	public GenericFormatException(String message) {
		super(message);
	}

	public GenericFormatException(Throwable cause) {
		super(cause);
	}
}
