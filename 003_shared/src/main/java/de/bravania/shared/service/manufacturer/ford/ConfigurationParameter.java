/*
 * Configuration keys of manufacturer interface M012, made up of global keys and per-company keys.
 * The per-company keys contain the placeholder {company} in brackets and act as key templates
 * rather than literal keys. Keys annotated with Parameter but no defaultValue fall back to the
 * annotation's default.
 */
package de.bravania.shared.service.manufacturer.ford;

import de.bravania.shared.config.Parameter;

/**
 * Konfigurationsparameter der Ford-Schnittstellen (M012)
 */
public interface ConfigurationParameter {

	public static final int Version = 1;

	/**
	 * Declared with a bare Parameter annotation, so no explicit default is given; the same applies
	 * to the per-company dealer number, OAuth client id and secret.
	 */
	@Parameter
	public static final String CERTIFICATE_DEALER_NUMBER = "certificate.dealer-number";

	@Parameter(defaultValue = "false")
	public static final String FORDSTAR_TRACES_ENABLE = "fordstar.traces.enable";

	@Parameter(defaultValue = "false")
	public static final String CERTIFICATE_AUTO_DOWNLOAD_ENABLE = "certificate.auto-download.enable";

	/**
	 * Defaults are stored as strings even for numbers, such as "1" here and "30" below, because
	 * defaultValue is a String.
	 */
	@Parameter(defaultValue = "1")
	public static final String ECAT_DEFAULT_FIRMA = "ecat.default.firma";

	@Parameter(defaultValue = "30")
	public static final String ECAT_SESSION_TIMEOUT = "ecat.session.timeout";

	@Parameter
	public static final String COMPANY_DEALER_NUMBER = "company[{company}].dealer-number";

	@Parameter
	public static final String COMPANY_OAUTH_CLIENT_ID = "company[{company}].oauth.client-id";

	@Parameter
	public static final String COMPANY_OAUTH_SECRET = "company[{company}].oauth.secret";

	/**
	 * Each per-company module switch defaults to "false", so a module stays off for a company
	 * until its key is set.
	 */
	@Parameter(defaultValue = "false")
	public static final String COMPANY_FSA_ENABLE = "company[{company}].fsa.enable";

	@Parameter(defaultValue = "false")
	public static final String COMPANY_ECAT_ENABLE = "company[{company}].ecat.enable";

	@Parameter(defaultValue = "false")
	public static final String COMPANY_FHDSALES_ENABLE = "company[{company}].fhdsales.enable";

	@Parameter(defaultValue = "false")
	public static final String COMPANY_LDS_ENABLE = "company[{company}].lds.enable";

	@Parameter(defaultValue = "false")
	public static final String COMPANY_VMI_ENABLE = "company[{company}].vmi.enable";

	@Parameter(defaultValue = "false")
	public static final String COMPANY_OWS_ENABLE = "company[{company}].ows.enable";

	@Parameter(defaultValue = "false")
	public static final String COMPANY_UVS_ENABLE = "company[{company}].uvs.enable";

}
