package de.bravania.shared.dto;

import org.json.JSONObject;

/**
 * Basis fuer DTOs, die als JSON uebertragen werden
 */
public abstract class AbstractJSONDtoObject {

	/** @return true, wenn der Schluessel vorhanden und nicht JSON-null ist */
	protected static boolean keyExistsAndIsNotNull(JSONObject json, String key) {
		return json.has(key) && !json.isNull(key);
	}

	/** @return true, wenn der Schluessel einen nicht leeren Wert enthaelt */
	protected static boolean isNeitherNULLNorEmptyString(JSONObject json, String key) {
		return keyExistsAndIsNotNull(json, key) && !"".equals(json.get(key).toString());
	}

	/** Setzt den Wert oder JSON-null, wenn der Wert null ist */
	protected static void setValueOrNull(JSONObject json, String key, String value) {
		json.put(key, value == null ? JSONObject.NULL : value);
	}

	public abstract JSONObject toJSON();

	@Override
	public String toString() {
		return toJSON().toString();
	}
}
