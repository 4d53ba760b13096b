package de.bravania.client.dms;

/**
 * Die Anmeldung ist wegen einer fehlerhaften Nachtroutine gesperrt.
 */
public class NachtroutineLockException extends Exception {

	private static final long serialVersionUID = 1L;

	public NachtroutineLockException(String message) {
		super(message);
	}

	public NachtroutineLockException(Throwable cause) {
		super(cause.getLocalizedMessage(), cause);
	}
}
