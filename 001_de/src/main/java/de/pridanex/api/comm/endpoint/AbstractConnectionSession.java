package de.pridanex.api.comm.endpoint;

import com.google.protobuf.InvalidProtocolBufferException;

import de.pridanex.api.comm.AsyncRecallListener;
import de.pridanex.api.comm.CommUtils;
import de.pridanex.api.comm.Ident;
import de.pridanex.api.comm.endpoint.message.InflowMessage;
import de.pridanex.api.comm.endpoint.message.MessageHeader;
import de.pridanex.api.comm.endpoint.message.OutflowMessage;
import de.pridanex.api.comm.endpoint.server.ServerCommEngine;
import de.pridanex.api.comm.endpoint.service.protocolCore.message.ProtocolCoreMessages;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

public abstract class AbstractConnectionSession implements ConnectionSession {
	
	private static Logger logger = Logger.getLogger(AbstractConnectionSession.class);
		
	private static int SOCKET_TIMEOUT = 5000;
	private static int NEXT_SESSION_ID = 1;
	
	/**
	 * Synchronized so concurrently created sessions get distinct ids, counting from 1.
	 */
	private static synchronized int RequestNextSessionId(){
		return NEXT_SESSION_ID++;
	}
	
	protected Map<String, Object> sessionAttributes;
	protected ConnectionState conState;

	/**
	 * Copy-on-write lets listeners be notified while other threads add or remove them.
	 */
	protected List<ConnectionStateListener> connectionStateListeners = new CopyOnWriteArrayList<ConnectionStateListener>();
	
	protected Map<String, RemoteService> remoteServices;

	protected Socket socket;
	protected DataInputStream socketIn;
	protected BufferedOutputStream socketOut;

	protected boolean terminating = false;
	protected short nextMessageId;
	protected short expectedNextReceivedMessageId;

	protected ExecutorService threadPool;
	private int connectionSessionId;

	private Map<Short, WaitingResponseMessage> waitingResponseMessages;
	private ConnectionSessionStatistics statistics;

	private String remoteEngineTypeName;

	private Object lock = new Object();
	protected Object messageReceiveLock = new Object();
	
	protected long lastMessageReceived = 0l;
	
	protected short commProtocolVersion = 0;
	
	private boolean remoteEndpointIsReady = false;
	private boolean weAreReadyToReceive = false;
	
	protected Thread communicationThread;

	public AbstractConnectionSession( ExecutorService threadPool) {
		this.threadPool = threadPool;
		this.connectionSessionId = RequestNextSessionId();
		this.waitingResponseMessages = Collections.synchronizedMap(new HashMap<Short, WaitingResponseMessage>());
		this.statistics = new ConnectionSessionStatistics();
		
		this.sessionAttributes = Collections.synchronizedMap(new HashMap<String, Object>());
		
		resetData();
	}

	protected void resetData() {
		// Standarddienste eintragen
		this.remoteServices = new HashMap<String, RemoteService>();
		// The null key is how core calls find service id 0; the public call methods reject null
		// and empty names, so they cannot address it.
		this.remoteServices.put(null, new RemoteService("ProtocollCore", (short)0));

		this.nextMessageId = 1;
		this.expectedNextReceivedMessageId = 1;
		this.weAreReadyToReceive = false;
		this.remoteEndpointIsReady = false;
		statistics.reset();
	}

	protected void setSocket(Socket socket) throws IOException {
		this.socket = socket;
		this.socketIn = new DataInputStream(this.socket.getInputStream());
		this.socketOut = new BufferedOutputStream(this.socket.getOutputStream());
	}
	
	@Override
	public Object setSessionAttribute(String key, Object value) {
		synchronized(lock){
			return this.sessionAttributes.put(key, value);
		}
	}
	
	@Override
	public Object getSessionAttribute(String key) {
		synchronized(lock){
			return this.sessionAttributes.get(key);
		}
	}

	/**
	 * @return the connectionState
	 */
	@Override
	public ConnectionState getConnectionState() {
		synchronized (lock) {
			return this.conState;
		}		
	}

