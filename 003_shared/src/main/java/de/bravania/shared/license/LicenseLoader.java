/*
 * Turns a license file or string into a verified license object. fromFile reads the whole file as
 * UTF-8 and hands the text to fromExternalForm. fromExternalForm parses the JSON envelope, chooses
 * version 1 or 2 from its "licenseVersion" field, loads the data, and checks the signature before
 * returning. Every format, version or signature problem surfaces as a LicenseException.
 */
package de.bravania.shared.license;

import de.renvofen.commons.JSONUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lädt Lizenzen in der aktuellen Version.
 */
public class LicenseLoader {
	public static AbstractLicense fromFile(File licenseFile, LicenseKeyFactory licenseKeyFactory)
			throws LicenseException, IOException {
		if(licenseFile == null || licenseKeyFactory == null)
			throw new IllegalArgumentException("Die Übergabeparameter dürfen nicht null sein");
		
		StringBuilder externalForm = new StringBuilder();
		InputStreamReader in = new InputStreamReader(new FileInputStream(licenseFile), "UTF-8");
		
		char buf[] = new char[4096];
		int len = 0;
		
		while((len = in.read(buf)) != -1) {
			externalForm.append(buf, 0, len);
		}
		
		in.close();
		
		return fromExternalForm(externalForm.toString(), licenseKeyFactory);
	}
	
	public static AbstractLicense fromExternalForm(String externalForm, LicenseKeyFactory licenseKeyFactory)
			throws LicenseException {
		if(externalForm == null || licenseKeyFactory == null)
			throw new IllegalArgumentException("Die Übergabeparameter dürfen nicht null sein");
		try {
			JSONObject licenseJson = new JSONObject(externalForm);

			AbstractLicense lic = null;
			
			// A missing version becomes 0, which the range check below rejects as invalid.
			int licenseVersion = JSONUtils.getIntOrDefault(licenseJson, "licenseVersion", 0);

			String signature = JSONUtils.getStringOrNull(licenseJson, "signature");
			String licenseData = JSONUtils.getStringOrNull(licenseJson, "license-data");
			
			if(licenseVersion < 1 || licenseVersion > 2)
				throw new LicenseException("Ungültige Version");
				
			if(signature == null || "".equals(signature))
				throw new LicenseException("Ungültige Signatur");
			
			switch(licenseVersion) {
			case 1:
				lic = new LicenseV1(licenseKeyFactory);
				// Version 1 keeps its fields at the top level of the envelope, so the whole text
				// is parsed again.
				lic.loadLicenseData(externalForm);
				break;
			case 2:
				if(licenseData == null || "".equals(licenseData))
					throw new LicenseException("keine Lizenzddaten enthalten");
				lic = new LicenseV2(licenseKeyFactory);
				lic.loadLicenseData(licenseData);
				break;
			default:
				throw new LicenseException("Ungültige Version");
			}
				
			// Verification comes last so that isLicenseValid() returns true only when the
			// signature matches the data just loaded.
			lic.verifyLicense(signature);
			return lic;
		} catch(JSONException e) {
			throw new LicenseException("Die Lizenz weist ein ungültiges Format auf", e);
		}
	}

}
