/*
 * Waits in a daemon thread for one line from a single connection on a free loopback port, then
 * hands it to a caller blocked in getMessage. The caller passes getLocalPort to the other process,
 * may set a timeout, and must start the thread, or getMessage waits forever. run and getMessage
 * share message, failure and finished under the object's monitor, and notifyAll wakes the waiting
 * caller.
 */
package de.bravania.starter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

/**
 * Wartet auf der Loopback-Adresse auf die Rückmeldung ("[OK]" oder "[ERROR] ...") des neu gestarteten Client-Prozesses
 */
public class RecallThread extends Thread {

	private static final Logger logger = Logger.getLogger(RecallThread.class);

	private final ServerSocket serverSocket;
	private String message = null;
	private IOException failure = null;
	private boolean finished = false;

	public RecallThread() throws IOException {
		super("RecallThread");
		setDaemon(true);
		// Port 0 picks a free port and the backlog is 1. A null host name resolves to the loopback
		// address, so only local processes can connect.
		serverSocket = new ServerSocket(0, 1, InetAddress.getByName(null));
	}

	public int getLocalPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * @param timeout Wartezeit auf die Rückmeldung in Millisekunden
	 */
	public void setTimeout(int timeout) throws IOException {
		// Takes effect only if set before accept starts blocking in run; a value of 0 waits
		// indefinitely.
		serverSocket.setSoTimeout(timeout);
	}

	@Override
	public void run() {
		String line = null;
		IOException error = null;
		try (Socket socket = serverSocket.accept();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
			// Only the first line is read; it is null if the peer closes the connection without
			// sending anything.
			line = in.readLine();
		} catch (IOException e) {
			logger.debug("Keine Rückmeldung erhalten: " + e.getLocalizedMessage());
			error = e;
		} finally {
			try {
				// The server socket is closed after the one accept, so later connection attempts
				// are refused.
				serverSocket.close();
			} catch (IOException e) {
			}
		}
		synchronized (this) {
			message = line;
			failure = error;
			finished = true;
			notifyAll();
		}
	}

	/**
	 * Wartet auf die Rückmeldung
	 * @throws SocketTimeoutException wenn sich der Prozess nicht innerhalb des Timeouts meldete
	 */
	public synchronized String getMessage() throws IOException {
		while (!finished) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new IOException("Warten auf die Rückmeldung unterbrochen", e);
			}
		}
		if (failure != null) {
			throw failure;
		}
		return message;
	}
}
