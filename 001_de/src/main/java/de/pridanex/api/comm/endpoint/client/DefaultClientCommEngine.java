package de.pridanex.api.comm.endpoint.client;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import de.pridanex.api.comm.CommUtils;
import de.pridanex.api.comm.Ident;
import de.pridanex.api.comm.endpoint.AbstractConnectionSession;
import de.pridanex.api.comm.endpoint.CommEngine;
import de.pridanex.api.comm.endpoint.CommEngineState;
import de.pridanex.api.comm.endpoint.CommEngineStateListener;
import de.pridanex.api.comm.endpoint.ConnectionState;
import de.pridanex.api.comm.endpoint.ProtocolServer;
import de.pridanex.api.comm.endpoint.RemoteException;
import de.pridanex.api.comm.endpoint.RequestRejectedException;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.api.comm.endpoint.message.InflowMessage;
import de.pridanex.api.comm.endpoint.message.MessageHeader;
import de.pridanex.api.comm.endpoint.message.OutflowMessage;
import de.pridanex.api.comm.endpoint.service.protocolCore.message.ProtocolCoreMessages;
import de.pridanex.api.comm.endpoint.transfer.remotestation.DataReceiverStream;
import de.pridanex.api.comm.endpoint.transfer.remotestation.DataSenderStream;
import de.pridanex.api.comm.endpoint.transfer.remotestation.DefaultReceiverStation;
import de.pridanex.api.comm.endpoint.transfer.remotestation.DefaultSenderStation;
import de.pridanex.api.comm.endpoint.transfer.remotestation.RemoteSocketConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;

/**
 * &Uuml;berwacht und steuert den Client-Verbindungsaufbau und die TCP-Verbindung zum Server.
 */
public class DefaultClientCommEngine extends AbstractConnectionSession implements ClientCommEngine
{
	private static Logger logger = Logger.getLogger(DefaultClientCommEngine.class);

	/**
	 * Aktionen, die als Letztes durchgef&uuml;hrt wurden.
	 */
	private enum Action
	{
		/** Initialisiert */
		INIT,
		/** Server wurde gewechselt */
		SERVERCHANGE,
		/** Verbindungsaufbau am Durchlaufen */
		CONNECT,
		/** IdentMitteilung wird gesendet **/
		IDENT_SEND,
		/** IdentMitteilung wird gelesen **/
		IDENT_RECEIVE,
		/** IdentMitteilung wird beantwortet **/
		IDENT_ANSWER,
		/** Anwendungebene ermitteln */
		ESTABLISHING_COMM,
		/** Verbindung steht und wird genutzt */
		ESTABLISHED,
		/** Server hat die Verbindung beendet */
		DISCONNECTING_SERVER,
		/** Verbindung wird geschlossen. */
		DISCONNECTING_OWN,
	};

	/** TCP-Protokoll-Layer. Protokollieren den Transport der Daten. */
	private ProtocolServer protocolServer;

	/**
	 * Only stopEngine clears this flag, and it is never set back.
	 */
	private boolean running = true;
	private boolean autoReconnect = true;

	private boolean threadWakeup = false;
	/** Socketadresse des Servers */
	private InetSocketAddress serverSocketAddress;
	/** Anzahl der Verbindungsversuche bis zum Aufbau */
	private int connectionTry = 0;
	/** Die Aktion, die als Letztes durchgef&uuml;hrt wurde */
	private Action lastAction = Action.INIT;
	/** Alle registrierten Lauscher */
	private List<CommEngineStateListener> listeners = new CopyOnWriteArrayList<CommEngineStateListener>();
	/** Der Zustand des Engines */
	private CommEngineState engineState = CommEngineState.INIT;
	/** Der Anzeigename dieses Engines */
	private String engineTypeName;
	/** SocketFactory für den Verbindungsaufbau zum Server */
	private SocketFactory socketFactory;
	/** Der Port, über den mit dem TransferServer gesprochen werden soll */
	private int transferServerPort;

