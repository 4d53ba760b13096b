package de.bravania.client;

import de.bravania.client.server.ServerConfig;
import de.renvofen.commons.config.PropertiesConfig;

import java.util.Properties;

/**
 * Einstellungen des Benutzers für die Oberfläche (z.B. menu.open.position, program.open.position), beim Server als
 * Einstellung "client.settings" gespeichert. Änderungen laufen über eine Kopie ({@link #clone()}) und
 * {@link Client#setClientSettings(ClientSettings)}.
 */
public class ClientSettings extends PropertiesConfig implements Cloneable {

	private static final String KEY = "client.settings";

	private final ServerConfig serverConfig;

	public ClientSettings(ServerConfig serverConfig) {
		this(serverConfig, ServerProperties.read(serverConfig.getString(KEY)));
	}

	public ClientSettings(ServerConfig serverConfig, Properties properties) {
		super(properties);
		this.serverConfig = serverConfig;
	}

	public ServerConfig getServerConfig() {
		return serverConfig;
	}

	@Override
	public ClientSettings clone() {
		Properties copy = new Properties();
		copy.putAll(getProperties());
		return new ClientSettings(serverConfig, copy);
	}

	public void save() {
		serverConfig.setString(KEY, ServerProperties.write(getProperties()));
	}
}
