package de.bravania.client.tools.updater.messages;

/**
 * Antwort auf ein request-Kommando.
 */
public class ResponseMessage extends Message {

	public ResponseMessage(String raw) {
		super(raw, PREFIX_RESPONSE);
	}
}
