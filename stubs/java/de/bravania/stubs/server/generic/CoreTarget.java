/*
 * Part of the BRAVANIA server stand-in (see StandinServer and GenericTarget): the generic target "core" with the
 * employee look-ups of ServerEngine (getValidCompanyEmployee, getEmployeeById) from the data file, and the pushes
 * of the server to the client's core (ClientMessageReceiver): showNotification (params title, message[,
 * notificationtype, timeout, closeable, keepVisible, icon]), prepareDisconnect (restart, shutdownHook[, reason]) and
 * printJobProgress (id, automatik, nachverarbeitung, belegart, drucktyp, status[, belegnummer, belegteil, kdnr, mail,
 * ursprung, error, filename]) go to the clients of the logins named by "kuerzel" (and "companyCode"), or to every
 * other connected client; answers {"sent": n}.
 */
package de.bravania.stubs.server.generic;

import de.bravania.shared.ErrorCode;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.stubs.server.DmsData;
import de.bravania.stubs.server.LoginRecord;
import de.pridanex.api.comm.endpoint.ConnectionSession;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoreTarget implements GenericTarget {

	@Override
	public String getTarget() {
		return "core";
	}

	@Override
	public JSONObject call(String method, JSONObject params, GenericContext context) throws GenericException {
		switch (method) {
		case "getValidCompanyEmployee": {
			require(params, "companyCode");
			JSONArray employees = new JSONArray();
			for (JSONObject e : context.getData().getValidEmployees(params.getInt("companyCode")))
				employees.put(DmsData.withoutPassword(e));
			return new JSONObject().put("employee", employees);
		}
		case "getEmployeeById": {
			require(params, "id");
			JSONObject employee = context.getData().getEmployeeById(params.getInt("id"));
			if (employee == null)
				throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Unbekannter Mitarbeiter " + params.get("id"));
			return new JSONObject().put("employee", DmsData.withoutPassword(employee));
		}
		case "showNotification":
			return push(method, params, context, "title", "message");
		case "prepareDisconnect":
			return push(method, params, context, "restart", "shutdownHook");
		case "printJobProgress":
			return push(method, params, context, "id", "automatik", "nachverarbeitung", "belegart", "drucktyp", "status");
		case "getConfiguration":
			return ServiceConfigurationStore.forDataDir(context.getDataDir()).getConfiguration(params);
		case "setConfiguration":
			return ServiceConfigurationStore.forDataDir(context.getDataDir()).setConfiguration(params);
		case "rebootServer":
			return ServiceConfigurationStore.forDataDir(context.getDataDir()).rebootServer(params);
		default:
			throw new GenericException(ErrorCode.NO_SUCH_METHOD, method);
		}
	}

	private static void require(JSONObject params, String name) throws GenericException {
		if (!params.has(name) || params.isNull(name))
			throw new GenericException(ErrorCode.PARAMETER_MISSING, name);
	}

	private JSONObject push(String method, JSONObject params, GenericContext context, String... required) throws GenericException {
		for (String name : required)
			require(params, name);
		JSONObject notification = new JSONObject(params.toString());
		notification.remove("kuerzel");
		notification.remove("companyCode");
		Set<ConnectionSession> receivers = new LinkedHashSet<ConnectionSession>();
		if (params.has("kuerzel")) {
			for (LoginRecord login : context.getLogins()) {
				if (login.getKuerzel().equalsIgnoreCase(params.getString("kuerzel"))
						&& (!params.has("companyCode") || login.getCompanyCode() == params.getInt("companyCode")))
					receivers.add(login.getSession());
			}
		} else {
			receivers.addAll(context.getServer().getSessions());
			receivers.remove(context.getSession());
		}
		receivers.retainAll(context.getServer().getSessions());
		for (ConnectionSession receiver : receivers)
			context.pushAsync(receiver, "core", method, notification);
		return new JSONObject().put("sent", receivers.size());
	}
}
