/*
 * Stores string settings in a java.util.Properties object and supplies the get, set and delete
 * steps that AbstractStringBasedConfig works through. The constructors and replaceProperties turn
 * a null argument into an empty Properties, so the field is never null. The copy constructor
 * copies the entries into a new Properties, so later changes to one config do not show in the
 * other.
 */
package de.renvofen.commons.config;

import java.util.Properties;

/**
 * Config auf Basis von {@link Properties}
 */
public class PropertiesConfig extends AbstractStringBasedConfig {

	private Properties properties;

	public PropertiesConfig() {
		this(new Properties());
	}

	public PropertiesConfig(Properties properties) {
		this.properties = properties == null ? new Properties() : properties;
	}

	/** Kopie einer anderen PropertiesConfig */
	public PropertiesConfig(PropertiesConfig config) {
		this.properties = new Properties();
		if (config != null)
			this.properties.putAll(config.properties);
	}

	public Properties getProperties() {
		return properties;
	}

	public void replaceProperties(Properties properties) {
		this.properties = properties == null ? new Properties() : properties;
	}

	@Override
	protected String setProperty(String key, String value) {
		// A null value removes the key instead, because Properties, being a Hashtable, rejects
		// null values; the previous value is still returned, as for a normal set.
		if (value == null)
			return deleteProperty(key);
		return (String) properties.setProperty(key, value);
	}

	@Override
	protected String deleteProperty(String key) {
		return (String) properties.remove(key);
	}

	@Override
	protected String getProperty(String key) {
		return properties.getProperty(key);
	}
}
