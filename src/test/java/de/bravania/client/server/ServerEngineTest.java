/*
 * Runs a real ServerEngine and DatabaseEngine against a StandinServer on a free port in a temp
 * folder. A proxy Client serves the config, a random UUID and the engine itself. setUp starts the
 * database engine before the server engine connects, then blocks up to 10 seconds in
 * waitForConnection. The tests cover connection properties, company and employee look-ups with
 * caching, the database pool, and the checkClaimsForVin call with and without its hit-list window.
 * tearDown stops both engines, then the server.
 */
package de.bravania.client.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.bravania.client.Client;
import de.bravania.client.LocalConfig;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.db.DatabaseEngine;
import de.bravania.client.dms.tools.ford.FordFSA;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.service.manufacturer.ford.proto.FordMessages;
import de.bravania.stubs.server.StandinServer;

import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * ServerEngine against the server stand-in: connect (db.* settings) with the DatabaseEngine's pool, companies, employee
 * look-ups of core.
 */
public class ServerEngineTest {

	private StandinServer server;
	private ServerEngine engine;
	private DatabaseEngine database;
	private LocalConfig config;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the update listener take any free port, so runs do not clash on a fixed
		// port.
		System.setProperty("standin.update.port", "0");
		File dir = Files.createTempDirectory("standin").toFile();
		server = new StandinServer(0, dir);
		server.start();
		config = new LocalConfig(new File(dir, "config.xml"), "Test");
		UUID uuid = UUID.randomUUID();
		// The array lets the proxy hand out the engine, which can only be built after the proxy
		// exists.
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
		database = new DatabaseEngine(client);
		database.startEngine();
		// The target must be set before startEngine; getPort returns the port actually bound,
		// since 0 was passed to the constructor.
		engine.setTargetAddress("127.0.0.1", server.getPort());
		engine.startEngine();
		engine.waitForConnection(10000);
	}

	@After
	public void tearDown() throws Exception {
		engine.shutdownEngine(true);
		database.shutdownEngine(true);
		server.stop();
	}

	@Test
	public void connectsRemembersTheServerAndLooksUpEmployees() throws Exception {
		assertEquals(true, engine.isOnline());
		assertEquals("bravania", engine.getServerProperties().getProperty("db.database"));
		// Connecting stores the server's port in the local config.
		assertEquals(String.valueOf(server.getPort()), config.getProperty("comm.server.endpoint.serverPort"));
		assertEquals(2, engine.callGetFirmen().size());

		List<EmployeeDto> employees = engine.getCompanyEmployee(1);
		assertEquals(4, employees.size());
		EmployeeDto erika = engine.getEmployeeById(2);
		assertEquals("Erika Beispiel", erika.getFullName());
		// assertSame shows getEmployeeById(2) returns the very object already loaded by
		// getCompanyEmployee(1), where it sits at index 1.
		assertSame("aus der Firmenliste zwischengespeichert", employees.get(1), erika);
		// Employee 3 belongs to company 2 and was not in the list just loaded, so it must come
		// from its own look-up.
		EmployeeDto karl = engine.getEmployeeById(3);
		assertNotNull(karl);
		assertEquals(2, karl.getCompanyCode());
	}

	/** The Proxool pool that DatabaseEngine sets up from the Connect answer, as ClientImpl starts it (skipped without PostgreSQL). */
	@Test
	public void databasePoolConnectsToTheServersDatabase() throws Exception {
		// A direct JDBC probe with fixed credentials; if it fails, the test is skipped rather than
		// failed.
		try (Connection direct = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/bravania", "bravania", "bravania")) {
		} catch (SQLException e) {
			Assume.assumeNoException("keine PostgreSQL", e);
		}
		Connection c = null;
		// The pool may not be ready right after connecting: up to 51 tries (i from 0 to 50), 100
		// ms apart, about 5 seconds; the last SQLException is rethrown.
		for (int i = 0; c == null; i++) {
			try {
				c = database.getConnection(true);
			} catch (SQLException e) {
				if (i == 50)
					throw e;
				Thread.sleep(100);
			}
		}
		try (ResultSet rs = c.createStatement().executeQuery("SELECT current_database()")) {
			rs.next();
			assertEquals("bravania", rs.getString(1));
		} finally {
			// closeResources runs in finally, so the connection is handed back even when the
			// assert fails.
			database.closeResources(c);
		}
	}

	/** FORDSERVICE checkClaimsForVin without display: the open service actions of a VIN, none, or a refused VIN. */
	@Test
	public void fordServiceActionsOfAVin() throws Exception {
		KFZUser user = new KFZUser("MM", "GEHEIM", 1);
		// A display flag of 0 opens no window. A VIN with one open action yields a one-element
		// array, a VIN with none yields an empty array.
		FordMessages.FSA[] found = FordFSA.checkClaimsForVin(engine, user, "WF0XXXGCDX1234567", 4711, 0, false);
		assertEquals(1, found.length);
		assertEquals("19S01", found[0].getCode());
		assertEquals(0, FordFSA.checkClaimsForVin(engine, user, "WF0XXXGCDX0000000", 4711, 0, false).length);
		// A malformed VIN yields null, not an empty array and not an exception.
		assertNull(FordFSA.checkClaimsForVin(engine, user, "WF0-KURZ", 4711, 0, false));
	}

	/** FORDSERVICE with the hit list: the window lists the action with its two letter buttons. */
	@Test
	public void fordServiceHitListOpensWithItsLetterButtons() throws Exception {
		// DISPLAY_HITS opens the result window; the loop then looks among all frames for a visible
		// one with the expected title.
		FordFSA.checkClaimsForVin(engine, new KFZUser("MM", "GEHEIM", 1), "WF0XXXGCDX1234567", 4711, FordFSA.DISPLAY_HITS, false);
		for (Frame frame : Frame.getFrames()) {
			if (frame.isVisible() && "Abfrage Ford Serviceaktionen".equals(frame.getTitle())) {
				String html = editorText(frame);
				// The window is disposed before the asserts, so a failing assert leaves no frame
				// open for later tests.
				SwingUtilities.invokeAndWait(frame::dispose);
				assertTrue(html, html.contains("type:1,code:19S01") && html.contains("haendleranschreiben.png"));
				assertTrue(html, html.contains("type:2,code:19S01") && html.contains("kundenanschreiben.png"));
				return;
			}
		}
		throw new AssertionError("keine Trefferliste");
	}

	/**
	 * Depth-first search that returns the text of the first JEditorPane in the tree, or null.
	 */
	private static String editorText(Container container) {
		for (java.awt.Component c : container.getComponents()) {
			String text = c instanceof JEditorPane ? ((JEditorPane) c).getText()
					: c instanceof Container ? editorText((Container) c) : null;
			if (text != null)
				return text;
		}
		return null;
	}
}
