/*
 * Signs LicenseV1 and LicenseV2 objects with RSA key pairs made once per class, then loads them
 * back through LicenseLoader. The loader reads the external JSON form, checks the signature with
 * the LicenseKeyFactory and returns the matching subclass. Any of these ends in LicenseException:
 * a changed signed field, the other key pair, a missing signature or license-data, an unknown
 * version, or text that is not JSON. V1 goes through a file, while V2 keeps its fields as
 * Base64-encoded JSON under license-data.
 */
package de.bravania.shared.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Date;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseLoaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * keys signs and verifies every valid license; otherKeys is a second, unrelated pair for the
	 * wrong-key case.
	 */
	private static LicenseKeyFactory keys;
	private static LicenseKeyFactory otherKeys;

	/** the tests' own key pairs; the product has no key */
	private static LicenseKeyFactory factory(final KeyPair pair) {
		// Both methods ignore licenseVersion, so one pair serves V1 and V2 alike.
		return new LicenseKeyFactory() {
			public PublicKey getPublicKey(int licenseVersion) {
				return pair.getPublic();
			}

			public PrivateKey getPrivateKey(int licenseVersion) {
				return pair.getPrivate();
			}
		};
	}

	@BeforeClass
	public static void createKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// 1024-bit RSA; the two pairs come from the same generator but share no key.
		generator.initialize(1024);
		keys = factory(generator.generateKeyPair());
		otherKeys = factory(generator.generateKeyPair());
	}

	/**
	 * Generic so the same filling works for both versions and returns the subclass; the expiry
	 * lies 30 days ahead (30 × 86,400,000 ms), so isLicenseValid holds.
	 */
	private static <L extends LicenseV1> L fill(L license) {
		license.setExpiresOn(new Date(System.currentTimeMillis() + 86400000L * 30));
		license.setIssuedTo_customerNumber(4711);
		license.setIssuedTo_customerName("Autohaus Muster");
		license.setContractType(LicenseV1.CONTRACT_TYPE_LEASING);
		license.setCancelationPeriod(3);
		license.setMaxConcurrentWorkstations(5);
		return license;
	}

	private static void assertRefused(String externalForm) {
		try {
			LicenseLoader.fromExternalForm(externalForm, keys);
			fail("Lizenz wurde angenommen");
		} catch (LicenseException expected) {
		}
	}

	@Test
	public void licenseV1FileIsAcceptedAndRefusedWhenChanged() throws Exception {
		File file = folder.newFile("license.lic");
		fill(new LicenseV1(keys)).writeToFile(file);

		AbstractLicense loaded = LicenseLoader.fromFile(file, keys);
		assertTrue(loaded instanceof LicenseV1);
		assertTrue(loaded.isLicenseValid());
		assertEquals(5, ((LicenseV1) loaded).getMaxConcurrentWorkstations());
		assertEquals(4711, ((LicenseV1) loaded).getIssuedTo_customerNumber());

		JSONObject changed = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
		// maxConcurrentWorkstations is covered by the V1 signature, so raising it from 5 to 50
		// must be refused.
		changed.put("maxConcurrentWorkstations", 50);
		assertRefused(changed.toString());

		try {
			// The file is unchanged; only the verifying key pair differs.
			LicenseLoader.fromFile(file, otherKeys);
			fail("Lizenz mit fremdem Schluessel angenommen");
		} catch (LicenseException expected) {
		}
	}

	@Test
	public void licenseV2IsAcceptedAndRefusedWhenChanged() throws Exception {
		LicenseV2 license = fill(new LicenseV2(keys));
		license.setHostId("HOST-1");
		license.setSecret("geheim");
		String externalForm = license.toExternalForm();

		AbstractLicense loaded = LicenseLoader.fromExternalForm(externalForm, keys);
		assertTrue(loaded instanceof LicenseV2);
		assertTrue(loaded.isLicenseValid());
		assertEquals("HOST-1", ((LicenseV2) loaded).getHostId());
		assertEquals("Autohaus Muster", ((LicenseV2) loaded).getIssuedTo_customerName());

		// in V2 every field is signed, also the name and the host id
		for (String[] change : new String[][] { { "issuedTo_customerName", "Anderes Autohaus" }, { "hostId", "HOST-2" } }) {
			JSONObject outer = new JSONObject(externalForm);
			// license-data is decoded, one field is changed and the data is encoded again, while
			// the old signature stays in place.
			JSONObject data = new JSONObject(new String(Base64.getDecoder().decode(outer.getString("license-data")), "UTF-8"));
			data.put(change[0], change[1]);
			outer.put("license-data", Base64.getEncoder().encodeToString(data.toString().getBytes("UTF-8")));
			assertRefused(outer.toString());
		}
	}

	@Test
	public void malformedLicensesAreRefused() throws Exception {
		JSONObject v2 = new JSONObject(fill(new LicenseV2(keys)).toExternalForm());
		JSONObject noSignature = new JSONObject(v2.toString());
		noSignature.remove("signature");
		assertRefused(noSignature.toString());
		JSONObject wrongVersion = new JSONObject(v2.toString());
		// Only the version changes; 3 is not one the loader knows.
		wrongVersion.put("licenseVersion", 3);
		assertRefused(wrongVersion.toString());
		JSONObject noData = new JSONObject(v2.toString());
		noData.remove("license-data");
		assertRefused(noData.toString());
		// Text that is not JSON must also end in LicenseException, not a parse error.
		assertRefused("keine Lizenz");
	}
}
