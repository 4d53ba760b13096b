/*
 * Part of the BRAVANIA server stand-in (see StandinServer and GenericTarget): stands in for the server's upload of the
 * vehicle stock to the Mobile vehicle exchange, the generic target "Boerse::Mobile" method "transfer" (params: username, password, withPictures, keepFiles).
 * Nothing is uploaded: each request is recorded (time, user, company, parameters without the password) in
 * <data>/boerse/mobile.json, and the answer is the recorded entry with its transfer number.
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

public class BoerseMobileTarget implements GenericTarget {

	@Override
	public String getTarget() {
		return "Boerse::Mobile";
	}

	@Override
	public synchronized JSONObject call(String method, JSONObject params, GenericContext context) throws GenericException {
		if (!"transfer".equals(method)) {
			throw new GenericException(ErrorCode.NO_SUCH_METHOD, method);
		}
		LoginRecord login = context.requireLogin();
		for (String name : new String[] { "username", "password", "withPictures", "keepFiles" }) {
			GenericRequest.requireParameterNonNull(params, name, name);
		}
		if (params.getString("username").trim().isEmpty() || params.getString("password").isEmpty()) {
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "Benutzername und Passwort für Mobile fehlen");
		}
		JsonFileState state = new JsonFileState(context.getDataDir(), "boerse/mobile.json");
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
			record.put("withPictures", params.getBoolean("withPictures"));
			record.put("keepFiles", params.getBoolean("keepFiles"));
		} catch (JSONException e) {
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, e.getLocalizedMessage());
		}
		requests.put(record);
		state.write(recorded.put("requests", requests));
		return record;
	}
}
