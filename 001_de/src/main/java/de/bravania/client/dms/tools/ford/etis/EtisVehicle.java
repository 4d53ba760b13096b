/*
 * Builds a vehicle record from an HTML page. It takes every table row with exactly two header or
 * data cells as a label/value pair, with the label stripped of a trailing colon, and returns the
 * pairs together with the VIN as JSON.
 */
package de.bravania.client.dms.tools.ford.etis;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Die Fahrzeugdaten aus der ETIS-Fahrzeugauswahl (vehicleSelection.do): jede Tabellenzeile mit Bezeichnung und Wert
 */
public class EtisVehicle {

	private final String vin;
	/**
	 * A LinkedHashMap keeps the page order of the labels; a label repeated in a later row
	 * overwrites the earlier value but keeps its first position.
	 */
	private final Map<String, String> data = new LinkedHashMap<>();

	private EtisVehicle(String vin) {
		this.vin = vin;
	}

	public static EtisVehicle parse(String vin, Document doc) {
		EtisVehicle vehicle = new EtisVehicle(vin);
		for (Element row : doc.select("tr")) {
			// Only direct cells count, so a row that holds one or three cells, or only a nested
			// table, is skipped.
			Elements cells = row.select("> th, > td");
			if (cells.size() == 2) {
				// For example, "Modell:" becomes the key "Modell".
				String key = cells.get(0).text().replaceAll(":$", "").trim();
				if (!key.isEmpty()) {
					vehicle.data.put(key, cells.get(1).text().trim());
				}
			}
		}
		return vehicle;
	}

	public String getVin() {
		return vin;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("vin", vin);
		json.put("data", new JSONObject(data));
		return json;
	}
}