	/**
	 * Registration compares by reference, so the same listener instance is stored only once.
	 */
	@Override
	public void addConnectionStateListener(ConnectionStateListener listener) {
		boolean isAlreadyRegistered = false;
		for (ConnectionStateListener l : this.connectionStateListeners) {
			if(l == listener){
				isAlreadyRegistered = true; 
				break;
			}
		}
		
		if (!isAlreadyRegistered) {
			this.connectionStateListeners.add(listener);
		}
	}

	@Override
	public void removeConnectionSessionListener(ConnectionStateListener listener) {
		this.connectionStateListeners.remove(listener);
	}
	
	@Override
	public short getCommProtocolVersion() {
		return this.commProtocolVersion;
	}
	
	@Override
	public void sendReadyToReceive() throws RemoteException {
		// Protocol version 1 has no ready message.
		if(this.commProtocolVersion == 1) return; // bei Legacy-Protokoll nicht notwendig
		this.callRemoteCoreMethodAsync((short) 9, null, null, null);		
	}
	
	@Override
	public synchronized void setRemoteEndpointIsReady() {
		if(this.remoteEndpointIsReady) return;
		
		this.remoteEndpointIsReady = true;		
		checkReceiveCondition();
	}
	
	/**
	 * ESTABLISHED is reached only once both sides are ready, whichever flag is set last.
	 */
	private synchronized void checkReceiveCondition() {
		if(this.remoteEndpointIsReady && this.weAreReadyToReceive){
			// Gegenstelle und Wir sind bereit zum Senden und Empfangen
			// -> Verbindung ist steht komplett
			setConnectionState(ConnectionState.ESTABLISHED);
		}
	}
	
	/**
	 * Runs once: it sends the ready message (core method 9), then checks whether the remote side
	 * has already reported ready.
	 */
	private synchronized void setWeAreReadyToReceive(){
		if (this.weAreReadyToReceive) return;		
		this.weAreReadyToReceive = true;
		
		try {
			synchronized (this.messageReceiveLock) {
			  	// Wir sind bereit zum Empfangen von Befehlen
			  	sendReadyToReceive();			

			  	// Prüfen ob Andere sich schon gemeldet haben
			  	checkReceiveCondition();
			}
		} catch (RemoteException e) {
			logger.fatal("Fehler beim Senden der BereitZumEmpfang-Nachricht", e);
			terminateConnection();
		}		
	}
	
	private void fireConnectionStateChanged(ConnectionState previousState, ConnectionState newState) {
		logger.debug(toString()+ " -> Zustandswechsel von '"+previousState+"' nach '"+newState+"'");
		for (ConnectionStateListener listener : this.connectionStateListeners) {
			try {
				listener.connectionStateChanged(this, previousState, newState);
			} catch (RuntimeException e) {
				logger.error(e, e);
			}
		}
	}

	/**
	 * @param state
	 *            the connectionState to set
	 */
	protected void setConnectionState(ConnectionState state) {
		// Listeners are notified while the lock is still held, so state changes reach them in
		// order; setting the current state again does nothing.
		synchronized (lock) {
			if (this.conState == state) return;			
			ConnectionState previousState = this.conState;
			this.conState = state;
						
			// Every pending synchronous call is woken with an exception and the table is emptied,
			// so no caller waits forever on a dead connection.
			if (this.conState == ConnectionState.DISCONNECTED) {
				synchronized (this.waitingResponseMessages) {
					// if we are disconnected, all waiting threads should be switched to exceptional state
					for (WaitingResponseMessage waitingMessage : this.waitingResponseMessages.values()) {
						synchronized (waitingMessage) {
							waitingMessage.setRemoteException(new RemoteException("Connection disconnected")) ;
							waitingMessage.notifyAll();
						}						
					}
					this.waitingResponseMessages.clear();
				}
			}else if (this.conState == ConnectionState.ESTABLISHING) {
				// reset some stuff if we are establishing the connection
				resetData();
				this.statistics.setConnectedSince(new Date());
			}
			
			fireConnectionStateChanged(previousState,  state);			
		}
	}

	@Override
	public void closeConnection() throws RemoteException {
		// The close message is sent first because sendMessage refuses to send once the state is no
		// longer ESTABLISHED.
		synchronized (lock) {
			sendMessage(OutflowMessage.CLOSE_MESSAGE);
			setConnectionState(ConnectionState.DISCONNECTING);
		}
	}
	
