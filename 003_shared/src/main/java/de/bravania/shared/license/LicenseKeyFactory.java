package de.bravania.shared.license;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Supplies one key pair per license version. Licenses verify with the public key and sign with the
 * private key.
 */
public interface LicenseKeyFactory {

	/**
	 * Gibt den öffentlichen Schlüssel für die angegebene Lizenzversion zurück.
	 * 
	 * @param licenseVersion ermittelter Lizenztyp
	 * @return öffentlicher Schlüssel für diese Lizenzversion
	 */
	public abstract PublicKey getPublicKey(int licenseVersion)
			throws KeyFactoryException;

	/**
	 * Gibt den privaten Schlüssel für die angegebene Lizenzversion zurück.
	 * 
	 * @param licenseVersion ermittelter Lizenztyp
	 * @return privater Schlüssel für diese Lizenzversion
	 */
	public abstract PrivateKey getPrivateKey(int licenseVersion)
			throws KeyFactoryException;

}
