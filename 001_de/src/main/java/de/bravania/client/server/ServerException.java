/*
 * Checked exception for server failures that carries a message and a cause.
 */
package de.bravania.client.server;

public class ServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
