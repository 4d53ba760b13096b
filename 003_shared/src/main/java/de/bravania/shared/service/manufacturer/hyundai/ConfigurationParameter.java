/*
 * Holds the Hyundai interface configuration keys as @Parameter-annotated string constants: one
 * per-company switch, default false.
 */
package de.bravania.shared.service.manufacturer.hyundai;

import de.bravania.shared.config.Parameter;

/**
 * Konfigurationsparameter der Hyundai-Schnittstellen (M015)
 */
public interface ConfigurationParameter {

	public static final int Version = 1;

	@Parameter(defaultValue = "false")
	public static final String COMPANY_WA_ENABLED = "company[{company}].wa.enabled";

}
