/*
 * Checked exception the export states throw for calls their state does not allow.
 */
package de.bravania.client.dms.tools.dataexport;

@SuppressWarnings("serial")
public class ExportException extends Exception {

	public ExportException(String message) {
		super(message);
	}

	public ExportException(String message, Throwable cause) {
		super(message, cause);
	}
}
