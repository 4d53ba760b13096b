package de.pridanex.api.comm;

import de.pridanex.api.comm.endpoint.ProtocolServer;
import de.pridanex.api.comm.endpoint.client.ClientCommEngine;
import de.pridanex.api.comm.endpoint.client.DefaultClientCommEngine;
import de.pridanex.api.comm.endpoint.server.ServerCommEngine;

import java.util.concurrent.Executors;

/**
 * Erzeugt Kommunikations-Engines mit ihrem ProtocolServer.
 */
public class CommunicationManager {

	private CommunicationManager() {
	}

	/** Client-Engine; Ziel mit setTargetAddress setzen, dann startEngine(). */
	public static ClientCommEngine createClientCommEngine(String engineTypeName) {
		DefaultClientCommEngine engine = new DefaultClientCommEngine(engineTypeName, Executors.newCachedThreadPool());
		engine.setProtocolServer(new ProtocolServer());
		return engine;
	}

	/** Server-Engine (Loopback, Port 37271, TransferServer auf freiem Port); vor startEngine() einstellbar. */
	public static ServerCommEngine createServerCommEngine(String engineTypeName) {
		return new ServerCommEngine(engineTypeName);
	}
}
