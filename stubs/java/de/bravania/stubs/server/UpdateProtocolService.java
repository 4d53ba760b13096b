/*
 * Part of the BRAVANIA server stand-in (see StandinServer): starts the server's line protocol on its second port
 * (UpdateProtocolServer; port: system property standin.update.port, default 37268; updates in <data>/updates) with
 * the stand-in. Logins are checked against the employees of <data>/dms.json (admin rights needed for "update"); the
 * DMS is only locked for an update when no other user is logged in. Offers no methods of its own.
 */
package de.bravania.stubs.server;

import java.io.File;
import java.net.InetAddress;

import org.json.JSONObject;

public class UpdateProtocolService extends StandinService {

	private UpdateProtocolServer updateServer;

	public UpdateProtocolService() {
		super("UpdateSystem");
	}

	/** null: refused, else whether the employee is an admin. Firma "F" = any company (Fibu user). */
	static Boolean authenticate(DmsData data, String kuerzel, String firma, String password) {
		int company;
		try {
			company = "F".equals(firma) ? -1 : Integer.parseInt(firma);
		} catch (NumberFormatException e) {
			return null;
		}
		JSONObject employee = data.findLogin(kuerzel, company);
		if (employee == null || employee.optBoolean("geloescht", false)) return null;
		JSONObject login = employee.getJSONObject("login");
		if (!DMSService.normalizePassword(login.optString("passwort", "")).equals(DMSService.normalizePassword(password))) return null;
		return login.optBoolean("admin", false);
	}

	@Override
	protected void init(StandinServer server) throws Exception {
		int port = server.sidePort("standin.update.port", UpdateProtocolServer.DEFAULT_PORT);
		File folder = new File(server.getDataDir(), "updates");
		folder.mkdirs();
		updateServer = new UpdateProtocolServer(folder, InetAddress.getLoopbackAddress(), port,
				(kuerzel, firma, password) -> authenticate(server.getService(DMSService.class).getData(), kuerzel, firma, password));
		updateServer.setLockCheck(kuerzel -> {
			int others = 0;
			for (LoginRecord login : server.getService(DMSService.class).getLogins()) {
				if (!login.getKuerzel().equalsIgnoreCase(kuerzel)) others++;
			}
			return others == 0 ? null : others + " andere Benutzer sind angemeldet";
		});
		updateServer.start();
	}

	@Override
	protected void shutdown() {
		if (updateServer != null) updateServer.stop();
	}

	public UpdateProtocolServer getUpdateServer() {
		return updateServer;
	}
}
