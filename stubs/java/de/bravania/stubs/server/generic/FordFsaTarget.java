/*
 * Part of the BRAVANIA server stand-in (see StandinServer and GenericTarget): stands in for the server's Ford FSA
 * certificate handling, the generic target "Ford::FSA": uploadCertificate (params.certificate: the Base64 of the ZIP
 * with the certificate files) keeps the ZIP as <data>/ford/fsa-certificates.zip and records the upload time;
 * getCertificateState answers {"certificate-loaded", "last-certificate-upload" (ISO local date-time)} from them.
 */
package de.bravania.stubs.server.generic;

import de.bravania.shared.ErrorCode;
import de.bravania.shared.communication.generic.GenericException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class FordFsaTarget implements GenericTarget {

	@Override
	public String getTarget() {
		return "Ford::FSA";
	}

	@Override
	public JSONObject call(String method, JSONObject params, GenericContext context) throws GenericException {
		context.requireLogin();
		File zip = new File(context.getDataDir(), "ford/fsa-certificates.zip");
		JsonFileState state = new JsonFileState(context.getDataDir(), "ford/fsa-state.json");
		switch (method) {
		case "uploadCertificate": {
			if (!params.has("certificate")) {
				throw new GenericException(ErrorCode.PARAMETER_MISSING, "certificate");
			}
			byte[] data = Base64.decodeBase64(params.getString("certificate"));
			int entries = 0;
			try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data))) {
				while (in.getNextEntry() != null) {
					entries++;
				}
			} catch (IOException e) {
				entries = 0;
			}
			if (entries == 0) {
				throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Die Datei ist kein ZIP-Archiv mit Zertifikatsdateien");
			}
			try {
				zip.getParentFile().mkdirs();
				Files.write(zip.toPath(), data);
			} catch (IOException e) {
				throw new GenericException(e);
			}
			JSONObject s = new JSONObject().put("last-certificate-upload", LocalDateTime.now().withNano(0).toString()).put("files", entries);
			state.write(s);
			return new JSONObject().put("certificate-loaded", true).put("files", entries);
		}
		case "getCertificateState": {
			JSONObject s = state.read();
			JSONObject response = new JSONObject().put("certificate-loaded", zip.exists());
			if (zip.exists() && s.has("last-certificate-upload")) {
				response.put("last-certificate-upload", s.getString("last-certificate-upload"));
			}
			return response;
		}
		default:
			throw new GenericException(ErrorCode.NO_SUCH_METHOD, method);
		}
	}
}
