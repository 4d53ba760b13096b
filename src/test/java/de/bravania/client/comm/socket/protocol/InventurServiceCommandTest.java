/*
 * Runs a logged-in client session against a StandinServer and sends controller-socket commands to
 * it. The @Before method builds the pieces by hand: a proxy Client that hands out the config,
 * environment, ServerEngine and SocketControllerEngine. It logs in as MM through the ServerEngine
 * and registers the resulting MainDMSSession by id, so that socket commands naming it find it. The
 * tests send each command on its own connection and compare the one-line reply. The last test
 * watches the AWT frame list for the window that a pushed message opens.
 */
package de.bravania.client.comm.socket.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.bravania.client.Client;
import de.bravania.client.ClientMessageReceiver;
import de.bravania.client.CobolEnvironmentType;
import de.bravania.client.LocalConfig;
import de.bravania.client.comm.socket.SocketControllerEngine;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.session.MainDMSSession;
import de.bravania.client.server.ServerEngine;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.stubs.server.StandinServer;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs of a logged-in session against the server stand-in: INVENTURSERVICE and GENERIC FORD::OWS over the controller
 * socket, and a push of the server to the client's core.
 */
public class InventurServiceCommandTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StandinServer server;
	private ServerEngine engine;
	private SocketControllerEngine controller;
	private String session;

	@After
	public void tearDown() throws Exception {
		if (controller != null) controller.shutdownEngine();
		if (engine != null) engine.shutdownEngine(true);
		if (server != null) server.stop();
	}

	/** one command on its own connection, as a COBOL program sends it; returns the answer */
	private String send(String command) throws Exception {
		// Each command gets a new connection: greeting +OK, one line out, one reply, then +GOODBYE
		// before the socket closes.
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), controller.getLocalPort())) {
			socket.setSoTimeout(20000);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
			assertEquals("+OK", in.readLine());
			out.write(command + "\r\n");
			out.flush();
			String reply = in.readLine();
			assertEquals("+GOODBYE", in.readLine());
			return reply;
		}
	}

	private String inventur(String method, String more) throws Exception {
		// Every inventory command carries the session id and the same year 2026, number 1 and
		// manufacturer VW, so all calls address one inventory; more appends extra options.
		return send("INVENTURSERVICE " + session + " " + method + " --jahr 2026 --lfdnr 1 --hersteller VW" + more);
	}

	@SuppressWarnings("unchecked")
	@Before
	public void startClientAndLogin() throws Exception {
		server = new StandinServer(0, tmp.newFolder("standin"));
		server.start();
		LocalConfig config = new LocalConfig(tmp.newFile("MM.xml"), "Test");
		DMSEnvironment env = new DMSEnvironment(CobolEnvironmentType.ISCobol, tmp.newFolder("dms"), tmp.newFile("MM.properties"));
		UUID uuid = UUID.randomUUID();
		// The lambda below cannot assign a local variable, so the receiver goes into a one-slot
		// array that is filled once the client proxy exists. engine and controller are fields read
		// at call time, so they too can be set later.
		ClientMessageReceiver[] core = new ClientMessageReceiver[1]; // one receiver for the client, as ClientImpl has it
		Client client = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] { Client.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getLocalUserConfig": return config;
					case "getUuid": return uuid;
					case "getServerEngine": return engine;
					case "getDMSEnvironment": return env;
					case "getControllerEngine": return controller;
					// args[1] is the GenericRequest; the receiver gets null in place of the first
					// argument.
					case "genericMessageReceived": return core[0].genericMessageReceived(null, (GenericRequest) args[1]);
					default: return null;
					}
				});
		core[0] = new ClientMessageReceiver(client);
		env.setClient(client);
		env.startEngine(); // legt den DMSSessionContext an
		controller = new SocketControllerEngine(client, new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
		controller.startEngine();
		engine = new ServerEngine(client);
		engine.setTargetAddress("127.0.0.1", server.getPort());
		engine.startEngine();
		engine.waitForConnection(10000);
		// Logs in with company 1 and the main menu's application uid, then wraps the result in a
		// MainDMSSession.
		MainDMSSession main = new MainDMSSession(client, env, engine.callLogin("MM", "GEHEIM", env.getCompany(1),
				DMSApplication.Hauptmenü.getUid(), UUID.randomUUID()));
		engine.removeServerConnectionListener(main);
		session = main.getSessionID().toString();
		// wie startNewMainSession, ohne Hauptmenü-Fenster
		Field sessions = env.getDmsSessionContext().getClass().getDeclaredField("mainDMSSessions");
		sessions.setAccessible(true);
		((Map<String, MainDMSSession>) sessions.get(env.getDmsSessionContext())).put(session, main);
	}

	@Test
	public void startExportCloseDeleteReopenFollowTheServersRules() throws Exception {
		// A random session id that is in no map yields No such session.
		assertEquals("-ERR No such session", send("INVENTURSERVICE " + UUID.randomUUID() + " start --jahr 2026 --lfdnr 1 --hersteller VW --name X"));
		// start without --name is answered as a missing parameter.
		assertEquals("-ERR Fehlender Parameter", inventur("start", ""));
		assertEquals("+OK", inventur("start", " --name Jahresinventur"));
		assertTrue(inventur("start", " --name Nochmal").startsWith("-ERR "));
		assertEquals("-WARN Die Inventur wurde noch nicht exportiert", inventur("close", ""));
		assertTrue(inventur("reopen", "").startsWith("-ERR ")); // nur eine abgeschlossene
		assertEquals("+OK", inventur("export", ""));
		assertEquals("-WARN Die Inventur wurde bereits exportiert", inventur("delete", ""));
		assertEquals("+OK", inventur("close", ""));
		assertEquals("+OK", inventur("reopen", ""));
		assertEquals("+OK", inventur("close", " --force"));
		assertEquals("+OK", inventur("delete", " --force"));
		assertTrue(inventur("export", "").startsWith("-ERR ")); // gelöscht
		// An unknown method name is echoed back in quotes.
		assertEquals("-ERR No such method 'zaehlen'", inventur("zaehlen", ""));
	}

	/** the client's FordOWS module forwards to the stand-in's Ford::OWS, which answers from its ford.json */
	@Test
	public void fordOwsAnswersForAHeldClaimOnly() throws Exception {
		// Claim 700123 is answered with its status, while 700999 is reported as not found.
		String ows = "GENERIC " + session + " FORD::OWS getClaimStatus --vin WF0XXXGCDX1234567 --auftragsNr 4711 --claimNr ";
		assertEquals("+OK GENEHMIGT", send(ows + "700123"));
		assertEquals("-ERR Claim 700999 nicht gefunden", send(ows + "700999"));
	}

	/** core/printJobProgress (status 1) pushed by the server to MM's client opens the print job progress window */
	@Test
	public void printJobProgressPushOpensTheProgressWindow() throws Exception {
		// org.json accepts the unquoted keys; status 1 is the value that opens the progress
		// window.
		JSONObject params = new JSONObject("{kuerzel:MM,id:1,automatik:false,nachverarbeitung:1,belegnummer:RE-1,belegart:1,drucktyp:3,status:1}");
		engine.getGenericService().sendMessageWithReturn(null, GenericRequest.build("core", "printJobProgress", params));
		Frame shown = null;
		// The frame list is polled every 20 ms, for up to 10 seconds, for a visible frame with
		// this title.
		for (long until = System.currentTimeMillis() + 10000; shown == null && System.currentTimeMillis() < until; Thread.sleep(20))
			shown = Arrays.stream(Frame.getFrames()).filter(f -> f.isVisible() && "Elektronische Rechnung".equals(f.getTitle())).findFirst().orElse(null);
		assertNotNull("kein Fortschrittsfenster", shown);

		// finished with a file that the TMP path does not hold: the job fails and its window (no close button yet) goes away
		params.put("status", 2).put("filename", "fehlt.pdf");
		Thread.sleep(500); // the receiver keeps the window for its id right after showing it
		engine.getGenericService().sendMessageWithReturn(null, GenericRequest.build("core", "printJobProgress", params));
		// The empty loop waits, for up to 10 seconds, until the frame is no longer displayable,
		// that is, disposed.
		for (long until = System.currentTimeMillis() + 10000; shown.isDisplayable() && System.currentTimeMillis() < until; Thread.sleep(20));
		assertFalse("Fortschrittsfenster bleibt offen", shown.isDisplayable());
	}
}
