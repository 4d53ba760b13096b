package de.renvofen.commons;

/**
 * Ursache eines Verbindungsfehlers (siehe {@link Utils#checkForConnectionProblemSource(Throwable)})
 */
public enum ConnectionProblemType {
	/** Host nicht erreichbar, Routing-Fehler oder Gateway defekt */
	ROUTE_ERROR,
	/** Host auf dem Port nicht erreichbar */
	CONNECTION,
	/** Hostname konnte nicht aufgelöst werden */
	DNS_ERROR,
	/** Zeitüberschreitung */
	TIMEOUT,
	/** Eine andere Ursache */
	FOREIGN_EXCEPTION
}
