package de.pridanex.api.comm.endpoint;

import de.pridanex.api.comm.AsyncRecallListener;
import de.pridanex.api.comm.endpoint.message.OutflowMessage;

import java.net.SocketAddress;
import java.util.List;

/**
 * Eine Verbindung zu einer Gegenstelle, über die deren Dienste aufgerufen werden.
 */
public interface ConnectionSession {

	Object setSessionAttribute(String key, Object value);

	Object getSessionAttribute(String key);

	ConnectionState getConnectionState();

	void addConnectionStateListener(ConnectionStateListener listener);

	void removeConnectionSessionListener(ConnectionStateListener listener);

	short getCommProtocolVersion();

	/** Teilt der Gegenstelle mit (Core 9), dass wir normale Nachrichten annehmen. */
	void sendReadyToReceive() throws RemoteException;

	/** Die Gegenstelle hat Core 9 gesendet. */
	void setRemoteEndpointIsReady();

	void startSession() throws RemoteException;

	void stopSession() throws RemoteException;

	void setCommEngine(CommEngine commEngine);

	void closeConnection() throws RemoteException;

	void terminateConnection();

	ConnectionSessionStatistics getConnectionSessionStatistics();

	SocketAddress getRemoteSocketAddress();

	SocketAddress getLocalSocketAddress();

	/**
	 * Ruft eine Methode eines Dienstes der Gegenstelle auf und wartet auf die Antwort.
	 * 
	 * @throws ServiceException der Dienst meldete einen Fehler
	 * @throws RemoteException Kommunikationsfehler, unbekannter Dienst (Code 10), Fehler der Gegenstelle
	 */
	byte[] callRemoteMethod(String remoteService, short remoteMethod, byte[] data)
			throws ServiceException, RemoteException, InterruptedException;

	/** Ohne Listener wird keine Antwort angefordert. */
	void callRemoteMethodAsync(String remoteService, short remoteMethod, byte[] data, AsyncRecallListener asyncRecallListener)
			throws RemoteException;

	void callRemoteMethodAsync(String remoteService, short remoteMethod, byte[] data, AsyncRecallListener asyncRecallListener,
			Object identifier) throws RemoteException;

	void sendResponseMessage(OutflowMessage message) throws RemoteException;

	int getConnectionSessionId();

	List<RemoteService> getRemoteServices();

	String getRemoteEngineTypeName();

	/** @return die ID des Dienstes der Gegenstelle oder -1 */
	short getRemoteServiceID(String remoteServiceName);

	/** @return Zeitpunkt (ms) der letzten empfangenen Nachricht */
	long lastMessageReceived();
}
