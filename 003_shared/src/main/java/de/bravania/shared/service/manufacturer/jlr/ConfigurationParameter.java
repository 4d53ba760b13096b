/*
 * Holds the Jaguar/Land Rover interface configuration keys as @Parameter-annotated string
 * constants, plus a char-array constant. Global keys cover enabling, log level and debugging.
 * Per-company keys carry the {company} placeholder and split into a shared RIM switch and, for
 * each brand, a switch, username and password.
 */
package de.bravania.shared.service.manufacturer.jlr;

import de.bravania.shared.config.Parameter;

/**
 * Konfigurationsparameter der Jaguar/Land Rover-Schnittstellen (M017)
 */
public interface ConfigurationParameter {

	public static final int Version = 1;

	public static final char[] PSK = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' };

	@Parameter(defaultValue = "false")
	public static final String ENABLED = "enabled";

	@Parameter(defaultValue = "INFO")
	public static final String LOGGER_LEVEL = "logger.level";

	@Parameter(defaultValue = "false")
	public static final String DEBUGGING = "debugging";

	/**
	 * Company-level RIM switch, kept separate from the brand switches below.
	 */
	@Parameter(defaultValue = "false")
	public static final String COMPANY_RIM_ENABLED = "company[{company}].rim.enabled";

	@Parameter(defaultValue = "false")
	public static final String COMPANY_RIM_JAGUAR_ENABLED = "company[{company}].rim.jaguar.enabled";

	/**
	 * Username and password keys give no defaultValue, unlike the switches, which default to
	 * false.
	 */
	@Parameter
	public static final String COMPANY_RIM_JAGUAR_USERNAME = "company[{company}].rim.jaguar.username";

	@Parameter
	public static final String COMPANY_RIM_JAGUAR_PASSWORD = "company[{company}].rim.jaguar.password";

	@Parameter(defaultValue = "false")
	public static final String COMPANY_RIM_LANDROVER_ENABLED = "company[{company}].rim.landrover.enabled";

	@Parameter
	public static final String COMPANY_RIM_LANDROVER_USERNAME = "company[{company}].rim.landrover.username";

	@Parameter
	public static final String COMPANY_RIM_LANDROVER_PASSWORD = "company[{company}].rim.landrover.password";

}
