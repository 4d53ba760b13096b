/*
 * Part of the BRAVANIA server stand-in (see StandinServer and GenericTarget): a small JSON file in the stand-in's
 * data folder in which the targets Core::Service, Ford::FSA, JLR::RIM and Toyota::EFA keep their state and the
 * requests they recorded.
 */
package de.bravania.stubs.server.generic;

import de.bravania.shared.communication.generic.GenericException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public class JsonFileState {

	private final File file;

	public JsonFileState(File dataDir, String name) {
		this.file = new File(dataDir, name);
	}

	public JSONObject read() throws GenericException {
		if (!file.exists()) {
			return new JSONObject();
		}
		try {
			return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new GenericException(e);
		}
	}

	public void write(JSONObject state) throws GenericException {
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), state.toString(2).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new GenericException(e);
		}
	}
}
