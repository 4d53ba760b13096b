package de.pridanex.api.comm.endpoint;

/**
 * Zustände einer Verbindung, in der Reihenfolge des Verbindungsaufbaus.
 */
public enum ConnectionState {
	DISCONNECTED, CONNECTING, NEGOTIATING, ESTABLISHING, ESTABLISHED, DISCONNECTING, STOPPED
}
