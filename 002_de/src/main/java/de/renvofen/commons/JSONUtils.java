/*
 * Offers static helpers for reading and writing org.json objects that state how absent keys and
 * JSON null are handled. The require methods check a key and return the same object, so checks can
 * be chained. The getters fall back to a default whenever isNull reports the key as missing or
 * null.
 */
package de.renvofen.commons;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

	public static JSONObject requireParameterNonNull(JSONObject o, String name) throws JSONException {
		return requireParameterNonNull(o, name, null);
	}

	/**
	 * Missing and null keys throw separately. A non-null message replaces both default texts.
	 */
	public static JSONObject requireParameterNonNull(JSONObject o, String name, String message) throws JSONException {
		if (!o.has(name)) {
			throw new JSONException(message != null ? message : "Missing parameter '" + name + "'");
		}
		if (o.isNull(name)) {
			throw new JSONException(message != null ? message : "Pparameter '" + name + "' was null");
		}
		return o;
	}

	public static JSONObject requireParameter(JSONObject o, String name) throws JSONException {
		return requireParameter(o, name, null);
	}

	/**
	 * Only presence is checked, so a key holding JSON null passes.
	 */
	public static JSONObject requireParameter(JSONObject o, String name, String message) throws JSONException {
		if (!o.has(name)) {
			throw new JSONException(message != null ? message : "Missing parameter '" + name + "'");
		}
		return o;
	}

	/**
	 * JSONObject.NULL is stored instead of null so that the key stays in the object. org.json's
	 * put with a null value removes the key.
	 */
	public static void putValueOrNull(JSONObject o, String key, Object value) {

		putValueOrDefault(o, key, value, JSONObject.NULL);
	}

	public static void putValueOrDefault(JSONObject o, String key, Object value, Object defaultValue) {
		if (value != null) {
			o.put(key, value);
		} else {
			o.put(key, defaultValue);
		}
	}

	public static String getStringOrNull(JSONObject o, String key) {
		return getStringOrDefault(o, key, null);
	}

	public static String getStringOrDefault(JSONObject o, String key, String defaultValue) {
		// isNull is true both for a missing key and for JSON null, so either case yields
		// defaultValue. Any other value goes through getString and its type rules.
		if (o.isNull(key)) {
			return defaultValue;
		}
		return o.getString(key);
	}

	public static Boolean getBooleanOrNull(JSONObject o, String key) {
		return getBooleanOrDefault(o, key, null);
	}

	public static Boolean getBooleanOrDefault(JSONObject o, String key, Boolean defaultValue) {
		if (o.isNull(key)) {
			return defaultValue;
		}
		return o.getBoolean(key);
	}

	/**
	 * A missing or null key gives 0 here.
	 */
	public static int getIntOrNull(JSONObject o, String key) {
		return getIntOrDefault(o, key, 0);
	}

	public static int getIntOrDefault(JSONObject o, String key, int defaultValue) {
		if (o.isNull(key)) {
			return defaultValue;
		}
		return o.getInt(key);
	}
	
	public static Integer getIntegerOrNull(JSONObject o, String key) {
		return getIntegerOrNull(o, key, null);
	}
	
	/**
	 * Works like getIntOrDefault but returns a boxed value, so null can serve as the default.
	 */
	public static Integer getIntegerOrNull(JSONObject o, String key, Integer defaultValue){
		if(o.isNull(key)){
			return defaultValue;
		}
		return o.getInt(key);
	}

}
