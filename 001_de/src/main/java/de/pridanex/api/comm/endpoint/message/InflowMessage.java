/*
 * Carries one received message from the reading code to its handlers. The parsed header and the
 * session it arrived on are fixed at construction, while the payload bytes and the start and end
 * timestamps are filled in afterwards through setters.
 */
package de.pridanex.api.comm.endpoint.message;

import de.pridanex.api.comm.endpoint.ConnectionSession;

/**
 * Eingegangene Nachricht mit der Session, über die sie kam.
 */
public class InflowMessage {

	private MessageHeader header;
	private ConnectionSession connectionSession;
	/**
	 * Null until setData is called; the array is stored as given, without a copy.
	 */
	private byte[] data;
	private long startTimestamp;
	private long endTimestamp;

	public InflowMessage(MessageHeader header, ConnectionSession connectionSession) {
		this.header = header;
		this.connectionSession = connectionSession;
	}

	public MessageHeader getHeader() {
		return header;
	}

	public void setHeader(MessageHeader header) {
		this.header = header;
	}

	public ConnectionSession getConnectionSession() {
		return connectionSession;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public long getEndTimestamp() {
		return endTimestamp;
	}

	public void setEndTimestamp(long endTimestamp) {
		this.endTimestamp = endTimestamp;
	}
}
