/*
 * Checked failure of an engine's start or shutdown, thrown by Engine's lifecycle methods.
 */
package de.bravania.client;

public class EngineException extends ClientException {

	private static final long serialVersionUID = 1L;

	public EngineException(String message) {
		super(message);
	}

	public EngineException(String message, Throwable cause) {
		super(message, cause);
	}
}
