/*
 * Describes a client registered at the server by UUID, name, host name and host address, together
 * with its login sessions, and converts it to and from JSON. The parser sets each string only when
 * the key is present and not JSON-null, so the field otherwise stays null. toJSON writes null
 * fields as JSON-null, so a round trip keeps them null. Login sessions are nested through
 * LoginSessionDto and keep their list order.
 */
package de.bravania.shared.dto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ein am Server angemeldeter Client (Arbeitsplatz) mit seinen Login-Sessions
 */
public class ClientSessionDto extends AbstractJSONDtoObject {

	public static ClientSessionDto parseClientSessionInfo(JSONObject jsonObject) {
		ClientSessionDto entity = new ClientSessionDto();
		if (keyExistsAndIsNotNull(jsonObject, "clientUUID"))
			entity.setClientUUID(jsonObject.getString("clientUUID"));
		if (keyExistsAndIsNotNull(jsonObject, "clientName"))
			entity.setClientName(jsonObject.getString("clientName"));
		if (keyExistsAndIsNotNull(jsonObject, "hostName"))
			entity.setHostName(jsonObject.getString("hostName"));
		if (keyExistsAndIsNotNull(jsonObject, "hostAddress"))
			entity.setHostAddress(jsonObject.getString("hostAddress"));
		// Only has() guards the array, so a missing key gives an empty list, while a JSON-null
		// value makes getJSONArray throw.
		if (jsonObject.has("loginSessions")) {
			JSONArray loginSessions = jsonObject.getJSONArray("loginSessions");
			for (int i = 0; i < loginSessions.length(); i++)
				entity.addLoginSession(LoginSessionDto.parseLoginSessionInfo(loginSessions.getJSONObject(i)));
		}
		return entity;
	}

	private String clientUUID;
	private String clientName;
	private String hostName;
	private String hostAddress;
	private List<LoginSessionDto> loginSessions = new ArrayList<LoginSessionDto>();

	public String getClientUUID() {
		return clientUUID;
	}

	public void setClientUUID(String clientUUID) {
		this.clientUUID = clientUUID;
	}

	/** @return Name des Arbeitsplatzes aus der Client-Konfiguration oder null */
	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getHostAddress() {
		return hostAddress;
	}

	public void setHostAddress(String hostAddress) {
		this.hostAddress = hostAddress;
	}

	public void addLoginSession(LoginSessionDto loginSession) {
		loginSessions.add(loginSession);
	}

	public List<LoginSessionDto> getLoginSessions() {
		// Returns the internal list itself, so the caller can change this object's sessions
		// through it.
		return loginSessions;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject entity = new JSONObject();
		// All four string keys are always written, unset ones as JSON-null.
		setValueOrNull(entity, "clientUUID", clientUUID);
		setValueOrNull(entity, "clientName", clientName);
		setValueOrNull(entity, "hostName", hostName);
		setValueOrNull(entity, "hostAddress", hostAddress);
		JSONArray sessions = new JSONArray();
		for (LoginSessionDto loginSession : loginSessions)
			sessions.put(loginSession.toJSON());
		entity.put("loginSessions", sessions);
		return entity;
	}
}
