package de.bravania.client.comm.socket.protocol;

import de.bravania.client.Client;
import de.bravania.client.comm.socket.ConnectionHandler;
import de.bravania.client.comm.socket.ProtocolException;
import de.bravania.client.comm.socket.ProtocolHandler;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Protokoll nach {@code STARTLOG <name>}: jede folgende Zeile eines DMS-Programms wird in den Logger
 * {@code de.bravania.DMSLog.<name>} (das Log des Clients) geschrieben und mit {@code +OK} bestätigt. Beginnt die Zeile mit
 * {@code ERROR }, {@code WARN }, {@code INFO }, {@code DEBUG } oder {@code TRACE }, so gilt diese Stufe,
 * sonst INFO. {@code QUIT} beendet die Verbindung.
 */
public class LogProtocol implements ProtocolHandler {

	private ConnectionHandler connectionHandler;
	private Logger dmsLogger;

	public LogProtocol(Client client, String logName, ConnectionHandler connectionHandler) {
		this.connectionHandler = connectionHandler;
		this.dmsLogger = Logger.getLogger("de.bravania.DMSLog." + logName);
	}

	@Override
	public String processConnection() throws ProtocolException {
		connectionHandler.closeConnection();
		return "-ERR Unsupported use";
	}

	@Override
	public String processInput(String input) throws ProtocolException {
		if ("QUIT".equals(input.trim())) {
			connectionHandler.closeConnection();
			return "+OK";
		}
		Level level = Level.INFO;
		String message = input;
		int blank = input.indexOf(' ');
		if (blank > 0) {
			String prefix = input.substring(0, blank);
			if (prefix.matches("ERROR|WARN|INFO|DEBUG|TRACE")) {
				level = Level.toLevel(prefix);
				message = input.substring(blank + 1);
			}
		}
		dmsLogger.log(level, message);
		return "+OK";
	}

	@Override
	public String processDisconnection() throws ProtocolException {
		return "+GOODBYE";
	}
}
