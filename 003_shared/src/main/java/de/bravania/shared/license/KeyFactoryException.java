/*
 * Checked exception raised when a LicenseKeyFactory cannot supply a key; AbstractLicense converts
 * it into a LicenseException.
 */
package de.bravania.shared.license;

public class KeyFactoryException extends Exception {

	public KeyFactoryException() {
	}

	public KeyFactoryException(String message, Throwable cause) {
		super(message, cause);
	}

	public KeyFactoryException(String message) {
		super(message);
	}

	public KeyFactoryException(Throwable cause) {
		super(cause);
	}

}
