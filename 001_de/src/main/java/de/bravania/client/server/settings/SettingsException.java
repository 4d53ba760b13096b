/*
 * Checked exception for failures while opening or editing service settings; it carries a message,
 * a cause or both, and adds no state of its own.
 */
package de.bravania.client.server.settings;

/**
 * Fehler beim Öffnen oder Bearbeiten von Service-Einstellungen
 */
public class SettingsException extends Exception {

	private static final long serialVersionUID = 1L;

	public SettingsException(String message) {
		super(message);
	}

	public SettingsException(Throwable cause) {
		super(cause);
	}

	public SettingsException(String message, Throwable cause) {
		super(message, cause);
	}
}
