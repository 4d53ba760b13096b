/*
 * Combines a base property set with default values, where the defaults can be collected by
 * reflection from a class. Every public static field of that class with a Parameter annotation and
 * a non-empty defaultValue adds one default, keyed by the field's own String value. The copy
 * constructor wraps the other instance's base properties in a new PropertiesConfig and takes over
 * its defaults and their source class.
 */
package de.bravania.shared.config;

import de.renvofen.commons.config.ConfigWithDefaults;
import de.renvofen.commons.config.PropertiesConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

/** Objekt zur Konfiguration von BRAVANIA
 *
 */
public class Configuration extends ConfigWithDefaults<PropertiesConfig, PropertiesConfig> {

    private Class<?> defaultsFromClass = null;

    public Configuration(Configuration base) {
        // Reads the protected baseConfig and defaultValues of the other instance; only the base is
        // wrapped anew.
        setBaseConfig(new PropertiesConfig(base.baseConfig));
        setDefaultValues(base.defaultValues);
        this.defaultsFromClass = base.defaultsFromClass;
    }

    public Configuration(Properties properties, Class<?> defaultsFromClass) {
        setBaseConfig(new PropertiesConfig(properties));
        applyDefaultsFromClass(defaultsFromClass);
    }

    public Configuration(PropertiesConfig properties, Class<?> defaultsFromClass) {
        setBaseConfig(properties);
        applyDefaultsFromClass(defaultsFromClass);
    }

    public Configuration(PropertiesConfig properties) {
        setBaseConfig(properties);
    }

    public void replaceBaseConfig(Properties properties) {
        baseConfig.replaceProperties(properties);
    }

    /**
     * Builds a new defaults set on each call and remembers the class, so getDefaultsFromClass
     * reports the last class applied.
     */
    public void applyDefaultsFromClass(Class<?> clazz) {
        this.defaultsFromClass = clazz;
        PropertiesConfig defaultValues = new PropertiesConfig();

        for (Field field : clazz.getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                // Example: public static final String HOST = "db.host" annotated with defaultValue
                // "localhost" yields db.host=localhost; a field whose read or String cast throws
                // is skipped by the empty catch.
                try {
                    Parameter parameter = field.getAnnotation(Parameter.class);
                    if (parameter != null && !"".equals(parameter.defaultValue())) {
                        defaultValues.setString((String) field.get(clazz), parameter.defaultValue());
                    }
                } catch (Exception e) {
                }
            }
        }

        setDefaultValues(defaultValues);
    }

    public Class<?> getDefaultsFromClass() {
        return defaultsFromClass;
    }
}
