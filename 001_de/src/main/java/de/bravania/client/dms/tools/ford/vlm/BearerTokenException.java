/*
 * Checked VLMException for bearer token failures, with a message and optionally a cause.
 */
package de.bravania.client.dms.tools.ford.vlm;

@SuppressWarnings("serial")
public class BearerTokenException extends VLMException {

	public BearerTokenException(String message) {
		super(message);
	}

	public BearerTokenException(String message, Throwable cause) {
		super(message, cause);
	}
}
