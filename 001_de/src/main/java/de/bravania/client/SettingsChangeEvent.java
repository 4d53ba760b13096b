/*
 * Pairs the settings before and after a change, as passed to a ClientSettingsListener for testing
 * and then applying them.
 */
package de.bravania.client;

public class SettingsChangeEvent {

	private final ClientSettings oldSettings;
	private final ClientSettings newSettings;

	public SettingsChangeEvent(ClientSettings oldSettings, ClientSettings newSettings) {
		this.oldSettings = oldSettings;
		this.newSettings = newSettings;
	}

	public ClientSettings getOldSettings() {
		return oldSettings;
	}

	public ClientSettings getNewSettings() {
		return newSettings;
	}
}
