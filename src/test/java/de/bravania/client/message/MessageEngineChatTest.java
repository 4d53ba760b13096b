/*
 * Runs two complete client stacks in one JVM against one StandinServer and sends chat messages
 * between them. Each User builds a LocalConfig and DMSEnvironment in the temporary folder and a
 * dynamic proxy as Client. It adds a ServerEngine connected to the server, a MessageEngine, and a
 * MainDMSSession built from the login result. dmsSessionStarted announces a user's session to its
 * MessageEngine. The test calls it for the receiver only after the first message was sent, then
 * sends the reply with both sessions live. Each time it waits for exactly one unread message.
 * tearDown shuts down engines, server and controller sockets, then disposes all windows.
 */
package de.bravania.client.message;

import static org.junit.Assert.assertEquals;

import de.bravania.client.Client;
import de.bravania.client.CobolEnvironmentType;
import de.bravania.client.LocalConfig;
import de.bravania.client.comm.socket.SocketControllerEngine;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.session.MainDMSSession;
import de.bravania.client.server.ServerEngine;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.dto.message.MessageDto;
import de.bravania.stubs.server.StandinServer;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.IntSupplier;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Chat between two logged-in users of company 1 through their MessageEngines and the server stand-in's relay. */
public class MessageEngineChatTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StandinServer server;
	/**
	 * Collected so tearDown can shut down every engine and close every controller socket, even
	 * when a test fails halfway through building a User.
	 */
	private final List<ServerEngine> engines = new ArrayList<ServerEngine>();
	private final List<ServerSocket> sockets = new ArrayList<ServerSocket>();

	/** one workstation: its client, logged in as {@code kuerzel}, with the main session not yet announced */
	private class User {
		/**
		 * messages is read by the proxy handler at call time, so generic requests can only reach
		 * it once the MessageEngine has been assigned.
		 */
		MessageEngine messages;
		DMSEnvironment env;
		MainDMSSession session;

		User(String kuerzel, String password) throws Exception {
			LocalConfig config = new LocalConfig(tmp.newFile(kuerzel + ".xml"), "Test");
			config.setBoolean("message.docklet.start.minimized", true);
			config.setBoolean("message.events.new-message.auto-open", false);
			config.setBoolean("message.events.new-message.notify", false);
			File base = tmp.newFolder(kuerzel);
			env = new DMSEnvironment(CobolEnvironmentType.ISCobol, base, tmp.newFile(kuerzel + ".properties"));
			UUID uuid = UUID.randomUUID();
			// One-element arrays let the handler return the engines created after the proxy, since
			// a lambda can capture only effectively final locals.
			ServerEngine[] engine = new ServerEngine[1];
			ServerSocket controllerSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			sockets.add(controllerSocket);
			SocketControllerEngine[] controller = new SocketControllerEngine[1];
			Client client = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] { Client.class },
					(proxy, method, args) -> {
						// Only the calls these engines are known to use are answered; every other
						// method, void ones included, gets null.
						switch (method.getName()) {
						case "getLocalUserConfig": return config;
						case "getUuid": return uuid;
						case "getServerEngine": return engine[0];
						case "getDMSEnvironment": return env;
						case "getControllerEngine": return controller[0];
						case "genericMessageReceived":
							// Generic requests whose target is message go to this user's
							// MessageEngine; the request is the handler's second argument.
							return "message".equals(((GenericRequest) args[1]).getTarget()) ? messages.genericMessageReceived(null, (GenericRequest) args[1]) : null;
						default: return null;
						}
					});
			env.setClient(client);
			controller[0] = new SocketControllerEngine(client, controllerSocket); // nur für den Port im Login
			engine[0] = new ServerEngine(client);
			engines.add(engine[0]);
			// The server's port was chosen when it started, so it is read from the server.
			// waitForConnection(10000) makes sure the connection exists before callLogin is sent.
			engine[0].setTargetAddress("127.0.0.1", server.getPort());
			engine[0].startEngine();
			engine[0].waitForConnection(10000);
			messages = new MessageEngine(client);
			// The login runs for company 1 as the Hauptmenü application with a fresh UUID, and its
			// result is what the main session is built from.
			session = new MainDMSSession(client, env, engine[0].callLogin(kuerzel, password, env.getCompany(1),
					DMSApplication.Hauptmenü.getUid(), UUID.randomUUID()));
			engine[0].removeServerConnectionListener(session); // ohne Hauptmenü-Fenster nichts anzuhalten
		}

		/**
		 * Finds another employee's contact in company 1 by employee id and fails the test if the
		 * MessageEngine does not list it.
		 */
		Contact contact(int employeeId) {
			for (Contact contact : messages.getContactsForCompany(env.getCompany(1)))
				if (contact.getMitarbeiter().getId() == employeeId) return contact;
			throw new AssertionError("kein Kontakt " + employeeId);
		}
	}

	@After
	public void tearDown() throws Exception {
		// Engines are shut down first, then the server, then the controller sockets; windows
		// opened by either client are disposed on the event dispatch thread.
		for (ServerEngine engine : engines)
			engine.shutdownEngine(true);
		if (server != null) server.stop();
		for (ServerSocket socket : sockets)
			socket.close();
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
	}

	private static void awaitOne(IntSupplier count) throws InterruptedException {
		// Polls every 20 ms for up to ten seconds until the count is non-zero, then requires
		// exactly 1, so a duplicate delivery fails as well as none.
		long until = System.currentTimeMillis() + 10000;
		while (count.getAsInt() == 0 && System.currentTimeMillis() < until)
			Thread.sleep(20);
		assertEquals(1, count.getAsInt());
	}

	@Test
	public void messagesReachTheOtherUserLiveOrWhenHeJoins() throws Exception {
		server = new StandinServer(0, tmp.newFolder("standin"));
		server.start();
		User max = new User("MM", "GEHEIM");
		User erika = new User("EB", "PASSWORT");
		// Only the sender's session is announced at first. The receiver's follows after the
		// message is sent, so the message must reach the receiver when it joins.
		max.messages.dmsSessionStarted(max.session);

		MessageDto chat = new MessageDto();
		chat.setOwner(2);
		chat.setSender(1);
		// The unread counters checked below show how each arrives: type 2 counts as a chat
		// message, and type 1 in the reply as a normal message.
		chat.setType(2);
		chat.setMessage("Kaffee?");
		max.messages.sendNormalMessage(max.contact(2), chat);
		erika.messages.dmsSessionStarted(erika.session);
		awaitOne(() -> erika.contact(1).getUnreadChatMessageCount());
		assertEquals("Kaffee?", erika.contact(1).releaseUnreadChatMessages().get(0).getMessage());

		MessageDto answer = new MessageDto();
		answer.setOwner(1);
		answer.setSender(2);
		answer.setType(1);
		answer.setMessage("Gleich!");
		// Both sessions are announced by now, so the reply travels while the receiver is already
		// connected.
		erika.messages.sendNormalMessage(erika.contact(1), answer);
		awaitOne(() -> max.contact(2).getUnreadNormalMessageCount());
		assertEquals("Gleich!", max.contact(2).releaseUnreadNormalMessages().get(0).getMessage());
	}
}
