package de.pridanex.api.comm.endpoint;

/**
 * Von einem Dienst gemeldeter (fachlicher) Fehler mit Fehlercode des Dienstes.
 */
public class ServiceException extends RemoteException {

	private static final long serialVersionUID = 1L;

	public ServiceException(int code, String message) {
		super(code, message);
	}

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(Throwable cause) {
		super(cause);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
