/*
 * Immutable pair of a numeric code and a message describing how a transfer ended.
 */
package de.bravania.client.server;

/**
 * Fehler, mit dem eine Übertragung endete.
 */
public class ProgressFault {

	private final int code;
	private final String message;

	public ProgressFault(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
