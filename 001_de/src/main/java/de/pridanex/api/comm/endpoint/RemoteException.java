package de.pridanex.api.comm.endpoint;

/**
 * Fehler der Kommunikation oder von der Gegenstelle (Core) gemeldeter Fehler mit Fehlercode.
 * Code 10: unbekannter Dienst, 100: Laufzeitfehler im Dienst der Gegenstelle.
 */
public class RemoteException extends Exception {

	private static final long serialVersionUID = 1L;

	private int code;

	public RemoteException(String message) {
		super(message);
	}

	public RemoteException(int code, String message) {
		super(message);
		this.code = code;
	}

	public RemoteException(Throwable cause) {
		super(cause);
	}

	public RemoteException(String message, Throwable cause) {
		super(message, cause);
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return super.toString() + (code != 0 ? " (code " + code + ")" : "");
	}
}
