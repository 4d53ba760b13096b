package de.pridanex.api.comm.endpoint.transfer.remotestation;

import java.util.UUID;

/**
 * Receiver-Station, die sich über eine {@link RemoteSocketConnection} mit dem TransferServer verbindet.
 */
public class DefaultReceiverStation extends ReceiverStation {

	public DefaultReceiverStation(UUID channelId, byte stationType) {
		super(channelId, stationType);
	}
}
