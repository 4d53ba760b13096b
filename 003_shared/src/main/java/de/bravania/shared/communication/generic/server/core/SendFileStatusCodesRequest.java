/*
 * Wraps a list of FileStatusCodeDto under the JSON key fileStatusCodes. parseJSON and toJSON
 * convert in both directions, keep the list order and leave each element to the DTO's own
 * conversion.
 */
package de.bravania.shared.communication.generic.server.core;

import de.bravania.shared.dto.FileStatusCodeDto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parameter von core/sendFileStatusCodes: die gesammelten Datei-Statuscodes
 * einer Anwendung
 */
public class SendFileStatusCodesRequest {

	public static SendFileStatusCodesRequest parseJSON(JSONObject params) {
		SendFileStatusCodesRequest request = new SendFileStatusCodesRequest();
		// org.json throws JSONException here when the key is missing or is not an array.
		JSONArray array = params.getJSONArray("fileStatusCodes");
		for (int i = 0; i < array.length(); i++)
			request.add(FileStatusCodeDto.parseJSON(array.getJSONObject(i)));
		return request;
	}

	private final List<FileStatusCodeDto> fileStatusCodes = new ArrayList<FileStatusCodeDto>();

	public void add(FileStatusCodeDto fileStatusCode) {
		fileStatusCodes.add(fileStatusCode);
	}

	public List<FileStatusCodeDto> getFileStatusCodes() {
		// Returns the internal list itself, so changes the caller makes show up in later toJSON
		// output.
		return fileStatusCodes;
	}

	public JSONObject toJSON() {
		JSONArray array = new JSONArray();
		for (FileStatusCodeDto fileStatusCode : fileStatusCodes)
			array.put(fileStatusCode.toJSON());
		JSONObject params = new JSONObject();
		params.put("fileStatusCodes", array);
		return params;
	}
}
