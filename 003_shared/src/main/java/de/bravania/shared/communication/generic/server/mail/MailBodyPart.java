package de.bravania.shared.communication.generic.server.mail;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Ein Teil einer Mail: Textteil (Plain, HTML, Kalender, ...) oder Anhang. Der Inhalt liegt im Speicher oder, bei
 * Dateianhängen, in einer temporären Kopie der Datei, die {@link #cleanup()} wieder löscht.
 */
public class MailBodyPart {

	private String contentType;

	private Map<String, String> headers = new LinkedHashMap<String, String>();

	private byte[] data;

	private File tempFile;

	private String fileName;

	public MailBodyPart(String contentType, byte[] data) {
		this.contentType = contentType;
		this.data = data;
	}

	public static MailBodyPart buildPlainTextPart(String text) {
		return new MailBodyPart("text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public static MailBodyPart buildHTMLTextPart(String html) {
		return new MailBodyPart("text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Baut einen Dateianhang. Die Datei wird sofort in das temporäre Verzeichnis kopiert, damit die Mail den Stand
	 * zum Zeitpunkt des Anhängens versendet.
	 *
	 * @param fileName Der Name des Anhangs in der Mail, null für den Dateinamen
	 * @param file Die anzuhängende Datei
	 * @param tmpPath Verzeichnis für die temporäre Kopie
	 */
	public static MailBodyPart buildFileAttachmentPart(String fileName, File file, File tmpPath) throws IOException {
		if (!file.isFile()) {
			throw new IOException("Die Datei '" + file.getAbsolutePath() + "' existiert nicht");
		}
		if (fileName == null || fileName.length() == 0) {
			fileName = file.getName();
		}
		String type = Files.probeContentType(file.toPath());
		if (type == null) {
			type = URLConnection.guessContentTypeFromName(fileName);
		}
		if (type == null) {
			type = "application/octet-stream";
		}
		if (tmpPath != null) {
			tmpPath.mkdirs();
		}
		File copy = File.createTempFile("mailattachment", ".tmp", tmpPath);
		Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);

		MailBodyPart part = new MailBodyPart(type + "; name=\"" + fileName + "\"", null);
		part.tempFile = copy;
		part.fileName = fileName;
		part.putHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		return part;
	}

	public void putHeader(String name, String value) {
		headers.put(name, value);
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * Der Dateiname bei Dateianhängen, sonst null
	 */
	public String getFileName() {
		return fileName;
	}

	public byte[] getData() throws IOException {
		if (data == null && tempFile != null) {
			return Files.readAllBytes(tempFile.toPath());
		}
		return data;
	}

	/**
	 * Löscht die temporäre Kopie eines Dateianhangs.
	 */
	public void cleanup() {
		if (tempFile != null) {
			tempFile.delete();
			tempFile = null;
		}
	}

	public JSONObject toJSON() throws IOException {
		JSONObject json = new JSONObject();
		json.put("contentType", contentType);
		JSONObject h = new JSONObject();
		for (Map.Entry<String, String> header : headers.entrySet()) {
			h.put(header.getKey(), header.getValue());
		}
		json.put("headers", h);
		if (fileName != null) {
			json.put("fileName", fileName);
		}
		byte[] content = getData();
		json.put("data", Base64.getEncoder().encodeToString(content != null ? content : new byte[0]));
		return json;
	}

	public static MailBodyPart fromJSON(JSONObject json) {
		MailBodyPart part = new MailBodyPart(json.getString("contentType"), Base64.getDecoder().decode(json.optString("data", "")));
		part.fileName = json.optString("fileName", null);
		JSONObject h = json.optJSONObject("headers");
		if (h != null) {
			Iterator<String> keys = h.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				part.putHeader(key, h.getString(key));
			}
		}
		return part;
	}
}