	@Override
	public void terminateConnection(){
		if (!this.terminating){
			logger.warn("Die Session wird terminiert: " + toString());
			this.terminating = true;
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
	
	@Override
	public ConnectionSessionStatistics getConnectionSessionStatistics() {
		return this.statistics;
	}
	
	protected void addBytesSend(long bytesSend){
		this.statistics.addBytesSend(bytesSend);
	}
	
	protected void addBytesReceived(long bytesReceived){
		this.statistics.addBytesReceived(bytesReceived);
	}
	
	protected void incrementSendMessages(){
		this.statistics.incrementSendMessages();
	}
	
	protected void incrementReceivedMessages(){
		this.statistics.incrementReceivedMessages();
	}
	
	protected void incrementReceivedResponses(){
		this.statistics.incrementReceivedResponses();
	}
	
	protected void addAverageResponseTime(long responseTimeNanos){
		this.statistics.addAverageResponseTime(responseTimeNanos);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String s = "ConnectionSession @ ";
		if (this.socket == null) {
			s += "unbound";
		} else {
			// Assumes the bound socket reports an InetSocketAddress.
			InetSocketAddress remoteAddr = (InetSocketAddress) this.socket.getRemoteSocketAddress();
			s += remoteAddr.getAddress().getHostAddress() + ":" + remoteAddr.getPort();
		}
		return s;
	}
		
	@Override
	public SocketAddress getRemoteSocketAddress() {
		return this.socket == null ? null : this.socket.getRemoteSocketAddress();
	}
	
	@Override
	public SocketAddress getLocalSocketAddress(){
		return this.socket == null ? null : this.socket.getLocalSocketAddress();
	}

	protected void ensureConnectionState(ConnectionState connectionState) throws RemoteException {
		if(getConnectionState() != connectionState){
			throw new RemoteException("Der Aufruf ist in diesem Zustand nicht gültig. " +
					"Aktueller Zustand: " + getConnectionState() + ", " +
					"Erwarteter Zustand: " + connectionState);			
		}
	}

	private OutflowMessage createOutflowMessage(String remoteService, short remoteMethod, byte[] data, boolean responseRequested) throws RemoteException {
		short remoteId = -1;
		if(remoteService == null) {
			remoteId = 0;
		}else{
			remoteId = getRemoteServiceID(remoteService);
		}
		
		if(remoteId == -1) {
			throw(new RemoteException(10, "Unknown remote service: "+ remoteService));
		}

		MessageHeader header = new MessageHeader();		
		header.setResponseRequested(responseRequested);
		setupMessageID(header);
		header.setTargetService(remoteId);				
		header.setTargetMethod(remoteMethod);

		OutflowMessage outflowMessage = new OutflowMessage(header);
		outflowMessage.setData(data);
		return outflowMessage;			
	}

	@Override
	public byte[] callRemoteMethod(String remoteService, short remoteMethod, byte[] data) 
			throws ServiceException, RemoteException, InterruptedException {
		
		if(remoteService == null || "".equals(remoteService)) {
			throw new IllegalArgumentException("Illegal remote service: "+ remoteService);
		}
		
		OutflowMessage outflowMessage = createOutflowMessage(remoteService, remoteMethod, data, true);
		return sendMessageAndWait(outflowMessage);
	}	

	@Override
	public void callRemoteMethodAsync(String remoteService, short remoteMethod, byte[] data, AsyncRecallListener asyncRecallListener) 
	throws RemoteException {
		callRemoteMethodAsync(remoteService, remoteMethod, data, asyncRecallListener, null);
	}

	@Override
	public void callRemoteMethodAsync(String remoteService, short remoteMethod, byte[] data, AsyncRecallListener asyncRecallListener, Object identifier)
	throws RemoteException {
		if(remoteService == null || "".equals(remoteService)) {
			throw new IllegalArgumentException("Illegal remote service: "+ remoteService);
		}
		OutflowMessage outflowMessage = null;		
		if(asyncRecallListener != null)	{
			outflowMessage = createOutflowMessage(remoteService, remoteMethod, data, true);
			AsyncCaller asyncCaller = new AsyncCaller(identifier, outflowMessage, asyncRecallListener);
			this.threadPool.execute(asyncCaller);						
		}else{
			outflowMessage = createOutflowMessage(remoteService, remoteMethod, data, false);
			sendMessage(outflowMessage);
		}
	}

	protected void callRemoteCoreMethodAsync(short remoteMethod, byte[] data, AsyncRecallListener asyncRecallListener, Object identifier) throws RemoteException {
		OutflowMessage outflowMessage = null;
				
		if(asyncRecallListener != null)	{
			outflowMessage = createOutflowMessage(null, remoteMethod, data, true);
			AsyncCaller asyncCaller = new AsyncCaller(identifier, outflowMessage, asyncRecallListener);
			this.threadPool.execute(asyncCaller);						
		}else{
			outflowMessage = createOutflowMessage(null, remoteMethod, data, false);
			sendMessage(outflowMessage);
		}		
	}

	protected byte[] callRemoteCoreMethod(short remoteMethod, byte[] data) throws RemoteException, InterruptedException {
		OutflowMessage outflowMessage = createOutflowMessage(null, remoteMethod, data, true);
		return sendMessageAndWait(outflowMessage);
	}
	
	@Override
	public void sendResponseMessage(OutflowMessage message) throws RemoteException {
		// Id setzen und an Header weiterleiten
		setupMessageID(message.getHeader());

		// Response Flag setzen und sicherstellen, dass keine Antwort erwartet wird
		message.getHeader().setResponseMessage(true);
		message.getHeader().setResponseRequested(false);

		// Nachricht senden, wir werden keine Antwort erhalten
		sendMessage(message);
	}

	/**
	 * Ids run 1..Short.MAX_VALUE and 0 is never handed out. For example, after 32766 comes 32767,
	 * and that header also carries the reset flag; the next id is 1 again.
	 */
	protected synchronized short setupMessageID(MessageHeader header){
		short messageId = this.nextMessageId;
		header.setMessageId(messageId);
		
		// don't send id 0 - this indicated a reset of the connection
		if(this.nextMessageId == Short.MAX_VALUE){ // reset message ids
			this.nextMessageId = 1;
			header.setMessageIdReset(true);
		}else{
			this.nextMessageId++;
		}				
		
		return messageId;
	}
	
	/**
	 * The waiter is registered before sending, so a response that arrives before wait() is entered
	 * still finds it.
	 */
	protected byte[] sendMessageAndWait(OutflowMessage outflowMessage) throws InterruptedException, ServiceException, RemoteException{
		short messageId = outflowMessage.getHeader().getMessageId();
		WaitingResponseMessage responseWait = new WaitingResponseMessage(messageId);
		this.waitingResponseMessages.put(messageId, responseWait);
		
		long start = System.nanoTime();
		sendMessage(outflowMessage);
		synchronized (responseWait) {
			// The loop also covers spurious wakeups; it ends only when a response or an exception
			// (for example from a disconnect) has been stored.
			while (responseWait.getMessage() == null && responseWait.getRemoteException() == null) {
				responseWait.wait();
			}
		    addAverageResponseTime(System.nanoTime() - start);
		}
		
		if(responseWait.getRemoteException() != null){
			// wir werfen die originale Exception, es kommen sowiso nur Service oder Remote Exceptions aus dem Objekt.
			// damit behalten wir information über die Fehlerquelle
			if(responseWait.getRemoteException() instanceof ServiceException)
				throw (ServiceException) responseWait.getRemoteException();
			throw responseWait.getRemoteException();
		}			
		
		return responseWait.getMessage().getData();
	}
	
	/**
	 * Holding the lock for the whole write keeps messages of concurrent senders from interleaving
	 * on the stream.
	 */
	protected void sendMessage(OutflowMessage outflowMessage) throws RemoteException{
		synchronized (this.lock) {
			// ESTABLISHING is accepted as well, so the core calls of the handshake can go out
			// before the connection is ESTABLISHED; any other state throws.
			if(getConnectionState() != ConnectionState.ESTABLISHING) {
				ensureConnectionState(ConnectionState.ESTABLISHED);		
			}
		
			outflowMessage.getHeader().setTimestamp(System.currentTimeMillis());
			
			try {			
				if(logger.isTraceEnabled()) {					
					logger.trace("Outgoing Message-Header\n" + CommUtils.Hexdump(outflowMessage.getHeader().serialize(),8));
					logger.trace("Message-Header Data\n" + outflowMessage.getHeader().toDebugString());
				}				
								
				byte[] data = outflowMessage.serialize();
	
				addBytesSend(data.length);
				incrementSendMessages();
				
				this.socketOut.write(data);		
				this.socketOut.flush();
			} catch (IOException e) {
				throw new RemoteException(e);
			}			
		}		
	}
	
	@Override
	public int getConnectionSessionId(){
		return this.connectionSessionId;
	}

	@Override
	public List<RemoteService> getRemoteServices() {
		return new ArrayList<RemoteService>(this.remoteServices.values());
	}
	
	@Override
	public String getRemoteEngineTypeName() {
		return this.remoteEngineTypeName;
	}
	
	@Override
	public short getRemoteServiceID(String remoteServiceName) {		
		RemoteService service = this.remoteServices.get(remoteServiceName);
		if(service == null) return -1;		
		return service.getRemoteServiceId();		
	}

	/**
	 * @param commProtocolVersion the commProtocolVersion to set
	 */
	protected void setCommProtocolVersion(short commProtocolVersion) {
		this.commProtocolVersion = commProtocolVersion;
		
		// A version 1 peer never sends the ready message, so it is treated as ready at once;
		// otherwise the connection would never become ESTABLISHED.
		if(this.commProtocolVersion == 1) {
			// Ältere Implementierung CommProtocolVersion 1
			// Prüfen der gegenstelle kompliziert (wurde vorher nicht geprüft)
			// wir nehmen einfach an dass Ready sendoa auch von Client kommt, 
			// sonst wäre alles gleich wie vorher
			
			logger.warn("Gegenstelle (" + toString() +  ") verwendet eine ältere Protokollversion als wir. Verwende Lagacy-Modus für Protokoll-Version: " + this.commProtocolVersion );
				
			this.remoteEndpointIsReady = true;
		}
	}	

	@Override
	public long lastMessageReceived() {
		return this.lastMessageReceived;
	}
	
	/**
	 * The identification is always 32 bytes and must arrive within SOCKET_TIMEOUT.
	 */
	protected Ident readIdentFromSocket() throws IOException {
		this.socket.setSoTimeout(SOCKET_TIMEOUT);
		byte[] identBytes = new byte[32];
		this.socketIn.readFully(identBytes);
		
		if(logger.isTraceEnabled()) {
			logger.trace("IDENT Received\n" + CommUtils.Hexdump(identBytes,8));								
		}			
		
		Ident ident = Ident.parseIdent(identBytes);
		return ident;
	}
	
	protected InflowMessage readMessageFromSocket() throws IOException, EOFException {
		// No timeout while waiting for a header, since an idle connection may stay silent
		// indefinitely.
		this.socket.setSoTimeout(0); // wait forever to receive the header
		byte[] headerBytes = new byte[32];
		this.socketIn.readFully(headerBytes);
		
		MessageHeader header = MessageHeader.parseProtocolHeader(headerBytes);
			
		if(logger.isTraceEnabled()) {
			logger.trace("Incoming Message-Header\n" + CommUtils.Hexdump(headerBytes,8));								
			logger.trace("Message-Header Data\n" + header.toDebugString());		
		}	
		
		this.expectedNextReceivedMessageId = header.getMessageId();
		
		InflowMessage message = new InflowMessage(header, this);
		message.setHeader(header);
		message.setStartTimestamp(System.currentTimeMillis());
		
		// now we got the Header - we wait 5 seconds for the message
		this.socket.setSoTimeout(SOCKET_TIMEOUT); 
		
		byte[] data = readMessageData(header.getDataLength());
		message.setEndTimestamp(System.currentTimeMillis());
		
		// Counts the fixed 32-byte header plus the body, e.g. a 100-byte body counts as 132 bytes.
		addBytesReceived(32 + data.length);
		
		message.setData(data);
		this.lastMessageReceived = System.currentTimeMillis();
		return message;
	}
	
	/**
	 * Reads exactly length bytes in chunks of at most 8192. For example, 20000 bytes take at least
	 * three reads: 8192, 8192 and 3616. A stream that ends early raises EOFException, and a length
	 * of 0 returns an empty array.
	 */
	private byte[] readMessageData(int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid message data length: " + length);
		}
		byte[] chunk = new byte[8192];
		// The initial capacity is capped at 8192, so a large announced length does not allocate
		// its full size before any data arrives.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while (remaining > 0) {
			int read = this.socketIn.read(chunk, 0, Math.min(chunk.length, remaining));
			if (read < 0) {
				throw new EOFException();
			}
			buffer.write(chunk, 0, read);
			remaining -= read;
		}
		return buffer.toByteArray();
	}
	