	/**
	 * Erzeugt ein DefaultClientCommEngine mit einer DefaultSocketFactory und einem entsprechenden
	 * ExecutorService für Threads.
	 */
	public DefaultClientCommEngine(String engineTypeName, ExecutorService threadPool)
	{
		super(threadPool);
		this.engineTypeName = engineTypeName;
		socketFactory = SocketFactory.getDefault();
		setConnectionState(ConnectionState.DISCONNECTED);
		// The thread is only created here; startEngine starts it.
		communicationThread = new CommunicationThread();
	}

	@Override
	public String getEngineTypeName()
	{
		return engineTypeName;
	}

	@Override
	public void setSocketFactory(SocketFactory socketFactory)
	{
		// null restores the platform default factory.
		if (socketFactory == null)
			socketFactory = SocketFactory.getDefault();
		this.socketFactory = socketFactory;
	}

	@Override
	public SocketFactory getSocketFactory()
	{
		return socketFactory;
	}

	public synchronized CommEngineState getEngineState()
	{
		return engineState;
	}

	/**
	 * Setzt den neuen Zustand dieses Engines.
	 * 
	 * @param engineState der neue Zustand
	 */
	private synchronized void setEngineState(CommEngineState engineState)
	{
		CommEngineState oldState = this.engineState;
		this.engineState = engineState;
		fireStateChangedEvent(oldState, engineState);
	}

	/**
	 * Lässt alle Zustandslauscher wissen, das dieses Engine seinen Zustand
	 * geändert hat.
	 * 
	 * @param oldState der alte Zustand
	 * @param newState der neue Zustand
	 */
	private void fireStateChangedEvent(CommEngineState oldState, CommEngineState newState)
	{
		// The copy-on-write list lets listeners unregister during notification. Listeners are
		// called while the engine monitor is held.
		for (CommEngineStateListener listener : listeners)
		{
			listener.commEngineStateChanged(this, newState);
		}
	}

	@Override
	public void addCommEngineStateListener(CommEngineStateListener listener)
	{
		boolean isAlreadyRegistered = false;
		// Listeners are compared by identity, so the same instance is registered once.
		for (CommEngineStateListener l : listeners)
		{
			if (l == listener)
			{
				isAlreadyRegistered = true;
				break;
			}
		}

		if (!isAlreadyRegistered)
			listeners.add(listener);
	}

