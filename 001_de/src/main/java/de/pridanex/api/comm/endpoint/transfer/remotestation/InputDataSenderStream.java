/*
 * Feeds a sender station from an InputStream. read passes straight through, and both end callbacks
 * close the stream, ignoring close errors, then record 0 or the interruption code so that waiting
 * awaitEnd callers return.
 */
package de.pridanex.api.comm.endpoint.transfer.remotestation;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sendet den Inhalt eines InputStreams und schließt ihn am Ende.
 */
public class InputDataSenderStream extends TransferResult implements DataSenderStream {

	private final InputStream in;

	public InputDataSenderStream(InputStream in) {
		this.in = in;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		return in.read(buffer, offset, length);
	}

	@Override
	public void transferFinished() {
		close(in);
		finish((byte) 0);
	}

	@Override
	public void transferInterrupted(byte errorCode) {
		close(in);
		finish(errorCode);
	}
}
