package de.pridanex.api.comm.endpoint.transfer.remotestation;

import java.util.UUID;

/**
 * Sender-Station, die sich über eine {@link RemoteSocketConnection} mit dem TransferServer verbindet.
 */
public class DefaultSenderStation extends SenderStation {

	public DefaultSenderStation(UUID channelId, byte stationType) {
		super(channelId, stationType);
	}
}