	@Override
	public void removeCommEngineStateListener(CommEngineStateListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Setzt die letzte Action, die das System durchgef&uuml;hrt hat.<br>
	 * Dieses kann Auswirkungen in der automatischen Behandlung von
	 * Verbindungsabbr&uuml;chen/Verbindungsbeendigungen auf beiden Seiten haben. <br>
	 * Wird eine erfolgreiche Verbindung etabliert, so wird <code>connectionTry</code> auf 0
	 * zur&uuml;ck gesetzt.
	 * 
	 * @param action die letzte Aktion unseres Engines.
	 */
	private void setLastAction(Action action)
	{
		// Resetting connectionTry restarts the backoff at 3000 ms after a successful connection, a
		// disconnect, init or a server change.
		lastAction = action;
		switch (lastAction)
		{
			case ESTABLISHED:
			case DISCONNECTING_OWN:
			case DISCONNECTING_SERVER:
			case INIT:
			case SERVERCHANGE:
				/* Bei erfolgreichem Verbindungsabbruch Verbindungsversuche reseten */
				connectionTry = 0;
				break;
			default:
				break;
		}
	}

	@Override
	public void setProtocolServer(ProtocolServer protocolServer)
	{
		this.protocolServer = protocolServer;
		protocolServer.setCommEngine(this);
	}

	@Override
	public ProtocolServer getProtocolServer()
	{
		return this.protocolServer;
	}

	@Override
	public synchronized void startEngine()
	{
		// The engine starts only from INIT. A second call is a no-op, which also avoids starting
		// the thread twice, since Thread.start throws on that.
		if (getEngineState() != CommEngineState.INIT)
			return;
		/* Zustand setzen */
		setEngineState(CommEngineState.STARTED);
		/* starte Kommunikationsthread */
		communicationThread.start();
	}

	@Override
	public synchronized void setAutoReconnectEnabled(boolean autoReconnect)
	{
		this.autoReconnect = autoReconnect;
		if (autoReconnect)
		{
			// Enabling wakes a thread that waits indefinitely. Disabling takes effect at the next
			// waitTimer.
			threadWakeup = true;
			notify();
		}
	}

	@Override
	public void requestUpload(DataSenderStream senderStream, int transferEndpointID, byte[] data)
			throws RequestRejectedException, ServiceException, RemoteException, InterruptedException
	{
		ensureConnectionState(ConnectionState.ESTABLISHED);
		/* Request vorbereiten und senden */
		ProtocolCoreMessages.RequestServerTransferRequest request = ProtocolCoreMessages.RequestServerTransferRequest
				.newBuilder().setTransferEndpointId(transferEndpointID).setTransferData(ByteString.copyFrom(data))
				.build();

		// Upload and download send the same request and response messages. They differ only in the
		// core method number and the station class.
		byte[] answer = callRemoteCoreMethod((short) 5, request.toByteArray());
		try
		{
			ProtocolCoreMessages.RequestServerTransferResponse response = ProtocolCoreMessages.RequestServerTransferResponse.parseFrom(answer);

			if (!response.getTransferAccepted())
			{
				// An empty rejection reason is replaced by a fixed placeholder text.
				if (response.getRejectedReason() == null || String.valueOf(response.getRejectedReason()).equals(""))
					throw new RequestRejectedException("Grund nicht spezifiziert");
				else
					throw new RequestRejectedException(response.getRejectedReason());
			}
			/* Upload aufbauen */
			UUID channelID = new UUID(response.getMostSigBits(), response.getLeastSigBits());
			DefaultSenderStation sender = new DefaultSenderStation(channelID, (byte) 3);
			RemoteSocketConnection connection = new RemoteSocketConnection(getTransferServerAddress());
			sender.setDataSenderStream(senderStream);
			sender.setRemoteConnection(connection); // Verbindung zum Server via TCP
			sender.start();
		}
		catch (InvalidProtocolBufferException e)
		{
			throw new RemoteException(e);
		}
	}

	@Override
	public void requestDownload(DataReceiverStream receiverStream, int transferEndpointID, byte[] data)
			throws RequestRejectedException, ServiceException, RemoteException, InterruptedException
	{
		ensureConnectionState(ConnectionState.ESTABLISHED);
		/* Request vorbereiten und senden */
		ProtocolCoreMessages.RequestServerTransferRequest request = ProtocolCoreMessages.RequestServerTransferRequest
				.newBuilder().setTransferEndpointId(transferEndpointID).setTransferData(ByteString.copyFrom(data))
				.build();

		byte[] answer = callRemoteCoreMethod((short) 6, request.toByteArray());
		try
		{
			ProtocolCoreMessages.RequestServerTransferResponse response = ProtocolCoreMessages.RequestServerTransferResponse.parseFrom(answer);

			if (!response.getTransferAccepted())
			{
				if (response.getRejectedReason() == null || String.valueOf(response.getRejectedReason()).equals(""))
					throw new RequestRejectedException("Grund nicht spezifiziert");
				else
					throw new RequestRejectedException(response.getRejectedReason());
			}
			/* Download aufbauen */
			UUID channelID = new UUID(response.getMostSigBits(), response.getLeastSigBits());
			DefaultReceiverStation receiver = new DefaultReceiverStation(channelID, (byte) 3);
			RemoteSocketConnection connection = new RemoteSocketConnection(getTransferServerAddress());
			receiver.setDataReceiverStream(receiverStream);
			receiver.setRemoteConnection(connection); // Verbindung zum Server via TCP
			receiver.start();
		}
		catch (InvalidProtocolBufferException e)
		{
			throw new RemoteException(e);
		}
	}

	@Override
	public synchronized void stopEngine()
	{
		// Stopping is idempotent once STOPPED has been reached.
		if (getEngineState() == CommEngineState.STOPPED)
			return;

		/* Zustand setzen */
		setEngineState(CommEngineState.STOPPING);

		// running is cleared and the thread woken before the connection is closed. The thread then
		// leaves waitTimer with EngineStoppingException instead of reconnecting.
		running = false;
		threadWakeup = true;
		notify();

		/* Verbindungen beenden */
		if (getConnectionState() == ConnectionState.ESTABLISHED)
		{
			/* erst die Verbindung auf Anwendungsebende beenden */
			try
			{
				closeConnection();
			}
			catch (RemoteException e)
			{
				logger.error("Fehler beim regulären beenden der Verbindung: '" + e.getLocalizedMessage()
						+ "'. Verbindung wird terminiert.", e);
				terminateConnection();
			}
		}
		else if (getConnectionState() != ConnectionState.DISCONNECTED
				&& getConnectionState() != ConnectionState.DISCONNECTING)
		{
			/* Kommunikationsthread hält das unterliegende Kommunikationsobjekt (Socket) lebendig. */
			if (getConnectionState() == ConnectionState.CONNECTING)
			{
				// During CONNECTING no socket is registered yet, so the thread is interrupted
				// instead.
				communicationThread.interrupt();
			}
			else if (getConnectionState().compareTo(ConnectionState.CONNECTING) > 0)
			{
				// This relies on the declaration order of ConnectionState: any state declared
				// after CONNECTING has a socket to terminate.
				terminateConnection();
			}
			else
				logger.error("Dies ist ein unbehandelter Zustand zum anhalten der Engine: " + getConnectionState());

		}

		/* ProtocolServer herunter fahren */
		getProtocolServer().shutdown();

		/* Zustand setzen */
		setEngineState(CommEngineState.STOPPED);
	}

	@Override
	public void startSession() throws RemoteException
	{
	}

	@Override
	public synchronized void stopSession() throws RemoteException
	{
		// DISCONNECTING_OWN is set before closing, so the next reconnect waits the fixed 3000 ms.
		setLastAction(Action.DISCONNECTING_OWN);
		try
		{
			closeConnection();
		}
		catch (RemoteException e)
		{
			logger.error("Fehler beim regulären beenden der Verbindung: '" + e.getLocalizedMessage()
					+ "'. Verbindung wird terminiert.", e);
			terminateConnection();
		}
	}

	@Override
	public void setCommEngine(CommEngine commEngine)
	{
	}

	@Override
	public synchronized void setTargetAddress(String host, int port)
	{
		// A non-positive port falls back to 37271.
		if (port <= 0)
			port = 37271;

		serverSocketAddress = new InetSocketAddress(host, port);
		threadWakeup = true;
		// SERVERCHANGE resets connectionTry and makes waitTimer connect without delay.
		setLastAction(Action.SERVERCHANGE);
		notify();
	}

	@Override
	public InetSocketAddress getTargetAddress()
	{
		return serverSocketAddress;
	}

	@Override
	public InetSocketAddress getTransferServerAddress()
	{
		if (serverSocketAddress == null)
			return null;
		// The transfer address exists only while the connection is ESTABLISHED and after a
		// non-zero port has been set. Its host is taken from the target address.
		if (conState != ConnectionState.ESTABLISHED)
			return null;
		if (transferServerPort == 0)
			return null;
		return new InetSocketAddress(getTargetAddress().getAddress(), transferServerPort);
	}

	@Override
	public void setTransferServerPort(int port)
	{
		this.transferServerPort = port;
	}

	@Override
	public synchronized void performConnect()
	{
		logger.debug("Manueller Verbindungsaufbau wird durchgeführt");
		// The wakeup ends an indefinite wait and also cuts a running backoff short.
		threadWakeup = true;
		notify();
	}

	/**
	 * Der Timer für Reconnects.
	 * 
	 * @throws InterruptedException
	 * @throws EngineStoppingException
	 */
	private void waitTimer() throws InterruptedException, EngineStoppingException
	{

		if (!running)
			throw new EngineStoppingException("Die Engine wurde herunter gefahren");
		/* Wenn keine Zieladresse eingestellt ist, unendlich auf Wecker warten */
		if (serverSocketAddress == null)
		{
			threadWakeup = false;
			// The loop guards against spurious wakeups. Only setTargetAddress, performConnect,
			// setAutoReconnectEnabled(true) and stopEngine set threadWakeup.
			while (!threadWakeup)
			{
				wait();
			}
		}
		else
		/* automatischer Neuversuch oder erster Versuch */
		if (autoReconnect || connectionTry == 0)
		{
			/**
			 * Wartezeit bis zum nächsten Verbindungsversuch. <br>
			 * Abhängig von der <code>connectionTry</code>. <br>
			 * Nach 20 Versuchen bleiben die Sekunden konstant bei 60 Sekunden.
			 */
			int waitTimer = 0;
			/* prüfen, warum wir an dieser Stelle gelandet sind. */
			switch (lastAction)
			{
				/*
				 * Die Verbindungsunterbrechung wegen Transportfehlern schnell verarbeiten.
				 */
				case ESTABLISHED:
					// No wait here: after a transport failure on an established connection, the
					// reconnect is immediate.
					logger.error("Kommunikationsabbruch während der Kommunikation mit dem Server. Eventuell ein Netzwerkabbruch oder ein Protokollfehler. Direkter Neuverbindungsversuch.");
					break;
				/*
				 * Mit einer festen Wartezeit eine Kurzsperre bauen.
				 */
				case DISCONNECTING_OWN:
					waitTimer = 3000;
					logger.info("Die Verbindung wurde von dieser Seite. Wartezeit bis Verbindungsaufbau: " + waitTimer
							+ "ms");
					// This and the other timed waits can end early through notify, for example
					// from performConnect or stopEngine.
					wait(waitTimer);
					break;
				/*
				 * Mit einer großen Zufallszahl eine Langsperre bauen, wenn der Server die
				 * ursprüngliche Trennung vorgenommen hat.
				 */
				case DISCONNECTING_SERVER:
					// The random part is 0 to 9999 ms, so the pause is 10000 to 19999 ms. This
					// spreads out retries after the server closed the connection.
					int streuung = (int) (Math.random() * (double) 10000);
					waitTimer = 10000 + streuung;
					logger.info("Der Server hat die Kommunikation beendet. Wartezeit bis Neuversuch: " + waitTimer
							+ "ms");
					wait(waitTimer);
					break;
				/*
				 * Erster Versuch oder neue Zieladresse: sofort verbinden.
				 */
				case INIT:
				// A first attempt or a new target address connects at once.
				case SERVERCHANGE:
					break;
				/*
				 * Verbindungsauf- und abbau ist nicht wirklich gut gelaufen. Wahrscheinlich ein
				 * Verbindungsversuch mit dem falschen System.
				 */
				case IDENT_SEND:
				case IDENT_RECEIVE:
				case IDENT_ANSWER:
				case ESTABLISHING_COMM:
					// This case deliberately falls through to CONNECT and uses the same backoff.
					logger.error("Abbruch eines Verbindungsaufbaus in einem unnatürlichn Zustand: " + lastAction
							+ ". Eventuell ein Verbindungsversuch mit einem Fremdsystem? "
							+ "Aktuell eingestellte Zieladresse: " + serverSocketAddress.toString());
					/* weiter wie bei CONNECT */
				case CONNECT:
					/* Wartezeit bis zum nächsten Verbindungsversuch. */
					if (connectionTry < 20)
					{
						// The backoff grows with the attempt count. connectionTry is incremented
						// before each attempt, so it is at least 1 here: 1 gives 3000 ms and 19
						// gives 57000 ms. From 20 on it stays at 60000 ms. A value of 0 would make
						// wait(0) block with no timeout.
						waitTimer = connectionTry * 3000;
					}
					else
					{
						waitTimer = 60000;
					}

					logger.warn("Letzter Verbindungsversuch fehlgeschlagen. Wartezeit bis Neuversuch: " + waitTimer + "ms");
					wait(waitTimer);
					break;
				default:
					/* Unbekannte Aktion: feste Wartezeit. */
					waitTimer = 10000;
					logger.warn("Unbekannte letzte Aktion für den Warte-Timer: " + lastAction
							+ ". Wartezeit bis Neuversuch: " + waitTimer + "ms");
					wait(waitTimer);
					break;
			}
		}
		else
		{
			// Auto-reconnect is off and at least one attempt was made, so the thread sleeps until
			// it is explicitly woken.
			threadWakeup = false;
			while (!threadWakeup)
			{
				wait();
			}
		}
		// stopEngine sets running to false and then notifies. Checking again after any wait stops
		// the thread instead of letting it reconnect.
		if (!running)
			throw new EngineStoppingException("Die Engine wird herunter gefahren");
	}

	/**
	 * Antwortet auf eine Heartbeat-Anfrage.
	 */
	private void answerHeartbeat() throws RemoteException
	{
		/* Heartbeat-Antwort an den Server senden */
		MessageHeader header = new MessageHeader();
		header.setHeartbeat(true);
		// The heartbeat reply gets its own message ID.
		setupMessageID(header);
		sendMessage(new OutflowMessage(header));
	}

	/**
	 * Der Thread für den Verbindungsaufbau und dem langfristigem verbinden zum Server.
	 */
	class CommunicationThread extends Thread
	{
		public CommunicationThread()
		{
			super("CommAPI CommunicationThread");
		}

		@Override
		public void run()
		{
			Socket server = null;

			try
			{
				while (running)
				{
					try
					{
						synchronized (DefaultClientCommEngine.this)
						{
							// waitTimer calls wait(), so it must run while holding the engine
							// monitor. The state changes below are made under the same lock that
							// setTargetAddress, performConnect and stopEngine use.
							waitTimer();
							/* jetzt verbinden */
							connectionTry++;
							setLastAction(Action.CONNECT);
							setConnectionState(ConnectionState.CONNECTING);
						}

						/* Verbindung aufbauen */
						server = socketFactory.createSocket();
						// The connect and the ident exchange run outside the monitor, so
						// stopEngine and the setters are not blocked while the socket connects.
						server.connect(serverSocketAddress);
						setSocket(server);
						setConnectionState(ConnectionState.NEGOTIATING);

						// stopEngine may have run while connect was blocking. Checking here keeps
						// a stopped engine from starting the ident exchange.
						if (!running)
							throw new EngineStoppingException("Die Engine wird herunter gefahren. Die Verbindung wird geschlossen");

						/*
						 * Die Ident-Nachricht wird standardmäßig vom Client zum Server zuerst
						 * gesendet.
						 */
						setLastAction(Action.IDENT_SEND);
						Ident ident = new Ident();
						ident.setProtokollVersion((short) 2);
						ident.setType((byte) 2);
						ident.setTimestamp(System.currentTimeMillis());
						byte[] identBytes = ident.serialize();
						socketOut.write(identBytes);
						socketOut.flush();

						/*
						 * Die Identifikations-Nachricht vom Server lesen und auswerten.
						 */
						setLastAction(Action.IDENT_RECEIVE);
						Ident sIdent = readIdentFromSocket();
						/*
						 * Es wird nur ein Protokoll unterstützt.
						 */
						if (sIdent.getProtokollVersion() > 2)
							throw new IOException("Protocolversion not supported: " + sIdent.getProtokollVersion());
						setCommProtocolVersion(ident.getProtokollVersion());

						/* Mitteilungen austauschen */
						setLastAction(Action.IDENT_ANSWER);
						// The server's ident is sent back with type -1 as the acknowledgement. The
						// trace log calls it ACK IDENT.
						sIdent.setType((byte) -1);
						identBytes = sIdent.serialize();
						if (logger.isTraceEnabled())
							logger.trace("ACK IDENT Send\n" + CommUtils.Hexdump(identBytes, 8));
						socketOut.write(identBytes);
						socketOut.flush();
						setLastAction(Action.ESTABLISHING_COMM);
						setConnectionState(ConnectionState.ESTABLISHING);

						/* Kommunikation auf Anwendungsebene aufbauen */
						processPostEstablishingComm(getProtocolServer(), null);

						InflowMessage message = null;
						// This also resets connectionTry to 0. If the read loop later fails with
						// an exception, lastAction is still ESTABLISHED, and waitTimer reconnects
						// without waiting.
						setLastAction(Action.ESTABLISHED);

						/*
						 * Verbindung kommt in diesem Moment voll zustande und der
						 * Verbindungsabbau bzw. Fehler bei der Kommunikation wird über diesen
						 * Thread geregelt
						 */
						while (true)
						{
							message = readMessageFromSocket();
							incrementReceivedMessages();

							// A close from the server selects the 10 to 20 second pause in
							// waitTimer. closeConnection is skipped if this side is already
							// disconnecting.
							if (message.getHeader().isCloseConnection())
							{
								/* der Server beendet die Verbindung */
								setLastAction(Action.DISCONNECTING_SERVER);

								/* die Verbindung wird ja gerade beendet */
								if (getConnectionState() != ConnectionState.DISCONNECTING)
								{
									closeConnection();
								}

								break;
							}
							else if (message.getHeader().isResponseMessage())
							{
								/* Eine Antwort einer Request-Nachricht wurde empfangen. */
								incrementReceivedResponses();
								responseMessageReceived(message);
							}
							else
							{
								if (message.getHeader().isHearbeat())
								{
									/* der Server hat angeklopft */
									answerHeartbeat();
								}
								else
								{
									/* Ein Request wurde eingelesen. */
									synchronized (messageReceiveLock)
									{
										/* in die Nachrichtenwarteschlange legen. */
										getProtocolServer().enqueueMessage(message);
									}
								} /* !HEARTBEAT */
							} /* !RESPONSE */
						} /* !while(true) */
					}
					catch (SocketException e)
					{
						// While terminating, closing the socket on this side causes this
						// exception, so it is not logged.
						if (!terminating)
							logger.error("Kommunikationsfehler mit der Gegenstelle: " + e.getLocalizedMessage(), e);
					}
					catch (SocketTimeoutException e)
					{
						logger.error("Die Gegenstelle antwortete nicht innerhalb der festgelegten Zeitspanne: "
								+ e.getLocalizedMessage());
					}
					catch (UnknownHostException e)
					{
						logger.error(e.getLocalizedMessage(), e);
					}
					catch (IOException e)
					{
						logger.error("Eingabe-/Ausgabefehler: " + e.getLocalizedMessage(), e);
					}
					catch (RemoteException e)
					{
						logger.error("Kommunikationsfehler mit dem Server: " + e.getLocalizedMessage(), e);
					}
					catch (RuntimeException e)
					{
						logger.error("Unbekannter Laufzeitfehler: " + e.getLocalizedMessage(), e);
					}

					// This is reached after every ended or failed attempt, including a regular
					// close. The loop then goes back to waitTimer.
					setConnectionState(ConnectionState.DISCONNECTED);

				} /* !while */
			}
			catch (InterruptedException e)
			{
				// An interrupt, such as the one from stopEngine during CONNECTING, ends the
				// thread.
				logger.warn(e.getLocalizedMessage(), e);
			}
			catch (EngineStoppingException e)
			{
				logger.warn(e.getLocalizedMessage(), e);
			}
			finally
			{
				if (socket != null)
					try
					{
						socket.close();
					}
					catch (Throwable e)
					{
						/* Wollen wir nicht weiter behandeln. */
					}
			}
			// STOPPED is set only after the thread has left its loop.
			setConnectionState(ConnectionState.STOPPED);
		}
	}
}
