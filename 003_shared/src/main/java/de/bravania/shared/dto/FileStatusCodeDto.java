/*
 * Record of a file status code reported by an application: application id, timestamp, status A,
 * and optional status B, file name and program name. It has no setters, so values come only
 * through the constructor or parseJSON. toJSON writes the same keys that parseJSON reads, with the
 * timestamp as epoch milliseconds.
 */
package de.bravania.shared.dto;

import java.util.Date;

import org.json.JSONObject;

/**
 * Ein Datei-Statuscode, den ein DMS-Programm gemeldet hat (FILESTATUSCODE)
 */
public class FileStatusCodeDto extends AbstractJSONDtoObject {

	public static FileStatusCodeDto parseJSON(JSONObject jsonObject) {
		// applicationID, timestamp and statusA are required, and the get calls throw if one of
		// them is missing. The three optional strings become null when they are absent or
		// JSON-null.
		return new FileStatusCodeDto(jsonObject.getInt("applicationID"), new Date(jsonObject.getLong("timestamp")),
				jsonObject.getString("statusA"),
				keyExistsAndIsNotNull(jsonObject, "statusB") ? jsonObject.getString("statusB") : null,
				keyExistsAndIsNotNull(jsonObject, "datei") ? jsonObject.getString("datei") : null,
				keyExistsAndIsNotNull(jsonObject, "programmName") ? jsonObject.getString("programmName") : null);
	}

	private int applicationID;
	private Date timestamp;
	private String statusA;
	private String statusB;
	private String datei;
	private String programmName;

	public FileStatusCodeDto(int applicationID, Date timestamp, String statusA, String statusB, String datei,
			String programmName) {
		this.applicationID = applicationID;
		this.timestamp = timestamp;
		this.statusA = statusA;
		this.statusB = statusB;
		this.datei = datei;
		this.programmName = programmName;
	}

	public int getApplicationID() {
		return applicationID;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getStatusA() {
		return statusA;
	}

	public String getStatusB() {
		return statusB;
	}

	public String getDatei() {
		return datei;
	}

	public String getProgrammName() {
		return programmName;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject entity = new JSONObject();
		entity.put("applicationID", applicationID);
		// toJSON needs a non-null timestamp, because getTime is called on it directly.
		entity.put("timestamp", timestamp.getTime());
		entity.put("statusA", statusA);
		setValueOrNull(entity, "statusB", statusB);
		setValueOrNull(entity, "datei", datei);
		setValueOrNull(entity, "programmName", programmName);
		return entity;
	}
}
