package de.bravania.client.tools.updater;

/**
 * Der Benutzer hat den Updater beendet, statt das Update zu starten.
 */
public class CancelException extends Exception {

	private static final long serialVersionUID = 1L;

	public CancelException(String message) {
		super(message);
	}
}