	private void addRemoteService(int serviceId, String serviceName){
		remoteServices.put(serviceName, new RemoteService(serviceName, (short) serviceId));
	}
	
	class EstablishingCommObject {
		public boolean serviceListReceived = false;
		public boolean engineTypeNameReceived = false;
	}

	/**
	 * Fragt Dienstliste und Engine-Typ der Gegenstelle ab; sind beide eingetroffen,
	 * sind wir bereit zum Empfangen. Auf Serverseite werden zusätzlich die Serveroptionen gesendet.
	 */
	protected void processPostEstablishingComm(ProtocolServer protocolServer, CommEngine commEngine) throws RemoteException {
		boolean serverCall = commEngine != null;
		final EstablishingCommObject establishingComm = new EstablishingCommObject();

		final Object getServicesIdent = new Object();
		final Object getEngineTypeNameIdent = new Object();

		AsyncRecallListener listener = new AsyncRecallListener() {

			@Override
			public void remoteMethodInvocationFinished(Object identifier, byte[] data) {

				// Identifiers are matched by reference to the two marker objects.
				if (identifier == getServicesIdent) {
					try {
						ProtocolCoreMessages.GetServicesResponse resp = ProtocolCoreMessages.GetServicesResponse.parseFrom(data);
							List<ProtocolCoreMessages.GetServicesResponse.ServiceDef> remoteServiceList = resp.getServicesList();
							for (ProtocolCoreMessages.GetServicesResponse.ServiceDef serviceDef : remoteServiceList) {
								// Id 0 is skipped so the core service entry is not overwritten.
								if(serviceDef.getId() != 0) {
									addRemoteService(serviceDef.getId(), serviceDef.getName());
								}
							}

							establishingComm.serviceListReceived = true;
					} catch (InvalidProtocolBufferException e) {
						logger.fatal("Fehler beim Einlesen der Antwort nach dem GetServices Call: " + e.getLocalizedMessage(), e);
						terminateConnection();
					}
				} else if (identifier == getEngineTypeNameIdent) {
					try {
						ProtocolCoreMessages.GetEngineTypeNameResponse resp = ProtocolCoreMessages.GetEngineTypeNameResponse.parseFrom(data);
							remoteEngineTypeName = resp.getEngineTypeName();
							establishingComm.engineTypeNameReceived = true;
					} catch (InvalidProtocolBufferException e) {
						logger.fatal("Fehler beim Einlesen der Antwort nach dem GetServices Call: " + e.getLocalizedMessage(), e);
						terminateConnection();
					}
				}

				if (establishingComm.serviceListReceived && establishingComm.engineTypeNameReceived) {
					setWeAreReadyToReceive();
				}
			}

			@Override
			public void remoteMethodInvocationFailed(Object identifier, ServiceException serviceException) {
				logger.fatal("Fehler beim Aufruf von GetServices: " + serviceException.getLocalizedMessage(), serviceException);
				terminateConnection();
			}

			@Override
			public void remoteMethodInvocationFailed(Object identifier, RemoteException remoteException) {
				logger.fatal("Fehler beim Aufruf von GetServices: " + remoteException.getLocalizedMessage(), remoteException);
				terminateConnection();
			}
		};

		// Core method 2 asks for the service list and core method 1 for the engine type name.
		callRemoteCoreMethodAsync((short) 2, null, listener, getServicesIdent);
		callRemoteCoreMethodAsync((short) 1, null, listener, getEngineTypeNameIdent);
		if (serverCall) {
        	// Serveroptionen an die Gegenstelle senden
        	ServerCommEngine serverCommEngine = (ServerCommEngine)commEngine;
    		ProtocolCoreMessages.SetServerOptions.Builder serverOptionsBuilder = ProtocolCoreMessages.SetServerOptions.newBuilder();
    		if(serverCommEngine.getTransferServer() != null){
    			serverOptionsBuilder.setTransferServerActive(true);
    			serverOptionsBuilder.setTransferServerPort(serverCommEngine.getTransferServer().getPort());
    		}		    		
    		// Fire-and-forget: no listener, so no response is requested.
    		callRemoteCoreMethodAsync((short) 3, serverOptionsBuilder.build().toByteArray(), null, null);
		}

	}
	
