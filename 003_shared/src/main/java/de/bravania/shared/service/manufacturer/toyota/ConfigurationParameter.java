/*
 * Holds the Toyota EFA configuration keys as @Parameter-annotated string constants, all per
 * company: a switch defaulting to false, then login and password.
 */
package de.bravania.shared.service.manufacturer.toyota;

import de.bravania.shared.config.Parameter;

/**
 * Konfigurationsparameter der Toyota-Schnittstellen (M044)
 */
public interface ConfigurationParameter {

	public static final int Version = 1;

	@Parameter(defaultValue = "false")
	public static final String COMPANY_EFA_ENABLED = "company[{company}].efa.enabled";

	/**
	 * Login and password have no defaultValue.
	 */
	@Parameter
	public static final String COMPANY_EFA_LOGIN = "company[{company}].efa.login";

	@Parameter
	public static final String COMPANY_EFA_PASSWORD = "company[{company}].efa.password";

}
