/*
 * Wraps a PropertiesConfig as the base configuration and pairs it with default values collected by
 * reflection from a class's annotated public static fields. Each such field holds a key string,
 * and its Parameter annotation's defaultValue becomes that key's default. The copy constructor
 * builds a new PropertiesConfig from the source's base properties and takes over the source's
 * defaults and its defaults class.
 */
package de.bravania.shared.config;

import de.renvofen.commons.config.ConfigWithDefaults;
import de.renvofen.commons.config.PropertiesConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

/**
 * Config Basisklasse mit dem Zugriff auf BaseConfig
 * 
 * 
 */
public class Configuration extends ConfigWithDefaults<PropertiesConfig, PropertiesConfig> {

	/**
	 * Remembers which class the defaults came from; it stays null when only a PropertiesConfig was
	 * given.
	 */
	private Class<?> defaultsFromClass = null;

	public Configuration(Configuration baseConfig) {
		setBaseConfig(new PropertiesConfig((PropertiesConfig) baseConfig.baseConfig));
		setDefaultValues(baseConfig.defaultValues);
		defaultsFromClass = baseConfig.defaultsFromClass;
	}

	public Configuration(Properties props, Class<?> clazz) {
		setBaseConfig(new PropertiesConfig(props));
		applyDefaultsFromClass(clazz);
	}

	public Configuration(PropertiesConfig props, Class<?> clazz) {
		setBaseConfig(props);
		applyDefaultsFromClass(clazz);
	}

	public Configuration(PropertiesConfig props) {
		setBaseConfig(props);
	}

	public void replaceBaseConfig(Properties props) {
		((PropertiesConfig) baseConfig).replaceProperties(props);
	}

	/**
	 * Builds a fresh defaults set and installs it over any earlier one; for example
	 * UPDATER_CHECKTIME, annotated with defaultValue 03:00, yields the key updater.checktime
	 * mapped to 03:00.
	 */
	public void applyDefaultsFromClass(Class<?> clazz) {
		defaultsFromClass = clazz;
		PropertiesConfig defs = new PropertiesConfig();
		for (Field member : clazz.getFields()) {
			if (Modifier.isStatic(member.getModifiers())) {
				try {
					Parameter conf = member.getAnnotation(Parameter.class);
					// An empty defaultValue adds no entry, so such a key gets no default.
					if (conf != null && !"".equals(conf.defaultValue())) {
						// A static field is read with member.get, where the argument is ignored; a
						// field that is not a String fails the cast and is skipped by the catch.
						defs.setString((String) member.get(clazz), conf.defaultValue());
					}
				} catch (Exception ex) {
					// fields that cannot be read are skipped
				}
			}
		}
		setDefaultValues(defs);
	}

	public Class<?> getDefaultsFromClass() {
		return defaultsFromClass;
	}
}
