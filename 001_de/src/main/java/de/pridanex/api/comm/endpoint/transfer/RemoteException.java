package de.pridanex.api.comm.endpoint.transfer;

/**
 * Unterbrechung eines Transfers mit dem Code aus dem Paket <code>FF code</code>.
 * Codes: 0x10 Zeitüberschreitung, 0xA0 unbekannter Kanal, 0xB0 Protokoll-/E/A-Fehler, 0xC0 Kanal beendet.
 */
public class RemoteException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final byte TIMEOUT = 0x10;
	public static final byte UNKNOWN_CHANNEL = (byte) 0xA0;
	public static final byte PROTOCOL_ERROR = (byte) 0xB0;
	public static final byte SHUTDOWN = (byte) 0xC0;

	private byte errorCode;

	public RemoteException(byte errorCode) {
		super(String.format("Transfer unterbrochen, Code %02X", errorCode & 0xFF));
		this.errorCode = errorCode;
	}

	public byte getErrorCode() {
		return errorCode;
	}
}
