/*
 * Handles one accepted client on its own daemon thread. communicate reads the client's Ident,
 * answers with the server's own Ident, expects that Ident echoed back, fixes the protocol version
 * and calls processPostEstablishingComm. It then reads messages until a close, end of stream or
 * error. Responses go to responseMessageReceived, heartbeat replies are dropped and everything
 * else is queued at the engine's ProtocolServer. The finally block marks the session disconnected
 * and removes it from the engine.
 */
package de.pridanex.api.comm.endpoint.server;

import de.pridanex.api.comm.Ident;
import de.pridanex.api.comm.endpoint.AbstractConnectionSession;
import de.pridanex.api.comm.endpoint.CommEngine;
import de.pridanex.api.comm.endpoint.ConnectionState;
import de.pridanex.api.comm.endpoint.RemoteException;
import de.pridanex.api.comm.endpoint.message.InflowMessage;
import de.pridanex.api.comm.endpoint.message.MessageHeader;
import de.pridanex.api.comm.endpoint.message.OutflowMessage;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

/**
 * Serverseite einer Client-Verbindung: Handshake (Ident des Clients lesen, eigenes senden, Echo mit Typ -1 prüfen),
 * Dienstlisten austauschen, Serveroptionen senden, dann Nachrichten lesen, bis eine Seite schließt.
 */
public class ServerConnectionSession extends AbstractConnectionSession {

	private static Logger logger = Logger.getLogger(ServerConnectionSession.class);

	private ServerCommEngine commEngine;

	public ServerConnectionSession(ServerCommEngine commEngine, Socket socket, ExecutorService threadPool) throws IOException {
		super(threadPool);
		this.commEngine = commEngine;
		setSocket(socket);
		setConnectionState(ConnectionState.CONNECTING);
		communicationThread = new Thread("CommAPI ServerSession " + getConnectionSessionId()) {
			@Override
			public void run() {
				communicate();
			}
		};
		communicationThread.setDaemon(true);
	}

	@Override
	public void startSession() throws RemoteException {
		communicationThread.start();
	}

	@Override
	public void stopSession() throws RemoteException {
		closeConnection();
	}

	@Override
	public void setCommEngine(CommEngine commEngine) {
		this.commEngine = (ServerCommEngine) commEngine;
	}

	public ServerCommEngine getCommEngine() {
		return commEngine;
	}

	/** Sendet einen Heartbeat (nur Kopf); der Client antwortet mit einem Heartbeat. */
	public void sendHeartbeat() throws RemoteException {
		MessageHeader header = new MessageHeader();
		header.setHeartbeat(true);
		setupMessageID(header);
		sendMessage(new OutflowMessage(header));
	}

	private void communicate() {
		try {
			setConnectionState(ConnectionState.NEGOTIATING);
			Ident clientIdent = readIdentFromSocket();
			// Any other Ident aborts through the IOException handler, which logs it and closes the
			// socket.
			if (clientIdent.getType() != 2 || clientIdent.getProtokollVersion() < 1) {
				throw new IOException("Unerwartetes Ident der Gegenstelle: " + clientIdent);
			}
			Ident ident = new Ident();
			ident.setProtokollVersion((short) 2);
			ident.setType((byte) 1);
			ident.setTimestamp(System.currentTimeMillis());
			socketOut.write(ident.serialize());
			socketOut.flush();

			Ident echo = readIdentFromSocket();
			// The echo must be type -1 and carry back exactly the timestamp just sent, tying it to
			// this Ident.
			if (echo.getType() != -1 || echo.getTimestamp() != ident.getTimestamp()) {
				throw new IOException("Die Gegenstelle hat das Ident nicht bestätigt: " + echo);
			}
			// The lower of both versions wins: a client offering 3 gets 2, and a client offering 1
			// gets 1.
			setCommProtocolVersion((short) Math.min(2, clientIdent.getProtokollVersion()));
			setConnectionState(ConnectionState.ESTABLISHING);
			processPostEstablishingComm(commEngine.getProtocolServer(), commEngine);

			while (true) {
				InflowMessage message = readMessageFromSocket();
				incrementReceivedMessages();
				MessageHeader header = message.getHeader();
				// Close is tested first, so a header that also has the response or heartbeat flag
				// set is treated as a close.
				if (header.isCloseConnection()) {
					// In DISCONNECTING state the incoming close is not answered; in any other
					// state it is answered with closeConnection before the loop ends.
					if (getConnectionState() != ConnectionState.DISCONNECTING) {
						closeConnection();
					}
					break;
				} else if (header.isResponseMessage()) {
					incrementReceivedResponses();
					responseMessageReceived(message);
				} else if (header.isHearbeat()) {
					// Antwort auf unseren Heartbeat: lastMessageReceived ist gesetzt
				} else {
					synchronized (messageReceiveLock) {
						commEngine.getProtocolServer().enqueueMessage(message);
					}
				}
			}
		} catch (EOFException e) {
			logger.info(toString() + ": Verbindung von der Gegenstelle beendet");
		} catch (SocketException e) {
			// Not logged once terminating is set, since closing the socket makes a blocked read
			// fail with this exception.
			if (!terminating) logger.info(toString() + ": " + e.getLocalizedMessage());
		} catch (IOException e) {
			logger.error(toString() + ": " + e.getLocalizedMessage());
		} catch (RemoteException e) {
			logger.error(toString() + ": " + e.getLocalizedMessage(), e);
		} catch (RuntimeException e) {
			logger.error(toString() + ": " + e.getLocalizedMessage(), e);
		} finally {
			// Runs on every exit path; sessionClosed removes the session from the engine list,
			// which is what stopEngine's wait loop watches.
			terminating = true;
			try {
				socket.close();
			} catch (IOException e) {
			}
			setConnectionState(ConnectionState.DISCONNECTED);
			commEngine.sessionClosed(this);
		}
	}
}
