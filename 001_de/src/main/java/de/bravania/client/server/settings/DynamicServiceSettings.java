package de.bravania.client.server.settings;

import de.bravania.client.ui.dialog.StandardDialog;

/**
 * Einstellungen eines Server-Services, die aus dessen Steuerungsdialog heraus bearbeitet werden
 */
public interface DynamicServiceSettings {

	/**
	 * Öffnet die Einstellungen des Services
	 *
	 * @param owner Steuerungsdialog des Services
	 */
	void startSettings(StandardDialog owner) throws SettingsException;

}
