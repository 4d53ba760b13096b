package de.pridanex.api.comm.endpoint.transfer.remotestation;

import java.io.IOException;

/**
 * Ziel der Daten einer empfangenden Station.
 */
public interface DataReceiverStream {

	void write(byte[] buffer, int offset, int length) throws IOException;

	/** Alle Daten sind angekommen. */
	void transferFinished();

	/** Der Transfer wurde abgebrochen (Code siehe {@link de.pridanex.api.comm.endpoint.transfer.RemoteException}). */
	void transferInterrupted(byte errorCode);
}
