/*
 * Runs the server side of the message protocol. startEngine binds the listening socket and
 * optionally a TransferServer. An accept thread then creates one ServerConnectionSession per
 * client, while a timer thread sends heartbeats and drops silent sessions. Sessions share the
 * cached thread pool, join the session list on accept and leave it through sessionClosed when
 * their thread ends. The state only moves forward from INIT through STARTED and STOPPING to
 * STOPPED, so a stopped engine cannot be started again.
 */
package de.pridanex.api.comm.endpoint.server;

import de.pridanex.api.comm.endpoint.CommEngine;
import de.pridanex.api.comm.endpoint.CommEngineState;
import de.pridanex.api.comm.endpoint.CommEngineStateListener;
import de.pridanex.api.comm.endpoint.ConnectionState;
import de.pridanex.api.comm.endpoint.ConnectionStateListener;
import de.pridanex.api.comm.endpoint.ProtocolServer;
import de.pridanex.api.comm.endpoint.RemoteException;
import de.pridanex.api.comm.endpoint.transfer.TransferServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Server-Engine: nimmt Client-Verbindungen an (je eine {@link ServerConnectionSession}), betreibt optional den
 * {@link TransferServer} und sendet Heartbeats. Eine Verbindung, die länger als drei Heartbeat-Intervalle nichts
 * gesendet hat, wird getrennt.
 */
public class ServerCommEngine implements CommEngine {

	private static Logger logger = Logger.getLogger(ServerCommEngine.class);

	private final String engineTypeName;
	/**
	 * Shared with every session; shut down at the end of stopEngine.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	private ProtocolServer protocolServer;
	private InetAddress bindAddress = InetAddress.getLoopbackAddress();
	private int port = 37271;
	private boolean transferServerEnabled = true;
	private int transferServerPort = 0;
	/**
	 * Milliseconds. It serves as the timer period and, tripled, as the silence limit: 30000 gives
	 * a heartbeat every 30 s and a disconnect after more than 90 s without any received message.
	 */
	private long heartbeatInterval = 30000;

	private ServerSocket serverSocket;
	private TransferServer transferServer;
	private Timer heartbeatTimer;
	/**
	 * Volatile because the accept thread reads it without holding the engine lock.
	 */
	private volatile CommEngineState engineState = CommEngineState.INIT;
	/**
	 * Copy-on-write lists let the heartbeat timer and stopEngine iterate while the accept thread
	 * adds sessions and session threads remove them; each loop sees a snapshot.
	 */
	private final List<ServerConnectionSession> sessions = new CopyOnWriteArrayList<ServerConnectionSession>();
	private final List<ConnectionStateListener> sessionListeners = new CopyOnWriteArrayList<ConnectionStateListener>();
	private final List<CommEngineStateListener> listeners = new CopyOnWriteArrayList<CommEngineStateListener>();

	public ServerCommEngine(String engineTypeName) {
		this.engineTypeName = engineTypeName;
		setProtocolServer(new ProtocolServer());
	}

	@Override
	public String getEngineTypeName() {
		return engineTypeName;
	}

	@Override
	public void setProtocolServer(ProtocolServer protocolServer) {
		this.protocolServer = protocolServer;
		protocolServer.setCommEngine(this);
	}

	@Override
	public ProtocolServer getProtocolServer() {
		return protocolServer;
	}

	public void setBindAddress(InetAddress bindAddress) {
		this.bindAddress = bindAddress;
	}

