/*
 * Part of the BRAVANIA server stand-in (see StandinServer and GenericTarget): stands in for the server's Toyota EFA
 * interface, the generic target "Toyota::EFA": doExportFromDate (params company, datetime yyyyMMddHHmmss, not in
 * the future) is recorded in <data>/toyota/efa-exports.json and answered from that record.
 */
package de.bravania.stubs.server.generic;

import de.bravania.shared.ErrorCode;
import de.bravania.shared.communication.generic.GenericException;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ToyotaEfaTarget implements GenericTarget {

	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	@Override
	public String getTarget() {
		return "Toyota::EFA";
	}

	@Override
	public JSONObject call(String method, JSONObject params, GenericContext context) throws GenericException {
		context.requireLogin();
		if (!"doExportFromDate".equals(method)) {
			throw new GenericException(ErrorCode.NO_SUCH_METHOD, method);
		}
		if (!params.has("company") || !params.has("datetime")) {
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "company, datetime");
		}
		LocalDateTime from;
		try {
			from = LocalDateTime.parse(params.getString("datetime"), FORMAT);
		} catch (DateTimeParseException e) {
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Ungültiges Datum " + params.getString("datetime"));
		}
		if (from.isAfter(LocalDateTime.now())) {
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Das Datum liegt in der Zukunft");
		}
		synchronized (ToyotaEfaTarget.class) {
			JsonFileState file = new JsonFileState(context.getDataDir(), "toyota/efa-exports.json");
			JSONObject all = file.read();
			JSONObject record = new JSONObject().put("company", params.getInt("company")).put("from", from.toString())
					.put("requested", LocalDateTime.now().withNano(0).toString());
			JSONArray exports = all.optJSONArray("exports");
			if (exports == null) {
				exports = new JSONArray();
			}
			exports.put(record);
			file.write(all.put("exports", exports));
			return record;
		}
	}
}
