package de.bravania.client;

import de.bravania.client.server.ServerConfig;
import de.bravania.share.Utils;
import de.renvofen.commons.config.PropertiesConfig;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Eigenschaften des Benutzers (oder des Benutzers an diesem Arbeitsplatz), einmal vom Server geladen und mit
 * {@link #save()} als Ganzes in einer Server-Einstellung zurückgeschrieben.
 */
public class ServerProperties extends PropertiesConfig {

	private static final Logger logger = Logger.getLogger(ServerProperties.class);

	private final ServerConfig serverConfig;
	private final String key;

	/**
	 * @param hostSpecific true: nur für diesen Benutzer an diesem Rechner
	 */
	public ServerProperties(ServerConfig serverConfig, boolean hostSpecific) {
		this.serverConfig = serverConfig;
		String k = "client.properties";
		if (hostSpecific) {
			try {
				k += "@" + Utils.getLocalHostName();
			} catch (UnknownHostException e) {
				k += "@localhost";
			}
		}
		this.key = k;
		replaceProperties(read(serverConfig.getString(key)));
	}

	static Properties read(String value) {
		Properties p = new Properties();
		if (value != null) {
			try {
				p.load(new StringReader(value));
			} catch (IOException e) {
				logger.error("Die Eigenschaften konnten nicht gelesen werden", e);
			}
		}
		return p;
	}

	static String write(Properties p) {
		StringWriter w = new StringWriter();
		try {
			p.store(w, null);
		} catch (IOException e) {
			// StringWriter wirft nicht
		}
		return w.toString();
	}

	public synchronized void save() {
		serverConfig.setString(key, write(getProperties()));
	}
}
