/*
 * Speaks the line-based update protocol over a TCP socket. The constructor connects at once, waits
 * up to 10 seconds for the connection and requires the server's first line to start with +OK.
 * Commands go out as ISO-8859-1 lines ending in CRLF. Incoming lines are parsed into Message
 * objects; an unknown line is written to the UI log and raised as an IOException. reconnect closes
 * and reopens the socket with the same host and port.
 */
package de.bravania.client.tools.updater;

import de.bravania.client.tools.updater.messages.Message;
import de.bravania.client.tools.updater.ui.UIUpdater;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Socket-Verbindung zum Update-Protokoll des Servers. Nach dem Verbindungsaufbau begrüßt der Server mit
 * <tt>+OK</tt>.
 */
public class ServerconnectionImpl implements ServerConnection {

	private static Logger logger = Logger.getLogger(ServerconnectionImpl.class);

	private static final String NL = "\r\n";
	private static final int CONNECT_TIMEOUT = 10000;

	private final String host;
	private final int port;
	private final UIUpdater uiUpdater;

	private Socket socket;
	private BufferedReader in;
	private BufferedWriter out;

	public ServerconnectionImpl(String host, int port, UIUpdater uiUpdater) throws UnknownHostException, IOException {
		this.host = host;
		this.port = port;
		this.uiUpdater = uiUpdater;
		connect();
	}

	private void connect() throws IOException {
		Socket s = new Socket();
		try {
			// The 10000 ms limit applies only to connecting; reading the greeting afterwards has
			// no timeout set here.
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO8859-1"));
			out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "ISO8859-1"));
			String greeting = in.readLine();
			// A null greeting means the server closed the stream before sending a line.
			if (greeting == null || !greeting.startsWith(Message.PREFIX_OK)) {
				throw new IOException("Der Server meldete einen Fehler: " + greeting);
			}
		} catch (IOException e) {
			// The half-open socket is closed and the error rethrown; socket is only assigned after
			// the greeting passed, so a failed attempt never leaves it set.
			s.close();
			throw e;
		}
		socket = s;
	}

	@Override
	public synchronized void println(String line) throws IOException {
		logger.debug("> " + line);
		out.write(line);
		out.write(NL);
		out.flush();
	}

	@Override
	public Message readMessage() throws IOException {
		// Blocks until a full line arrives; end of stream becomes an IOException, so callers never
		// receive null.
		String line = in.readLine();
		if (line == null) {
			throw new IOException("Die Verbindung wurde vom Server geschlossen");
		}
		logger.debug("< " + line);
		Message msg = Message.parse(line);
		if (msg == null) {
			uiUpdater.printlog("Unbekannte Nachricht vom Server: " + line);
			throw new IOException("Unbekannte Nachricht vom Server: " + line);
		}
		return msg;
	}

	@Override
	public void reconnect() throws IOException {
		closeConnection();
		connect();
	}

	@Override
	public void closeConnection() throws IOException {
		if (socket != null) {
			// socket is cleared before closing, so isConnected reports false even if close throws,
			// and a second call does nothing.
			Socket s = socket;
			socket = null;
			s.close();
		}
	}

	@Override
	public boolean isConnected() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}
}
