package de.pridanex.api.comm.endpoint.server;

import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.ProtocolServer;
import de.pridanex.api.comm.endpoint.RequestRejectedException;
import de.pridanex.api.comm.endpoint.TransferEndpoint;
import de.pridanex.api.comm.endpoint.transfer.TransferChannel;
import de.pridanex.api.comm.endpoint.transfer.remotestation.DataReceiverStream;
import de.pridanex.api.comm.endpoint.transfer.remotestation.DataSenderStream;

import java.io.IOException;

/**
 * TransferEndpoint auf dem Server für Transfers, die ein Client anfordert (Core 5/6).
 */
public interface ServerTransferEndpoint extends TransferEndpoint {

	/** Der Client möchte herunterladen (Core 6): liefert die Quelle der Daten oder <code>null</code>. */
	DataSenderStream requestUpload(ConnectionSession session, ProtocolServer protocolServer, TransferChannel channel, byte[] data)
			throws RequestRejectedException, IOException;

	/** Der Client möchte hochladen (Core 5): liefert das Ziel der Daten oder <code>null</code>. */
	DataReceiverStream requestDownload(ConnectionSession session, ProtocolServer protocolServer, TransferChannel channel, byte[] data)
			throws RequestRejectedException, IOException;
}
