/*
 * Part of the BRAVANIA server stand-in (see StandinServer and DMSService): its data file <data>/dms.json with the
 * companies, the employees (EmployeeDto JSON, with "login":{"kuerzel","passwort","admin"}), the module states and the
 * Nachtroutine/Formulare states sent at login, and the limit of concurrent workstations. A sample file is written when
 * none exists; edits need a restart of the stand-in.
 *
 *   {"companies":[{"firmenNr":1,"bezeichnung":"Autohaus Muster GmbH"}],
 *    "employees":[{"id":1,"companyCode":1,"name":"Max Mustermann","geloescht":false,
 *                  "login":{"kuerzel":"MM","passwort":"GEHEIM","admin":true}}],
 *    "moduleStates":{"101":"ALLOWED"}, "nachtroutineState":"OK", "formulareState":"Available",
 *    "maxWorkstations":10}
 */
package de.bravania.stubs.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DmsData {

	public static final String FILE_NAME = "dms.json";

	private final JSONObject data;

	public DmsData(JSONObject data) {
		this.data = data;
	}

	/** Reads <dir>/dms.json, writing the sample first if the file does not exist. */
	public static DmsData load(File dir) throws IOException {
		return new DmsData(StandinService.loadDataFile(new File(dir, FILE_NAME), DmsData::sample));
	}

	static JSONObject sample() {
		JSONObject d = new JSONObject();
		d.put("companies", new JSONArray()
				.put(new JSONObject().put("firmenNr", 1).put("bezeichnung", "Autohaus Muster GmbH"))
				.put(new JSONObject().put("firmenNr", 2).put("bezeichnung", "Autohaus Muster Filiale Süd")));
		d.put("employees", new JSONArray()
				.put(employee(1, 1, "Max Mustermann", "MM", "GEHEIM", true))
				.put(employee(2, 1, "Erika Beispiel", "EB", "PASSWORT", false))
				.put(employee(3, 2, "Karl Kunde", "KK", "SUED", false))
				// the fixed login of the login window's "Stempeluhr" (LoginPane) and the internal user (DMSServiceStub)
				.put(employee(4, 1, "Stempeluhr", "$st", "xxx", false))
				.put(employee(5, 1, "Interner Benutzer", "%31", "INTERN", true)));
		d.put("moduleStates", new JSONObject());
		d.put("nachtroutineState", "OK");
		d.put("formulareState", "Available");
		d.put("maxWorkstations", 10);
		return d;
	}

	private static JSONObject employee(int id, int company, String name, String kuerzel, String password, boolean admin) {
		return new JSONObject().put("id", id).put("companyCode", company).put("personalnummer", id).put("name", name)
				.put("geloescht", false)
				.put("login", new JSONObject().put("kuerzel", kuerzel).put("passwort", password).put("admin", admin));
	}

	public JSONObject getJSON() {
		return data;
	}

	public JSONArray getCompanies() {
		return data.optJSONArray("companies") == null ? new JSONArray() : data.getJSONArray("companies");
	}

	public JSONObject getCompany(int firmenNr) {
		JSONArray companies = getCompanies();
		for (int i = 0; i < companies.length(); i++) {
			if (companies.getJSONObject(i).getInt("firmenNr") == firmenNr)
				return companies.getJSONObject(i);
		}
		return null;
	}

	public List<JSONObject> getEmployees() {
		List<JSONObject> result = new ArrayList<JSONObject>();
		JSONArray employees = data.optJSONArray("employees");
		if (employees != null) {
			for (int i = 0; i < employees.length(); i++)
				result.add(employees.getJSONObject(i));
		}
		return result;
	}

	public JSONObject getEmployeeById(int id) {
		for (JSONObject e : getEmployees()) {
			if (e.getInt("id") == id)
				return e;
		}
		return null;
	}

	/** The not deleted employees of a company. */
	public List<JSONObject> getValidEmployees(int companyCode) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject e : getEmployees()) {
			if (e.optInt("companyCode", -1) == companyCode && !e.optBoolean("geloescht", false))
				result.add(e);
		}
		return result;
	}

	/**
	 * The employee with this login short name in the company (-1: in any company, for Fibu users); case-insensitive.
	 */
	public JSONObject findLogin(String kuerzel, int companyCode) {
		for (JSONObject e : getEmployees()) {
			JSONObject login = e.optJSONObject("login");
			if (login == null || !login.optString("kuerzel").equalsIgnoreCase(kuerzel))
				continue;
			if (companyCode < 0 || e.optInt("companyCode", -1) == companyCode)
				return e;
		}
		return null;
	}

	/** The employee JSON as sent to clients: without the password. */
	public static JSONObject withoutPassword(JSONObject employee) {
		JSONObject copy = new JSONObject(employee.toString());
		JSONObject login = copy.optJSONObject("login");
		if (login != null)
			login.put("passwort", JSONObject.NULL);
		return copy;
	}
}
