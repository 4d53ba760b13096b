package de.bravania.client.server.datatransfer;

/**
 * Ein Datentransfer zum Server konnte nicht gestartet oder durchgeführt werden.
 */
public class TransferException extends Exception {

	public TransferException(String message) {
		super(message);
	}

	public TransferException(String message, Throwable cause) {
		super(message, cause);
	}
}
