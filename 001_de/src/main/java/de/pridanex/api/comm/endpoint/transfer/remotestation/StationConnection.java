package de.pridanex.api.comm.endpoint.transfer.remotestation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Verbindung einer Station zu ihrem TransferChannel.
 */
public interface StationConnection {

	/** Stellt die Verbindung her und meldet die Station (Rolle 1 = Sender, 2 = Empfänger) beim Kanal an. */
	void open(UUID channelId, byte role, byte stationType) throws IOException;

	InputStream getInputStream();

	OutputStream getOutputStream();

	void close();
}
