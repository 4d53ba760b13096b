package de.bravania.client.dms.cobol;

/**
 * Fehler beim Aufruf eines COBOL-Programms.
 */
public class CobolRuntimeException extends Exception {

	private static final long serialVersionUID = 1L;

	private boolean remote;
	private int errorCode;

	/**
	 * @param remote {@code true}, wenn der Fehler bei der Ausführung auf dem Server auftrat
	 * @param errorCode Fehlercode (-1: Fehler der Nachricht, -2: Fehler des Dienstes)
	 * @param message Meldung
	 */
	public CobolRuntimeException(boolean remote, int errorCode, String message) {
		super(message);
		this.remote = remote;
		this.errorCode = errorCode;
	}

	public boolean isRemote() {
		return remote;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
