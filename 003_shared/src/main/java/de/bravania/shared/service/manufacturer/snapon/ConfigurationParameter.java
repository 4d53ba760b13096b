/*
 * Holds the Snapon interface configuration keys as @Parameter-annotated string constants: global
 * switches for enabling, log level and debugging, plus one per-company switch.
 */
package de.bravania.shared.service.manufacturer.snapon;

import de.bravania.shared.config.Parameter;

/**
 * Konfigurationsparameter der Snapon-Schnittstelle (M103)
 */
public interface ConfigurationParameter {

	public static final int Version = 1;

	@Parameter(defaultValue = "false")
	public static final String ENABLED = "enabled";

	@Parameter(defaultValue = "INFO")
	public static final String LOGGER_LEVEL = "logger.level";

	@Parameter(defaultValue = "false")
	public static final String DEBUGGING = "debugging";

	/**
	 * Per-company switch placed directly under the company part, with no sub-system segment.
	 */
	@Parameter(defaultValue = "false")
	public static final String COMPANY_ENABLED = "company[{company}].enabled";

}
