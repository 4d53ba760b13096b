/*
 * Holds the Triumph Adler archive-export configuration keys as @Parameter-annotated string
 * constants: a switch defaulting to false and the connection data of a database.
 */
package de.bravania.shared.service.manufacturer.triumphadler;

import de.bravania.shared.config.Parameter;

/**
 * Konfigurationsparameter der Triumph Adler-Schnittstelle (M105)
 */
public interface ConfigurationParameter {

	public static final int Version = 1;

	@Parameter(defaultValue = "false")
	public static final String ARCHIVE_EXPORT_ENABLED = "archive-export.enabled";

	/**
	 * These keys have no {company} placeholder, so they are not set per company, and none of them
	 * gives a defaultValue.
	 */
	@Parameter
	public static final String ARCHIVE_EXPORT_DB_HOST = "archive-export.db-host";

	@Parameter
	public static final String ARCHIVE_EXPORT_DB_PORT = "archive-export.db-port";

	@Parameter
	public static final String ARCHIVE_EXPORT_DB_NAME = "archive-export.db-name";

	@Parameter
	public static final String ARCHIVE_EXPORT_DB_LOGIN = "archive-export.db-login";

	@Parameter
	public static final String ARCHIVE_EXPORT_DB_PASSWORD = "archive-export.db-password";

}
