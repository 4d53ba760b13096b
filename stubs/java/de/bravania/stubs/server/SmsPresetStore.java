/*
 * Stand-in for the BRAVANIA server's SMS text presets (generic target "smsengine" of design.md 4.3): preset groups
 * and entries kept in a JSON file ({"nextId":n,"group":[{id,name}],"entry":[{id,groupId,text}]}).
 */
package de.bravania.stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmsPresetStore {

	private final File file;

	public SmsPresetStore(File file) {
		this.file = file;
	}

	private JSONObject load() throws IOException {
		if (!file.exists()) {
			return new JSONObject().put("nextId", 1).put("group", new JSONArray()).put("entry", new JSONArray());
		}
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	private void save(JSONObject data) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) parent.mkdirs();
		Files.write(file.toPath(), data.toString(1).getBytes(StandardCharsets.UTF_8));
	}

	private static int nextId(JSONObject data) {
		int id = data.getInt("nextId");
		data.put("nextId", id + 1);
		return id;
	}

	private static JSONObject find(JSONArray list, int id) {
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getInt("id") == id) return list.getJSONObject(i);
		}
		throw new IllegalArgumentException("Unbekannte ID " + id);
	}

	private static void remove(JSONArray list, String key, int id) {
		for (int i = list.length() - 1; i >= 0; i--) {
			if (list.getJSONObject(i).getInt(key) == id) list.remove(i);
		}
	}

	/**
	 * Runs one method of the "smsengine" target: getAllPresets, addPresetGroup(name), changePresetGroup(id, name),
	 * deletePresetGroup(id), addPresetEntry(groupId, text), changePresetEntry(id, groupId, text), deletePresetEntry(id).
	 * 
	 * @return the response object
	 */
	public synchronized JSONObject handle(String method, JSONObject params) throws IOException {
		JSONObject data = load();
		JSONArray groups = data.getJSONArray("group");
		JSONArray entries = data.getJSONArray("entry");
		JSONObject response = new JSONObject();
		switch (method) {
		case "getAllPresets":
			return response.put("group", groups).put("entry", entries);
		case "addPresetGroup": {
			int id = nextId(data);
			groups.put(new JSONObject().put("id", id).put("name", params.getString("name")));
			response.put("id", id);
			break;
		}
		case "changePresetGroup":
			find(groups, params.getInt("id")).put("name", params.getString("name"));
			break;
		case "deletePresetGroup":
			remove(entries, "groupId", params.getInt("id"));
			remove(groups, "id", params.getInt("id"));
			break;
		case "addPresetEntry": {
			int groupId = params.getInt("groupId");
			find(groups, groupId);
			int id = nextId(data);
			entries.put(new JSONObject().put("id", id).put("groupId", groupId).put("text", params.getString("text")));
			response.put("id", id);
			break;
		}
		case "changePresetEntry": {
			find(groups, params.getInt("groupId"));
			find(entries, params.getInt("id")).put("groupId", params.getInt("groupId")).put("text", params.getString("text"));
			break;
		}
		case "deletePresetEntry":
			find(entries, params.getInt("id"));
			remove(entries, "id", params.getInt("id"));
			break;
		default:
			throw new UnsupportedOperationException("Unbekannte Methode '" + method + "'");
		}
		save(data);
		return response;
	}
}
