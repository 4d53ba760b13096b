/*
 * Part of the BRAVANIA server stand-in (see StandinServer and GenericTarget): stands in for the server's NetConnection
 * vehicle exchange, the generic target "Boerse::NetConnection" method "markForTransfer": the company's stock is marked
 * for the next transfer. Each mark is recorded (time, user, company) in <data>/boerse/netconnection.json; the answer
 * is the recorded mark with the number of marks of that company not yet transferred (nothing transfers them here).
 */
package de.bravania.stubs.server.generic;

import de.bravania.shared.ErrorCode;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.stubs.server.LoginRecord;

import java.time.LocalDateTime;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoerseNetConnectionTarget implements GenericTarget {

	@Override
	public String getTarget() {
		return "Boerse::NetConnection";
	}

	@Override
	public synchronized JSONObject call(String method, JSONObject params, GenericContext context) throws GenericException {
		if (!"markForTransfer".equals(method)) {
			throw new GenericException(ErrorCode.NO_SUCH_METHOD, method);
		}
		LoginRecord login = context.requireLogin();
		JsonFileState state = new JsonFileState(context.getDataDir(), "boerse/netconnection.json");
		JSONObject recorded = state.read();
		JSONArray marks = recorded.optJSONArray("marks");
		if (marks == null) {
			marks = new JSONArray();
		}
		JSONObject mark = new JSONObject();
		mark.put("time", LocalDateTime.now().withNano(0).toString());
		mark.put("user", login.getKuerzel());
		mark.put("company", login.getCompanyCode());
		marks.put(mark);
		state.write(recorded.put("marks", marks));

		int pending = 0;
		for (int i = 0; i < marks.length(); i++) {
			if (marks.getJSONObject(i).getInt("company") == login.getCompanyCode()) {
				pending++;
			}
		}
		return new JSONObject(mark.toString()).put("pendingMarks", pending);
	}
}
