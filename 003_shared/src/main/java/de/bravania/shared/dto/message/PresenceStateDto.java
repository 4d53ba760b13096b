/*
 * Presence state of an employee in the messaging system: company, employee id, state code, status
 * text and two timestamps. It converts to and from JSON and gives a German display label for each
 * state code. Numeric fields are read with opt getters and default to 0, so a missing state reads
 * as OFFLINE. Text and timestamps stay null when absent or JSON-null and are written as JSON-null,
 * with timestamps as epoch milliseconds.
 */
package de.bravania.shared.dto.message;

import java.util.Date;

import org.json.JSONObject;

/**
 * Präsenzstatus eines Mitarbeiters im Nachrichtensystem.
 * Status: 0 offline, 1 online, 2 abwesend, 3 nicht verfügbar, 4 beschäftigt, 9 unsichtbar
 */
public class PresenceStateDto {

	public static final int OFFLINE = 0;
	public static final int ONLINE = 1;
	public static final int AWAY = 2;
	public static final int NOT_AVAILABLE = 3;
	public static final int DO_NOT_DISTURB = 4;
	/**
	 * The codes skip 5 to 8; the next code after 4 is 9.
	 */
	public static final int INVISIBLE = 9;

	/**
	 * Returns the German label for a known code. Any other code, such as 7, gives "Unbekannt (7)",
	 * so unknown values still show their number.
	 */
	public static String stateIdToString(int state) {
		switch (state) {
		case OFFLINE:
			return "Offline";
		case ONLINE:
			return "Online";
		case AWAY:
			return "Abwesend";
		case NOT_AVAILABLE:
			return "Nicht verfügbar";
		case DO_NOT_DISTURB:
			return "Beschäftigt";
		case INVISIBLE:
			return "Unsichtbar";
		default:
			return "Unbekannt (" + state + ")";
		}
	}

	public static PresenceStateDto parseMessage(JSONObject json) {
		PresenceStateDto dto = new PresenceStateDto();
		dto.firma = json.optInt("firma");
		dto.mitarbeiterId = json.optInt("mitarbeiterId");
		// state is not checked against the constants, so any integer passes through;
		// stateIdToString handles the display of unknown codes.
		dto.state = json.optInt("state");
		if (json.has("message") && !json.isNull("message")) {
			dto.message = json.getString("message");
		}
		if (json.has("lastPresenceChange") && !json.isNull("lastPresenceChange")) {
			dto.lastPresenceChange = new Date(json.getLong("lastPresenceChange"));
		}
		if (json.has("onlineSince") && !json.isNull("onlineSince")) {
			dto.onlineSince = new Date(json.getLong("onlineSince"));
		}
		return dto;
	}

	private int firma;
	private int mitarbeiterId;
	private int state;
	private String message;
	private Date lastPresenceChange;
	private Date onlineSince;

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("firma", firma);
		json.put("mitarbeiterId", mitarbeiterId);
		json.put("state", state);
		json.put("message", message != null ? message : JSONObject.NULL);
		json.put("lastPresenceChange", lastPresenceChange != null ? (Object) lastPresenceChange.getTime() : JSONObject.NULL);
		json.put("onlineSince", onlineSince != null ? (Object) onlineSince.getTime() : JSONObject.NULL);
		return json;
	}

	public int getFirma() {
		return firma;
	}

	public void setFirma(int firma) {
		this.firma = firma;
	}

	public int getMitarbeiterId() {
		return mitarbeiterId;
	}

	public void setMitarbeiterId(int mitarbeiterId) {
		this.mitarbeiterId = mitarbeiterId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getLastPresenceChange() {
		return lastPresenceChange;
	}

	public void setLastPresenceChange(Date lastPresenceChange) {
		this.lastPresenceChange = lastPresenceChange;
	}

	public Date getOnlineSince() {
		return onlineSince;
	}

	public void setOnlineSince(Date onlineSince) {
		this.onlineSince = onlineSince;
	}

}
