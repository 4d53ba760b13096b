package de.pridanex.api.comm.endpoint.client;

import de.pridanex.api.comm.endpoint.CommEngine;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.RemoteException;
import de.pridanex.api.comm.endpoint.RequestRejectedException;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.api.comm.endpoint.transfer.remotestation.DataReceiverStream;
import de.pridanex.api.comm.endpoint.transfer.remotestation.DataSenderStream;

import java.net.InetSocketAddress;

import javax.net.SocketFactory;

/**
 * Client-Engine: hält genau eine Verbindung zum Server und baut sie nach Abbrüchen neu auf.
 */
public interface ClientCommEngine extends CommEngine, ConnectionSession {

	void setSocketFactory(SocketFactory socketFactory);

	SocketFactory getSocketFactory();

	void setAutoReconnectEnabled(boolean autoReconnect);

	/** Setzt den Server (Port &lt;= 0: 37271) und weckt den Verbindungsaufbau. */
	void setTargetAddress(String host, int port);

	InetSocketAddress getTargetAddress();

	/** @return die Adresse des TransferServers, oder <code>null</code> solange keine besteht */
	InetSocketAddress getTransferServerAddress();

	void setTransferServerPort(int port);

	void performConnect();

	/** Lädt die Daten des Streams zum TransferEndpoint des Servers hoch (Core 5). */
	void requestUpload(DataSenderStream senderStream, int transferEndpointID, byte[] data)
			throws RequestRejectedException, ServiceException, RemoteException, InterruptedException;

	/** Lädt Daten vom TransferEndpoint des Servers in den Stream herunter (Core 6). */
	void requestDownload(DataReceiverStream receiverStream, int transferEndpointID, byte[] data)
			throws RequestRejectedException, ServiceException, RemoteException, InterruptedException;
}
