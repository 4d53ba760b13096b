package de.bravania.client.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import de.bravania.client.Client;
import de.bravania.client.LocalConfig;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.dms.tools.ford.FordFSA;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.service.manufacturer.ford.proto.FordMessages;
import de.bravania.stubs.server.StandinServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** ServerEngine against the server stand-in: connect (db.* settings), companies, employee look-ups of core. */
public class ServerEngineTest {

	private StandinServer server;
	private ServerEngine engine;
	private LocalConfig config;

	@Before
	public void setUp() throws Exception {
		System.setProperty("standin.update.port", "0");
		File dir = Files.createTempDirectory("standin").toFile();
		server = new StandinServer(0, dir);
		server.start();
		config = new LocalConfig(new File(dir, "config.xml"), "Test");
		UUID uuid = UUID.randomUUID();
		ServerEngine[] self = new ServerEngine[1];
		Client client = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] { Client.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getLocalUserConfig":
						return config;
					case "getUuid":
						return uuid;
					case "getServerEngine":
						return self[0];
					default:
						return null;
					}
				});
		engine = new ServerEngine(client);
		self[0] = engine;
		engine.setTargetAddress("127.0.0.1", server.getPort());
		engine.startEngine();
		engine.waitForConnection(10000);
	}

	@After
	public void tearDown() throws Exception {
		engine.shutdownEngine(true);
		server.stop();
	}

	@Test
	public void connectsRemembersTheServerAndLooksUpEmployees() throws Exception {
		assertEquals(true, engine.isOnline());
		assertEquals("bravania", engine.getServerProperties().getProperty("db.database"));
		assertEquals(String.valueOf(server.getPort()), config.getProperty("comm.server.endpoint.serverPort"));
		assertEquals(2, engine.callGetFirmen().size());

		List<EmployeeDto> employees = engine.getCompanyEmployee(1);
		assertEquals(2, employees.size());
		EmployeeDto erika = engine.getEmployeeById(2);
		assertEquals("Erika Beispiel", erika.getFullName());
		assertSame("aus der Firmenliste zwischengespeichert", employees.get(1), erika);
		EmployeeDto karl = engine.getEmployeeById(3);
		assertNotNull(karl);
		assertEquals(2, karl.getCompanyCode());
	}

	/** FORDSERVICE checkClaimsForVin without display: the open service actions of a VIN, none, or a refused VIN. */
	@Test
	public void fordServiceActionsOfAVin() throws Exception {
		KFZUser user = new KFZUser("MM", "GEHEIM", 1);
		FordMessages.FSA[] found = FordFSA.checkClaimsForVin(engine, user, "WF0XXXGCDX1234567", 4711, 0, false);
		assertEquals(1, found.length);
		assertEquals("19S01", found[0].getCode());
		assertEquals(0, FordFSA.checkClaimsForVin(engine, user, "WF0XXXGCDX0000000", 4711, 0, false).length);
		assertNull(FordFSA.checkClaimsForVin(engine, user, "WF0-KURZ", 4711, 0, false));
	}
}
