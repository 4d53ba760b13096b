/*
 * Checked exception that aborts the update run; it takes a message, a cause, or both, like the
 * standard Exception constructors.
 */
package de.bravania.client.tools.updater;

/**
 * Fehler im Update-Vorgang, der den Vorgang abbricht.
 */
public class UpdateException extends Exception {

	private static final long serialVersionUID = 1L;

	public UpdateException(String message) {
		super(message);
	}

	public UpdateException(Throwable cause) {
		super(cause);
	}

	public UpdateException(String message, Throwable cause) {
		super(message, cause);
	}
}
