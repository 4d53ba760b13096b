/*
 * Counters for one connection: bytes and messages in both directions, received responses and
 * response times. Every method synchronizes on the instance, so concurrent sending and receiving
 * threads don't lose increments. reset returns every counter to zero and connectedSince to null.
 */
package de.pridanex.api.comm.endpoint;

import java.util.Date;

/**
 * Zähler einer Verbindung seit ihrem Aufbau.
 */
public class ConnectionSessionStatistics {

	private Date connectedSince;
	private long bytesSend;
	private long bytesReceived;
	private long sendMessages;
	private long receivedMessages;
	private long receivedResponses;
	/**
	 * The average is kept as a count plus a nanosecond sum, not a stored mean, so each sample is
	 * added once and the mean is computed on read.
	 */
	private long responseTimeCount;
	private long responseTimeNanosTotal;

	public synchronized void reset() {
		connectedSince = null;
		bytesSend = 0;
		bytesReceived = 0;
		sendMessages = 0;
		receivedMessages = 0;
		receivedResponses = 0;
		responseTimeCount = 0;
		responseTimeNanosTotal = 0;
	}

	public synchronized Date getConnectedSince() {
		return connectedSince;
	}

	public synchronized void setConnectedSince(Date connectedSince) {
		this.connectedSince = connectedSince;
	}

	public synchronized void addBytesSend(long bytes) {
		bytesSend += bytes;
	}

	public synchronized void addBytesReceived(long bytes) {
		bytesReceived += bytes;
	}

	public synchronized void incrementSendMessages() {
		sendMessages++;
	}

	public synchronized void incrementReceivedMessages() {
		receivedMessages++;
	}

	public synchronized void incrementReceivedResponses() {
		receivedResponses++;
	}

	/**
	 * Despite its name, this adds one sample to the sum and the count.
	 */
	public synchronized void addAverageResponseTime(long responseTimeNanos) {
		responseTimeCount++;
		responseTimeNanosTotal += responseTimeNanos;
	}

	public synchronized long getBytesSend() {
		return bytesSend;
	}

	public synchronized long getBytesReceived() {
		return bytesReceived;
	}

	public synchronized long getSendMessages() {
		return sendMessages;
	}

	public synchronized long getReceivedMessages() {
		return receivedMessages;
	}

	public synchronized long getReceivedResponses() {
		return receivedResponses;
	}

	/** @return mittlere Antwortzeit in Millisekunden */
	public synchronized double getAverageResponseTime() {
		// Converts the mean from nanoseconds to milliseconds and returns 0 when there are no
		// samples, which avoids a division by zero. Example: samples of 2,000,000 and 4,000,000 ns
		// give 6,000,000 / 2 / 1,000,000 = 3.0 ms.
		return responseTimeCount == 0 ? 0 : responseTimeNanosTotal / (double) responseTimeCount / 1000000d;
	}
}