	/**
	 * Ordnet eine Antwort der wartenden Anfrage zu und weckt den wartenden Thread.
	 */
	protected void responseMessageReceived(InflowMessage responseMessage) {
		// Only responses may be passed here; requests are handled elsewhere.
		if(!responseMessage.getHeader().isResponseMessage()) throw new IllegalArgumentException("Bei der angegebenen Nachricht handelt es sich nicht " +
		"um einen Response sondern ein Request und kann nicht in der ConnectionSession verarbeitet werden!");
		
		short messageId = responseMessage.getHeader().getResponseToId();		
		// The waiter is removed by the id being answered. Unknown ids, or ids already cleared by a
		// disconnect, are ignored.
		WaitingResponseMessage responseWait = this.waitingResponseMessages.remove(messageId);
				
		if(responseWait != null) {
			synchronized (responseWait) {
				try {
					if(responseMessage.getHeader().isErrorMessage()) {
						ProtocolCoreMessages.ErrorMessage errMsg = ProtocolCoreMessages.ErrorMessage.parseFrom(responseMessage.getData());
						RemoteException ex = null;
						
						int errCode = errMsg.getCode();
						String errMessage = errMsg.hasMessage() ? errMsg.getMessage() : null;
											
						// Core-generated errors become a RemoteException, all others a
						// ServiceException.
						if(errMsg.getCoreGenerated()){
							ex = new RemoteException(errCode, errMessage);
						}else{
							ex = new ServiceException(errCode, errMessage);
						}
			
						responseWait.setRemoteException(ex);
					}
				} catch (InvalidProtocolBufferException e) {
					logger.error(e.getLocalizedMessage(), e);
				}				
				
				responseWait.setMessage(responseMessage);
			    // Each id has exactly one waiting thread, so notify() is enough.
			    responseWait.notify();
			}
		}		
	}

