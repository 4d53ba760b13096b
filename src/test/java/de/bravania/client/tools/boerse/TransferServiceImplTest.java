/*
 * Sends the mobile, modix and net-connection transfers through TransferServiceImpl and a
 * GenericServiceProxy over a logged-in comm engine. It then reads the JSON files the StandinServer
 * writes under boerse/ to check what arrived. The proxy Client answers null to every call, so the
 * service gets by with the comm engine and the login session. A last call with a null session must
 * be refused.
 */
package de.bravania.client.tools.boerse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import de.bravania.client.Client;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.service.GenericServiceProxy;
import de.bravania.client.server.stubs.DMSServiceStub;
import de.bravania.stubs.server.StandinServer;
import de.pridanex.api.comm.CommunicationManager;
import de.pridanex.api.comm.endpoint.ConnectionState;
import de.pridanex.api.comm.endpoint.client.ClientCommEngine;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The three Boerse transfers reach the server stand-in's targets, which record them. */
public class TransferServiceImplTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StandinServer server;
	private ClientCommEngine commEngine;

	@After
	public void tearDown() {
		if (commEngine != null) commEngine.stopEngine();
		if (server != null) server.stop();
	}

	@Test
	public void transfersAreRecordedForTheLoggedInUserAndRefusedWithoutLogin() throws Exception {
		File standin = tmp.newFolder("standin");
		server = new StandinServer(0, standin);
		server.start();
		commEngine = CommunicationManager.createClientCommEngine("DMSClient");
		commEngine.setTargetAddress("127.0.0.1", server.getPort());
		commEngine.startEngine();
		long until = System.currentTimeMillis() + 10000;
		// Waits up to 10 seconds with no assert; a connection that is not up surfaces as a failure
		// in connect.
		while (commEngine.getConnectionState() != ConnectionState.ESTABLISHED && System.currentTimeMillis() < until)
			Thread.sleep(20);
		DMSServiceStub stub = new DMSServiceStub(commEngine);
		Properties props = new Properties();
		props.setProperty("uuid", UUID.randomUUID().toString());
		props.setProperty("hostname", "test-host");
		stub.connect(props);
		// The login comes first because every transfer call passes the LoginSession.
		LoginSession login = stub.login("MM", "geheim", stub.getFirmen().get(0), 2, null, 0).getLoginSession();
		Client client = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] { Client.class },
				(proxy, method, args) -> null);
		TransferService service = new TransferServiceImpl(client, new GenericServiceProxy(client, commEngine));

		// The first flag appears as withPictures = true in the recorded request.
		service.mobileTransfer(login, "haendler1", "pw", true, false);
		service.modixTransfer(login, "haendler2", "pw", true);
		service.netConnectionMarkForTransfer(login);

		JSONObject mobile = read(standin, "mobile").getJSONArray("requests").getJSONObject(0);
		assertEquals("haendler1", mobile.getString("username"));
		assertEquals(true, mobile.getBoolean("withPictures"));
		// The server records the user name but not the password.
		assertFalse("das Passwort wird nicht abgelegt", mobile.has("password"));
		assertEquals(true, read(standin, "modix").getJSONArray("requests").getJSONObject(0).getBoolean("keepFiles"));
		JSONArray marks = read(standin, "netconnection").getJSONArray("marks");
		// The mark carries company 1, the company of the logged-in session.
		assertEquals(1, marks.getJSONObject(0).getInt("company"));

		try {
			// Without a session the server refuses, and the service reports this as
			// TransferException.
			service.netConnectionMarkForTransfer(null);
			fail("ohne Anmeldung muss der Server ablehnen");
		} catch (TransferException expected) {
		}
	}

	/**
	 * Reads boerse/<name>.json from the server folder as UTF-8.
	 */
	private static JSONObject read(File standin, String boerse) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(standin, "boerse/" + boerse + ".json").toPath()), StandardCharsets.UTF_8));
	}
}
