package de.bravania.shared.license;

import de.renvofen.commons.JSONUtils;
import de.renvofen.commons.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementiert Lizenz-Version 2.
 * 
 * Unterscheidet sich von Version 1 dadurch, dass zusätzlich Host-ID und
 * Installationsschlüssel enthalten sind, alle Werte signiert werden und
 * die Lizenzdaten Base64-kodiert abgelegt werden.
 * 
 */
public class LicenseV2 extends LicenseV1 {

	private String hostId;
	private String secret;

	public LicenseV2(LicenseKeyFactory keyFactory) {
		super(keyFactory);
	}
	
	@Override
	public int getLicenseVersion() {
		return 2;
	}

	@Override
	protected void loadLicenseData(String b64LicenseData) throws LicenseException {
		dirty = true;

		// Decodes the bytes with the platform default charset, the same charset toExternalForm
		// uses when encoding.
		String licenseData = 
				new String(Utils.decodeBase64(b64LicenseData.getBytes()));
		
		// The parent parses the common fields from the decoded JSON. hostId and secret are
		// optional and stay null when absent.
		super.loadLicenseData(licenseData);
		
		JSONObject licenseJson = new JSONObject(licenseData);
		
		this.hostId = JSONUtils.getStringOrNull(licenseJson, "hostId");
		this.secret = JSONUtils.getStringOrNull(licenseJson, "secret");
	}

	/**
	 * Ermittelt die Host-ID, für die die Lizenz gilt
	 * 
	 * @return Host-ID, für die die Lizenz gilt
	 */
	public String getHostId() {
		return hostId;
	}

	/**
	 * Legt die Host-ID fest, für die die Lizenz gilt
	 * 
	 * @param hostId die Host-ID, für die die Lizenz gilt
	 */
	public void setHostId(String hostId) {
		dirty = true;
		this.hostId = hostId;
	}

	/**
	 * Ermittelt den Host-/Installationsschlüssel
	 * 
	 * @return Schlüssel, der für die Installation benötigt wird
	 */
	public String getSecret() {
		return secret;
	}

	/**
	 * Legt den Installationsschlüssel für diese Installation fest
	 * 
	 * @param secret Schlüssel, der für die Installation benötigt wird
	 */
	public void setSecret(String secret) {
		dirty = true;
		this.secret = secret;
	}

	@Override
	protected String getSignatureRelevantString() {
		JSONObject data = toJSONForm();
		// Every serialised field is signed, including hostId and secret when present. Keys are
		// sorted so JSON key order does not matter. For example, {b:1, a:"x"} gives "a:x/b:1".
		return getOrderedSignatureRelevantString(data);
	}
	
	@SuppressWarnings("unchecked")
	private String getOrderedSignatureRelevantString(JSONObject o) {
		List<String> orderedKeys = new ArrayList<String>(o.keySet());
		Collections.sort(orderedKeys);
		
		StringBuilder b = new StringBuilder();
		boolean next = false;
		for(String key : orderedKeys) {
			if(next)
				b.append("/");
			Object obj = o.get(key);
			b
				.append(key)
				.append(":");
			if(obj instanceof JSONObject)
				b.append(getOrderedSignatureRelevantString((JSONObject) obj));
			else if(obj instanceof JSONArray) 
				b.append(getOrderedSignatureRelevantString((JSONArray) obj));
			else
				b.append(obj.toString());
			next = true;
		}
		
		return b.toString();
	}

	/**
	 * Array elements are appended in order, without separator or index.
	 */
	private String getOrderedSignatureRelevantString(JSONArray array) {
		StringBuilder b = new StringBuilder();
		for(int i = 0; i < array.length(); i ++) {
			Object obj = array.get(i);
			if(obj instanceof JSONObject)
				b.append(getOrderedSignatureRelevantString((JSONObject) obj));
			else if(obj instanceof JSONArray) 
				b.append(getOrderedSignatureRelevantString((JSONArray) obj));
			else
				b.append(obj.toString());
		}
		
		return b.toString();
	}

	@Override
	public JSONObject toJSONForm() {
		JSONObject o = super.toJSONForm();
		// Null values are left out, so they appear neither in the serialised data nor in the
		// signed string.
		if(hostId != null)
			o.put("hostId", hostId);
		if(secret != null)
			o.put("secret", secret);
		return o;
	}
	
	/**
	 * Only the version and signature sit outside the Base64 block. The signature covers the sorted
	 * field string, not the Base64 text.
	 */
	public String toExternalForm() throws LicenseException {
		JSONObject data = toJSONForm();
		
		JSONObject license = new JSONObject();
		license.put("licenseVersion", 2);
		license.put("license-data", 
				new String(Utils.encodeBase64(data.toString().getBytes())));
		license.put("signature", getSignature());
		return license.toString(2);
	}
	
}
