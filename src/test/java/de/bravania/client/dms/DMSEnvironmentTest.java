/*
 * Builds DMSEnvironment objects over a temporary folder holding an iscobol.properties file and
 * checks what they read from it. The checks cover the lock status from the lock file, the build
 * from the version file, the CLASSPATH for session programs and the licence. A missing
 * configuration file makes the constructor throw IOException.
 */
package de.bravania.client.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.bravania.client.CobolEnvironmentType;
import de.bravania.shared.license.KeyFactoryException;
import de.bravania.shared.license.LicenseException;
import de.bravania.shared.license.LicenseKeyFactory;
import de.bravania.shared.license.LicenseLoader;
import de.bravania.shared.license.LicenseV1;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DMSEnvironmentTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File base;
	private File config;

	@Before
	public void createDmsFolder() throws IOException {
		base = folder.newFolder("dms");
		config = new File(base, "iscobol.properties");
		// Each test starts with a configuration file that sets iscobol.tmpdir.
		Files.write(config.toPath(), "iscobol.tmpdir=tmp\n".getBytes(StandardCharsets.ISO_8859_1));
	}

	private void lock(String content) throws IOException {
		Files.write(new File(base, DMSEnvironment.LOCK_FILE).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void theLockFileNamesTheLockingProcess() throws IOException {
		DMSEnvironment env = new DMSEnvironment(CobolEnvironmentType.ISCobol, base, config);
		// Without a lock file the status is NO_LOCK; the same object reports each new file
		// content, so the status is read again on every call.
		assertEquals(DMSEnvironment.LockStatus.NO_LOCK, env.getLockStatus());
		lock("NACHTROUTINE gestartet 02:00\r\n");
		assertEquals(DMSEnvironment.LockStatus.NACHTROUTINE, env.getLockStatus());
		// Lowercase update still gives UPDATE, and trailing text such as a time or a number is
		// ignored.
		lock("update 4712");
		assertEquals(DMSEnvironment.LockStatus.UPDATE, env.getLockStatus());
		// A lock file naming no known process gives UNKNOWN.
		lock("");
		assertEquals(DMSEnvironment.LockStatus.UNKNOWN, env.getLockStatus());
	}

	@Test
	public void anIsCobolFolderGivesItsProgramsTheRuntimeClasspathAndItsBuild() throws IOException {
		// DataOutputStream writes the build as four big-endian bytes, which the environment reads
		// back as 4712.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(base, DMSEnvironment.VERSION_FILE)))) {
			out.writeInt(4712);
		}
		DMSEnvironment env = new DMSEnvironment(CobolEnvironmentType.ISCobol, base, config);
		assertTrue(env.isISEnvironment());
		assertEquals(4712, env.getVersion().getBuild());
		assertEquals(new File(base, "lib").getAbsolutePath() + File.separator + "*" + File.pathSeparator
				+ new File(base, "program").getAbsolutePath(), env.getSessionEnvs().get("CLASSPATH"));
	}

	@Test(expected = IOException.class)
	public void aMissingConfigurationFileIsRejected() throws IOException {
		new DMSEnvironment(CobolEnvironmentType.ACUCobol, base, new File(base, "cblconfi"));
	}

	@Test
	public void aCorrectlySignedLicenceIsStillRefusedWithoutAProductKey() throws Exception {
		final KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The factory returns the same fresh RSA pair for every licence version, so the file
		// written below verifies against it.
		LicenseKeyFactory testKeys = new LicenseKeyFactory() {
			@Override
			public PublicKey getPublicKey(int licenseVersion) throws KeyFactoryException {
				return keys.getPublic();
			}

			@Override
			public PrivateKey getPrivateKey(int licenseVersion) throws KeyFactoryException {
				return keys.getPrivate();
			}
		};
		LicenseV1 license = new LicenseV1(testKeys);
		license.setExpiresOn(new Date(System.currentTimeMillis() + 86400000L * 365));
		license.setGeneratedOn(new Date());
		license.setIssuedTo_customerNumber(10001);
		license.setIssuedTo_customerName("Autohaus Test");
		license.setContractType(LicenseV1.CONTRACT_TYPE_MAINTENANCE);
		license.setMaxConcurrentWorkstations(5);
		File licenseFile = new File(base, DMSEnvironment.LICENSE_FILE);
		license.writeToFile(licenseFile);
		// the file itself is a valid licence for its own key
		assertEquals(10001, ((LicenseV1) LicenseLoader.fromFile(licenseFile, testKeys)).getIssuedTo_customerNumber());

		// The environment is never given testKeys, so the file signed with them is refused, and
		// getCustomerNumber then reports 0.
		DMSEnvironment env = new DMSEnvironment(CobolEnvironmentType.ISCobol, base, config);
		try {
			env.getLicense();
			fail("Die Lizenz wurde ohne Produktschlüssel angenommen");
		} catch (LicenseException e) {
			// erwartet
		}
		assertEquals(0, env.getCustomerNumber());
	}
}
