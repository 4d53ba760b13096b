/*
 * Runs the load and upload round trip of AbstractDynamicServiceSettings for module M105 against a
 * StandinServer. A minimal subclass feeds in a prepared Configuration through the UI hook and
 * keeps the per-key result array from the server-return hook. The test first uploads valid
 * archive-export settings and reads them back. It then uploads a valid host with an out-of-range
 * port and checks that neither value is stored.
 */
package de.bravania.client.server.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.bravania.client.Client;
import de.bravania.client.LocalConfig;
import de.bravania.client.server.ServerEngine;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.service.manufacturer.triumphadler.ConfigurationParameter;
import de.bravania.stubs.server.StandinServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Service settings (M105) through core/getConfiguration and core/setConfiguration of the server stand-in. */
public class AbstractDynamicServiceSettingsTest {

	private StandinServer server;
	private ServerEngine engine;
	private Settings settings;

	/** the form's part: hands over the edited configuration and keeps the server's answer */
	private static class Settings extends AbstractDynamicServiceSettings {
		/**
		 * edited is set by the test before each uploadConfiguration; results is replaced by each
		 * server answer.
		 */
		Configuration edited;
		JSONArray results;

		Settings(Client client) {
			super(client, null, "M105");
		}

		@Override
		public void startSettings(StandardDialog owner) {
		}

		@Override
		protected Configuration getConfigFromUI() {
			return edited;
		}

		@Override
		protected void handleServerReturn(Configuration newConfig, JSONArray resultEntries) {
			results = resultEntries;
		}
	}

	@Before
	public void setUp() throws Exception {
		File dir = Files.createTempDirectory("standin").toFile();
		server = new StandinServer(0, dir);
		server.start();
		LocalConfig config = new LocalConfig(new File(dir, "config.xml"), "Test");
		UUID uuid = UUID.randomUUID();
		// Same array trick as the proxy needs: the engine is created after the client.
		ServerEngine[] self = new ServerEngine[1];
		Client client = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] { Client.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getLocalUserConfig":
						return config;
					case "getUuid":
						return uuid;
					case "getServerEngine":
						return self[0];
					default:
						return null;
					}
				});
		engine = new ServerEngine(client);
		self[0] = engine;
		engine.setTargetAddress("127.0.0.1", server.getPort());
		engine.startEngine();
		engine.waitForConnection(10000);
		// The settings object is built only once the engine is connected, because its load and
		// upload go through the client's server engine.
		settings = new Settings(client);
	}

	@After
	public void tearDown() throws Exception {
		engine.shutdownEngine(true);
		server.stop();
	}

	/**
	 * Looks up the result code of one key in the array of objects with "key" and "result"; if the
	 * key is absent, it throws an AssertionError that shows the whole array.
	 */
	private int result(String key) {
		for (int i = 0; i < settings.results.length(); i++) {
			JSONObject entry = settings.results.getJSONObject(i);
			if (entry.getString("key").equals(key)) return entry.getInt("result");
		}
		throw new AssertionError(key + " fehlt in " + settings.results);
	}

	@Test
	public void uploadedSettingsAreKeptAndARefusedValueSavesNothing() throws Exception {
		Configuration config = settings.loadConfiguration(ConfigurationParameter.class);
		// A fresh server has archive export switched off.
		assertFalse("Standardwert", config.getBoolean(ConfigurationParameter.ARCHIVE_EXPORT_ENABLED));

		settings.edited = new Configuration(config);
		settings.edited.setBoolean(ConfigurationParameter.ARCHIVE_EXPORT_ENABLED, true);
		settings.edited.setString(ConfigurationParameter.ARCHIVE_EXPORT_DB_HOST, "archiv.local");
		settings.edited.setInteger(ConfigurationParameter.ARCHIVE_EXPORT_DB_PORT, 5432);
		settings.uploadConfiguration();
		// A result of 0 marks an accepted entry.
		assertEquals(0, result(ConfigurationParameter.ARCHIVE_EXPORT_ENABLED));
		assertEquals(0, result(ConfigurationParameter.ARCHIVE_EXPORT_DB_PORT));
		config = settings.loadConfiguration(ConfigurationParameter.class);
		assertTrue(config.getBoolean(ConfigurationParameter.ARCHIVE_EXPORT_ENABLED));
		assertEquals("archiv.local", config.getString(ConfigurationParameter.ARCHIVE_EXPORT_DB_HOST));

		settings.edited = new Configuration(config);
		settings.edited.setString(ConfigurationParameter.ARCHIVE_EXPORT_DB_HOST, "neu.local");
		// 70000 is above the highest TCP port, 65535, so the server answers -1 for this key.
		settings.edited.setInteger(ConfigurationParameter.ARCHIVE_EXPORT_DB_PORT, 70000);
		settings.uploadConfiguration();
		assertEquals(-1, result(ConfigurationParameter.ARCHIVE_EXPORT_DB_PORT));
		// The host alone is accepted (0), yet the reload below still shows archiv.local and 5432:
		// one refused entry keeps every old value.
		assertEquals(0, result(ConfigurationParameter.ARCHIVE_EXPORT_DB_HOST));
		config = settings.loadConfiguration(ConfigurationParameter.class);
		assertEquals("archiv.local", config.getString(ConfigurationParameter.ARCHIVE_EXPORT_DB_HOST));
		assertEquals(Integer.valueOf(5432), config.getInteger(ConfigurationParameter.ARCHIVE_EXPORT_DB_PORT));
	}
}
