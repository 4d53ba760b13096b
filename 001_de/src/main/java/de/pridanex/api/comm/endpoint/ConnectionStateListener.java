/*
 * Callback that receives a session together with its previous and new connection state.
 */
package de.pridanex.api.comm.endpoint;

public interface ConnectionStateListener {

	void connectionStateChanged(ConnectionSession session, ConnectionState previousState, ConnectionState newState);
}
