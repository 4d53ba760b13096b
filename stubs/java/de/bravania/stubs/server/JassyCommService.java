/*
 * Stand-in for the BRAVANIA server's "JassyCommService" (design.md 4.3), answered from <data>/jassy.json (a sample is
 * written when none exists):
 *   {"configured":true, "fahrzeugsubjekte":[{..., "statusFid":2, "aenderungsdatum":"2026-11-30 10:00:00"}],
 *    "ausstattungen":{"<fahrzeugFid>":[..]}, "anschriften":{"<subjektId>":[..]}, "kommunikationen":{"<subjektId>":[..]}}
 * 1 configuration status (the time of the last live update), 2 the three actions the importer sends, 3 the vehicle
 * subjects filtered by change date, status and free text. Calls need a login of DMSService.
 */
package de.bravania.stubs.server;

import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.shared.jassy.proto.JassyMessages;

import java.io.File;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class JassyCommService extends StandinService {

	private JSONObject data;
	private long lastVehicleImport;

	public JassyCommService() {
		super("JassyCommService");
		method(1, "getConfigurationStatus", "Jassy eingerichtet?", JassyMessages.GetConfigurationStatusRequest::parseFrom, (s, r) -> {
			checkLogin(r.getLoginSessionId());
			JassyMessages.GetConfigurationStatusResponse.Builder response = JassyMessages.GetConfigurationStatusResponse.newBuilder()
					.setSystemConfigured(data.optBoolean("configured"));
			if (lastVehicleImport != 0) {
				response.setLastVehicleImport(lastVehicleImport);
			}
			return response.build();
		});
		method(2, "submitMessageToJassy", "Anfrage an Jassy", JassyMessages.SubmitMessageToJassyRequest::parseFrom, (s, r) -> {
			checkLogin(r.getLoginSessionId());
			JSONObject params = new JSONObject(r.getData());
			String list;
			String key;
			switch (r.getAction()) {
			case "getallFahrzeugeausstattungenByFahrzeugId":
				list = "ausstattungen";
				key = params.get("fahrzeugFid").toString();
				break;
			case "getAnschriftenBySubjektId":
				list = "anschriften";
				key = params.get("subjekt_id").toString();
				break;
			case "getKommunikationBySubjektId":
				list = "kommunikationen";
				key = params.get("subjektFid").toString();
				break;
			default:
				throw new ServiceException(100, "Unbekannte Aktion '" + r.getAction() + "'");
			}
			JSONArray result = data.getJSONObject(list).optJSONArray(key);
			return JassyMessages.SubmitMessageToJassyResponse.newBuilder().setData(String.valueOf(result == null ? new JSONArray() : result)).build();
		});
		method(3, "getFahrzeugsubjekte", "Fahrzeuge mit ihren Kunden", JassyMessages.GetFahrzeugsubjekteRequest::parseFrom, (s, r) -> {
			checkLogin(r.getLoginSessionId());
			if (r.getWithLiveUpdate()) {
				lastVehicleImport = System.currentTimeMillis();
			}
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			JassyMessages.GetFahrzeugsubjekteResponse.Builder response = JassyMessages.GetFahrzeugsubjekteResponse.newBuilder();
			JSONArray all = data.getJSONArray("fahrzeugsubjekte");
			for (int i = 0; i < all.length(); i++) {
				JSONObject fs = all.getJSONObject(i);
				try {
					long changed = format.parse(fs.getString("aenderungsdatum")).getTime();
					if (r.hasDateFrom() && (changed < r.getDateFrom() || changed > r.getDateTo())) {
						continue;
					}
				} catch (java.text.ParseException e) {
					throw new ServiceException(500, "Ungültiges Änderungsdatum in jassy.json: " + e.getMessage());
				}
				if (r.hasStatusFid() && fs.optInt("statusFid") != r.getStatusFid()) {
					continue;
				}
				if (r.hasFlexibleSearch() && !fs.toString().toLowerCase().contains(r.getFlexibleSearch().toLowerCase())) {
					continue;
				}
				response.addFahrzeugsubjekte(fs.toString());
			}
			return response.build();
		});
	}

	private void checkLogin(int loginSessionId) throws ServiceException {
		if (getServer().getService(DMSService.class).getLogin(loginSessionId) == null) {
			throw new ServiceException(100, "Keine gültige Anmeldung (" + loginSessionId + ")");
		}
	}

	@Override
	protected void init(StandinServer server) throws Exception {
		data = loadDataFile(new File(server.getDataDir(), "jassy.json"), JassyCommService::sample);
	}

	private static JSONObject sample() {
		JSONObject fahrzeug = new JSONObject().put("id", 501).put("vin", "WVWZZZ1KZAW000001").put("bestellnummer", "B-4711")
				.put("farbe", "Tornadorot").put("kraftstoff", "Benzin").put("erstzulassung", "2026-10-01").put("preis", 28990.0)
				.put("typ", new JSONObject().put("typ", "1.5 TSI").put("modellreihe",
						new JSONObject().put("modellreihe", "Golf").put("hersteller", new JSONObject().put("hersteller", "Volkswagen"))));
		JSONObject subjekt = new JSONObject().put("subjektId", 77).put("anrede", "Herr").put("vorname", "Hans").put("nachname", "Meier");
		return new JSONObject().put("configured", true)
				.put("fahrzeugsubjekte", new JSONArray().put(new JSONObject().put("fahrzeugFid", 501).put("subjektFid", 77)
						.put("statusFid", 2).put("aenderungsdatum", "2026-11-30 10:00:00").put("fahrzeug", fahrzeug).put("subjekt", subjekt)))
				.put("ausstattungen", new JSONObject().put("501", new JSONArray()
						.put(new JSONObject().put("id", "1").put("code", "PJ4").put("ausstattung", "Navigationssystem").put("preis", 890.0).put("reihenfolge", "2"))
						.put(new JSONObject().put("id", "2").put("code", "KA2").put("ausstattung", "Rückfahrkamera").put("preis", 350.0).put("reihenfolge", "1"))))
				.put("anschriften", new JSONObject().put("77", new JSONArray().put(new JSONObject().put("standardanschrift", 1)
						.put("adresse", "Hauptstraße 1").put("plz", "12345").put("ort", "Musterstadt").put("land", "D"))))
				.put("kommunikationen", new JSONObject().put("77", new JSONArray()
						.put(new JSONObject().put("kommunikationstypFid", 3).put("privat", 1).put("vorwahl", "0170").put("adresse", "1234567"))
						.put(new JSONObject().put("kommunikationstypFid", 4).put("privat", 1).put("vorwahl", JSONObject.NULL).put("adresse", "hans@example.org"))));
	}
}
