/*
 * Static readers for an optional string, boolean or int in a JSONObject. Each passes the key and
 * the caller's default straight to the matching ...OrDefault method of
 * de.renvofen.commons.JSONUtils.
 */
package de.bravania.share;

import org.json.JSONObject;

/**
 * Lesen von optionalen Werten aus JSON-Parametern
 */
public class JSONUtils {

	public static String getString(JSONObject o, String key, String defaultValue) {
		return de.renvofen.commons.JSONUtils.getStringOrDefault(o, key, defaultValue);
	}

	public static boolean getBoolean(JSONObject o, String key, boolean defaultValue) {
		return de.renvofen.commons.JSONUtils.getBooleanOrDefault(o, key, defaultValue);
	}

	public static int getInt(JSONObject o, String key, int defaultValue) {
		return de.renvofen.commons.JSONUtils.getIntOrDefault(o, key, defaultValue);
	}
}
