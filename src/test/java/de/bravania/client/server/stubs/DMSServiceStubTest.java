/*
 * Drives DMSServiceStub over raw ClientCommEngine connections to a StandinServer whose sample data
 * sits in a temp folder. It covers connect, the company list, login and logout, per-user settings
 * kept on the server through ServerConfig and ServerProperties, and refusal of bad credentials and
 * of a workstation over the limit. connectedStub starts the server once per test but opens a new
 * comm engine on each call, so one test can act as several workstations. Every engine is kept in
 * clients and stopped in tearDown before the server.
 */
package de.bravania.client.server.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import de.bravania.client.AuthenticationException;
import de.bravania.client.ServerProperties;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.beans.user.User;
import de.bravania.client.beans.user.UserRights;
import de.bravania.client.dms.LicenseException;
import de.bravania.client.server.LoginResults;
import de.bravania.client.server.ServerConfig;
import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.utils.Crypter;
import de.bravania.stubs.server.DmsData;
import de.bravania.stubs.server.StandinServer;
import de.pridanex.api.comm.CommunicationManager;
import de.pridanex.api.comm.endpoint.ConnectionState;
import de.pridanex.api.comm.endpoint.RemoteException;
import de.pridanex.api.comm.endpoint.client.ClientCommEngine;

import java.awt.Point;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** DMSServiceStub against the server stand-in (its sample data file: company 1 with MM/GEHEIM admin). */
public class DMSServiceStubTest {

	/**
	 * Created in setUp before any server, so a test can rewrite the data file before its first
	 * connectedStub call starts the server.
	 */
	private File dataDir;
	private StandinServer server;
	private final List<ClientCommEngine> clients = new ArrayList<ClientCommEngine>();

	@Before
	public void setUp() throws Exception {
		dataDir = Files.createTempDirectory("standin").toFile();
		// die Zeilenprotokoll-Ports des Stand-ins frei wählen lassen
		System.setProperty("standin.update.port", "0");
	}

	@After
	public void tearDown() {
		for (ClientCommEngine c : clients)
			c.stopEngine();
		if (server != null)
			server.stop();
	}

	private DMSServiceStub connectedStub() throws Exception {
		if (server == null) {
			server = new StandinServer(0, dataDir);
			server.start();
		}
		ClientCommEngine client = CommunicationManager.createClientCommEngine("DMSClient");
		clients.add(client);
		client.setTargetAddress("127.0.0.1", server.getPort());
		client.startEngine();
		long until = System.currentTimeMillis() + 10000;
		while (client.getConnectionState() != ConnectionState.ESTABLISHED && System.currentTimeMillis() < until)
			Thread.sleep(20);
		// After the 10 second wait, a connection that is not up fails here with a clear message
		// instead of later in connect.
		assertEquals(ConnectionState.ESTABLISHED, client.getConnectionState());
		DMSServiceStub stub = new DMSServiceStub(client);
		Properties props = new Properties();
		props.setProperty("uuid", UUID.randomUUID().toString());
		props.setProperty("hostname", "test-host");
		// connect sends the client's uuid and hostname and returns the server properties,
		// including the database settings.
		Properties serverProperties = stub.connect(props);
		assertEquals("bravania", serverProperties.getProperty("db.database"));
		// db.pass arrives encrypted; the expected value is taken from the standin.db.pass
		// property, else the PGPASSWORD variable, else the default, in that order.
		assertEquals(System.getProperty("standin.db.pass", System.getenv("PGPASSWORD") == null ? "bravania"
				: System.getenv("PGPASSWORD")), Crypter.decrypt(serverProperties.getProperty("db.pass")));
		return stub;
	}

	@Test
	public void connectsAndListsCompanies() throws Exception {
		List<CompanyDto> companies = connectedStub().getFirmen();
		assertEquals(2, companies.size());
		assertEquals(1, companies.get(0).getCompanyCode());
		assertEquals("Autohaus Muster GmbH", companies.get(0).getName());
	}

