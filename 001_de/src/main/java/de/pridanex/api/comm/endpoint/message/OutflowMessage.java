package de.pridanex.api.comm.endpoint.message;

/**
 * Ausgehende Nachricht: Kopf und Daten (eine serialisierte Protobuf-Nachricht oder nichts).
 */
public class OutflowMessage {

	/** Kündigt der Gegenstelle das Ende der Verbindung an. */
	public static final OutflowMessage CLOSE_MESSAGE;

	static {
		MessageHeader header = new MessageHeader();
		header.setCloseConnection(true);
		CLOSE_MESSAGE = new OutflowMessage(header);
	}

	private MessageHeader header;
	private byte[] data;

	public OutflowMessage(MessageHeader header) {
		this.header = header;
	}

	public MessageHeader getHeader() {
		return header;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/** Kopf (mit der Datenlänge) und Daten als ein Block. */
	public byte[] serialize() {
		int length = data == null ? 0 : data.length;
		header.setDataLength(length);
		byte[] result = new byte[MessageHeader.LENGTH + length];
		System.arraycopy(header.serialize(), 0, result, 0, MessageHeader.LENGTH);
		if (length > 0) {
			System.arraycopy(data, 0, result, MessageHeader.LENGTH, length);
		}
		return result;
	}
}
