/*
 * Bridges the client's GenericRequest/GenericResponse objects and method 1 of the remote
 * "GenericService", in both directions. For outgoing messages, the public send methods put the
 * request's string form into a GenericMessageRequest with version 1 and an optional login session
 * id, then call the connection session. For incoming messages, ServiceImpl, obtained through
 * getServiceImpl, parses the envelope, hands the inner GenericRequest to
 * Client.genericMessageReceived and wraps the answer. Transport and parse failures on outgoing
 * calls surface as GenericException, while ServiceException passes through unchanged. Message JSON
 * is trace-logged only when trace level is enabled and the start parameters turn on proto tracing.
 */
package de.bravania.client.server.service;

import com.google.protobuf.InvalidProtocolBufferException;

import de.pridanex.api.comm.endpoint.CommEngine;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.ConnectionState;
import de.pridanex.api.comm.endpoint.RemoteException;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.api.comm.endpoint.message.InflowMessage;
import de.pridanex.api.comm.endpoint.service.Service;
import de.pridanex.api.comm.endpoint.service.ServiceMethod;
import de.bravania.client.Client;
import de.bravania.client.server.LoginSession;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;
import de.bravania.shared.communication.service.hybrid.GenericServiceMessages.GenericMessageRequest;
import de.bravania.shared.communication.service.hybrid.GenericServiceMessages.GenericMessageResponse;
import de.bravania.shared.communication.service.hybrid.GenericServiceStatics;

import org.apache.log4j.Logger;

public class GenericServiceProxy {
	private static Logger logger = Logger.getLogger(GenericServiceProxy.class);

	private Service serviceImpl;
	private Client client;
	private ConnectionSession connectionSession;

	public GenericServiceProxy(Client client, ConnectionSession connectionSession) {
		this.client = client;
		this.connectionSession = connectionSession;
		this.serviceImpl = new ServiceImpl();
	}
	
	/**
	 * Only the ESTABLISHED state counts as connected. In any other state, void sends are dropped
	 * and returning sends fail.
	 */
	private boolean isConnected() {
		return connectionSession.getConnectionState() == ConnectionState.ESTABLISHED;
	}

	public Service getServiceImpl() {
		return serviceImpl;
	}
	
	/**
	 * Handles one incoming envelope: it parses the inner GenericRequest from the string payload
	 * and passes it to the client with null as the first argument. The answer is then serialised
	 * back into the response envelope.
	 */
	private GenericMessageResponse genericMessageReceived(GenericMessageRequest request) throws ServiceException {
		GenericMessageResponse.Builder responseBuilder = GenericMessageResponse.newBuilder();
		
		try {
			GenericRequest genericRequest = GenericRequest.parseFrom(request.getMessage());			
			
			if(logger.isTraceEnabled() && client.getStartParams().isProtoTrace()) {
				logger.trace("Server->Client GenericRequest:\n" + genericRequest.toJSON().toString(2));
			}
			
			GenericResponse genericResponse = client.genericMessageReceived(null, genericRequest);
			
			if(logger.isTraceEnabled() && client.getStartParams().isProtoTrace()) {
				if (genericResponse != null) {
					logger.trace("Client->Server GenericResponse:\n" + genericResponse.toJSON().toString(2));
				} else {
					logger.trace("Client->Server GenericResponse: <void>");
				}
			}
			
			// A void result becomes an empty GenericResponse, so the server always receives a
			// message payload.
			if (genericResponse == null) {
				genericResponse = new GenericResponse();
			}
			
			responseBuilder.setMessage(genericResponse.toString());
		} catch (GenericException e) {
			// A GenericException from parsing or handling is sent back to the server as its JSON
			// text in the message field instead of being thrown.
			responseBuilder.setMessage(e.toJSON().toString());
		}
		
		return responseBuilder.build();
	}
	
	public void sendMessageWithVoidReturn(LoginSession loginSession, GenericRequest genericRequest) throws GenericException, ServiceException {
		GenericMessageRequest.Builder request = GenericMessageRequest.newBuilder() 
				.setMessage(genericRequest.toString()) 
				.setVersion(1);
		
		// With a null login session, no session id is set on the envelope.
		if(loginSession != null) request.setLoginSessionId(loginSession.getSessionId());
		
		if(logger.isTraceEnabled() && client.getStartParams().isProtoTrace()) {
			logger.trace("Client->Server GenericRequest(void):\n" + genericRequest.toJSON().toString(2));
		}
		
		sendMessageWithVoidReturn(request.build());
	}
	
