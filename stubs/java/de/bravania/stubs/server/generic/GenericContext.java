/*
 * Part of the BRAVANIA server stand-in (see StandinServer and GenericTarget): what a generic target sees of the call
 * and the server.
 */
package de.bravania.stubs.server.generic;

import de.bravania.shared.ErrorCode;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.stubs.server.DMSService;
import de.bravania.stubs.server.DmsData;
import de.bravania.stubs.server.GenericService;
import de.bravania.stubs.server.LoginRecord;
import de.bravania.stubs.server.StandinServer;
import de.pridanex.api.comm.endpoint.ConnectionSession;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class GenericContext {

	private final GenericService service;
	private final ConnectionSession session;
	private final LoginRecord login;

	public GenericContext(GenericService service, ConnectionSession session, LoginRecord login) {
		this.service = service;
		this.session = session;
		this.login = login;
	}

	/** The client connection the request came from. */
	public ConnectionSession getSession() {
		return session;
	}

	/** The login named by the request's loginSessionId, or null. */
	public LoginRecord getLogin() {
		return login;
	}

	/** The login named by the request's loginSessionId; an error response if there is none. */
	public LoginRecord requireLogin() throws GenericException {
		if (login == null)
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "Keine gültige loginSessionId angegeben");
		return login;
	}

	/** All current logins (of all connected clients). */
	public List<LoginRecord> getLogins() {
		return dms().getLogins();
	}

	/** The companies and employees of the stand-in's data file. */
	public DmsData getData() {
		return dms().getData();
	}

	public StandinServer getServer() {
		return service.getServer();
	}

	public File getDataDir() {
		return service.getServer().getDataDir();
	}

	private DMSService dms() {
		return service.getServer().getService(DMSService.class);
	}

	/**
	 * Sends target/method to the client on the given connection and waits for its answer.
	 *
	 * @return the client's response object (empty if it answered without one)
	 */
	public JSONObject push(ConnectionSession client, String target, String method, JSONObject params)
			throws GenericException {
		return service.push(client, GenericRequest.build(target, method, params == null ? new JSONObject() : params));
	}

	/** Sends target/method to the client on the given connection without waiting for an answer. */
	public void pushAsync(ConnectionSession client, String target, String method, JSONObject params) {
		service.pushAsync(client, GenericRequest.build(target, method, params == null ? new JSONObject() : params));
	}
}
