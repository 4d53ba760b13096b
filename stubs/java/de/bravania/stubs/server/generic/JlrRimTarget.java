/*
 * Part of the BRAVANIA server stand-in (see StandinServer and GenericTarget): stands in for the server's JLR RIM
 * interface, the generic target "JLR::RIM": doInitialExport (params company, brand JAGUAR|LANDROVER) is accepted
 * when RIM and the brand are enabled for the company in the M017 configuration (see ServiceConfigurationStore);
 * the request is recorded in <data>/jlr/rim-initial-exports.json and answered from that record.
 */
package de.bravania.stubs.server.generic;

import de.bravania.shared.ErrorCode;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.service.GlobalServiceIDs;

import java.time.LocalDateTime;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class JlrRimTarget implements GenericTarget {

	@Override
	public String getTarget() {
		return "JLR::RIM";
	}

	@Override
	public JSONObject call(String method, JSONObject params, GenericContext context) throws GenericException {
		context.requireLogin();
		if (!"doInitialExport".equals(method)) {
			throw new GenericException(ErrorCode.NO_SUCH_METHOD, method);
		}
		if (!params.has("company") || !params.has("brand")) {
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "company, brand");
		}
		int company = params.getInt("company");
		String brand = params.getString("brand");
		if (!"JAGUAR".equals(brand) && !"LANDROVER".equals(brand)) {
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Unbekannte Marke " + brand);
		}
		Properties config = ServiceConfigurationStore.forDataDir(context.getDataDir()).load(GlobalServiceIDs.M017);
		String prefix = "company[" + company + "].rim.";
		if (!"true".equals(config.getProperty(prefix + "enabled")) || !"true".equals(config.getProperty(prefix + brand.toLowerCase() + ".enabled"))) {
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "RIM ist für Firma " + company + " und " + brand + " nicht aktiviert");
		}
		synchronized (JlrRimTarget.class) {
			JsonFileState file = new JsonFileState(context.getDataDir(), "jlr/rim-initial-exports.json");
			JSONObject all = file.read();
			JSONObject record = new JSONObject().put("company", company).put("brand", brand)
					.put("requested", LocalDateTime.now().withNano(0).toString()).put("by", context.getLogin().getKuerzel());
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
