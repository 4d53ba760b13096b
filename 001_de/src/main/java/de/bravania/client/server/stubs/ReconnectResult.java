package de.bravania.client.server.stubs;

import java.util.Properties;

/**
 * Antwort des Servers auf einen Reconnect: Servereinstellungen und die dort noch offenen LoginSessions.
 */
public class ReconnectResult {

	private final Properties serverProperties;
	private final int[] loginSessionIds;

	public ReconnectResult(Properties serverProperties, int[] loginSessionIds) {
		this.serverProperties = serverProperties;
		this.loginSessionIds = loginSessionIds;
	}

	public Properties getServerProperties() {
		return serverProperties;
	}

	public int[] getLoginSessionIds() {
		return loginSessionIds;
	}
}
