/*
 * Checked base exception of the client; EngineException extends it for lifecycle failures.
 */
package de.bravania.client;

public class ClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public ClientException(String message) {
		super(message);
	}

	public ClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
