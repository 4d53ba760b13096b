package de.pridanex.api.comm.endpoint.client;

import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.ProtocolServer;
import de.pridanex.api.comm.endpoint.RequestRejectedException;
import de.pridanex.api.comm.endpoint.TransferEndpoint;
import de.pridanex.api.comm.endpoint.transfer.remotestation.DataReceiverStream;
import de.pridanex.api.comm.endpoint.transfer.remotestation.DataSenderStream;

import java.util.UUID;

/**
 * TransferEndpoint auf dem Client für vom Server angeforderte Transfers (Core 7/8).
 */
public interface ClientTransferEndpoint extends TransferEndpoint {

	/** Der Server möchte Daten vom Client holen: liefert die Quelle oder <code>null</code>. */
	DataSenderStream requestUpload(ConnectionSession session, ProtocolServer protocolServer, UUID channelId, byte[] data)
			throws RequestRejectedException;

	/** Der Server möchte Daten zum Client senden: liefert das Ziel oder <code>null</code>. */
	DataReceiverStream requestDownload(ConnectionSession session, ProtocolServer protocolServer, UUID channelId, byte[] data)
			throws RequestRejectedException;
}
