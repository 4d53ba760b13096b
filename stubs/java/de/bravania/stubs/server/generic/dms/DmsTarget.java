/*
 * Part of the BRAVANIA server stand-in (see StandinServer and GenericTarget): the generic target "dms".
 *   releaseNachtroutine  an administrator (employee login "admin") releases the logins after a failed Nachtroutine:
 *                        sets "nachtroutineState" of the data file <data>/dms.json to "OK" (in memory and on disk).
 */
package de.bravania.stubs.server.generic.dms;

import de.bravania.shared.ErrorCode;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.stubs.server.DmsData;
import de.bravania.stubs.server.LoginRecord;
import de.bravania.stubs.server.generic.GenericContext;
import de.bravania.stubs.server.generic.GenericTarget;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public class DmsTarget implements GenericTarget {

	@Override
	public String getTarget() {
		return "dms";
	}

	@Override
	public JSONObject call(String method, JSONObject params, GenericContext context) throws GenericException {
		switch (method) {
		case "releaseNachtroutine":
			return releaseNachtroutine(context);
		default:
			throw new GenericException(ErrorCode.NO_SUCH_METHOD, method);
		}
	}

	private JSONObject releaseNachtroutine(GenericContext context) throws GenericException {
		LoginRecord login = context.requireLogin();
		JSONObject employeeLogin = login.getEmployee().optJSONObject("login");
		if (employeeLogin == null || !employeeLogin.optBoolean("admin", false))
			throw new GenericException(ErrorCode.UNSPECIFIED, "Nur ein Administrator kann die Nachtroutine freigeben");

		JSONObject data = context.getData().getJSON();
		synchronized (data) {
			data.put("nachtroutineState", "OK");
			File file = new File(context.getDataDir(), DmsData.FILE_NAME);
			try {
				Files.write(file.toPath(), data.toString(2).getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new GenericException(ErrorCode.UNSPECIFIED, "Die Daten konnten nicht gespeichert werden", e);
			}
		}
		return null;
	}
}
