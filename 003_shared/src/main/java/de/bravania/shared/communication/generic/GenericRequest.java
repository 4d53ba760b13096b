/*
 * Request envelope that names a target module and a method and carries a JSON parameter object.
 * Callers build one with build or the fluent setters and put overloads, then send toJSON. The
 * receiver reads it back with parseFrom and checks parameters with the requireParameter helpers,
 * which raise GenericException with ErrorCode values. The wire shape is
 * {"header":{"target":...},"body":{"method":...,"params":{...}}}.
 */
package de.bravania.shared.communication.generic;

import de.bravania.shared.ErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericRequest {

	public static JSONObject requireParameterNonNull(JSONObject json, String name) throws GenericException {
		return GenericRequest.requireParameterNonNull(json, name, null);
	}

	/**
	 * Separates a missing key (E031, PARAMETER_MISSING) from a key present with JSON null (E035,
	 * PARAMETER_IS_NULL). A null message falls back to the code's default text. Returns the same
	 * object so calls can be chained.
	 */
	public static JSONObject requireParameterNonNull(JSONObject json, String name, String message) throws GenericException {
		if (!json.has(name)) {
			throw new GenericException(ErrorCode.PARAMETER_MISSING, message);
		} else if (json.isNull(name)) {
			throw new GenericException(ErrorCode.PARAMETER_IS_NULL, message);
		}
		return json;
	}

	public static JSONObject requireParameter(JSONObject json, String name) throws GenericException {
		return GenericRequest.requireParameter(json, name, null);
	}

	/**
	 * Checks only presence, so a key mapped to JSON null passes.
	 */
	public static JSONObject requireParameter(JSONObject json, String name, String message) throws GenericException {
		if (!json.has(name)) {
			throw new GenericException(ErrorCode.PARAMETER_MISSING, message);
		}
		return json;
	}

	public static GenericRequest build(String target, String method, JSONObject params) {
		GenericRequest request = new GenericRequest(target);
		request.setMethod(method);
		request.setParams(params);
		return request;
	}

	/**
	 * A missing header or body, a non-string target or a non-object params raises JSONException,
	 * which is rewrapped as GenericFormatException "Formatfehler". The explicit
	 * GenericFormatException throws inside the try are not caught by that catch and reach the
	 * caller with their own message. Without params, the default empty object stays.
	 */
	public static GenericRequest parseFrom(String text) throws GenericFormatException {
		GenericRequest request = new GenericRequest();
		try {
			JSONObject obj = new JSONObject(text);
			JSONObject header = obj.getJSONObject("header");
			JSONObject body = obj.getJSONObject("body");

			if (!header.has("target")) {
				throw new GenericFormatException("Target fehlt");
			} else {
				request.setTarget(header.getString("target"));
			}
			if (!body.has("method")) {
				throw new GenericFormatException("Methode fehlt");
			} else {
				request.setMethod(body.getString("method"));
			}
			if (body.has("params")) {
				request.setParams(body.getJSONObject("params"));
			}
		} catch (JSONException e) {
			throw new GenericFormatException("Formatfehler", e);
		}
		return request;
	}

	private String target;
	private String method;
	/**
	 * Starts as an empty object so put works right after construction. setParams(null) replaces
	 * it, and toJSON then leaves params out.
	 */
	private JSONObject params = new JSONObject();

	private GenericRequest() {
	}

	public GenericRequest(String target) {
		this.target = target;
	}

	public GenericRequest(String target, String method) {
		this.target = target;
		this.method = method;
	}

	public String getMethod() {
		return method;
	}

	public GenericRequest setMethod(String method) {
		this.method = method;
		return this;
	}

	public JSONObject getParams() {
		return params;
	}

	public GenericRequest setParams(JSONObject params) {
		this.params = params;
		return this;
	}

	public String getTarget() {
		return target;
	}

	public GenericRequest setTarget(String target) {
		this.target = target;
		return this;
	}

	public GenericRequest put(String key, boolean value) throws JSONException {
		params.put(key, value);
		return this;
	}

	public GenericRequest put(String key, String value) throws JSONException {
		params.put(key, value);
		return this;
	}

	public GenericRequest put(String key, int value) throws JSONException {
		params.put(key, value);
		return this;
	}

	public GenericRequest put(String key, long value) throws JSONException {
		params.put(key, value);
		return this;
	}

	/**
	 * Stores the value through org.json put, where null removes the key instead of storing JSON
	 * null.
	 */
	public GenericRequest put(String key, Object value) throws JSONException {
		params.put(key, value);
		return this;
	}

	public GenericRequest put(String key, double value) throws JSONException {
		params.put(key, value);
		return this;
	}

	public GenericRequest requireParameterNonNull(String name) throws GenericException {
		return this.requireParameterNonNull(name, null);
	}

	public GenericRequest requireParameterNonNull(String name, String message) throws GenericException {
		if (!params.has(name)) {
			throw new GenericException(ErrorCode.PARAMETER_MISSING, message);
		} else if (params.isNull(name)) {
			throw new GenericException(ErrorCode.PARAMETER_IS_NULL, message);
		}
		return this;
	}

	public GenericRequest requireParameter(String name) throws GenericException {
		return this.requireParameter(name, null);
	}

	public GenericRequest requireParameter(String name, String message) throws GenericException {
		if (!params.has(name)) {
			throw new GenericException(ErrorCode.PARAMETER_MISSING, message);
		}
		return this;
	}

	/**
	 * org.json drops a key put with a null value. A null target therefore leaves the header
	 * without "target", which parseFrom then rejects, and a null method is simply left out.
	 */
	public JSONObject toJSON() {
		JSONObject message = new JSONObject();
		JSONObject header = new JSONObject();
		JSONObject body = new JSONObject();
		message.put("header", header);
		message.put("body", body);
		header.put("target", target);
		if (params != null) {
			body.put("params", params);
		}
		if (method != null) {
			body.put("method", method);
		}
		return message;
	}

	@Override
	public String toString() {
		return this.toJSON().toString();
	}
}
