package de.bravania.share;

/**
 * Umgebung, in der das Programm läuft
 */
public final class Environment {

	/**
	 * Entwicklungsumgebung: gesetzt mit der System-Property <code>dmsclient.development=true</code>
	 * oder der Umgebungsvariable <code>DMSCLIENT_DEVELOPMENT=true</code>
	 */
	public static final boolean DEVELOPMENT = Boolean.getBoolean("dmsclient.development")
			|| "true".equalsIgnoreCase(System.getenv("DMSCLIENT_DEVELOPMENT"));

	/**
	 * Passwort, mit dem Zugangsdaten in der lokalen Konfiguration verschlüsselt abgelegt werden
	 */
	public static final char[] ENCRYPTION_PASSWORD = "BRAVANIA-Client-Konfiguration".toCharArray();

	private Environment() {
	}
}
