/*
 * Persists the client's local settings as a Properties XML file. The constructor loads the file if
 * it exists, and reads fall back to built-in defaults. Writes go to memory, and also straight to
 * disk through save when synchronous is set. Read and write errors are logged, not thrown, so an
 * unreadable file leaves only the defaults in effect.
 */
package de.bravania.client;

import de.bravania.share.Environment;
import de.renvofen.commons.config.AbstractStringBasedConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Lokale Konfiguration des Clients als Properties-XML-Datei (config.xml im Roaming- bzw. lokalen Basispfad). Mit
 * {@link #setSynchronous(boolean)} wird jede Änderung sofort geschrieben, sonst erst mit {@link #save()}.
 */
public class LocalConfig extends AbstractStringBasedConfig {

	private static final Logger logger = Logger.getLogger(LocalConfig.class);

	/** Entwicklungsumgebung (siehe {@link Environment#DEVELOPMENT}) */
	public static final boolean DEVELOPMENT = Environment.DEVELOPMENT;

	/** Werte, die gelten, solange die Datei keinen eigenen Wert hat */
	private static final Properties DEFAULTS = new Properties();
	static {
		DEFAULTS.setProperty("message.auto-idle.after", "10");
		DEFAULTS.setProperty("message.auto-na.after", "30");
		DEFAULTS.setProperty("message.default-action", "0");
		DEFAULTS.setProperty("comm.server.endpoint.serverPort", "37271");
	}

	private final File file;
	private final String description;
	/**
	 * Backed by DEFAULTS as its defaults table: getProperty falls back to it, but remove and
	 * storeToXML only touch the file's own entries, so defaults are never written to the file.
	 */
	private final Properties properties = new Properties(DEFAULTS);
	private boolean synchronous = false;
	private boolean acuDebugging = false;

	public LocalConfig(File file, String description) {
		this.file = file;
		this.description = description;
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.loadFromXML(in);
			} catch (IOException e) {
				logger.error("Die Konfiguration " + file.getAbsolutePath() + " konnte nicht gelesen werden", e);
			}
		}
	}

	public boolean isSynchronous() {
		return synchronous;
	}

	public void setSynchronous(boolean synchronous) {
		this.synchronous = synchronous;
	}

	/** Nur für diesen Programmlauf (Startparameter), wird nicht gespeichert */
	public boolean isAcuDebugging() {
		return acuDebugging;
	}

	public void setAcuDebugging(boolean acuDebugging) {
		this.acuDebugging = acuDebugging;
	}

	@Override
	public synchronized String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * Returns defaultValue only when neither the file nor DEFAULTS has the key, e.g.
	 * "message.auto-na.after" gives "30" unless the file overrides it.
	 */
	public String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : value;
	}

	@Override
	public synchronized String setProperty(String key, String value) {
		// A null value deletes the key, which makes the built-in default, if there is one, visible
		// again.
		if (value == null)
			return deleteProperty(key);
		String old = (String) properties.setProperty(key, value);
		// Saves only when the value actually changes; old is null for a new key, which counts as a
		// change.
		if (synchronous && !value.equals(old))
			save();
		return old;
	}

	@Override
	protected synchronized String deleteProperty(String key) {
		String old = (String) properties.remove(key);
		// Only a key that really existed triggers a save; removing an absent key writes nothing.
		if (synchronous && old != null)
			save();
		return old;
	}

	public synchronized void save() {
		// Creates missing parent directories first, since FileOutputStream fails when the
		// directory does not exist.
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.isDirectory())
			dir.mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.storeToXML(out, description, "UTF-8");
		} catch (IOException e) {
			logger.error("Die Konfiguration " + file.getAbsolutePath() + " konnte nicht gespeichert werden", e);
		}
	}
}
