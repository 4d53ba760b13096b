/*
 * Record of one sent request, keyed by its message ID, that stores the reply message or a
 * RemoteException. Both start null, so two nulls mean nothing has arrived yet. It has no
 * synchronization of its own.
 */
package de.pridanex.api.comm.endpoint;

import de.pridanex.api.comm.endpoint.message.InflowMessage;

/**
 * Eine gesendete Anfrage, deren Antwort erwartet wird.
 */
class WaitingResponseMessage {

	private short messageId;
	private InflowMessage message;
	private RemoteException remoteException;

	WaitingResponseMessage(short messageId) {
		this.messageId = messageId;
	}

	short getMessageId() {
		return messageId;
	}

	InflowMessage getMessage() {
		return message;
	}

	void setMessage(InflowMessage message) {
		this.message = message;
	}

	RemoteException getRemoteException() {
		return remoteException;
	}

	void setRemoteException(RemoteException remoteException) {
		this.remoteException = remoteException;
	}
}
