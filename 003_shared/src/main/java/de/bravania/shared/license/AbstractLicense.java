package de.bravania.shared.license;

import de.renvofen.commons.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;

import org.json.JSONObject;

/**
 * Basisklasse für die diversen Lizenzversionen.
 *
 */
public abstract class AbstractLicense {

	protected LicenseKeyFactory keyFactory;

	/**
	 * Set by the constructor, by every setter and at the start of loading. Cleared only after a
	 * successful verify or sign, so true means the fields may not match the stored signature.
	 */
	protected boolean dirty;
	protected String signature;

	protected AbstractLicense(LicenseKeyFactory keyFactory) {
		this.keyFactory = keyFactory;
		this.dirty = true;
	}

	/**
	 * Ermittelt die Lizenzversion.
	 * 
	 * @return Lizenzversion
	 */
	public abstract int getLicenseVersion();
	
	/**
	 * Gibt an, ob die Signatur der Lizenz zu den enthaltenen Werten passt.
	 * 
	 * @return true, wenn die Lizenz eine gültige Signatur hat.
	 * Nur dann darf auf die Lizenzdaten vertraut werden.
	 */
	public final boolean isLicenseValid() {
		return !dirty;
	}
	
	protected abstract String getSignatureRelevantString();
	protected abstract void loadLicenseData(String externalForm) throws LicenseException;
	
	/**
	 * Stores the signature first, then checks it with the public key for this license version.
	 * Only a match clears dirty. Any failure leaves dirty set and throws LicenseException.
	 */
	protected final void verifyLicense(String signature) throws LicenseException {
		this.signature = signature;
		try {
			String signatureData = getSignatureRelevantString();
			// Both verifying and signing encode the same string as UTF-8, so the bytes match as
			// long as getSignatureRelevantString is unchanged between the two.
			byte[] data = (signatureData).getBytes("UTF8");
			
			byte[] signatureBytes = Utils.decodeBase64(signature.getBytes());

	        Signature sig = Signature.getInstance("SHA1withRSA");

	        sig.initVerify(keyFactory.getPublicKey(getLicenseVersion()));
	        sig.update(data);

	        if(!sig.verify(signatureBytes))
	        	throw new LicenseException("Die Signatur stimmt nicht mit den enthaltenen Werten überein");

	        dirty = false;
		} catch (SignatureException e) {
			throw new LicenseException("Die Signatur ist ungültig", e);
		} catch (InvalidKeyException e) {
			throw new LicenseException("Die Signatur konnte nicht überprüft werden", e);
		} catch (NoSuchAlgorithmException e) {
			throw new LicenseException("Die Signatur konnte nicht überprüft werden", e);
		} catch (IOException e) {
			throw new LicenseException("Die Signatur konnte nicht überprüft werden", e);
		} catch (KeyFactoryException e) {
			throw new LicenseException("Fehler bei der Abfrage des öffentlichen Schlüssels", e);
		}
	}

	/**
	 * Returns the stored signature when nothing changed. Otherwise it signs again, which needs the
	 * private key from the factory.
	 */
	protected final String getSignature() throws LicenseException {
		if(dirty)
			updateSignature();
		return signature;
	}

	private final void updateSignature() throws LicenseException {
		try {
			String sigDataString = getSignatureRelevantString();
			byte[] sigDataBytes = sigDataString.toString().getBytes("UTF8");

			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initSign(keyFactory.getPrivateKey(getLicenseVersion()));
			sig.update(sigDataBytes);
			byte[] signatureBytes = sig.sign();
			// Line breaks in the Base64 text are removed so the signature is a single JSON string
			// value.
			this.signature = new String(Utils.encodeBase64(signatureBytes)).replace("\n", "");
			dirty = false;
		} catch (InvalidKeyException e) {
			throw new LicenseException("Die Signatur konnte nicht erstellt werden", e);
		} catch (UnsupportedEncodingException e) {
			throw new LicenseException("Die Signatur konnte nicht erstellt werden", e);
		} catch (NoSuchAlgorithmException e) {
			throw new LicenseException("Die Signatur konnte nicht erstellt werden", e);
		} catch (SignatureException e) {
			throw new LicenseException("Die Signatur konnte nicht erstellt werden", e);
		} catch (KeyFactoryException e) {
			throw new LicenseException("Fehler bei der Abfrage des privaten Schlüssels", e);
		}
	}
	
	/**
	 * Schreibt die Lizenzdatei an den gewünschten Ort.
	 * Fehlende Unterverzeichnisse werden nicht angelegt.
	 * 
	 * @param licenseFile Ziel der Lizenzdatei
	 * @throws IOException Schreibfehler
	 */
	public void writeToFile(File licenseFile) throws IOException, LicenseException {
		if(licenseFile == null)
			throw new IllegalArgumentException("Die Übergabeparameter dürfen nicht null sein");
		// Written as UTF-8, the encoding LicenseLoader.fromFile reads with.
		OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(licenseFile), "UTF-8");
		out.write(toExternalForm());
		out.flush();
		out.close();
	}
	
	/**
	 * Wandelt die Lizenzdaten in eine Textrepräsentation um, die
	 * in einem String abgespeichert werden kann.
	 * 
	 * @return externe Darstellung der Lizenz
	 */
	public abstract String toExternalForm() throws LicenseException;
	
	/**
	 * Wandelt die Lizenzdaten in eine JSON-Repräsentation um.
	 * 
	 * @return JSON-Repräsentation der Lizenzdaten
	 */
	public abstract JSONObject toJSONForm();
}
