package de.bravania.client;

public interface ClientSettingsListener {

	/**
	 * @return Fehler/Warnungen, die gegen die neuen Einstellungen sprechen, oder null
	 */
	TestSettingsResult testSettings(SettingsChangeEvent event);

	void settingsChange(SettingsChangeEvent event);
}
