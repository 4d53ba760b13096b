/*
 * Implements the receiving side of the packet protocol. transfer loops over blocks, each opened by
 * command 0x81 and made of fixed-size packets of mtu bytes, and it returns once command 0x8F is
 * acknowledged. The payload of every packet goes to the DataReceiverStream, which must be set
 * before transfer runs, and each packet is acknowledged at once. The finished and interrupted
 * callbacks hand the outcome on to that same stream.
 */
package de.pridanex.api.comm.endpoint.transfer.remotestation;

import de.pridanex.api.comm.endpoint.transfer.RemoteException;

import java.io.IOException;
import java.util.UUID;

/**
 * Empfangende Station: nimmt nach <code>81</code> Pakete von MTU Bytes an, bestätigt jedes mit
 * <code>F0 01</code> + Paketnummer + Länge und das Ende (<code>8F</code>) mit <code>F0 8F</code>.
 */
public abstract class ReceiverStation extends AbstractStation {

	private DataReceiverStream dataReceiverStream;

	protected ReceiverStation(UUID channelId, byte stationType) {
		super(channelId, stationType);
	}

	public void setDataReceiverStream(DataReceiverStream dataReceiverStream) {
		this.dataReceiverStream = dataReceiverStream;
	}

	public DataReceiverStream getDataReceiverStream() {
		return dataReceiverStream;
	}

	@Override
	protected byte getRole() {
		return 2;
	}

	@Override
	protected void transfer() throws IOException, RemoteException {
		byte[] packet = new byte[mtu];
		int packetNumber = 0;
		while (true) {
			int command = readCommand();
			if (command == 0x8F) {
				out.write(new byte[] { (byte) 0xF0, (byte) 0x8F, 0, 0, 0, 0, 0, 0, 0, 0 });
				out.flush();
				return;
			}
			if (command != 0x81) throw new IOException("Datenblock (81) oder Ende (8F) erwartet");
			boolean last = false;
			while (!last) {
				packet[0] = (byte) readCommand();
				in.readFully(packet, 1, mtu - 1);
				if (packet[0] != (byte) 0x90) throw new IOException("Datenpaket (90) erwartet");
				last = packet[1] == (byte) 0xFF;
				int length = ((packet[2] & 0xFF) << 24) | ((packet[3] & 0xFF) << 16) | ((packet[4] & 0xFF) << 8) | (packet[5] & 0xFF);
				// The payload must fit after the 6 header bytes. With an mtu of 1024, for example,
				// lengths 1 to 1018 pass, while 0 or anything larger is rejected.
				if (length < 1 || length > mtu - 6) throw new IOException("Ungültige Paketlänge " + length);
				dataReceiverStream.write(packet, 6, length);
				packetNumber++;
				out.writeByte(0xF0);
				out.writeByte(0x01);
				out.writeInt(packetNumber);
				out.writeInt(length);
				out.flush();
			}
		}
	}

	@Override
	protected void finished() {
		dataReceiverStream.transferFinished();
	}

	@Override
	protected void interrupted(byte errorCode) {
		dataReceiverStream.transferInterrupted(errorCode);
	}
}