	/**
	 * Sends one message on a pool thread and reports the result or any failure to the listener;
	 * unexpected throwables are wrapped in a RemoteException.
	 */
	class AsyncCaller implements Runnable{
		
		private Object ident;
		private AsyncRecallListener listener;
		private OutflowMessage outflowMessage;

		public AsyncCaller(Object ident, OutflowMessage outflowMessage, AsyncRecallListener listener) {
			this.ident = ident;
			this.outflowMessage = outflowMessage;
			this.listener = listener;
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			try {
				if(this.listener == null){  // only send message -> no need to wait for response
					sendMessage(this.outflowMessage);
				}else {
					byte[] result = sendMessageAndWait(this.outflowMessage);
					this.listener.remoteMethodInvocationFinished(this.ident, result);
				}
			} catch (ServiceException e) {
				if(this.listener != null){
					this.listener.remoteMethodInvocationFailed(this.ident, e);
				}else{ 
					logger.error("Eingegangene Fehlermeldung auf eine Asynchrone Nachricht ohne Listner: " + e.getLocalizedMessage(), e);
				}
			} catch (RemoteException e) {
				if(this.listener != null){
					this.listener.remoteMethodInvocationFailed(this.ident, e);
				}else{ 
					logger.error("Eingegangene Fehlermeldung auf eine Asynchrone Nachricht ohne Listner: " + e.getLocalizedMessage(), e);
				}
			} catch (Throwable t) {
				if(this.listener != null){
					this.listener.remoteMethodInvocationFailed(this.ident, new RemoteException(t));
				}else{ 
					logger.error("Eingegangene Fehlermeldung auf eine Asynchrone Nachricht ohne Listner: " + t.getLocalizedMessage(), t);
				}
			}
		}
	}		
}
