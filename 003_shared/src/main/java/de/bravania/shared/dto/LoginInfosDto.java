/*
 * Reads and writes the login info JSON: a DMS session id, a night routine state, a forms state,
 * and a permission per module keyed by integer. The two state enums start as OK and NotAvailable
 * and keep these defaults when the JSON leaves them out or gives an empty string. A null or blank
 * input string returns an instance with all defaults. Enum values are written as their constant
 * names.
 */
package de.bravania.shared.dto;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Zusatzinformationen des Servers zur Anmeldung am Hauptmenue (LoginResponse
 * Feld loginInfos, JSON): DMS-Session, Zustand der Nachtroutine, Formulare und
 * Freigabe der einzelnen DMS-Module
 */
public class LoginInfosDto extends AbstractJSONDtoObject {

	public enum NachtroutineState {
		OK, Warning, Error
	}

	public enum FormulareState {
		Available, NotAvailable
	}

	public enum ModulState {
		ALLOWED, NOT_ALLOWED
	}

	public static LoginInfosDto parseDMSSession(String json) {
		LoginInfosDto entity = new LoginInfosDto();
		if (json == null || json.trim().isEmpty())
			return entity;
		JSONObject jsonObject = new JSONObject(json);
		if (keyExistsAndIsNotNull(jsonObject, "dmsSessionId"))
			entity.setDmsSessionId(jsonObject.get("dmsSessionId").toString());
		if (isNeitherNULLNorEmptyString(jsonObject, "nachtroutineState"))
			entity.setNachtroutineState(NachtroutineState.valueOf(jsonObject.getString("nachtroutineState")));
		if (isNeitherNULLNorEmptyString(jsonObject, "formulareState"))
			entity.setFormulareState(FormulareState.valueOf(jsonObject.getString("formulareState")));
		if (keyExistsAndIsNotNull(jsonObject, "moduleStates")) {
			JSONObject modules = jsonObject.getJSONObject("moduleStates");
			for (String key : modules.keySet())
				entity.moduleStates.put(Integer.valueOf(key), ModulState.valueOf(modules.getString(key)));
		}
		return entity;
	}

	private String dmsSessionId;
	private NachtroutineState nachtroutineState = NachtroutineState.OK;
	private FormulareState formulareState = FormulareState.NotAvailable;
	private Map<Integer, ModulState> moduleStates = new HashMap<Integer, ModulState>();

	public String getDmsSessionId() {
		return dmsSessionId;
	}

	public void setDmsSessionId(String dmsSessionId) {
		this.dmsSessionId = dmsSessionId;
	}

	public NachtroutineState getNachtroutineState() {
		return nachtroutineState;
	}

	public void setNachtroutineState(NachtroutineState nachtroutineState) {
		this.nachtroutineState = nachtroutineState;
	}

	public FormulareState getFormulareState() {
		return formulareState;
	}

	public void setFormulareState(FormulareState formulareState) {
		this.formulareState = formulareState;
	}

	/** @return Freigabe je DMS-Programm-ID */
	public Map<Integer, ModulState> getModuleStates() {
		// Returns the internal map itself, so changes by the caller affect what toJSON writes.
		return moduleStates;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject entity = new JSONObject();
		setValueOrNull(entity, "dmsSessionId", dmsSessionId);
		entity.put("nachtroutineState", nachtroutineState.name());
		entity.put("formulareState", formulareState.name());
		JSONObject modules = new JSONObject();
		for (Map.Entry<Integer, ModulState> entry : moduleStates.entrySet())
			modules.put(entry.getKey().toString(), entry.getValue().name());
		entity.put("moduleStates", modules);
		return entity;
	}
}
