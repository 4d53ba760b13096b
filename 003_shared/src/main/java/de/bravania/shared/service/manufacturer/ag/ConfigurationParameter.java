/*
 * Configuration keys of interface M101: common switches for enabling, logger level and debugging,
 * plus nine numbered enable flags. Every key has a Parameter annotation and defaults to "false",
 * except the logger level, which defaults to "INFO".
 */
package de.bravania.shared.service.manufacturer.ag;

import de.bravania.shared.config.Parameter;

/**
 * Konfigurationsparameter der Schnittstelle zum Werkstattplaner Birne (M101)
 */
public interface ConfigurationParameter {

	/**
	 * Version is an int without the Parameter annotation, unlike the String key constants that
	 * follow.
	 */
	public static final int Version = 1;

	@Parameter(defaultValue = "false")
	public static final String ENABLED = "enabled";

	@Parameter(defaultValue = "INFO")
	public static final String LOGGER_LEVEL = "logger.level";

	@Parameter(defaultValue = "false")
	public static final String DEBUGGING = "debugging";

	/**
	 * The nine flags share one key pattern that differs only in the digit 1 to 9. Each defaults to
	 * false on its own, so enabling one does not enable the others.
	 */
	@Parameter(defaultValue = "false")
	public static final String BIRNE_1_ENABLED = "birne.1.enabled";

	@Parameter(defaultValue = "false")
	public static final String BIRNE_2_ENABLED = "birne.2.enabled";

	@Parameter(defaultValue = "false")
	public static final String BIRNE_3_ENABLED = "birne.3.enabled";

	@Parameter(defaultValue = "false")
	public static final String BIRNE_4_ENABLED = "birne.4.enabled";

	@Parameter(defaultValue = "false")
	public static final String BIRNE_5_ENABLED = "birne.5.enabled";

	@Parameter(defaultValue = "false")
	public static final String BIRNE_6_ENABLED = "birne.6.enabled";

	@Parameter(defaultValue = "false")
	public static final String BIRNE_7_ENABLED = "birne.7.enabled";

	@Parameter(defaultValue = "false")
	public static final String BIRNE_8_ENABLED = "birne.8.enabled";

	@Parameter(defaultValue = "false")
	public static final String BIRNE_9_ENABLED = "birne.9.enabled";

}
