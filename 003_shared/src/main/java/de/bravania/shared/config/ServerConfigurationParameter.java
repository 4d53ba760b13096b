/*
 * Names the server's configuration keys as string constants. Each constant marked with Parameter
 * is collected by Configuration.applyDefaultsFromClass, which maps the constant's key string to
 * the annotation's defaultValue whenever that value is non-empty. Version, PSK and
 * CONFIGURATION_VERSION carry no annotation, so they never become defaults.
 */
package de.bravania.shared.config;

public interface ServerConfigurationParameter {

	public static final int Version = 1;

	public static final char[] PSK = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' };

	public static final String CONFIGURATION_VERSION = "$version";

	/**
	 * A key with no explicit defaultValue, like this one, takes whatever default the Parameter
	 * annotation declares for that element.
	 */
	@Parameter
	public static final String DMS_PATH = "dms.path";

	@Parameter
	public static final String DMS_PDF_SPOOL_PATH = "dms.pdf-spool-path";

	/**
	 * Boolean settings are kept as the strings true and false, since defaults are stored with
	 * setString.
	 */
	@Parameter(defaultValue = "false")
	public static final String DMS_KDNR_KEY_OVERRIDE = "dms.kdnrkey.override";

	@Parameter
	public static final String DMS_KDNR = "dms.kdnr";

	@Parameter
	public static final String DMS_KEY = "dms.key";

	/**
	 * Time of day in hours and minutes, held as the string 03:00.
	 */
	@Parameter(defaultValue = "03:00")
	public static final String UPDATER_CHECKTIME = "updater.checktime";

	/**
	 * One of only two keys whose default is true; the other is SMS_EVENTGENERATED_ENABLED.
	 */
	@Parameter(defaultValue = "true")
	public static final String UPDATER_AUTOINSTALL = "updater.autoinstall";

	@Parameter(defaultValue = "false")
	public static final String DMSUPDATER_DISABLED = "dmsupdater.disabled";

	@Parameter(defaultValue = "false")
	public static final String DEBUG_CORE = "debugging.core";

	@Parameter(defaultValue = "false")
	public static final String DEBUG_GLOBAL = "debugging.global";

	@Parameter(defaultValue = "false")
	public static final String COBOL_DEBUGGING = "cobol.debugging";

	@Parameter(defaultValue = "INFO")
	public static final String LOGGER_SERVER_LEVEL = "logger.server.level";

	/**
	 * Written in brackets as a list of ports, unlike the single-number port defaults below.
	 */
	@Parameter(defaultValue = "[37269]")
	public static final String HTTP_SERVER_ENGINE_PORTS = "httpserver.ports";

	@Parameter(defaultValue = "[37270]")
	public static final String HTTP_SERVER_ENGINE_PORTS_SSL = "httpserver.ports.ssl";

	@Parameter(defaultValue = "false")
	public static final String HTTP_SERVER_TRACE = "httpserver.trace";

	@Parameter(defaultValue = "37280")
	public static final String HTTP_SERVER_TRACE_REDIRECT_PORT = "httpserver.trace.redirect.port";

	/**
	 * The socket port default 37268 sits next to the HTTP default 37269 and the SSL default 37270.
	 */
	@Parameter(defaultValue = "37268")
	public static final String COMMUNICATION_SOCKET_SERVER_PORT = "communication.socket.port";

	@Parameter(defaultValue = "false")
	public static final String HTTP_PROXY = "http.proxy";

	/**
	 * The proxy host and port have no defaults here, although the proxy switch above defaults to
	 * false.
	 */
	@Parameter
	public static final String HTTP_PROXY_HOST = "http.proxy.host";

	@Parameter
	public static final String HTTP_PROXY_PORT = "http.proxy.port";

	@Parameter(defaultValue = "noreply@mailer.example")
	public static final String MAIL_SERVER_DEFAULT_SENDER = "mail.sender";

	@Parameter
	public static final String CUSTOMER_MAILADDRESS = "customer.mail";

	/**
	 * The primary mail server defaults to off, and its host, port and login keys have no defaults.
	 */
	@Parameter(defaultValue = "false")
	public static final String MAIL_SERVER_ENABLED = "mail.primary.enabled";

	@Parameter
	public static final String MAIL_SERVER_HOST = "mail.primary.host";

	@Parameter
	public static final String MAIL_SERVER_PORT = "mail.primary.port";

	@Parameter(defaultValue = "false")
	public static final String MAIL_SERVER_START_TLS = "mail.primary.starttls.enable";

	@Parameter(defaultValue = "false")
	public static final String MAIL_SERVER_TLS_REQUIRED = "mail.primary.starttls.required";

	@Parameter(defaultValue = "false")
	public static final String MAIL_SERVER_TRUST_HOST = "mail.primary.host.trust";

	@Parameter(defaultValue = "false")
	public static final String MAIL_SERVER_AUTH = "mail.primary.auth";

	@Parameter
	public static final String MAIL_SERVER_AUTH_USER = "mail.primary.auth.user";

	@Parameter
	public static final String MAIL_SERVER_AUTH_PASS = "mail.primary.auth.pass";

	/**
	 * Database use defaults to off; connection keys such as host, user, driver and dialect have no
	 * defaults.
	 */
	@Parameter(defaultValue = "false")
	public static final String DATABASE_SERVER_ENABLED = "db.enabled";

	@Parameter
	public static final String DATABASE_SERVER_HOST = "db.host";

	@Parameter
	public static final String DATABASE_SERVER_PORT = "db.port";

	@Parameter
	public static final String DATABASE_SERVER_USER = "db.user";

	@Parameter
	public static final String DATABASE_SERVER_PASS = "db.pass";

	@Parameter
	public static final String DATABASE_SERVER_DRIVER_CLASS = "db.driver_class";

	@Parameter
	public static final String DATABASE_SERVER_DRIVER_URL = "db.driver_url";

	@Parameter
	public static final String DATABASE_SERVER_DATABASE = "db.database";

	@Parameter
	public static final String DATABASE_SERVER_DIALECT = "db.dialect";

	@Parameter
	public static final String DATABASE_SERVER_BASEPATH = "db.base-path";

	/**
	 * A number of days, stored as the string 90.
	 */
	@Parameter(defaultValue = "90")
	public static final String DATABASE_FILESERVER_TRACEFILES_KEEP_DAYS = "db.fileserver.tracefiles-keepdays";

	@Parameter(defaultValue = "false")
	public static final String DATABASE_MIRRORENGINE_ENABLED = "db.mirrorengine.enabled";

	/**
	 * Defaults to 1; as with every default, it is stored as a string.
	 */
	@Parameter(defaultValue = "1")
	public static final String DATABASE_MIRRORENGINE_REFRESHINTERVALL = "db.mirrorengine.refreshintervall";

	@Parameter(defaultValue = "true")
	public static final String SMS_EVENTGENERATED_ENABLED = "sms.eventgenerated.enabled";

}
