/*
 * Checked exception for failed access to a file of the database fileserver; it can carry a
 * message, a cause, or both.
 */
package de.bravania.shared.db.file;

/**
 * Fehler beim Zugriff auf eine Datei des Datenbank-Fileservers
 */
public class DatabaseFileException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatabaseFileException(String message) {
		super(message);
	}

	public DatabaseFileException(Throwable cause) {
		super(cause);
	}

	public DatabaseFileException(String message, Throwable cause) {
		super(message, cause);
	}
}
