package de.pridanex.api.comm.endpoint.transfer;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Die Verbindung eines {@link TransferChannel} zu einer Station (Socket oder lokal verbundene Station).
 */
public interface LocalConnection {

	/** Was die Station sendet. */
	InputStream getLocalInputStream();

	/** Was die Station empfängt. */
	OutputStream getLocalOutputStream();

	void closeLocalConnection();
}