	private void sendMessageWithVoidReturn(GenericMessageRequest request) throws GenericException, ServiceException {
		// When not connected, the message is silently dropped, unlike the returning variant, which
		// throws "Server offline".
		if(!isConnected()) return;
		try {
			// Whatever bytes the remote call returns are discarded.
			connectionSession.callRemoteMethod("GenericService", (short)1, request.toByteArray());
		} catch(ServiceException e) {
			// ServiceException is rethrown as is; RemoteException and InterruptedException are
			// wrapped in GenericException.
			throw e;
		} catch(RemoteException e) {
			throw new GenericException(e);
		} catch(InterruptedException e) {
			throw new GenericException(e);
		}
	}
	
	public GenericResponse sendMessageWithReturn(LoginSession loginSession, GenericRequest genericRequest) throws GenericException, ServiceException {
		GenericMessageRequest.Builder request = GenericMessageRequest.newBuilder() 
				.setMessage(genericRequest.toString()) 
				.setVersion(1);
		
		if(loginSession != null) request.setLoginSessionId(loginSession.getSessionId());
		
		if(logger.isTraceEnabled() && client.getStartParams().isProtoTrace()) {
			logger.trace("Client->Server GenericRequest:\n" + genericRequest.toJSON().toString(2));
		}

		// The response envelope's message string is parsed back into a GenericResponse; parsing
		// happens only after a successful remote call.
		GenericResponse genericResponse = GenericResponse.parseFrom(sendMessageWithReturn(request.build()).getMessage());
		
		if(logger.isTraceEnabled() && client.getStartParams().isProtoTrace()) {
			logger.trace("Server->Client GenericResponse:\n" + genericResponse.toJSON().toString(2));
		}
		
		return genericResponse;
	}
	
	private GenericMessageResponse sendMessageWithReturn(GenericMessageRequest request) throws GenericException, ServiceException {
		if(!isConnected()) throw new GenericException("Server offline");
		try {
			byte[] responseData = connectionSession.callRemoteMethod("GenericService", (short)1, request.toByteArray());
			return GenericMessageResponse.parseFrom(responseData);
		} catch(ServiceException e) {
			throw e;
		} catch(RemoteException e) {
			throw new GenericException(e);
		} catch(InterruptedException e) {
			throw new GenericException(e);
		} catch(InvalidProtocolBufferException e) {
			// A reply that is not a valid GenericMessageResponse is reported as a
			// GenericException, like a transport failure.
			throw new GenericException(e);
		}
	}
	
	/**
	 * Server-facing side of the bridge. It advertises a single method with id 1 under the name
	 * "GenericService" and routes calls for that id to genericMessageReceived.
	 */
	class ServiceImpl implements Service, GenericServiceStatics {

		@Override
		public ServiceMethod[] getServiceMethods() {
			return new ServiceMethod[] {
					new ServiceMethod(1, "sendGenericJSONMessage", "Senden einer generischen Nachricht")
			};
		}

		@Override
		public String getServiceName() {
			return "GenericService";
		}

		@Override
		public byte[] processMessage(CommEngine commEngine, ConnectionSession session, short targetMethod, InflowMessage message) throws ServiceException {
			byte[] data;
			try {
				switch(targetMethod) {
				case 1:
					GenericMessageRequest request = GenericMessageRequest.parseFrom(message.getData());
					data = genericMessageReceived(request).toByteArray();
					break;
				default:
					// Any method id other than 1 is refused with service error code -10.
					throw new ServiceException(-10, "Unbekannte Methode: " + targetMethod);
				}
			} catch (InvalidProtocolBufferException e) {
				// A payload that does not parse as a GenericMessageRequest is refused with service
				// error code -20.
				throw new ServiceException(-20, "Falscher oder unbekannter Parameter: " + e.getLocalizedMessage());
			} catch(Throwable e) {
				throw e;
			}
			return data;
		}
		
	}

}
