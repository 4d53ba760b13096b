/*
 * Encodes and decodes the fixed 32-byte header that precedes every message payload. serialize
 * writes the four shorts, the int length, the long timestamp and one flag byte in big-endian order
 * into a zero-filled buffer. parseProtocolHeader reads the same layout back into a new instance,
 * so the two methods must change together. The six boolean fields map one-to-one onto bits of the
 * flag byte.
 */
package de.pridanex.api.comm.endpoint.message;

import java.nio.ByteBuffer;

/**
 * Kopf (32 Byte) jeder Nachricht: messageId, responseToId, targetService, targetMethod (je short), dataLength (int),
 * timestamp (long), ein Byte Flags, Rest 0.
 */
public class MessageHeader {

	/**
	 * Only 21 bytes carry data (4 shorts = 8, int = 4, long = 8, flags = 1); ByteBuffer.allocate
	 * leaves the remaining 11 bytes zero, and parsing skips them.
	 */
	public static final int LENGTH = 32;

	/**
	 * Bit masks within the flag byte; for example, a response that also requests a response
	 * encodes as 0x01 | 0x02 = 0x03.
	 */
	private static final int FLAG_RESPONSE = 0x01;
	private static final int FLAG_RESPONSE_REQUESTED = 0x02;
	private static final int FLAG_ERROR = 0x04;
	private static final int FLAG_MESSAGE_ID_RESET = 0x08;
	private static final int FLAG_HEARTBEAT = 0x10;
	private static final int FLAG_CLOSE_CONNECTION = 0x20;

	private short messageId;
	private short responseToId;
	private short targetService;
	private short targetMethod;
	private int dataLength;
	private long timestamp;
	private boolean responseMessage;
	private boolean responseRequested;
	private boolean errorMessage;
	private boolean messageIdReset;
	private boolean heartbeat;
	private boolean closeConnection;

	public byte[] serialize() {
		// ByteBuffer defaults to big-endian, so messageId 1 becomes the bytes 00 01 at offset 0.
		ByteBuffer buf = ByteBuffer.allocate(LENGTH);
		buf.putShort(messageId);
		buf.putShort(responseToId);
		buf.putShort(targetService);
		buf.putShort(targetMethod);
		buf.putInt(dataLength);
		buf.putLong(timestamp);
		int flags = 0;
		if (responseMessage) flags |= FLAG_RESPONSE;
		if (responseRequested) flags |= FLAG_RESPONSE_REQUESTED;
		if (errorMessage) flags |= FLAG_ERROR;
		if (messageIdReset) flags |= FLAG_MESSAGE_ID_RESET;
		if (heartbeat) flags |= FLAG_HEARTBEAT;
		if (closeConnection) flags |= FLAG_CLOSE_CONNECTION;
		// The flag byte lands at offset 20, after 8 bytes of shorts, 4 bytes of length and 8 bytes
		// of timestamp.
		buf.put((byte) flags);
		return buf.array();
	}

	/**
	 * Builds a fresh header from the start of the array. Null or shorter input throws
	 * IllegalArgumentException, and bytes after the flag byte are never read, so longer arrays are
	 * accepted.
	 */
	public static MessageHeader parseProtocolHeader(byte[] data) {
		if (data == null || data.length < LENGTH) {
			throw new IllegalArgumentException("Nachrichtenkopf benötigt " + LENGTH + " Bytes");
		}
		ByteBuffer buf = ByteBuffer.wrap(data);
		MessageHeader header = new MessageHeader();
		header.messageId = buf.getShort();
		header.responseToId = buf.getShort();
		header.targetService = buf.getShort();
		header.targetMethod = buf.getShort();
		header.dataLength = buf.getInt();
		header.timestamp = buf.getLong();
		// get() returns a signed byte; if the top bit is set, sign extension only adds high bits,
		// so the masks below still test the intended low bits.
		int flags = buf.get();
		header.responseMessage = (flags & FLAG_RESPONSE) != 0;
		header.responseRequested = (flags & FLAG_RESPONSE_REQUESTED) != 0;
		header.errorMessage = (flags & FLAG_ERROR) != 0;
		header.messageIdReset = (flags & FLAG_MESSAGE_ID_RESET) != 0;
		header.heartbeat = (flags & FLAG_HEARTBEAT) != 0;
		header.closeConnection = (flags & FLAG_CLOSE_CONNECTION) != 0;
		return header;
	}

	public String toDebugString() {
		return "messageId=" + messageId + ", responseToId=" + responseToId + ", targetService=" + targetService
				+ ", targetMethod=" + targetMethod + ", dataLength=" + dataLength + ", timestamp=" + timestamp
				+ ", response=" + responseMessage + ", responseRequested=" + responseRequested + ", error=" + errorMessage
				+ ", messageIdReset=" + messageIdReset + ", heartbeat=" + heartbeat + ", closeConnection=" + closeConnection;
	}

	public short getMessageId() {
		return messageId;
	}

	public void setMessageId(short messageId) {
		this.messageId = messageId;
	}

	public short getResponseToId() {
		return responseToId;
	}

	public void setResponseToId(short responseToId) {
		this.responseToId = responseToId;
	}

	public short getTargetService() {
		return targetService;
	}

	public void setTargetService(short targetService) {
		this.targetService = targetService;
	}

	public short getTargetMethod() {
		return targetMethod;
	}

	public void setTargetMethod(short targetMethod) {
		this.targetMethod = targetMethod;
	}

	public int getDataLength() {
		return dataLength;
	}

	/**
	 * OutflowMessage.serialize overwrites this with the actual payload length before encoding.
	 */
	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(boolean responseMessage) {
		this.responseMessage = responseMessage;
	}

	public boolean isResponseRequested() {
		return responseRequested;
	}

	public void setResponseRequested(boolean responseRequested) {
		this.responseRequested = responseRequested;
	}

	public boolean isErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(boolean errorMessage) {
		this.errorMessage = errorMessage;
	}

	public boolean isMessageIdReset() {
		return messageIdReset;
	}

	public void setMessageIdReset(boolean messageIdReset) {
		this.messageIdReset = messageIdReset;
	}

	public boolean isHearbeat() {
		return heartbeat;
	}

	public void setHeartbeat(boolean heartbeat) {
		this.heartbeat = heartbeat;
	}

	public boolean isCloseConnection() {
		return closeConnection;
	}

	public void setCloseConnection(boolean closeConnection) {
		this.closeConnection = closeConnection;
	}
}
