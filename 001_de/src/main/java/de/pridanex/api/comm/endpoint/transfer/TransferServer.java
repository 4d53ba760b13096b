/*
 * Accepts station connections on its own port and attaches each one to the TransferChannel named
 * in its login. createTransferChannel registers a channel under a random UUID, and a listener
 * drops it from the map once it reaches STOPPED. attach hands each accepted socket to the matching
 * channel as sender or receiver. The executor and timer are shared with every channel; shutdown
 * closes the socket, shuts down all channels and then stops both.
 */
package de.pridanex.api.comm.endpoint.transfer;

import de.pridanex.api.comm.endpoint.transfer.TransferChannel.State;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Nimmt die TCP-Verbindungen der Stationen an und verbindet sie mit ihrem {@link TransferChannel}.
 * Eine Station meldet sich mit 20 Bytes: <code>E3 01</code>, Rolle (1 = Sender, 2 = Empfänger), Stationstyp,
 * Kanal-ID (mostSigBits, leastSigBits).
 */
public class TransferServer {

	private static final Logger logger = Logger.getLogger(TransferServer.class);

	public static final byte ROLE_SENDER = 1;
	public static final byte ROLE_RECEIVER = 2;

	private final InetAddress bindAddress;
	private final int requestedPort;
	private ServerSocket serverSocket;
	private final Map<UUID, TransferChannel> channels = new ConcurrentHashMap<UUID, TransferChannel>();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Timer timer = new Timer("TransferServer Timeouts", true);
	/**
	 * Volatile because the accept thread polls it while start and shutdown change it under the
	 * lock.
	 */
	private volatile boolean running;

	/** @param port 0 = freier Port */
	public TransferServer(InetAddress bindAddress, int port) {
		this.bindAddress = bindAddress;
		this.requestedPort = port;
	}

	public synchronized void start() throws IOException {
		// Repeated calls while running do nothing; if bind fails, running stays false.
		if (running) return;
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(bindAddress, requestedPort));
		running = true;
		Thread acceptThread = new Thread("TransferServer " + getPort()) {
			@Override
			public void run() {
				acceptLoop();
			}
		};
		acceptThread.setDaemon(true);
		acceptThread.start();
		logger.info("TransferServer lauscht auf " + serverSocket.getLocalSocketAddress());
	}

	public int getPort() {
		return serverSocket == null ? requestedPort : serverSocket.getLocalPort();
	}

	public synchronized void shutdown() {
		// Cleared before the socket is closed, so the resulting accept exception ends the loop
		// without being logged.
		running = false;
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (IOException e) {
		}
		// ConcurrentHashMap iteration tolerates entries being removed by the STOPPED listener
		// during this loop.
		for (TransferChannel channel : channels.values()) {
			channel.shutdown();
		}
		timer.cancel();
		executor.shutdown();
	}

	/** Erzeugt einen neuen Kanal, der auf seine Stationen wartet. */
	public TransferChannel createTransferChannel() {
		TransferChannel channel = new TransferChannel(UUID.randomUUID(), executor, timer);
		channels.put(channel.getChannelId(), channel);
		channel.addTransferChannelListener(new TransferChannelListener() {
			@Override
			public void transferChannelStateChanged(TransferChannel channel, State previousState, State newState) {
				if (newState == State.STOPPED) {
					channels.remove(channel.getChannelId());
				}
			}
		});
		return channel;
	}

	public TransferChannel getTransferChannel(UUID channelId) {
		return channels.get(channelId);
	}

	private void acceptLoop() {
		while (running) {
			try {
				final Socket socket = serverSocket.accept();
				// Each login runs on the executor, so a slow station does not block further
				// accepts.
				executor.execute(new Runnable() {
					@Override
					public void run() {
						attach(socket);
					}
				});
			} catch (IOException e) {
				if (running) logger.error("TransferServer: " + e.getLocalizedMessage(), e);
			}
		}
	}

	private void attach(Socket socket) {
		try {
			// A station has 5 s to send its 20-byte login (4 header bytes plus two big-endian
			// longs); a short or late login ends in the IOException handler. The timeout is lifted
			// afterwards so later reads on the channel do not time out.
			socket.setSoTimeout(5000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] hello = new byte[4];
			in.readFully(hello);
			UUID channelId = new UUID(in.readLong(), in.readLong());
			socket.setSoTimeout(0);
			TransferChannel channel = channels.get(channelId);
			// Checked only after the full 20 bytes are read; a wrong prefix or an unknown channel
			// id is answered with FF A0, and the socket is closed.
			if (hello[0] != (byte) 0xE3 || hello[1] != 0x01 || channel == null) {
				logger.warn("TransferServer: unbekannter Kanal oder Protokoll von " + socket.getRemoteSocketAddress() + ": " + channelId);
				OutputStream out = socket.getOutputStream();
				out.write(new byte[] { (byte) 0xFF, RemoteException.UNKNOWN_CHANNEL });
				out.flush();
				socket.close();
				return;
			}
			SocketLocalConnection connection = new SocketLocalConnection(socket);
			// Any role byte other than 1 is treated as receiver.
			if (hello[2] == ROLE_SENDER) {
				channel.setSender(connection);
				// If the channel kept a different sender, this connection was not taken and its
				// socket is closed.
				if (channel.getSender() != connection) socket.close();
			} else {
				channel.setReceiver(connection);
				if (channel.getReceiver() != connection) socket.close();
			}
			logger.debug("TransferServer: Station (Rolle " + hello[2] + ") mit Kanal " + channelId + " verbunden");
		} catch (IOException e) {
			logger.error("TransferServer: Anmeldung einer Station fehlgeschlagen: " + e.getLocalizedMessage());
			try {
				socket.close();
			} catch (IOException e1) {
			}
		}
	}
}
