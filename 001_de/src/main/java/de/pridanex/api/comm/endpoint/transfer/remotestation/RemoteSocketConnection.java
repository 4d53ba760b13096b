package de.pridanex.api.comm.endpoint.transfer.remotestation;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

import javax.net.SocketFactory;

/**
 * TCP-Verbindung einer Station zum TransferServer.
 */
public class RemoteSocketConnection implements StationConnection {

	/**
	 * The connect timeout is 10000 ms; after that open throws instead of waiting on the system
	 * default.
	 */
	private final InetSocketAddress address;
	private SocketFactory socketFactory = SocketFactory.getDefault();
	private Socket socket;
	private InputStream in;
	private OutputStream out;

	public RemoteSocketConnection(InetSocketAddress address) {
		this.address = address;
	}

	public void setSocketFactory(SocketFactory socketFactory) {
		this.socketFactory = socketFactory;
	}

	@Override
	public void open(UUID channelId, byte role, byte stationType) throws IOException {
		// A null address fails before any socket is created, so close() stays a no-op afterwards.
		if (address == null) {
			throw new IOException("Kein TransferServer bekannt");
		}
		socket = socketFactory.createSocket();
		socket.connect(address, 10000);
		in = socket.getInputStream();
		out = socket.getOutputStream();
		DataOutputStream hello = new DataOutputStream(out);
		// Hello header: two fixed bytes, role, station type, then the channel UUID as two
		// big-endian longs (4 + 8 + 8 = 20 bytes). It is flushed so the server has it before any
		// payload.
		hello.write(new byte[] { (byte) 0xE3, 0x01, role, stationType });
		hello.writeLong(channelId.getMostSignificantBits());
		hello.writeLong(channelId.getLeastSignificantBits());
		hello.flush();
	}

	@Override
	public InputStream getInputStream() {
		return in;
	}

	@Override
	public OutputStream getOutputStream() {
		return out;
	}

	@Override
	public void close() {
		try {
			// Closing the socket also closes both streams; a failing close is ignored.
			if (socket != null) socket.close();
		} catch (IOException e) {
		}
	}
}
