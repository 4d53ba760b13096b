/*
 * Runs a client engine from CommunicationManager against a StandinServer in the same process that
 * hosts EchoService. Each test starts the server, points the client at it, starts the engine and
 * polls until the state is ESTABLISHED, because the connection is set up in the background. The
 * tests cover service listing and calls, error codes that come back as exceptions without breaking
 * the connection, and reconnecting to a server restarted on the same port. tearDown stops both
 * after each test.
 */
package de.pridanex.api.comm.endpoint.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.bravania.stubs.server.StandinServer;
import de.bravania.stubs.server.StandinService;
import de.pridanex.api.comm.CommunicationManager;
import de.pridanex.api.comm.endpoint.ConnectionState;
import de.pridanex.api.comm.endpoint.RemoteException;
import de.pridanex.api.comm.endpoint.RemoteService;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.api.comm.endpoint.service.protocolCore.message.ProtocolCoreMessages.GetEngineTypeNameResponse;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DefaultClientCommEngineTest {

	/** Test service: 1 echoes the name reversed, 2 fails with code 4711, 3 fails with a RuntimeException. */
	static class EchoService extends StandinService {
		EchoService() {
			super("EchoService");
			// Method 1 returns the request's name reversed, so abc comes back as cba.
			method(1, "echo", "", GetEngineTypeNameResponse::parseFrom, (session, req) -> GetEngineTypeNameResponse.newBuilder()
					.setEngineTypeName(new StringBuilder(req.getEngineTypeName()).reverse().toString()).build());
			method(2, "fail", "", GetEngineTypeNameResponse::parseFrom, (session, req) -> {
				// The code and text of a ServiceException reach the client unchanged.
				throw new ServiceException(4711, "kaputt: " + req.getEngineTypeName());
			});
			method(3, "crash", "", GetEngineTypeNameResponse::parseFrom, (session, req) -> {
				// Any other exception reaches the client as a RemoteException with code 100, not
				// as a ServiceException.
				throw new IllegalStateException("crash");
			});
		}
	}

	private File dataDir;
	private StandinServer server;
	private ClientCommEngine client;

	@Before
	public void setUp() throws Exception {
		// Set in setUp so it is in place before any server in the test starts.
		System.setProperty("standin.update.port", "0"); // the stand-in's update listener on a free port
		dataDir = Files.createTempDirectory("standin").toFile();
	}

	@After
	public void tearDown() {
		// Either may still be null when a test fails before creating it.
		if (client != null) client.stopEngine();
		if (server != null) server.stop();
	}

	private StandinServer startServer(int port) throws Exception {
		StandinServer s = new StandinServer(port, dataDir);
		s.addService(new EchoService());
		s.start();
		return s;
	}

	/**
	 * Polls every 20 ms until the state is reached or the time is up, then asserts, so a timeout
	 * fails showing the last state seen.
	 */
	static void awaitState(ClientCommEngine client, ConnectionState state, long millis) throws InterruptedException {
		long until = System.currentTimeMillis() + millis;
		while (client.getConnectionState() != state && System.currentTimeMillis() < until) {
			Thread.sleep(20);
		}
		assertEquals(state, client.getConnectionState());
	}

	@Test
	public void connectsListsServicesAndCallsOne() throws Exception {
		server = startServer(0);
		client = CommunicationManager.createClientCommEngine("DMSClient");
		client.setTargetAddress("127.0.0.1", server.getPort());
		client.startEngine();
		awaitState(client, ConnectionState.ESTABLISHED, 10000);

		// Engine type names are exchanged on connect: the client learns the server's, and the
		// server session keeps DMSClient.
		assertEquals(StandinServer.ENGINE_TYPE_NAME, client.getRemoteEngineTypeName());
		boolean listed = false;
		for (RemoteService service : client.getRemoteServices()) {
			listed |= "EchoService".equals(service.getServiceName());
		}
		assertTrue(listed);
		// Calls go by service name and method number; request and answer are raw protobuf bytes.
		byte[] answer = client.callRemoteMethod("EchoService", (short) 1,
				GetEngineTypeNameResponse.newBuilder().setEngineTypeName("abc").build().toByteArray());
		assertEquals("cba", GetEngineTypeNameResponse.parseFrom(answer).getEngineTypeName());
		assertEquals("DMSClient", server.getSessions().get(0).getRemoteEngineTypeName());
	}

	@Test
	public void errorsComeBackWithTheirCodes() throws Exception {
		server = startServer(0);
		client = CommunicationManager.createClientCommEngine("DMSClient");
		client.setTargetAddress("127.0.0.1", server.getPort());
		client.startEngine();
		awaitState(client, ConnectionState.ESTABLISHED, 10000);
		byte[] request = GetEngineTypeNameResponse.newBuilder().setEngineTypeName("x").build().toByteArray();

		try {
			client.callRemoteMethod("EchoService", (short) 2, request);
			fail();
		} catch (ServiceException e) {
			assertEquals(4711, e.getCode());
			assertEquals("kaputt: x", e.getMessage());
		}
		try {
			client.callRemoteMethod("EchoService", (short) 3, request);
			fail();
		} catch (ServiceException e) {
			fail("a crash is no ServiceException");
		} catch (RemoteException e) {
			// The crash in method 3 comes back as code 100.
			assertEquals(100, e.getCode());
		}
		try {
			client.callRemoteMethod("NoSuchService", (short) 1, request);
			fail();
		} catch (ServiceException e) {
			fail("an unknown service is no ServiceException");
		} catch (RemoteException e) {
			// An unknown service comes back as code 10.
			assertEquals(10, e.getCode());
		}
		// the connection survives all three
		assertEquals(ConnectionState.ESTABLISHED, client.getConnectionState());
	}

	@Test
	public void reconnectsAfterServerRestart() throws Exception {
		int port;
		// The probe socket finds a free port and is closed again, so the server can be started
		// twice on the same known port.
		try (ServerSocket probe = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		server = startServer(port);
		client = CommunicationManager.createClientCommEngine("DMSClient");
		client.setTargetAddress("127.0.0.1", port);
		client.startEngine();
		awaitState(client, ConnectionState.ESTABLISHED, 10000);

		server.stop();
		long until = System.currentTimeMillis() + 5000;
		// Waits up to 5 s for the client to notice the lost connection.
		while (client.getConnectionState() == ConnectionState.ESTABLISHED && System.currentTimeMillis() < until) {
			Thread.sleep(20);
		}
		assertFalse(client.getConnectionState() == ConnectionState.ESTABLISHED);

		server = startServer(port);
		// The longer wait leaves room for the client's own reconnect attempts.
		awaitState(client, ConnectionState.ESTABLISHED, 40000);
		byte[] answer = client.callRemoteMethod("EchoService", (short) 1,
				GetEngineTypeNameResponse.newBuilder().setEngineTypeName("neu").build().toByteArray());
		// A call after reconnecting is answered by the new server.
		assertEquals("uen", GetEngineTypeNameResponse.parseFrom(answer).getEngineTypeName());
	}
}
