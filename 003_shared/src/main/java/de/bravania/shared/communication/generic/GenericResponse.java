/*
 * Reply envelope of a module call, {"header":{"type":"response"},"response":{...}}, produced by
 * toJSON. parseFrom reads either that form or the error form written by GenericException.toJSON,
 * and throws the rebuilt exception for the error form.
 */
package de.bravania.shared.communication.generic;

import de.bravania.shared.ErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericResponse {

	/**
	 * A single shared instance, so setResponse on it changes it for every user.
	 */
	public static final GenericResponse EMPTY_RESPONSE = new GenericResponse();

	/**
	 * Any header type other than "error" counts as success, and a missing "response" leaves it
	 * null. The GenericException for an error reply passes through the catch untouched. JSON
	 * problems, including those raised while rebuilding the remote trace, become a
	 * GenericException with code UNSPECIFIED.
	 */
	public static GenericResponse parseFrom(String text) throws GenericException {
		GenericResponse response = new GenericResponse();
		try {
			JSONObject gnericResponse = new JSONObject(text);

			JSONObject header = gnericResponse.getJSONObject("header");
			if ("error".equals(header.getString("type"))) {
				JSONObject error = gnericResponse.getJSONObject("error");

				ErrorCode errorCode = null;
				String message = null;
				if (error.has("errorCode")) {
					errorCode = ErrorCode.from(error.getString("errorCode"));
				}
				if (error.has("message")) {
					message = error.getString("message");
				}

				GenericException ourException = new GenericException(errorCode, message, error.getJSONObject("remoteTrace"));
				throw ourException;

			} else {
				if (gnericResponse.has("response")) {
					response.setResponse(gnericResponse.getJSONObject("response"));
				}
			}
		} catch (JSONException e) {
			// NOTE __keinen__ GenericFormatException werfen, da wir uns hier NICHT im Request befinden
			throw new GenericException("Die Nachricht entspricht nicht dem erwarteten Request-Format", e);
		}
		return response;
	}

	protected JSONObject response = null;

	public GenericResponse() {
	}

	public GenericResponse(JSONObject response) {
		this.response = response;
	}

	public JSONObject getResponse() {
		return response;
	}

	public void setResponse(JSONObject response) {
		this.response = response;
	}

	public JSONObject toJSON() {
		JSONObject message = new JSONObject();
		JSONObject header = new JSONObject();
		message.put("header", header);
		header.put("type", "response");
		if (response != null) {
			message.put("response", response);
		}
		return message;
	}

	@Override
	public String toString() {
		return this.toJSON().toString();
	}
}
