package de.bravania.shared.utils;

import de.bravania.shared.config.ServerConfigurationParameter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Ver- und Entschluesselung von Zeichenketten zwischen Server und Client mit
 * dem gemeinsamen Schluessel {@link ServerConfigurationParameter#PSK}. Das
 * Format (Base64) entspricht den mit
 * {@link de.renvofen.commons.config.Config#setByteArray(String, byte[], char[])}
 * abgelegten Werten der Serverkonfiguration.
 */
public final class Crypter {

	private Crypter() {
	}

	public static String encrypt(String plain) throws CrypterException {
		if (plain == null)
			throw new CrypterException("Kein Text zum Verschlüsseln");
		try {
			return Base64.getEncoder().encodeToString(
					de.renvofen.commons.crypt.Crypter.encrypt(plain.getBytes(StandardCharsets.UTF_8), ServerConfigurationParameter.PSK));
		} catch (de.renvofen.commons.crypt.CrypterException e) {
			throw new CrypterException(e.getMessage(), e);
		}
	}

	public static String decrypt(String encrypted) throws CrypterException {
		if (encrypted == null)
			throw new CrypterException("Kein Text zum Entschlüsseln");
		try {
			return new String(de.renvofen.commons.crypt.Crypter.decrypt(Base64.getDecoder().decode(encrypted.trim()),
					ServerConfigurationParameter.PSK), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new CrypterException("Der Text ist nicht Base64-codiert", e);
		} catch (de.renvofen.commons.crypt.CrypterException e) {
			throw new CrypterException(e.getMessage(), e);
		}
	}
}
