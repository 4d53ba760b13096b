/*
 * Checked exception for the VLM tools, with four constructors that pass the message and cause
 * straight to Exception.
 */
package de.bravania.client.dms.tools.ford.vlm;

@SuppressWarnings("serial")
public class VLMException extends Exception {

	public VLMException() {
		super();
	}

	public VLMException(String message, Throwable cause) {
		super(message, cause);
	}

	public VLMException(String message) {
		super(message);
	}

	public VLMException(Throwable cause) {
		super(cause);
	}
}
