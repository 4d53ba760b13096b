/*
 * Implements every typed Config accessor on top of three string operations, get, set and delete,
 * which subclasses supply. Reads turn the stored string into the wanted type and fall back to null
 * or a default when the value is missing, blank or unparsable. Writes turn the value into a string
 * and delete the key when given null. Company overloads first put the company number into the key
 * through companyKey, and company reads go through the overridable getProperty(int, String).
 */
package de.renvofen.commons.config;

import de.renvofen.commons.crypt.Crypter;
import de.renvofen.commons.crypt.CrypterException;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Config, die alle Werte als Zeichenketten ablegt. Unterklassen liefern nur das
 * Lesen, Schreiben und Loeschen der Zeichenketten. Arrays werden als JSON-Array
 * abgelegt (z.B. <code>[37269,37270]</code>), Dimension und Point als
 * <code>a,b</code>, verschluesselte Bytes Base64-codiert.
 */
public abstract class AbstractStringBasedConfig implements Config {

	/** @return vorheriger Wert oder null */
	protected abstract String setProperty(String key, String value);

	/** @return vorheriger Wert oder null */
	protected abstract String deleteProperty(String key);

	/** @return Wert oder null, wenn nicht vorhanden */
	protected abstract String getProperty(String key);

	/** Ersetzt den Platzhalter {company} durch die Firmennummer */
	protected String companyKey(int company, String key) {
		// Replaces every occurrence: company 12 with key a.{company}.b gives a.12.b. A key without
		// the placeholder is returned unchanged, so all companies share it.
		return key.replace(COMPANY_PLACEHOLDER, String.valueOf(company));
	}

	/** Liest einen Firmenwert; Unterklassen mit Vorgaben koennen hier die Schluesselvorlage beruecksichtigen */
	protected String getProperty(int company, String key) {
		// All company reads pass through here, so overriding this method changes the company forms
		// of getString, getBoolean, getByteArray and isNotEmpty. Company writes and delete call
		// companyKey directly instead.
		return getProperty(companyKey(company, key));
	}

	public String getString(String key) {
		return getProperty(key);
	}

	public String getString(String key, String defaultValue) {
		String value = getProperty(key);
		// Only a missing key yields the default; a stored value is returned untouched, whatever
		// its content.
		return value == null ? defaultValue : value;
	}

	public String getString(int company, String key) {
		return getProperty(company, key);
	}

	public String getString(int company, String key, String defaultValue) {
		String value = getProperty(company, key);
		return value == null ? defaultValue : value;
	}

	public void setString(String key, String value) {
		// Null removes the key rather than storing anything, so a later getString returns null or
		// the default.
		if (value == null)
			deleteProperty(key);
		else
			setProperty(key, value);
	}

	public void setString(int company, String key, String value) {
		setString(companyKey(company, key), value);
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return toBoolean(getProperty(key), defaultValue);
	}

	public boolean getBoolean(int company, String key) {
		return getBoolean(company, key, false);
	}

	public boolean getBoolean(int company, String key, boolean defaultValue) {
		return toBoolean(getProperty(company, key), defaultValue);
	}

	private static boolean toBoolean(String value, boolean defaultValue) {
		// Blank values count as missing. Anything other than true, ignoring case, parses as false,
		// so yes or 1 give false.
		if (value == null || value.trim().isEmpty())
			return defaultValue;
		return Boolean.parseBoolean(value.trim());
	}

	public void setBoolean(String key, boolean value) {
		setProperty(key, String.valueOf(value));
	}

	public void setBoolean(int company, String key, boolean value) {
		setBoolean(companyKey(company, key), value);
	}

