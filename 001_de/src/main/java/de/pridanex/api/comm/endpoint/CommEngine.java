/*
 * Contract for a client or server engine: it reports its type name, holds a ProtocolServer, can be
 * started and stopped, and exposes its state to registered listeners.
 */
package de.pridanex.api.comm.endpoint;

/**
 * Kommunikations-Engine (Client oder Server) mit ihrem {@link ProtocolServer}.
 */
public interface CommEngine {

	String getEngineTypeName();

	void setProtocolServer(ProtocolServer protocolServer);

	ProtocolServer getProtocolServer();

	void startEngine();

	void stopEngine();

	CommEngineState getEngineState();

	void addCommEngineStateListener(CommEngineStateListener listener);

	void removeCommEngineStateListener(CommEngineStateListener listener);
}
