/*
 * Called when a connection to a server, identified by host name, opens or closes.
 */
package de.bravania.client.server;

public interface ServerConnectionListener {

	void serverConnected(String host);

	void serverDisconnected(String host);
}
