/*
 * Checks Configuration over a Properties object and a parameter enum. A stored property wins, and
 * otherwise the parameter's annotated default applies. Setters write under the property key into
 * the base properties, and delete removes the value so the default applies again. Per-company
 * parameters are key templates in which {company} is replaced by the number, so company 3 uses
 * company[3] keys while companies without a value get the template's default. The copy constructor
 * gives the copy its own values, so changes to it do not reach the original.
 */
package de.bravania.shared.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.bravania.shared.service.manufacturer.psa.ConfigurationParameter;

import java.util.Properties;

import org.junit.Test;

public class ConfigurationTest {

	@Test
	public void defaultsStoredAndPerCompanyValues() {
		Properties stored = new Properties();
		stored.setProperty("updater.checktime", "05:00");
		// Stored values use the property key, not the enum name: UPDATER_CHECKTIME reads
		// updater.checktime.
		Configuration config = new Configuration(stored, ServerConfigurationParameter.class);

		// defaults from @Parameter(defaultValue=...)
		assertEquals("INFO", config.getString(ServerConfigurationParameter.LOGGER_SERVER_LEVEL));
		assertTrue(config.getBoolean(ServerConfigurationParameter.UPDATER_AUTOINSTALL));
		assertArrayEquals(new int[] { 37269 }, config.getIntArray(ServerConfigurationParameter.HTTP_SERVER_ENGINE_PORTS));
		assertEquals(Integer.valueOf(37268), config.getInteger(ServerConfigurationParameter.COMMUNICATION_SOCKET_SERVER_PORT));
		assertTrue(config.isDefault(ServerConfigurationParameter.COMMUNICATION_SOCKET_SERVER_PORT));
		// A parameter with neither a default nor a stored value reads as null.
		assertNull(config.getString(ServerConfigurationParameter.DMS_PATH));

		// stored values win over defaults and are written to the base properties
		assertEquals("05:00", config.getString(ServerConfigurationParameter.UPDATER_CHECKTIME));
		config.setInteger(ServerConfigurationParameter.COMMUNICATION_SOCKET_SERVER_PORT, 40000);
		assertFalse(config.isDefault(ServerConfigurationParameter.COMMUNICATION_SOCKET_SERVER_PORT));
		assertEquals("40000", config.getBaseConfig().getProperties().getProperty("communication.socket.port"));
		config.delete(ServerConfigurationParameter.COMMUNICATION_SOCKET_SERVER_PORT);
		// After delete the getter returns the default 37268, not the fallback 0, so a passed
		// fallback applies only when there is no default either.
		assertEquals(37268, config.getInteger(ServerConfigurationParameter.COMMUNICATION_SOCKET_SERVER_PORT, 0));

		// per company: {company} is replaced, the template's default applies to companies without a value
		Configuration companies = new Configuration(new Properties(), ConfigurationParameter.class);
		companies.setString(3, ConfigurationParameter.COMPANY_SPEEDER_COMMTYPE, "SFTP");
		companies.setBoolean(3, ConfigurationParameter.COMPANY_SPEEDER_ENABLED, true);
		assertEquals("SFTP", companies.getBaseConfig().getProperties().getProperty("company[3].speeder.commtype"));
		assertEquals("SFTP", companies.getString(3, ConfigurationParameter.COMPANY_SPEEDER_COMMTYPE));
		assertEquals("PSABOX", companies.getString(1, ConfigurationParameter.COMPANY_SPEEDER_COMMTYPE));
		assertTrue(companies.getBoolean(3, ConfigurationParameter.COMPANY_SPEEDER_ENABLED));
		// The parameter default false wins over the passed fallback true for company 1.
		assertFalse(companies.getBoolean(1, ConfigurationParameter.COMPANY_SPEEDER_ENABLED, true));
		// No stored value and no default, so the fallback is returned.
		assertEquals("-", companies.getString(3, ConfigurationParameter.COMPANY_SPEEDER_SFTP_LOGIN, "-"));
		companies.delete(3, ConfigurationParameter.COMPANY_SPEEDER_COMMTYPE);
		// Once company 3's value is deleted, it reads the template default like company 1.
		assertEquals("PSABOX", companies.getString(3, ConfigurationParameter.COMPANY_SPEEDER_COMMTYPE));
	}

	@Test
	public void copyKeepsDefaultsAndLeavesTheOriginalUntouched() {
		Configuration original = new Configuration(new Properties(), ServerConfigurationParameter.class);
		original.setString(ServerConfigurationParameter.DMS_PATH, "/dms");

		// The copy starts with the original's values and the same defaults class.
		Configuration copy = new Configuration(original);
		copy.setString(ServerConfigurationParameter.DMS_PATH, "/anders");
		copy.setBoolean(ServerConfigurationParameter.DEBUG_CORE, true);

		assertEquals("/dms", original.getString(ServerConfigurationParameter.DMS_PATH));
		// Setting DEBUG_CORE on the copy leaves the original at its default false.
		assertFalse(original.getBoolean(ServerConfigurationParameter.DEBUG_CORE));
		assertEquals("/anders", copy.getString(ServerConfigurationParameter.DMS_PATH));
		// The copy still falls back to defaults: UPDATER_CHECKTIME was never set.
		assertEquals("03:00", copy.getString(ServerConfigurationParameter.UPDATER_CHECKTIME));
		assertEquals(ServerConfigurationParameter.class, copy.getDefaultsFromClass());
	}
}
