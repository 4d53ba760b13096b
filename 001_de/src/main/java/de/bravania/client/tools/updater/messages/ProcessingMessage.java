package de.bravania.client.tools.updater.messages;

/**
 * Zwischen- oder Fortschrittsmeldung des Servers.
 */
public class ProcessingMessage extends Message {

	public ProcessingMessage(String raw) {
		super(raw, PREFIX_PROCESSING);
	}
}
