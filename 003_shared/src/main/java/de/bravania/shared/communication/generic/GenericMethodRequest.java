/*
 * Contract for request objects that serialise themselves into a JSONObject.
 */
package de.bravania.shared.communication.generic;

import org.json.JSONObject;

public interface GenericMethodRequest {

	JSONObject genericToJSON() throws GenericException;
}
