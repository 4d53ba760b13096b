/*
 * Wraps a server line starting with -ERR; the base constructor strips that prefix and one
 * following space.
 */
package de.bravania.client.tools.updater.messages;

/**
 * Fehlermeldung des Servers.
 */
public class ERRMessage extends Message {

	public ERRMessage(String raw) {
		super(raw, PREFIX_ERR);
	}
}
