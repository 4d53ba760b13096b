/*
 * Configuration keys of interface I101. Each String constant is a key, and its Parameter
 * annotation gives the default, for example export.time defaults to "22:00".
 */
package de.bravania.shared.service.individual.i101;

import de.bravania.shared.config.Parameter;

/**
 * Konfigurationsparameter der Individualschnittstelle I101 (Zeitmechanik)
 */
public interface ConfigurationParameter {

	public static final int Version = 1;

	@Parameter(defaultValue = "false")
	public static final String ENABLED = "enabled";

	@Parameter(defaultValue = "INFO")
	public static final String LOGGER_LEVEL = "logger.level";

	@Parameter(defaultValue = "false")
	public static final String DEBUGGING = "debugging";

	@Parameter(defaultValue = "22:00")
	public static final String EXPORT_TIME = "export.time";

	/**
	 * Declared without a defaultValue, so it falls back to the annotation's own default.
	 */
	@Parameter
	public static final String EXPORT_PATH = "export.path";

}
