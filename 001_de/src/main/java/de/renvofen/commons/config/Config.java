/*
 * Typed key/value configuration contract. Each kind of value has a getter, mostly with an overload
 * that takes a default, and a setter, plus isNotEmpty and delete. Overloads that take an int
 * company work on keys containing COMPANY_PLACEHOLDER, so one key template serves every company.
 * Byte arrays are the only values read and written with a password, and their methods may throw
 * CrypterException.
 */
package de.renvofen.commons.config;

import de.renvofen.commons.crypt.CrypterException;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Schluessel/Wert-Konfiguration mit typisierten Zugriffen. Methoden mit
 * Firmennummer ersetzen den Platzhalter <code>{company}</code> im Schluessel.
 */
public interface Config {

	/**
	 * The literal placeholder that is replaced by the company number; a key without it is the same
	 * for every company.
	 */
	public static final String COMPANY_PLACEHOLDER = "{company}";

	public String getString(String key);

	public String getString(String key, String defaultValue);

	/**
	 * Company variants exist only for strings, booleans, byte arrays, isNotEmpty and delete, and
	 * not for numbers, arrays, Dimension or Point.
	 */
	public String getString(int company, String key);

	public String getString(int company, String key, String defaultValue);

	public void setString(String key, String value);

	public void setString(int company, String key, String value);

	public boolean getBoolean(String key);

	public boolean getBoolean(String key, boolean defaultValue);

	public boolean getBoolean(int company, String key);

	public boolean getBoolean(int company, String key, boolean defaultValue);

	public void setBoolean(String key, boolean value);

	public void setBoolean(int company, String key, boolean value);

	/**
	 * Returns an Integer so that a missing value can be null; the int overload returns its default
	 * instead.
	 */
	public Integer getInteger(String key);

	public int getInteger(String key, int defaultValue);

	public void setInteger(String key, int value);

	public Long getLong(String key);

	public long getLong(String key, long defaultValue);

	public void setLong(String key, long value);

	public int[] getIntArray(String key);

	public void setIntArray(String key, int[] value);

	public long[] getLongArray(String key);

	public void setLongArray(String key, long[] value);

	public String[] getStringArray(String key);

	public void setStringArray(String key, String[] value);

	/** Liest einen mit {@link #setByteArray(String, byte[], char[])} verschluesselt abgelegten Wert */
	public byte[] getByteArray(String key, char[] password) throws CrypterException;

	public byte[] getByteArray(int company, String key, char[] password) throws CrypterException;

	public void setByteArray(String key, byte[] value, char[] password) throws CrypterException;

	public void setByteArray(int company, String key, byte[] value, char[] password) throws CrypterException;

	public Dimension getDimension(String key);

	public Dimension getDimension(String key, Dimension defaultValue);

	public void setDimension(String key, Dimension value);

	public Point getPoint(String key);

	public Point getPoint(String key, Point defaultValue);

	public void setPoint(String key, Point value);

	public boolean isNotEmpty(String key);

	public boolean isNotEmpty(int company, String key);

	public void delete(String key);

	public void delete(int company, String key);
}
