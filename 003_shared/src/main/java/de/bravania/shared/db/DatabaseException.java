/*
 * Checked exception for failed database access; the three constructors pass a message, a cause, or
 * both on to Exception.
 */
package de.bravania.shared.db;

/**
 * Fehler beim Zugriff auf die Datenbank
 */
public class DatabaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatabaseException(String message) {
		super(message);
	}

	public DatabaseException(Throwable cause) {
		super(cause);
	}

	public DatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
