/*
 * Part of the BRAVANIA server stand-in (see StandinServer and GenericTarget): stands in for the server's upload of the
 * vehicle stock to the Modix vehicle exchange, the generic target "Boerse::Modix" method "transfer" (params: username, password, keepFiles).
 * Nothing is uploaded: each request is recorded (time, user, company, parameters without the password) in
 * <data>/boerse/modix.json, and the answer is the recorded entry with its transfer number.
 */
package de.bravania.stubs.server.generic;

import de.bravania.shared.ErrorCode;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.stubs.server.LoginRecord;

import java.time.LocalDateTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoerseModixTarget implements GenericTarget {

	@Override
	public String getTarget() {
		return "Boerse::Modix";
	}

	@Override
	public synchronized JSONObject call(String method, JSONObject params, GenericContext context) throws GenericException {
		if (!"transfer".equals(method)) {
			throw new GenericException(ErrorCode.NO_SUCH_METHOD, method);
		}
		LoginRecord login = context.requireLogin();
		for (String name : new String[] { "username", "password", "keepFiles" }) {
			GenericRequest.requireParameterNonNull(params, name, name);
		}
		if (params.getString("username").trim().isEmpty() || params.getString("password").isEmpty()) {
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "Benutzername und Passwort für Modix fehlen");
		}
		JsonFileState state = new JsonFileState(context.getDataDir(), "boerse/modix.json");
		JSONObject recorded = state.read();
		JSONArray requests = recorded.optJSONArray("requests");
		if (requests == null) {
			requests = new JSONArray();
		}
		JSONObject record = new JSONObject();
		try {
			record.put("transferNumber", requests.length() + 1);
			record.put("time", LocalDateTime.now().withNano(0).toString());
			record.put("user", login.getKuerzel());
			record.put("company", login.getCompanyCode());
			record.put("username", params.getString("username"));
			record.put("keepFiles", params.getBoolean("keepFiles"));
		} catch (JSONException e) {
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, e.getLocalizedMessage());
		}
		requests.put(record);
		state.write(recorded.put("requests", requests));
		return record;
	}
}
