/*
 * Holds the PSA interface configuration keys as @Parameter-annotated string constants: global
 * switches for enabling, log level and debugging, and per-company keys for EDMS and Speeder.
 */
package de.bravania.shared.service.manufacturer.psa;

import de.bravania.shared.config.Parameter;

/**
 * Konfigurationsparameter der PSA-Schnittstellen (M006)
 */
public interface ConfigurationParameter {

	public static final int Version = 1;

	@Parameter(defaultValue = "false")
	public static final String ENABLED = "enabled";

	@Parameter(defaultValue = "INFO")
	public static final String LOGGER_LEVEL = "logger.level";

	@Parameter(defaultValue = "false")
	public static final String DEBUGGING = "debugging";

	@Parameter(defaultValue = "false")
	public static final String COMPANY_EDMS_ENABLED = "company[{company}].edms.enabled";

	@Parameter(defaultValue = "false")
	public static final String COMPANY_SPEEDER_ENABLED = "company[{company}].speeder.enabled";

	/**
	 * Speeder communication type, default PSABOX; the path key below sits under the psabox group,
	 * while the login, password and rrdi keys sit under sftp.
	 */
	@Parameter(defaultValue = "PSABOX")
	public static final String COMPANY_SPEEDER_COMMTYPE = "company[{company}].speeder.commtype";

	/**
	 * None of the Speeder path or SFTP keys gives a defaultValue.
	 */
	@Parameter
	public static final String COMPANY_SPEEDER_PSABOX_PATH = "company[{company}].speeder.psabox.path";

	@Parameter
	public static final String COMPANY_SPEEDER_SFTP_LOGIN = "company[{company}].speeder.sftp.login";

	@Parameter
	public static final String COMPANY_SPEEDER_SFTP_PASSWORD = "company[{company}].speeder.sftp.password";

	@Parameter
	public static final String COMPANY_SPEEDER_SFTP_RRDI = "company[{company}].speeder.sftp.rrdi";

}
