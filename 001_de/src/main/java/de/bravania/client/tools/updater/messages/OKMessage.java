package de.bravania.client.tools.updater.messages;

/**
 * Erfolgreicher Abschluss eines Kommandos.
 */
public class OKMessage extends Message {

	public OKMessage(String raw) {
		super(raw, PREFIX_OK);
	}
}
