package de.bravania.client.comm.socket;

/**
 * Eine Controller-Socket-Verbindung, deren Protokoll gewechselt und die beendet werden kann.
 */
public interface ConnectionHandler {

	/** Beendet die Verbindung nach der laufenden Antwort */
	void closeConnection();

	ProtocolHandler getProtocolHandler();

	/** Wechselt das Protokoll für die folgenden Zeilen */
	void setProtocolHandler(ProtocolHandler protocolHandler);
}
