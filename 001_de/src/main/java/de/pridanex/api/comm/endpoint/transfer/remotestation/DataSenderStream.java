package de.pridanex.api.comm.endpoint.transfer.remotestation;

import java.io.IOException;

/**
 * Quelle der Daten einer sendenden Station.
 */
public interface DataSenderStream {

	/** Wie {@link java.io.InputStream#read(byte[], int, int)}: -1 am Ende der Daten. */
	int read(byte[] buffer, int offset, int length) throws IOException;

	/** Alle Daten wurden vom Empfänger bestätigt. */
	void transferFinished();

	/** Der Transfer wurde abgebrochen (Code siehe {@link de.pridanex.api.comm.endpoint.transfer.RemoteException}). */
	void transferInterrupted(byte errorCode);
}