	@Test
	public void logsUserInWithCaseInsensitivePasswordAndOut() throws Exception {
		DMSServiceStub stub = connectedStub();
		CompanyDto company = stub.getFirmen().get(0);
		UUID dmsSession = UUID.randomUUID();
		// The password is given in lower case; the test name holds that the check ignores case.
		LoginResults results = stub.login("MM", "geheim", company, 1, dmsSession, 12345);

		KFZUser user = (KFZUser) results.getLoginSession().getUser();
		assertEquals("Max Mustermann", user.getUsername());
		assertEquals(UserRights.admin, user.getUserRights());
		assertEquals(company, user.getFirma());
		assertEquals(1, results.getLoginSession().getMitarbeiter().getId());
		// The DMS session UUID passed to login comes back as its string form in the login infos.
		assertEquals(dmsSession.toString(), results.getLoginInfos().getDmsSessionId());

		stub.logout(results.getLoginSession().getSessionId());
		try {
			// Logging out a session that has already ended throws RemoteException.
			stub.logout(results.getLoginSession().getSessionId());
			fail("zweites Abmelden derselben Session muss scheitern");
		} catch (RemoteException expected) {
		}
	}

	@Test
	public void serverConfigKeepsUserSettingsPerModuleOnTheServer() throws Exception {
		DMSServiceStub stub = connectedStub();
		ClientCommEngine client = clients.get(0);
		LoginResults results = stub.login("MM", "geheim", stub.getFirmen().get(0), 2, null, 0);
		User user = results.getLoginSession().getUser();

		// The value is saved through a ServerConfig built from the User and read through one built
		// from the LoginSession, and both see it; an empty module name or another user sees
		// nothing, so values are kept per user and module.
		new ServerConfig(client, user, "DAT3").setString("netzwerk", "N1");
		assertEquals("N1", new ServerConfig(client, results.getLoginSession(), "DAT3").getString("netzwerk"));
		assertNull(new ServerConfig(client, user, "").getString("netzwerk"));
		assertNull(new ServerConfig(client, new KFZUser("EB", "x", 1), "DAT3").getString("netzwerk"));

		// The point is saved through an instance built with true and read back by a new one with
		// true; an instance built with false returns null for it.
		ServerProperties properties = new ServerProperties(new ServerConfig(client, user, ""), true);
		properties.setPoint("frame.location", new Point(10, 20));
		properties.save();
		assertEquals(new Point(10, 20),
				new ServerProperties(new ServerConfig(client, user, ""), true).getPoint("frame.location"));
		assertNull(new ServerProperties(new ServerConfig(client, user, ""), false).getPoint("frame.location"));

		// delete removes the key on the server, so a new ServerConfig reads null.
		new ServerConfig(client, user, "DAT3").delete("netzwerk");
		assertNull(new ServerConfig(client, user, "DAT3").getString("netzwerk"));
	}

	@Test
	public void refusesWrongPasswordAndUnknownUserWithAuthenticationError() throws Exception {
		DMSServiceStub stub = connectedStub();
		CompanyDto company = stub.getFirmen().get(0);
		// A wrong password and an unknown user both end in AuthenticationException.
		for (String[] credentials : new String[][] { { "MM", "falsch" }, { "XY", "geheim" } }) {
			try {
				stub.login(credentials[0], credentials[1], company, 2, null, 0);
				fail("Anmeldung " + credentials[0] + " muss abgelehnt werden");
			} catch (AuthenticationException expected) {
			}
		}
		// Mitarbeiter der Firma 2 gibt es in Firma 1 nicht
		try {
			stub.login("KK", "sued", company, 2, null, 0);
			fail("Anmeldung in fremder Firma muss abgelehnt werden");
		} catch (AuthenticationException expected) {
		}
	}

	@Test
	public void refusesSecondWorkstationBeyondLimit() throws Exception {
		// The sample data is copied as JSON with maxWorkstations set to 1 and written back before
		// connectedStub first starts the server.
		JSONObject data = new JSONObject(DmsData.load(dataDir).getJSON().toString()).put("maxWorkstations", 1);
		Files.write(new File(dataDir, DmsData.FILE_NAME).toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		DMSServiceStub first = connectedStub();
		CompanyDto company = first.getFirmen().get(0);
		// Two users logged in over the same stub count as one workstation and both succeed; a
		// second connectedStub is a new workstation and is refused with error code 1565.
		first.login("MM", "geheim", company, 2, null, 0);
		first.login("EB", "passwort", company, 2, null, 0);
		try {
			connectedStub().login("EB", "passwort", company, 2, null, 0);
			fail("zweiter Arbeitsplatz muss abgelehnt werden");
		} catch (LicenseException e) {
			assertEquals(1565, e.getErrorCode());
		}
	}
}
