/*
 * Part of the BRAVANIA server stand-in (see StandinServer and GenericTarget): stands in for the server's service
 * control, the generic target "Core::Service": getCurrentParameter, startService, stopService and setParameter of a
 * service (params.serviceId). The state per service ({"enabled", "logger-level", "debugging"}) is kept in
 * <data>/services.json; a service not yet in it is stopped, INFO, without debugging.
 */
package de.bravania.stubs.server.generic;

import de.bravania.shared.ErrorCode;
import de.bravania.shared.communication.generic.GenericException;

import org.json.JSONObject;

public class CoreServiceTarget implements GenericTarget {

	@Override
	public String getTarget() {
		return "Core::Service";
	}

	@Override
	public JSONObject call(String method, JSONObject params, GenericContext context) throws GenericException {
		context.requireLogin();
		if (!params.has("serviceId") || !params.getString("serviceId").matches("[A-Z]\\d{3}")) {
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "serviceId");
		}
		String serviceId = params.getString("serviceId");
		synchronized (CoreServiceTarget.class) {
			JsonFileState file = new JsonFileState(context.getDataDir(), "services.json");
			JSONObject all = file.read();
			JSONObject service = all.optJSONObject(serviceId);
			if (service == null) {
				service = new JSONObject().put("enabled", false).put("logger-level", "INFO").put("debugging", false);
			}
			switch (method) {
			case "getCurrentParameter":
				return service;
			case "startService":
				service.put("enabled", true);
				break;
			case "stopService":
				service.put("enabled", false);
				break;
			case "setParameter": {
				JSONObject parameter = params.optJSONObject("params");
				if (parameter == null) {
					throw new GenericException(ErrorCode.PARAMETER_MISSING, "params");
				}
				if (parameter.has("logger-level")) {
					String level = parameter.getString("logger-level");
					if (!level.matches("INFO|DEBUG|TRACE")) {
						throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Unbekannter Log-Level " + level);
					}
					service.put("logger-level", level);
				}
				if (parameter.has("debugging")) {
					service.put("debugging", parameter.getBoolean("debugging"));
				}
				break;
			}
			default:
				throw new GenericException(ErrorCode.NO_SUCH_METHOD, method);
			}
			all.put(serviceId, service);
			file.write(all);
			return service;
		}
	}
}
