package de.bravania.client.comm.socket.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.bravania.client.Client;
import de.bravania.client.CobolEnvironmentType;
import de.bravania.client.LocalConfig;
import de.bravania.client.comm.socket.SocketControllerEngine;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.session.MainDMSSession;
import de.bravania.client.server.ServerEngine;
import de.bravania.stubs.server.StandinServer;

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
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** INVENTURSERVICE over the controller socket, for a logged-in session, against the server stand-in's InventurService. */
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
		return send("INVENTURSERVICE " + session + " " + method + " --jahr 2026 --lfdnr 1 --hersteller VW" + more);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void startExportCloseDeleteReopenFollowTheServersRules() throws Exception {
		server = new StandinServer(0, tmp.newFolder("standin"));
		server.start();
		LocalConfig config = new LocalConfig(tmp.newFile("MM.xml"), "Test");
		DMSEnvironment env = new DMSEnvironment(CobolEnvironmentType.ISCobol, tmp.newFolder("dms"), tmp.newFile("MM.properties"));
		UUID uuid = UUID.randomUUID();
		Client client = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] { Client.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getLocalUserConfig": return config;
					case "getUuid": return uuid;
					case "getServerEngine": return engine;
					case "getDMSEnvironment": return env;
					case "getControllerEngine": return controller;
					default: return null;
					}
				});
		env.setClient(client);
		env.startEngine(); // legt den DMSSessionContext an
		controller = new SocketControllerEngine(client, new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
		controller.startEngine();
		engine = new ServerEngine(client);
		engine.setTargetAddress("127.0.0.1", server.getPort());
		engine.startEngine();
		engine.waitForConnection(10000);
		MainDMSSession main = new MainDMSSession(client, env, engine.callLogin("MM", "GEHEIM", env.getCompany(1),
				DMSApplication.Hauptmenü.getUid(), UUID.randomUUID()));
		engine.removeServerConnectionListener(main);
		session = main.getSessionID().toString();
		// wie startNewMainSession, ohne Hauptmenü-Fenster
		Field sessions = env.getDmsSessionContext().getClass().getDeclaredField("mainDMSSessions");
		sessions.setAccessible(true);
		((Map<String, MainDMSSession>) sessions.get(env.getDmsSessionContext())).put(session, main);

		assertEquals("-ERR No such session", send("INVENTURSERVICE " + UUID.randomUUID() + " start --jahr 2026 --lfdnr 1 --hersteller VW --name X"));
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
		assertEquals("-ERR No such method 'zaehlen'", inventur("zaehlen", ""));
	}
}
