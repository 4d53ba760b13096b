/*
 * Adapts a socket accepted by the TransferServer to LocalConnection, fetching both streams once at
 * construction.
 */
package de.pridanex.api.comm.endpoint.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Eine über den {@link TransferServer} verbundene Station.
 */
class SocketLocalConnection implements LocalConnection {

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;

	/**
	 * Throws IOException if the socket is already closed or not connected.
	 */
	SocketLocalConnection(Socket socket) throws IOException {
		this.socket = socket;
		this.in = socket.getInputStream();
		this.out = socket.getOutputStream();
	}

	@Override
	public InputStream getLocalInputStream() {
		return in;
	}

	@Override
	public OutputStream getLocalOutputStream() {
		return out;
	}

	@Override
	public void closeLocalConnection() {
		// Closing the socket also closes both streams; a failing close is ignored.
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
