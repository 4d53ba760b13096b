/*
 * Encrypts and decrypts byte arrays with a password. Each encrypt draws a fresh random salt and
 * IV, derives an AES key from the password and salt with PBKDF2, and runs AES-GCM. The salt and IV
 * are stored in front of the ciphertext, so decrypt reads them back from the same array and
 * rebuilds the same key. A wrong password or changed bytes make the GCM tag check fail, and that
 * failure is wrapped in a CrypterException.
 */
package de.renvofen.commons.crypt;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Passwortbasierte, authentifizierte Verschluesselung (AES-GCM, Schluessel per
 * PBKDF2 aus dem Passwort): falsches Passwort oder veraenderte Daten fuehren zu
 * einer CrypterException. Format: Salt (8) | IV (12) | Chiffrat mit Tag
 */
public final class Crypter {

	private static final int SALT_LENGTH = 8;
	private static final int IV_LENGTH = 12;
	private static final int ITERATIONS = 1000;
	private static final SecureRandom random = new SecureRandom();

	private Crypter() {
	}

	public static byte[] encrypt(byte[] data, char[] password) throws CrypterException {
		if (data == null)
			throw new CrypterException("Keine Daten zum Verschlüsseln");
		// Because the salt and IV are new on every call, encrypting the same data twice gives
		// different output; GCM needs a new IV for every encryption under one key.
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(salt);
		random.nextBytes(iv);
		try {
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(data);
			// Layout example: 100 data bytes give a 116-byte ciphertext (the data plus the 16-byte
			// tag), so the result is 8 + 12 + 116 = 136 bytes.
			byte[] result = new byte[SALT_LENGTH + IV_LENGTH + encrypted.length];
			System.arraycopy(salt, 0, result, 0, SALT_LENGTH);
			System.arraycopy(iv, 0, result, SALT_LENGTH, IV_LENGTH);
			System.arraycopy(encrypted, 0, result, SALT_LENGTH + IV_LENGTH, encrypted.length);
			return result;
		} catch (GeneralSecurityException e) {
			throw new CrypterException("Fehler beim Verschlüsseln", e);
		}
	}

	public static byte[] decrypt(byte[] data, char[] password) throws CrypterException {
		// The minimum of 36 bytes is salt, IV and the 16-byte tag, which is exactly what
		// encrypting empty data produces; shorter input cannot be valid.
		if (data == null || data.length < SALT_LENGTH + IV_LENGTH + 16)
			throw new CrypterException("Die verschlüsselten Daten sind unvollständig");
		byte[] salt = Arrays.copyOfRange(data, 0, SALT_LENGTH);
		byte[] iv = Arrays.copyOfRange(data, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
		try {
			// Only the bytes after the salt and IV are decrypted, and the tag is checked as part
			// of doFinal; a mismatch throws AEADBadTagException, which is a
			// GeneralSecurityException.
			return cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(data, SALT_LENGTH + IV_LENGTH,
					data.length - SALT_LENGTH - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			throw new CrypterException("Fehler beim Entschlüsseln", e);
		}
	}

	private static Cipher cipher(int mode, char[] password, byte[] salt, byte[] iv) throws GeneralSecurityException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		// Derives a 128-bit AES key with 1000 iterations; the same password and salt always give
		// the same key, and that is how decrypt reproduces it.
		byte[] key = factory.generateSecret(new PBEKeySpec(password, salt, ITERATIONS, 128)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