	/** @param port 0 = freier Port (siehe {@link #getPort()} nach dem Start) */
	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return serverSocket == null ? port : serverSocket.getLocalPort();
	}

	public InetAddress getBindAddress() {
		return bindAddress;
	}

	public void setTransferServerEnabled(boolean enabled) {
		this.transferServerEnabled = enabled;
	}

	public void setTransferServerPort(int transferServerPort) {
		this.transferServerPort = transferServerPort;
	}

	public void setHeartbeatInterval(long heartbeatIntervalMillis) {
		this.heartbeatInterval = heartbeatIntervalMillis;
	}

	/** @return der laufende TransferServer oder <code>null</code> */
	public TransferServer getTransferServer() {
		return transferServer;
	}

	/** Die Verbindungen der Clients (in jedem Zustand bis zur Trennung). */
	public List<ServerConnectionSession> getConnectionSessions() {
		return new ArrayList<ServerConnectionSession>(sessions);
	}

	/** Wird bei jeder neuen Verbindung angemeldet. */
	public void addConnectionStateListener(ConnectionStateListener listener) {
		// Only sessions accepted after this call receive the listener; sessions already in the
		// list are not updated.
		sessionListeners.add(listener);
	}

	@Override
	public CommEngineState getEngineState() {
		return engineState;
	}

	private void setEngineState(CommEngineState state) {
		engineState = state;
		for (CommEngineStateListener listener : listeners) {
			listener.commEngineStateChanged(this, state);
		}
	}

	@Override
	public void addCommEngineStateListener(CommEngineStateListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	@Override
	public void removeCommEngineStateListener(CommEngineStateListener listener) {
		listeners.remove(listener);
	}

	@Override
	public synchronized void startEngine() {
		if (engineState != CommEngineState.INIT) return;
		try {
			serverSocket = new ServerSocket();
			// Must be set before bind to take effect; it lets the port be bound again while
			// earlier connections linger in TIME_WAIT.
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(bindAddress, port));
			if (transferServerEnabled) {
				transferServer = new TransferServer(bindAddress, transferServerPort);
				transferServer.start();
			}
		} catch (IOException e) {
			// If the listening socket or the TransferServer fails, whatever was already opened is
			// closed again and the state stays INIT, so startEngine can be retried.
			stopSockets();
			throw new UncheckedIOException("Server kann nicht auf " + bindAddress.getHostAddress() + ":" + port + " lauschen", e);
		}
		// Set before the accept thread starts, because acceptLoop only runs while the state is
		// STARTED.
		setEngineState(CommEngineState.STARTED);
		logger.info(engineTypeName + " lauscht auf " + serverSocket.getLocalSocketAddress()
				+ (transferServer != null ? ", TransferServer auf Port " + transferServer.getPort() : ""));

		Thread acceptThread = new Thread("CommAPI Accept " + getPort()) {
			@Override
			public void run() {
				acceptLoop();
			}
		};
		acceptThread.setDaemon(true);
		acceptThread.start();

		heartbeatTimer = new Timer("CommAPI Heartbeat", true);
		heartbeatTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				heartbeat();
			}
		}, heartbeatInterval, heartbeatInterval);
	}

	private void acceptLoop() {
		while (engineState == CommEngineState.STARTED) {
			try {
				Socket socket = serverSocket.accept();
				ServerConnectionSession session = new ServerConnectionSession(this, socket, threadPool);
				for (ConnectionStateListener listener : sessionListeners) {
					session.addConnectionStateListener(listener);
				}
				// The session joins the list before its thread starts, so sessionClosed from that
				// thread always finds it to remove.
				sessions.add(session);
				session.startSession();
			} catch (IOException e) {
				// stopSockets closes the listening socket, which makes accept throw. By then the
				// state is already STOPPING, so the error is not logged and the loop ends.
				if (engineState == CommEngineState.STARTED) logger.error("Fehler beim Annehmen einer Verbindung", e);
			} catch (RemoteException e) {
				logger.error(e.getLocalizedMessage(), e);
			}
		}
	}

	private void heartbeat() {
		long now = System.currentTimeMillis();
		for (ServerConnectionSession session : sessions) {
			if (session.getConnectionState() != ConnectionState.ESTABLISHED) continue;
			// A value of 0 means nothing has been received yet and never times out. For example,
			// with a 30000 ms interval a last message 95000 ms ago exceeds 90000, and the session
			// is terminated instead of receiving a heartbeat.
			if (session.lastMessageReceived() > 0 && now - session.lastMessageReceived() > 3 * heartbeatInterval) {
				logger.warn(session + ": keine Antwort auf Heartbeats, Verbindung wird getrennt");
				session.terminateConnection();
				continue;
			}
			try {
				session.sendHeartbeat();
			} catch (RemoteException e) {
				logger.warn(session + ": Heartbeat fehlgeschlagen: " + e.getLocalizedMessage());
			}
		}
	}

	void sessionClosed(ServerConnectionSession session) {
		sessions.remove(session);
	}

	/** Schließt alle Verbindungen ordentlich (Close-Nachricht) und beendet den Server. */
	@Override
	public synchronized void stopEngine() {
		if (engineState != CommEngineState.STARTED) return;
		// STOPPING is set before the sockets close so the accept loop ends without logging. A
		// RemoteException while closing falls back to terminating that session.
		setEngineState(CommEngineState.STOPPING);
		stopSockets();
		for (ServerConnectionSession session : sessions) {
			try {
				if (session.getConnectionState() == ConnectionState.ESTABLISHED) {
					session.closeConnection();
				} else {
					session.terminateConnection();
				}
			} catch (RemoteException e) {
				session.terminateConnection();
			}
		}
		// Gives sessions up to 2000 ms, polling every 20 ms, to finish the close exchange and
		// remove themselves. Any session still listed afterwards, or after an interrupt, is
		// terminated.
		long until = System.currentTimeMillis() + 2000;
		while (!sessions.isEmpty() && System.currentTimeMillis() < until) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		for (ServerConnectionSession session : sessions) {
			session.terminateConnection();
		}
		protocolServer.shutdown();
		threadPool.shutdown();
		setEngineState(CommEngineState.STOPPED);
	}

	/**
	 * Works after a partial start because each resource is checked for null; close errors on the
	 * listening socket are ignored.
	 */
	private void stopSockets() {
		if (heartbeatTimer != null) heartbeatTimer.cancel();
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (IOException e) {
		}
		if (transferServer != null) transferServer.shutdown();
	}
}
