/*
 * Client side of a transfer channel. start runs runStation on a daemon thread, which opens the
 * StationConnection and reads the 8-byte welcome. It then answers option packets until the end
 * option and calls the subclass's transfer and then finished. A peer's FF code becomes
 * interrupted(code). Any other IOException is reported to the peer as FF B0 and as
 * interrupted(PROTOCOL_ERROR). The connection is closed in every case.
 */
package de.pridanex.api.comm.endpoint.transfer.remotestation;

import de.pridanex.api.comm.endpoint.transfer.RemoteException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Eine Station (Sender oder Empfänger) eines Transfers, Gegenstück zum TransferChannel. Ablauf in einem eigenen Thread:
 * Anmeldung, Willkommenspaket <code>E3 01 01 00 00 00 00 00</code>, Optionen (<code>10 id</code> + short Länge +
 * Wert, bestätigt mit <code>10 00</code>; <code>10 01</code> = MTU, <code>10 FF</code> = Ende), dann der Transfer der
 * Rolle. <code>FF code</code> unterbricht jederzeit.
 */
public abstract class AbstractStation {

	private static final Logger logger = Logger.getLogger(AbstractStation.class);

	protected final UUID channelId;
	protected final byte stationType;
	protected StationConnection connection;
	protected DataInputStream in;
	protected DataOutputStream out;
	protected int mtu;

	protected AbstractStation(UUID channelId, byte stationType) {
		this.channelId = channelId;
		this.stationType = stationType;
	}

	public UUID getChannelId() {
		return channelId;
	}

	public byte getStationType() {
		return stationType;
	}

	public void setRemoteConnection(StationConnection connection) {
		this.connection = connection;
	}

	/** 1 = Sender, 2 = Empfänger */
	protected abstract byte getRole();

	protected abstract void transfer() throws IOException, RemoteException;

	protected abstract void finished();

	protected abstract void interrupted(byte errorCode);

	public void start() {
		Thread thread = new Thread(getClass().getSimpleName() + " " + channelId) {
			@Override
			public void run() {
				runStation();
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private void runStation() {
		try {
			connection.open(channelId, getRole(), stationType);
			in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
			readWelcome();
			negotiate();
			transfer();
			finished();
		} catch (RemoteException e) {
			logger.warn("Transfer " + channelId + ": " + e.getLocalizedMessage());
			interrupted(e.getErrorCode());
		} catch (IOException e) {
			logger.error("Transfer " + channelId + ": " + e.getLocalizedMessage(), e);
			try {
				if (out != null) {
					// out is still null when open or stream creation failed, so in that case
					// nothing is sent.
					out.write(new byte[] { (byte) 0xFF, RemoteException.PROTOCOL_ERROR });
					out.flush();
				}
			} catch (IOException e1) {
			}
			interrupted(RemoteException.PROTOCOL_ERROR);
		} catch (RuntimeException e) {
			logger.error("Transfer " + channelId + ": " + e.getLocalizedMessage(), e);
			// A RuntimeException, including one from a connection that was never set, also ends in
			// interrupted(PROTOCOL_ERROR) but sends nothing to the peer.
			interrupted(RemoteException.PROTOCOL_ERROR);
		} finally {
			if (connection != null) connection.close();
		}
	}

	/** Liest ein Byte; <code>FF code</code> wird zur RemoteException. */
	protected int readCommand() throws IOException, RemoteException {
		int b = in.read();
		if (b < 0) throw new EOFException("Der Kanal hat die Verbindung beendet");
		if (b == 0xFF) throw new RemoteException(in.readByte());
		return b;
	}

	private void readWelcome() throws IOException, RemoteException {
		byte[] welcome = new byte[8];
		// The first byte goes through readCommand so that an FF code sent instead of the welcome
		// is recognised; only the first three bytes are checked.
		welcome[0] = (byte) readCommand();
		in.readFully(welcome, 1, 7);
		if (welcome[0] != (byte) 0xE3 || welcome[1] != 0x01 || welcome[2] != 0x01) {
			throw new IOException("Unerwartetes Willkommenspaket");
		}
	}

	private void negotiate() throws IOException, RemoteException {
		while (true) {
			if (readCommand() != 0x10) throw new IOException("Option erwartet");
			int option = in.readUnsignedByte();
			byte[] value = new byte[in.readUnsignedShort()];
			in.readFully(value);
			// The value is a big-endian int, so 00 00 05 DC gives 1500. An MTU option of another
			// length, or any unknown option, is refused with 10 01.
			if (option == 0x01 && value.length == 4) {
				mtu = ((value[0] & 0xFF) << 24) | ((value[1] & 0xFF) << 16) | ((value[2] & 0xFF) << 8) | (value[3] & 0xFF);
				out.write(new byte[] { 0x10, 0x00 });
			} else if (option == 0xFF) {
				out.write(new byte[] { 0x10, 0x00 });
				out.flush();
				break;
			} else {
				out.write(new byte[] { 0x10, 0x01 });
			}
			// Flushed after every answer so that each answer reaches the channel before the next
			// option is read.
			out.flush();
		}
		// Also fails when no MTU option came, since mtu is then 0; the IOException leads to FF B0
		// being sent.
		if (mtu <= 6) throw new IOException("Keine gültige MTU ausgehandelt");
	}
}
