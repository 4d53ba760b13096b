/*
 * Holds one parameter of a COBOL program run on the server as a type and a string value. It
 * converts single objects and whole arrays to and from JSON.
 */
package de.bravania.shared.dto;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parameter eines auf dem Server ausgefuehrten COBOL-Programms
 * (core/executeCobolProgram); Typ "string" oder "int"
 */
public class CobolParameterDto extends AbstractJSONDtoObject {

	public static CobolParameterDto[] parseCobolParameter(JSONArray array) {
		// Parses each element in order into an array of the same length; an empty JSONArray yields
		// an empty array.
		CobolParameterDto[] parameters = new CobolParameterDto[array.length()];
		for (int i = 0; i < parameters.length; i++)
			parameters[i] = parseCobolParameter(array.getJSONObject(i));
		return parameters;
	}

	public static CobolParameterDto parseCobolParameter(JSONObject jsonObject) {
		CobolParameterDto parameter = new CobolParameterDto();
		// type is required; getString throws if the key is missing.
		parameter.setType(jsonObject.getString("type"));
		// The value is read through toString, so a JSON number 42 becomes "42"; a missing or
		// JSON-null value becomes null.
		parameter.setValue(keyExistsAndIsNotNull(jsonObject, "value") ? jsonObject.get("value").toString() : null);
		return parameter;
	}

	private String type;
	private String value;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject entity = new JSONObject();
		entity.put("type", type);
		setValueOrNull(entity, "value", value);
		return entity;
	}
}
