package de.renvofen.commons;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for checking and reading JSONObject parameters.
 */
public class JSONUtils {

	/**
	 * Checks if the given key exists in the JSON Object and is supported<br/>
	 * Throws an JSONException if the parameter is missing or null
	 * 
	 * @param o JSONObject to test
	 * @param name Parameter to check if exist and is not null
	 * @return JSONObject to test, to enable chaining calls
	 * @throws JSONException if the parameter is missing or null
	 */
	public static JSONObject requireParameterNonNull(final JSONObject o, final String name) throws JSONException {
		return requireParameterNonNull(o, name, null);
	}

	/**
	 * Checks if the given key exists in the JSON Object and is supported<br/>
	 * 
	 * Throws a JSONException if the parameter is missing or null
	 * 
	 * @param o JSONObject to test
	 * @param names Parameters to check if exist and is not null
	 * @throws JSONException if some of the parameter missing or null
	 */
	public static void requireParametersNonNull(final JSONObject o, final String... names) throws JSONException {
		// A null array counts as nothing to check. Checking stops at the first missing or null
		// name.
		if (names == null) return;

		for (String name : names) {
			requireParameterNonNull(o, name, null);
		}
	}

	/**
	 * Checks if the given key exists in the JSON Object and is supported<br/>
	 * Throws an JSONException if the parameter is missing or null
	 * 
	 * @param o JSONObject to test
	 * @param name Parameter to check if exist and is not null
	 * @param message Message to use for Exception, if null the default message
	 *            get generated
	 * @return JSONObject to test, to enable chaining calls
	 * @throws JSONException if the parameter is missing or null
	 */
	public static JSONObject requireParameterNonNull(final JSONObject o, final String name, final String message) throws JSONException {
		// A custom message replaces both the "missing" and the "null" default texts.
		if (!o.has(name)) {
			throw new JSONException(message != null ? message : "Missing parameter '" + name + "'");
		}

		// isNull is true for a stored JSONObject.NULL.
		if (o.isNull(name)) {
			throw new JSONException(message != null ? message : "Pparameter '" + name + "' was null");
		}

		return o;
	}

	/**
	 * Checks if the given key exists in the JSON Object<br/>
	 * Throws an JSONException if the parameter is missing<br/>
	 * 
	 * Parameter with null as value do not throw an Exception
	 * 
	 * @param o JSONObject to test
	 * @param name Parameter to check if exist
	 * @return JSONObject to test, to enable chaining calls
	 * @throws JSONException if the parameter is missing
	 */
	public static JSONObject requireParameter(final JSONObject o, final String name) throws JSONException {
		return requireParameter(o, name, null);
	}

	/**
	 * Checks if the given keys exist in the JSON Object<br/>
	 * Throws an JSONException if a parameter is missing<br/>
	 * 
	 * Parameter with null as value do not throw an Exception
	 * 
	 * @param o JSONObject to test
	 * @param names Parameters to check if exist
	 * @throws JSONException if some of the parameter missing
	 */
	public static void requireParameters(final JSONObject o, final String... names) throws JSONException {
		if (names == null) return;

		for (String name : names) {
			requireParameter(o, name, null);
		}
	}

	/**
	 * Checks if the given key exists in the JSON Object<br/>
	 * Throws an JSONException if the parameter is missing<br/>
	 * 
	 * Parameter with null as value do not throw an Exception
	 * 
	 * @param o JSONObject to test
	 * @param name Parameter to check if exist
	 * @param message Message to use for Exception, if null the default message
	 *            get generated
	 * @return JSONObject to test, to enable chaining calls
	 * @throws JSONException if the parameter is missing
	 */
	public static JSONObject requireParameter(final JSONObject o, final String name, final String message) throws JSONException {
		// Only presence is checked, so a key holding JSON null passes.
		if (!o.has(name)) {
			throw new JSONException(message != null ? message : "Missing parameter '" + name + "'");
		}

		return o;
	}

	/**
	 * Puts a given value into a given JSONObject under the given key<br/>
	 * If the value to check is null, it put in NullObject
	 * 
	 * @param o JSONObject to write parameter in
	 * @param key key of parameter
	 * @param value value to check, replace, if null
	 */
	public static void putValueOrNull(final JSONObject o, final String key, final Object value) {
		// Storing JSONObject.NULL keeps the key present, and it serializes as null.
		putValueOrDefault(o, key, value, JSONObject.NULL);
	}

	/**
	 * Puts a given value into a given JSONObject under the given key<br/>
	 * If the value to check is null, it replaced with default value
	 * 
	 * @param o JSONObject to write parameter in
	 * @param key key of parameter
	 * @param value value to check, replace, if null
	 * @param defaultValue value to put, if value is null
	 */
	public static void putValueOrDefault(final JSONObject o, final String key, final Object value, final Object defaultValue) {
		if (value != null) {
			o.put(key, value);
		}
		else {
			o.put(key, defaultValue);
		}
	}

	public static String getStringOrNull(final JSONObject o, final String key) {
		return getStringOrDefault(o, key, null);
	}

	public static String getStringOrDefault(final JSONObject o, final String key, final String defaultValue) {
		// isNull is true both for a missing key and for JSON null, so either case yields the
		// default.
		if (o.isNull(key)) return defaultValue;

		return o.getString(key);
	}

	public static Boolean getBooleanOrNull(final JSONObject o, final String key) {
		return getBooleanOrDefault(o, key, null);
	}

	public static Boolean getBooleanOrDefault(final JSONObject o, final String key, final Boolean defaultValue) {
		if (o.isNull(key)) return defaultValue;

		return o.getBoolean(key);
	}

	/**
	 * An int cannot be null, so a missing or null key returns 0, which cannot be told apart from a
	 * stored 0.
	 */
	public static int getIntOrNull(final JSONObject o, final String key) {
		return getIntOrDefault(o, key, 0);
	}

	public static int getIntOrDefault(final JSONObject o, final String key, final int defaultValue) {
		if (o.isNull(key)) return defaultValue;

		return o.getInt(key);
	}

	public static Integer getIntegerOrNull(final JSONObject o, final String key) {
		return getIntegerOrDefault(o, key, null);
	}

	/**
	 * Missing and null keys both give the default here as well.
	 */
	public static Integer getIntegerOrDefault(final JSONObject o, final String key, final Integer defaultValue) {
		if (o.isNull(key)) return defaultValue;

		return o.getInt(key);
	}

	public static Double getDoubleOrNull(final JSONObject o, final String key) {
		return getDoubleOrDefault(o, key, null);
	}

	public static Double getDoubleOrDefault(final JSONObject o, final String key, final Double defaultValue) {
		if (o.isNull(key)) return defaultValue;

		return o.getDouble(key);
	}
}
