/*
 * Checked exception for export failures, built from a message, a message with a cause, or a cause
 * alone.
 */
package de.bravania.client.dms.tools.onlineexporter;

@SuppressWarnings("serial")
public class ExportException extends Exception {

	public ExportException(String message) {
		super(message);
	}

	public ExportException(String message, Throwable cause) {
		super(message, cause);
	}

	public ExportException(Throwable cause) {
		super(cause);
	}
}