	public Integer getInteger(String key) {
		String value = getProperty(key);
		if (value == null || value.trim().isEmpty())
			return null;
		try {
			// The value is trimmed before parsing, so ' 42 ' gives 42. Text such as 4.2, or a
			// number outside the int range, gives null rather than an exception.
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public int getInteger(String key, int defaultValue) {
		Integer value = getInteger(key);
		return value == null ? defaultValue : value.intValue();
	}

	public void setInteger(String key, int value) {
		setProperty(key, String.valueOf(value));
	}

	public Long getLong(String key) {
		String value = getProperty(key);
		if (value == null || value.trim().isEmpty())
			return null;
		try {
			// Same rules as getInteger but for long, so 3000000000 parses here, while getInteger
			// returns null for it.
			return Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public long getLong(String key, long defaultValue) {
		Long value = getLong(key);
		return value == null ? defaultValue : value.longValue();
	}

	public void setLong(String key, long value) {
		setProperty(key, String.valueOf(value));
	}

	private JSONArray getArray(String key) {
		String value = getProperty(key);
		if (value == null || value.trim().isEmpty())
			return null;
		try {
			// Text that does not parse as a JSON array, such as a plain 5, yields null, and the
			// typed array getters pass that null on.
			return new JSONArray(value.trim());
		} catch (JSONException e) {
			return null;
		}
	}

	public int[] getIntArray(String key) {
		JSONArray array = getArray(key);
		if (array == null)
			return null;
		int[] result = new int[array.length()];
		for (int i = 0; i < result.length; i++)
			result[i] = array.optInt(i);
		return result;
	}

	public void setIntArray(String key, int[] value) {
		if (value == null) {
			deleteProperty(key);
			return;
		}
		JSONArray array = new JSONArray();
		for (int v : value)
			array.put(v);
		// Stored as a JSON array string, so {4,5} becomes [4,5]. An empty array becomes [] and
		// reads back as an empty array, not as null.
		setProperty(key, array.toString());
	}

	public long[] getLongArray(String key) {
		JSONArray array = getArray(key);
		if (array == null)
			return null;
		long[] result = new long[array.length()];
		for (int i = 0; i < result.length; i++)
			result[i] = array.optLong(i);
		return result;
	}

	public void setLongArray(String key, long[] value) {
		if (value == null) {
			deleteProperty(key);
			return;
		}
		JSONArray array = new JSONArray();
		for (long v : value)
			array.put(v);
		setProperty(key, array.toString());
	}

	public String[] getStringArray(String key) {
		JSONArray array = getArray(key);
		if (array == null)
			return null;
		String[] result = new String[array.length()];
		for (int i = 0; i < result.length; i++)
			result[i] = array.isNull(i) ? null : array.optString(i);
		return result;
	}

	public void setStringArray(String key, String[] value) {
		if (value == null) {
			deleteProperty(key);
			return;
		}
		JSONArray array = new JSONArray();
		for (String v : value)
			array.put(v);
		setProperty(key, array.toString());
	}

	public byte[] getByteArray(String key, char[] password) throws CrypterException {
		return decode(getProperty(key), password);
	}

	public byte[] getByteArray(int company, String key, char[] password) throws CrypterException {
		return decode(getProperty(company, key), password);
	}

	private static byte[] decode(String value, char[] password) throws CrypterException {
		if (value == null || value.isEmpty())
			return null;
		try {
			// The stored text is Base64 of the encrypted bytes, so it is decoded first and then
			// decrypted with the password, the reverse order of setByteArray.
			return Crypter.decrypt(Base64.getDecoder().decode(value), password);
		} catch (IllegalArgumentException e) {
			// Malformed Base64 is reported as a CrypterException, so callers handle a single
			// checked exception type.
			throw new CrypterException("Der Wert ist nicht Base64-codiert", e);
		}
	}

	public void setByteArray(String key, byte[] value, char[] password) throws CrypterException {
		if (value == null) {
			deleteProperty(key);
			return;
		}
		// Encrypts first and then Base64-encodes, because the property store holds only strings.
		setProperty(key, Base64.getEncoder().encodeToString(Crypter.encrypt(value, password)));
	}

	public void setByteArray(int company, String key, byte[] value, char[] password) throws CrypterException {
		setByteArray(companyKey(company, key), value, password);
	}

	private int[] getPair(String key) {
		String value = getProperty(key);
		if (value == null)
			return null;
		// Exactly two comma-separated integers are required: "800, 600" gives 800 and 600, while
		// "800" or "1,2,3" gives null.
		String[] parts = value.split(",");
		if (parts.length != 2)
			return null;
		try {
			return new int[] { Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public Dimension getDimension(String key) {
		return getDimension(key, null);
	}

	public Dimension getDimension(String key, Dimension defaultValue) {
		int[] pair = getPair(key);
		return pair == null ? defaultValue : new Dimension(pair[0], pair[1]);
	}

	public void setDimension(String key, Dimension value) {
		if (value == null)
			deleteProperty(key);
		else
			setProperty(key, value.width + "," + value.height);
	}

	public Point getPoint(String key) {
		return getPoint(key, null);
	}

	public Point getPoint(String key, Point defaultValue) {
		int[] pair = getPair(key);
		return pair == null ? defaultValue : new Point(pair[0], pair[1]);
	}

	public void setPoint(String key, Point value) {
		if (value == null)
			deleteProperty(key);
		else
			setProperty(key, value.x + "," + value.y);
	}

	public boolean isNotEmpty(String key) {
		String value = getProperty(key);
		// True only for a stored non-empty string; unlike the numeric getters, whitespace alone
		// counts as not empty.
		return value != null && !value.isEmpty();
	}

	public boolean isNotEmpty(int company, String key) {
		String value = getProperty(company, key);
		return value != null && !value.isEmpty();
	}

	public void delete(String key) {
		deleteProperty(key);
	}

	public void delete(int company, String key) {
		deleteProperty(companyKey(company, key));
	}
}
