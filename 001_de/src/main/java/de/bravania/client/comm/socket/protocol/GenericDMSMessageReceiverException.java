package de.bravania.client.comm.socket.protocol;

/**
 * Fehler eines {@link GenericDMSMessageReceiver}; wird als {@code -ERR <meldung>} beantwortet.
 */
public class GenericDMSMessageReceiverException extends Exception {

	private static final long serialVersionUID = 1L;

	public GenericDMSMessageReceiverException(String message) {
		super(message);
	}

	public GenericDMSMessageReceiverException(String message, Throwable cause) {
		super(message, cause);
	}
}
