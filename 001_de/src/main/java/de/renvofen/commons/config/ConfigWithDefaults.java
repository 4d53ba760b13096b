package de.renvofen.commons.config;

/**
 * Config, die Werte aus einer Basis-Config liest und schreibt und fehlende
 * Werte aus einer Config mit Vorgabewerten ergaenzt. Vorgaben fuer
 * Firmenwerte duerfen unter der Schluesselvorlage (mit {company}) stehen.
 */
public class ConfigWithDefaults<B extends Config, D extends Config> extends AbstractStringBasedConfig {

	protected B baseConfig;

	protected D defaultValues;

	public ConfigWithDefaults() {
	}

	public ConfigWithDefaults(B baseConfig, D defaultValues) {
		this.baseConfig = baseConfig;
		this.defaultValues = defaultValues;
	}

	public B getBaseConfig() {
		return baseConfig;
	}

	public void setBaseConfig(B baseConfig) {
		this.baseConfig = baseConfig;
	}

	public D getDefaultValues() {
		return defaultValues;
	}

	public void setDefaultValues(D defaultValues) {
		this.defaultValues = defaultValues;
	}

	/** @return true, wenn der Wert nicht gespeichert ist und damit die Vorgabe gilt */
	public boolean isDefault(String key) {
		return baseConfig.getString(key) == null;
	}

	@Override
	protected String getProperty(String key) {
		String value = baseConfig.getString(key);
		if (value == null && defaultValues != null)
			value = defaultValues.getString(key);
		return value;
	}

	@Override
	protected String getProperty(int company, String key) {
		String value = getProperty(companyKey(company, key));
		if (value == null && defaultValues != null)
			value = defaultValues.getString(key);
		return value;
	}

	@Override
	protected String setProperty(String key, String value) {
		String previous = baseConfig.getString(key);
		baseConfig.setString(key, value);
		return previous;
	}

	@Override
	protected String deleteProperty(String key) {
		String previous = baseConfig.getString(key);
		baseConfig.delete(key);
		return previous;
	}
}
