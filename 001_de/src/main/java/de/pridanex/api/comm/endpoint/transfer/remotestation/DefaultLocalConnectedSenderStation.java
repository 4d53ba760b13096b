/*
 * A sender station that runs in the same process as the channel. It registers a
 * LocalPipeConnection as its remote connection, so the station's protocol code talks through the
 * pipes, while the channel side reaches the opposite ends of those same pipes through the three
 * LocalConnection methods, which only delegate.
 */
package de.pridanex.api.comm.endpoint.transfer.remotestation;

import de.pridanex.api.comm.endpoint.transfer.LocalConnection;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Sender-Station im Prozess des TransferChannels (Server): über Röhren direkt mit dem Kanal verbunden.
 */
public class DefaultLocalConnectedSenderStation extends SenderStation implements LocalConnection {

	private final LocalPipeConnection pipes = new LocalPipeConnection();

	public DefaultLocalConnectedSenderStation(UUID channelId, byte stationType) {
		super(channelId, stationType);
		setRemoteConnection(pipes);
	}

	@Override
	public InputStream getLocalInputStream() {
		return pipes.getLocalInputStream();
	}

	@Override
	public OutputStream getLocalOutputStream() {
		return pipes.getLocalOutputStream();
	}

	@Override
	public void closeLocalConnection() {
		pipes.closeLocalConnection();
	}
}
