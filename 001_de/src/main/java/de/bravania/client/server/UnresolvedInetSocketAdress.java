package de.bravania.client.server;

/**
 * Host und Port einer Serveradresse, erst beim Verbinden aufgelöst.
 */
public class UnresolvedInetSocketAdress {

	private final String host;
	private final int port;

	public UnresolvedInetSocketAdress(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
