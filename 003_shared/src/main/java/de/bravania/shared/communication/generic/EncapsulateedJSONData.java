/*
 * Contract for objects that convert themselves to and from a JSONObject and fail with
 * GenericException.
 */
package de.bravania.shared.communication.generic;

import org.json.JSONObject;

public interface EncapsulateedJSONData {

	JSONObject toJSON() throws GenericException;

	void parseJSON(JSONObject json) throws GenericException;
}
