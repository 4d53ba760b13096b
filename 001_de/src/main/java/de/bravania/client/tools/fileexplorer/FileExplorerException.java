package de.bravania.client.tools.fileexplorer;

/**
 * Der Datenbank-Dateiexplorer konnte nicht geöffnet werden.
 */
public class FileExplorerException extends Exception {

	public FileExplorerException(String message, Throwable cause) {
		super(message, cause);
	}
}
