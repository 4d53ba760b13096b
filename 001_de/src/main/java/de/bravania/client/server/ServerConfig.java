/*
 * Stores per-user, per-module settings on the server by turning each read, write and delete of the
 * string-based config base class into a remote DMSService call carrying a ClientPropertyRequest.
 * request builds the shared request from the module, the key, an optional login session id and the
 * user data. call checks the connection before sending. Failures are logged and swallowed, so a
 * failed read looks the same as a missing setting.
 */
package de.bravania.client.server;

import com.google.protobuf.InvalidProtocolBufferException;

import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.beans.user.User;
import de.bravania.shared.communication.service.server.DMSServiceMessages.ClientPropertyRequest;
import de.bravania.shared.communication.service.server.DMSServiceMessages.ClientPropertyResponse;
import de.bravania.shared.communication.service.server.DMSServiceStatics;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.ConnectionState;
import de.pridanex.api.comm.endpoint.RemoteException;
import de.renvofen.commons.config.AbstractStringBasedConfig;

import org.apache.log4j.Logger;

/**
 * Einstellungen eines Benutzers (je Modul), die der Server speichert: DMSService 7 (lesen), 8 (schreiben), 9
 * (löschen). Ohne Verbindung liefert das Lesen null und Änderungen gehen verloren (mit Log-Eintrag).
 */
public class ServerConfig extends AbstractStringBasedConfig {

	private static final Logger logger = Logger.getLogger(ServerConfig.class);

	private final ConnectionSession session;
	private final User user;
	private final LoginSession loginSession;
	private final String module;

	public ServerConfig(ConnectionSession session, User user, String module) {
		this(session, user, null, module);
	}

	public ServerConfig(ConnectionSession session, LoginSession loginSession, String module) {
		// Takes the user from the login session, so loginSession must not be null here.
		this(session, loginSession.getUser(), loginSession, module);
	}

	private ServerConfig(ConnectionSession session, User user, LoginSession loginSession, String module) {
		this.session = session;
		this.user = user;
		this.loginSession = loginSession;
		// A null module becomes "", so request can always hand the protobuf builder a non-null
		// module.
		this.module = module == null ? "" : module;
	}

	public String getModule() {
		return module;
	}

	private ClientPropertyRequest.Builder request(String key) {
		ClientPropertyRequest.Builder b = ClientPropertyRequest.newBuilder().setModule(module).setKey(key);
		// The login session id is sent only when the instance was built from a LoginSession.
		if (loginSession != null)
			b.setLoginSessionId(loginSession.getSessionId());
		if (user != null) {
			b.setUsername(user.getKuerzel());
			// The company code is sent only for a KFZUser; every other user sends -1.
			b.setFirma(user instanceof KFZUser ? ((KFZUser) user).getFirma().getCompanyCode() : -1);
		}
		return b;
	}

	private byte[] call(short method, ClientPropertyRequest request) throws RemoteException, InterruptedException {
		// Fails fast with a RemoteException when offline; the property methods catch it and log
		// it.
		if (session.getConnectionState() != ConnectionState.ESTABLISHED)
			throw new RemoteException("Not connected");
		return session.callRemoteMethod(DMSServiceStatics.Service_Name, method, request.toByteArray());
	}

	@Override
	protected String getProperty(String key) {
		try {
			ClientPropertyResponse response = ClientPropertyResponse
					.parseFrom(call(DMSServiceStatics.Method_GetClientProperty, request(key).build()));
			// An absent value maps to null, which callers cannot tell apart from a failed read.
			return response.hasValue() ? response.getValue() : null;
		} catch (RemoteException | InterruptedException | InvalidProtocolBufferException e) {
			logger.error("Die Einstellung '" + key + "' (Modul '" + module + "') konnte nicht gelesen werden", e);
			return null;
		}
	}

	@Override
	protected String setProperty(String key, String value) {
		// A null value means removal and is routed to deleteProperty.
		if (value == null)
			return deleteProperty(key);
		try {
			// The reply is not read; only a thrown exception counts as failure.
			call(DMSServiceStatics.Method_SetClientProperty, request(key).setValue(value).build());
		} catch (RemoteException | InterruptedException e) {
			logger.error("Die Einstellung '" + key + "' (Modul '" + module + "') konnte nicht gespeichert werden", e);
		}
		// Returns null on both paths, so no previous value is ever reported.
		return null;
	}

	@Override
	protected String deleteProperty(String key) {
		try {
			call(DMSServiceStatics.Method_DeleteClientProperty, request(key).build());
		} catch (RemoteException | InterruptedException e) {
			logger.error("Die Einstellung '" + key + "' (Modul '" + module + "') konnte nicht gelöscht werden", e);
		}
		return null;
	}
}
