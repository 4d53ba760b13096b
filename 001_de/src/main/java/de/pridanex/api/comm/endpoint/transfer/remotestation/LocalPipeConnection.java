/*
 * Connects a station to a channel in the same process through two pipes. The station writes into
 * toChannel and reads from toStation, while the channel side reads toChannel and writes toStation.
 * open does nothing here, and closing from either side closes both pipes.
 */
package de.pridanex.api.comm.endpoint.transfer.remotestation;

import de.pridanex.api.comm.endpoint.transfer.LocalConnection;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Verbindung einer Station im selben Prozess wie der Kanal: zwei Röhren.
 */
class LocalPipeConnection implements StationConnection, LocalConnection {

	private final Pipe toChannel = new Pipe();
	private final Pipe toStation = new Pipe();

	@Override
	public void open(UUID channelId, byte role, byte stationType) {
	}

	@Override
	public InputStream getInputStream() {
		return toStation.in;
	}

	@Override
	public OutputStream getOutputStream() {
		return toChannel.out;
	}

	@Override
	public void close() {
		toChannel.close();
		toStation.close();
	}

	@Override
	public InputStream getLocalInputStream() {
		return toChannel.in;
	}

	@Override
	public OutputStream getLocalOutputStream() {
		return toStation.out;
	}

	@Override
	public void closeLocalConnection() {
		close();
	}
}
