/*
 * Writes downloaded bytes into the caller's OutputStream and reports the outcome through
 * TransferResult: a finished transfer ends with code 0 if the stream closes, otherwise with
 * PROTOCOL_ERROR, and an interrupted one closes the stream and keeps the given code.
 */
package de.pridanex.api.comm.endpoint.transfer.remotestation;

import de.pridanex.api.comm.endpoint.transfer.RemoteException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Schreibt die empfangenen Daten in einen OutputStream und schließt ihn am Ende.
 */
public class OutputDataReceiverStream extends TransferResult implements DataReceiverStream {

	private final OutputStream out;

	public OutputDataReceiverStream(OutputStream out) {
		this.out = out;
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		out.write(buffer, offset, length);
	}

	@Override
	public void transferFinished() {
		finish(close(out) ? 0 : RemoteException.PROTOCOL_ERROR);
	}

	@Override
	public void transferInterrupted(byte errorCode) {
		close(out);
		finish(errorCode);
	}
}
