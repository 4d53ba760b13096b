/*
 * Checks Crypter: encrypt returns Base64 text that decrypt turns back into the original, including
 * non-ASCII letters, and each call gives a different result. A value stored through
 * Configuration.setByteArray with the PSK parameter decrypts the same way. Altered bytes, text
 * that is not Base64, and a three-byte input all end in CrypterException.
 */
package de.bravania.shared.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import de.bravania.shared.config.Configuration;
import de.bravania.shared.config.ServerConfigurationParameter;

import java.util.Base64;
import java.util.Properties;

import org.junit.Test;

public class CrypterTest {

	@Test
	public void decryptsWhatItEncrypted() throws Exception {
		String encrypted = Crypter.encrypt("Pässwort 1");
		assertNotEquals("Pässwort 1", encrypted);
		assertEquals("Pässwort 1", Crypter.decrypt(encrypted));
		// random salt: the same text encrypts differently each time
		assertNotEquals(encrypted, Crypter.encrypt("Pässwort 1"));
	}

	@Test
	public void decryptsTheDbPasswordAsTheServerConfigurationStoresIt() throws Exception {
		Configuration serverConfig = new Configuration(new Properties(), ServerConfigurationParameter.class);
		// setByteArray with PSK stores the bytes in a form that getString returns and
		// Crypter.decrypt reads.
		serverConfig.setByteArray(ServerConfigurationParameter.DATABASE_SERVER_PASS, "dbpw".getBytes("UTF-8"),
				ServerConfigurationParameter.PSK);
		assertEquals("dbpw", Crypter.decrypt(serverConfig.getString(ServerConfigurationParameter.DATABASE_SERVER_PASS)));
	}

	@Test
	public void refusesDamagedText() throws Exception {
		byte[] data = Base64.getDecoder().decode(Crypter.encrypt("geheim"));
		// XOR with 0x55 changes the last byte, so the data no longer decrypts.
		data[data.length - 1] ^= 0x55;
		// AAAA is valid Base64 for only three bytes.
		for (String damaged : new String[] { Base64.getEncoder().encodeToString(data), "kein base64!", "AAAA" }) {
			try {
				Crypter.decrypt(damaged);
				fail("entschluesselt: " + damaged);
			} catch (de.renvofen.commons.crypt.CrypterException expected) {
			}
		}
	}
}
