package de.bravania.client.tools.updater;

import de.bravania.client.tools.updater.messages.Message;

import java.io.IOException;

/**
 * Verbindung zum Update-Protokoll des Servers (zeilenbasiert, ISO-8859-1).
 */
public interface ServerConnection {

	/** Sendet eine Zeile an den Server */
	void println(String line) throws IOException;

	/** Liest die nächste Nachricht des Servers (blockierend) */
	Message readMessage() throws IOException;

	/** Baut die Verbindung neu auf (z.B. nach dem Neustart des Servers) */
	void reconnect() throws IOException;

	void closeConnection() throws IOException;

	boolean isConnected();
}
