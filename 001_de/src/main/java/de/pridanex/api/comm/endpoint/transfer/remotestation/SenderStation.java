/*
 * Implements the sending side of the protocol. After the channel's 0x80 start command, it reads
 * the DataSenderStream in payload-sized chunks and sends each one as a padded packet of mtu bytes
 * inside a single 0x81 block, waiting for each acknowledgement. It closes with 0x8F. When there is
 * no data at all, only the 0x8F end and its acknowledgement are exchanged.
 */
package de.pridanex.api.comm.endpoint.transfer.remotestation;

import de.pridanex.api.comm.endpoint.transfer.RemoteException;

import java.io.IOException;
import java.util.UUID;

/**
 * Sendende Station: wartet auf <code>80</code>, sendet <code>81</code> und Pakete von MTU Bytes
 * (<code>90</code>, <code>01</code> bzw. <code>FF</code> beim letzten, Länge int, Daten, aufgefüllt), wartet auf die
 * Bestätigung jedes Pakets (10 Bytes <code>F0 01</code> ...), schließt mit <code>8F</code> und wartet auf <code>F0 8F</code>.
 */
public abstract class SenderStation extends AbstractStation {

	private DataSenderStream dataSenderStream;

	protected SenderStation(UUID channelId, byte stationType) {
		super(channelId, stationType);
	}

	public void setDataSenderStream(DataSenderStream dataSenderStream) {
		this.dataSenderStream = dataSenderStream;
	}

	public DataSenderStream getDataSenderStream() {
		return dataSenderStream;
	}

	@Override
	protected byte getRole() {
		return 1;
	}

	@Override
	protected void transfer() throws IOException, RemoteException {
		if (readCommand() != 0x80) throw new IOException("Transferstart (80) erwartet");

		int payload = mtu - 6;
		byte[] current = new byte[payload];
		byte[] next = new byte[payload];
		// Two buffers alternate so that the chunk after the current one is read first, because
		// only then is it known whether the current packet is the last. Example with a payload of
		// 1018 and 2500 bytes of data: packets of 1018, 1018 and 464 bytes are sent, and only the
		// third is flagged 0xFF.
		int currentLength = fill(current);
		if (currentLength > 0) {
			out.writeByte(0x81);
			while (true) {
				int nextLength = fill(next);
				boolean last = nextLength <= 0;
				out.writeByte(0x90);
				out.writeByte(last ? 0xFF : 0x01);
				out.writeInt(currentLength);
				out.write(current, 0, currentLength);
				out.write(new byte[mtu - 6 - currentLength]);
				out.flush();
				readAcknowledge(0x01);
				if (last) break;
				byte[] swap = current;
				current = next;
				next = swap;
				currentLength = nextLength;
			}
		}
		out.writeByte(0x8F);
		out.flush();
		readAcknowledge(0x8F);
	}

	/**
	 * Keeps reading until the buffer is full or the source reports end of stream, so a short read
	 * from the source never produces a short packet except the final one.
	 */
	private int fill(byte[] buffer) throws IOException {
		int length = 0;
		while (length < buffer.length) {
			int read = dataSenderStream.read(buffer, length, buffer.length - length);
			if (read < 0) break;
			length += read;
		}
		return length;
	}

	private void readAcknowledge(int type) throws IOException, RemoteException {
		if (readCommand() != 0xF0) throw new IOException("Bestätigung (F0) erwartet");
		byte[] rest = new byte[9];
		in.readFully(rest);
		if ((rest[0] & 0xFF) != type) throw new IOException("Bestätigung " + Integer.toHexString(type) + " erwartet");
	}

	@Override
	protected void finished() {
		dataSenderStream.transferFinished();
	}

	@Override
	protected void interrupted(byte errorCode) {
		dataSenderStream.transferInterrupted(errorCode);
	}
}
