package de.pridanex.api.comm.endpoint;

/**
 * Ziel von Transfers, über seine ID beim {@link ProtocolServer} angemeldet.
 */
public interface TransferEndpoint {

	int getTransferEndpointId();
}
