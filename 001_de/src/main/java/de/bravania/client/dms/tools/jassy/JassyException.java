/*
 * Checked exception for Jassy failures, with a message and optionally a cause.
 */
package de.bravania.client.dms.tools.jassy;

@SuppressWarnings("serial")
public class JassyException extends Exception {

	public JassyException(String message) {
		super(message);
	}

	public JassyException(String message, Throwable cause) {
		super(message, cause);
	}
}
