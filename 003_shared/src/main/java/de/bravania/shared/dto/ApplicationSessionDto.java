/*
 * Carries one application of a login session: session id, application id, an optional start time
 * and the open file handles, converted to and from JSON. parseApplicationSessionInfo and toJSON
 * mirror each other, with the start time as epoch milliseconds and the handles as an array of
 * FileHandleDto objects in list order.
 */
package de.bravania.shared.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Eine laufende Anwendung (DMS-Programm) einer Login-Session mit ihren
 * geoeffneten Dateien
 */
public class ApplicationSessionDto extends AbstractJSONDtoObject {

	public static ApplicationSessionDto parseApplicationSessionInfo(JSONObject jsonObject) {
		ApplicationSessionDto entity = new ApplicationSessionDto();
		// sessionId and applicationId are required; getInt throws a JSONException if either key is
		// missing.
		entity.setSessionId(jsonObject.getInt("sessionId"));
		entity.setApplicationId(jsonObject.getInt("applicationId"));
		if (keyExistsAndIsNotNull(jsonObject, "startedSince"))
			entity.setStartedSince(new Date(jsonObject.getLong("startedSince")));
		// Only has() guards the array, so a missing key leaves the list empty, while a key set to
		// JSON-null makes getJSONArray throw.
		if (jsonObject.has("fileHandles")) {
			JSONArray fileHandles = jsonObject.getJSONArray("fileHandles");
			for (int i = 0; i < fileHandles.length(); i++)
				entity.addFileHandle(FileHandleDto.parseJSON(fileHandles.getJSONObject(i)));
		}
		return entity;
	}

	private int sessionId;
	private int applicationId;
	private Date startedSince;
	private List<FileHandleDto> fileHandles = new ArrayList<FileHandleDto>();

	public int getSessionId() {
		return sessionId;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public int getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(int applicationId) {
		this.applicationId = applicationId;
	}

	public Date getStartedSince() {
		return startedSince;
	}

	public void setStartedSince(Date startedSince) {
		this.startedSince = startedSince;
	}

	public void addFileHandle(FileHandleDto fileHandle) {
		fileHandles.add(fileHandle);
	}

	public List<FileHandleDto> getFileHandles() {
		// Returns the internal list itself, so changes made by the caller change this object.
		return fileHandles;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject entity = new JSONObject();
		entity.put("sessionId", sessionId);
		entity.put("applicationId", applicationId);
		// An unset start time is left out instead of being written as JSON-null; the parser
		// accepts both because it checks the key first.
		if (startedSince != null)
			entity.put("startedSince", startedSince.getTime());
		JSONArray handles = new JSONArray();
		for (FileHandleDto fileHandle : fileHandles)
			handles.put(fileHandle.toJSON());
		entity.put("fileHandles", handles);
		return entity;
	}
}
