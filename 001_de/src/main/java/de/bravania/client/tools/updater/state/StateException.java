package de.bravania.client.tools.updater.state;

/**
 * Fehler im Ablauf der Zustände des Updaters.
 */
public class StateException extends Exception {

	private static final long serialVersionUID = 1L;

	public StateException(String message) {
		super(message);
	}

	public StateException(String message, Throwable cause) {
		super(message, cause);
	}
}
