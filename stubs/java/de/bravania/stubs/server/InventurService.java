/*
 * Stand-in for the BRAVANIA server's "InventurService" (design.md 4.3): the inventories per company, year, number and
 * manufacturer, kept in <data>/inventur.json. 1 start (new, "offen"), 2 export ("exportiert"), 3 close ("geschlossen";
 * warning 50 if not exported, unless force), 4 delete (warning 50 if exported, unless force), 5 reopen (only a closed
 * one). Other refusals: error 100.
 */
package de.bravania.stubs.server;

import de.bravania.shared.communication.service.inventur.InventurServiceMessages.CloseInventurRequest;
import de.bravania.shared.communication.service.inventur.InventurServiceMessages.ExportInventurRequest;
import de.bravania.shared.communication.service.inventur.InventurServiceMessages.StartInventurRequest;
import de.pridanex.api.comm.endpoint.ServiceException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public class InventurService extends StandinService {

	private File file;
	private JSONObject inventuren;

	public InventurService() {
		super("InventurService");
		method(1, "start", "Inventur anlegen", StartInventurRequest::parseFrom, (s, r) -> {
			String key = key(r.getFirma(), r.getJahr(), r.getLfdnr(), r.getHersteller());
			if (inventuren.has(key)) {
				throw new ServiceException(100, "Die Inventur " + r.getLfdnr() + "/" + r.getJahr() + " existiert bereits");
			}
			return save(key, new JSONObject().put("name", r.getName()).put("status", "offen"));
		});
		method(2, "export", "Inventur exportieren", ExportInventurRequest::parseFrom, (s, r) -> {
			String key = key(r.getFirma(), r.getJahr(), r.getLfdnr(), r.getHersteller());
			return save(key, get(key, "offen").put("status", "exportiert"));
		});
		method(3, "close", "Inventur abschließen", CloseInventurRequest::parseFrom, (s, r) -> {
			String key = key(r.getFirma(), r.getJahr(), r.getLfdnr(), r.getHersteller());
			JSONObject inventur = get(key, null);
			if ("geschlossen".equals(inventur.getString("status"))) {
				throw new ServiceException(100, "Die Inventur ist bereits abgeschlossen");
			}
			if (!"exportiert".equals(inventur.getString("status")) && !r.getForce()) {
				throw new ServiceException(50, "Die Inventur wurde noch nicht exportiert");
			}
			return save(key, inventur.put("status", "geschlossen"));
		});
		method(4, "delete", "Inventur löschen", CloseInventurRequest::parseFrom, (s, r) -> {
			String key = key(r.getFirma(), r.getJahr(), r.getLfdnr(), r.getHersteller());
			if (!"offen".equals(get(key, null).getString("status")) && !r.getForce()) {
				throw new ServiceException(50, "Die Inventur wurde bereits exportiert");
			}
			inventuren.remove(key);
			return save(null, null);
		});
		method(5, "reopen", "Inventur wieder öffnen", ExportInventurRequest::parseFrom, (s, r) -> {
			String key = key(r.getFirma(), r.getJahr(), r.getLfdnr(), r.getHersteller());
			return save(key, get(key, "geschlossen").put("status", "offen"));
		});
	}

	private static String key(int firma, int jahr, int lfdnr, String hersteller) {
		return firma + "/" + jahr + "/" + lfdnr + "/" + hersteller;
	}

	private JSONObject get(String key, String requiredStatus) throws ServiceException {
		JSONObject inventur = inventuren.optJSONObject(key);
		if (inventur == null) {
			throw new ServiceException(100, "Die Inventur " + key + " existiert nicht");
		}
		if (requiredStatus != null && !requiredStatus.equals(inventur.getString("status"))) {
			throw new ServiceException(100, "Die Inventur ist " + inventur.getString("status"));
		}
		return inventur;
	}

	private synchronized com.google.protobuf.Message save(String key, JSONObject inventur) throws ServiceException {
		if (key != null) {
			inventuren.put(key, inventur);
		}
		try {
			Files.write(file.toPath(), inventuren.toString(2).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ServiceException(500, e.getMessage());
		}
		return null;
	}

	@Override
	protected void init(StandinServer server) throws Exception {
		file = new File(server.getDataDir(), "inventur.json");
		inventuren = file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
	}
}
