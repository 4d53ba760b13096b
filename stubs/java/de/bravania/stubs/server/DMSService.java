/*
 * Part of the BRAVANIA server stand-in (see StandinServer): stands in for the server's "DMSService" (design.md 4.3,
 * ids in DMSServiceStatics): Connect/Reconnect (answering the db.* settings of the PostgreSQL on this machine, the
 * password encrypted with Crypter), GetFirmen, Login/Logout checked against the data file <data>/dms.json (DmsData),
 * ApplicationStart/Close, FileHandleOperations and the client properties of ServerConfig (7 get, 8 set, 9 delete;
 * stored in <data>/client-properties/).
 *
 * Database settings (system properties, else environment, else default): standin.db.port / PGPORT (5432),
 * standin.db.database / PGDATABASE (bravania), standin.db.user / PGUSER (bravania), standin.db.pass / PGPASSWORD
 * (bravania). The host is the client's own server address. On start the stand-in creates the tables of
 * /res/db/schema.sql there if it can reach the database (else it logs a warning and goes on).
 */
package de.bravania.stubs.server;

import de.bravania.shared.communication.service.server.DMSServiceMessages.ApplicationCloseRequest;
import de.bravania.shared.communication.service.server.DMSServiceMessages.ApplicationStartRequest;
import de.bravania.shared.communication.service.server.DMSServiceMessages.ApplicationStartRespose;
import de.bravania.shared.communication.service.server.DMSServiceMessages.ClientPropertyRequest;
import de.bravania.shared.communication.service.server.DMSServiceMessages.ClientPropertyResponse;
import de.bravania.shared.communication.service.server.DMSServiceMessages.ConnectRequest;
import de.bravania.shared.communication.service.server.DMSServiceMessages.ConnectResponse;
import de.bravania.shared.communication.service.server.DMSServiceMessages.FileHandleOperation;
import de.bravania.shared.communication.service.server.DMSServiceMessages.FileHandleOperationsRequest;
import de.bravania.shared.communication.service.server.DMSServiceMessages.GetFirmenRequest;
import de.bravania.shared.communication.service.server.DMSServiceMessages.GetFirmenResponse;
import de.bravania.shared.communication.service.server.DMSServiceMessages.KeyValue;
import de.bravania.shared.communication.service.server.DMSServiceMessages.LoginRequest;
import de.bravania.shared.communication.service.server.DMSServiceMessages.LoginResponse;
import de.bravania.shared.communication.service.server.DMSServiceMessages.LogoutUserRequest;
import de.bravania.shared.communication.service.server.DMSServiceMessages.ReconnectResponse;
import de.bravania.shared.communication.service.server.DMSServiceStatics;
import de.bravania.shared.utils.Crypter;
import de.bravania.shared.utils.CrypterException;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class DMSService extends StandinService implements DMSServiceStatics {

	private static final String ATTR_CLIENT = "dms.client";

	private DmsData data;
	private final Map<Integer, LoginRecord> logins = new ConcurrentHashMap<Integer, LoginRecord>();
	private final Set<String> knownClients = ConcurrentHashMap.newKeySet();
	private final AtomicInteger nextId = new AtomicInteger(1);
	private final Map<String, Properties> clientProperties = new HashMap<String, Properties>();

	public DMSService() {
		super(Service_Name);
		method(Method_GetFirmen, "getFirmen", "Liste der Firmen", GetFirmenRequest::parseFrom, (s, r) -> getFirmen());
		method(Method_LogoutUser, "logoutUser", "Abmelden", LogoutUserRequest::parseFrom, (s, r) -> logout(r));
		method(Method_GetClientProperty, "getClientProperty", "Einstellung lesen", ClientPropertyRequest::parseFrom,
				(s, r) -> getClientProperty(r));
		method(Method_SetClientProperty, "setClientProperty", "Einstellung schreiben", ClientPropertyRequest::parseFrom,
				(s, r) -> setClientProperty(r, true));
		method(Method_DeleteClientProperty, "deleteClientProperty", "Einstellung löschen",
				ClientPropertyRequest::parseFrom, (s, r) -> setClientProperty(r, false));
		method(Method_Connect, "connect", "Anmelden des Clients", ConnectRequest::parseFrom, this::connect);
		method(Method_Reconnect, "reconnect", "Wiederanmelden des Clients", ConnectRequest::parseFrom, this::reconnect);
		method(Method_ApplicationStart, "applicationStart", "Start einer Anwendung", ApplicationStartRequest::parseFrom,
				(s, r) -> applicationStart(r));
		method(Method_ApplicationClose, "applicationClose", "Ende einer Anwendung", ApplicationCloseRequest::parseFrom,
				(s, r) -> applicationClose(r));
		method(Method_Login, "login", "Anmelden eines Benutzers", LoginRequest::parseFrom, this::login);
		method(Method_FileHandleOperations, "fileHandleOperations", "Dateioperationen",
				FileHandleOperationsRequest::parseFrom, (s, r) -> fileHandleOperations(r));
	}

	@Override
	protected void init(StandinServer server) throws Exception {
		data = DmsData.load(server.getDataDir());
		createSchema();
	}

	public DmsData getData() {
		return data;
	}

	public List<LoginRecord> getLogins() {
		return new ArrayList<LoginRecord>(logins.values());
	}

	public LoginRecord getLogin(int loginSessionId) {
		return logins.get(loginSessionId);
	}

	// ---- database settings

	static String setting(String property, String env, String def) {
		String value = System.getProperty(property);
		if (value == null || value.isEmpty())
			value = System.getenv(env);
		return value == null || value.isEmpty() ? def : value;
	}

	static String dbPort() {
		return setting("standin.db.port", "PGPORT", "5432");
	}

	static String dbName() {
		return setting("standin.db.database", "PGDATABASE", "bravania");
	}

	static String dbUser() {
		return setting("standin.db.user", "PGUSER", "bravania");
	}

	static String dbPass() {
		return setting("standin.db.pass", "PGPASSWORD", "bravania");
	}

	private void createSchema() {
		String url = "jdbc:postgresql://127.0.0.1:" + dbPort() + "/" + dbName();
		try (InputStream in = DMSService.class.getResourceAsStream("/res/db/schema.sql")) {
			if (in == null) {
				logger.warn("/res/db/schema.sql nicht im Klassenpfad, Tabellen werden nicht angelegt");
				return;
			}
			String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
			try (Connection c = DriverManager.getConnection(url, dbUser(), dbPass()); Statement st = c.createStatement()) {
				for (String statement : sql.split(";")) {
					if (!statement.trim().isEmpty())
						st.execute(statement);
				}
			}
			logger.info("Datenbank " + url + " bereit");
		} catch (IOException | SQLException e) {
			logger.warn("Datenbank " + url + " nicht erreichbar (" + e.getMessage() + "); Tabellen nicht angelegt");
		}
	}

	// ---- connection

	private Properties params(ConnectRequest request) {
		Properties props = new Properties();
		for (KeyValue kv : request.getParamsList())
			props.setProperty(kv.getKey(), kv.getValue());
		return props;
	}

	private List<KeyValue> serverParams() throws ServiceException {
		List<KeyValue> list = new ArrayList<KeyValue>();
		list.add(kv("db.port", dbPort()));
		list.add(kv("db.database", dbName()));
		list.add(kv("db.user", dbUser()));
		try {
			list.add(kv("db.pass", Crypter.encrypt(dbPass())));
		} catch (CrypterException e) {
			throw new ServiceException(500, "Das Datenbankpasswort konnte nicht verschlüsselt werden: " + e.getMessage());
		}
		return list;
	}

	private static KeyValue kv(String key, String value) {
		return KeyValue.newBuilder().setKey(key).setValue(value).build();
	}

	private ConnectResponse connect(ConnectionSession session, ConnectRequest request) throws ServiceException {
		Properties props = params(request);
		session.setSessionAttribute(ATTR_CLIENT, props);
		String uuid = props.getProperty(ConnectionPropertyNames.CLIENT_UUID);
		if (uuid != null) {
			knownClients.add(uuid);
			// ein neuer Connect beginnt ohne Anmeldungen: alte des Clients verwerfen
			logins.values().removeIf(l -> uuid.equals(l.getClientUuid()));
		}
		return ConnectResponse.newBuilder().addAllParams(serverParams()).build();
	}

	private ReconnectResponse reconnect(ConnectionSession session, ConnectRequest request) throws ServiceException {
		Properties props = params(request);
		String uuid = props.getProperty(ConnectionPropertyNames.CLIENT_UUID);
		if (uuid == null || !knownClients.contains(uuid))
			throw new ServiceException(ERROR_UNKNOWN_LOGIN_SESSION_ID, "Der Client ist dem Server nicht bekannt");
		session.setSessionAttribute(ATTR_CLIENT, props);
		ReconnectResponse.Builder response = ReconnectResponse.newBuilder().addAllParams(serverParams());
		for (LoginRecord login : logins.values()) {
			if (uuid.equals(login.getClientUuid())) {
				login.setSession(session);
				response.addLoginSessionId(login.getLoginSessionId());
			}
		}
		return response.build();
	}

	private GetFirmenResponse getFirmen() {
		GetFirmenResponse.Builder response = GetFirmenResponse.newBuilder();
		for (int i = 0; i < data.getCompanies().length(); i++) {
			JSONObject c = data.getCompanies().getJSONObject(i);
			response.addFirmen(GetFirmenResponse.Firma.newBuilder().setFirmenNr(c.getInt("firmenNr"))
					.setBezeichnung(c.optString("bezeichnung")));
		}
		return response.build();
	}

	// ---- login

	/** Upper case like the client sends it (ß stays). */
	static String normalizePassword(String password) {
		char sz = '\u00df';
		return password.replace(sz, '\u9999').toUpperCase().replace('\u9999', sz);
	}

	private LoginResponse login(ConnectionSession session, LoginRequest request) throws ServiceException {
		Properties client = (Properties) session.getSessionAttribute(ATTR_CLIENT);
		if (client == null)
			throw new ServiceException(ERROR_UNKNOWN_OR_WRONG_UID, "Kein Connect erfolgt");
		int firma = request.hasFirma() ? request.getFirma() : -1;
		if (firma >= 0 && data.getCompany(firma) == null)
			throw new ServiceException(ERROR_AUTHENTICATION, "Unbekannte Firma " + firma);
		JSONObject employee = data.findLogin(request.getUsername(), firma);
		String password = employee == null ? null : employee.getJSONObject("login").optString("passwort", "");
		if (employee == null || employee.optBoolean("geloescht", false)
				|| !normalizePassword(password).equals(request.getPassword()))
			throw new ServiceException(ERROR_AUTHENTICATION, "Benutzername oder Passwort ist falsch");

		String uuid = client.getProperty(ConnectionPropertyNames.CLIENT_UUID, String.valueOf(session));
		Set<String> workstations = new HashSet<String>();
		for (LoginRecord l : logins.values())
			workstations.add(l.getClientUuid());
		int max = data.getJSON().optInt("maxWorkstations", Integer.MAX_VALUE);
		if (!workstations.contains(uuid) && workstations.size() >= max)
			throw new ServiceException(1565, "Die maximale Anzahl gleichzeitiger Arbeitsplätze (" + max + ") ist erreicht");

		LoginRecord login = new LoginRecord(nextId.getAndIncrement(), uuid, request.getUsername(), firma,
				request.getProgramUid(), employee, session);
		int applicationSessionId = nextId.getAndIncrement();
		login.getApplications().put(applicationSessionId,
				new LoginRecord.ApplicationRecord(applicationSessionId, request.getProgramUid()));
		logins.put(login.getLoginSessionId(), login);
		logger.info(login + " angemeldet von " + client.getProperty(ConnectionPropertyNames.CLIENT_HOSTNAME));

		LoginResponse.Builder response = LoginResponse.newBuilder().setUsername(employee.optString("name"))
				.setAdmin(employee.getJSONObject("login").optBoolean("admin", false))
				.setMitarbeiter(DmsData.withoutPassword(employee).toString())
				.setLoginSessionId(login.getLoginSessionId()).setApplicationSessionId(applicationSessionId);
		if (request.getProgramUid() == 1) {
			JSONObject infos = new JSONObject().put("dmsSessionId", request.getDmsSessionId())
					.put("nachtroutineState", data.getJSON().optString("nachtroutineState", "OK"))
					.put("formulareState", data.getJSON().optString("formulareState", "NotAvailable"))
					.put("moduleStates", data.getJSON().optJSONObject("moduleStates") == null ? new JSONObject()
							: data.getJSON().getJSONObject("moduleStates"));
			response.setLoginInfos(infos.toString());
		}
		return response.build();
	}

	private LoginRecord requireLogin(int loginSessionId) throws ServiceException {
		LoginRecord login = logins.get(loginSessionId);
		if (login == null)
			throw new ServiceException(ERROR_UNKNOWN_LOGIN_SESSION_ID, "Unbekannte LoginSession " + loginSessionId);
		return login;
	}

	private com.google.protobuf.Message logout(LogoutUserRequest request) throws ServiceException {
		LoginRecord login = requireLogin(request.getLoginSessionId());
		logins.remove(login.getLoginSessionId());
		logger.info(login + " abgemeldet");
		return null;
	}

	private ApplicationStartRespose applicationStart(ApplicationStartRequest request) throws ServiceException {
		LoginRecord login = requireLogin(request.getLoginSessionId());
		int id = nextId.getAndIncrement();
		login.getApplications().put(id, new LoginRecord.ApplicationRecord(id, request.getApplicationId()));
		return ApplicationStartRespose.newBuilder().setApplicationSessionId(id).build();
	}

	private com.google.protobuf.Message applicationClose(ApplicationCloseRequest request) throws ServiceException {
		LoginRecord login = requireLogin(request.getLoginSessionId());
		if (login.getApplications().remove(request.getApplicationSessionId()) == null)
			throw new ServiceException(ERROR_UNKNOWN_LOGIN_SESSION_ID,
					"Unbekannte ApplicationSession " + request.getApplicationSessionId());
		return null;
	}

	/** 1 öffnen, 11/99 schließen, sonst Satzoperation (Schlüssel und Dateistatus am Handle merken). */
	private com.google.protobuf.Message fileHandleOperations(FileHandleOperationsRequest request)
			throws ServiceException {
		LoginRecord login = requireLogin(request.getLoginSessionId());
		LoginRecord.ApplicationRecord app = login.getApplications().get(request.getApplicationSessionId());
		if (app == null)
			throw new ServiceException(ERROR_UNKNOWN_LOGIN_SESSION_ID,
					"Unbekannte ApplicationSession " + request.getApplicationSessionId());
		for (FileHandleOperation op : request.getFileHandleOperationsList()) {
			switch (op.getOperation()) {
			case 1:
				app.getFileHandles().put(op.getHandleNumber(), new JSONObject().put("file", op.getFile())
						.put("openMode", op.getOpenMode()).put("withLock", op.getWithLock()));
				break;
			case 11:
			case 99:
				app.getFileHandles().remove(op.getHandleNumber());
				break;
			default:
				JSONObject handle = app.getFileHandles().get(op.getHandleNumber());
				if (handle != null) {
					handle.put("operation", op.getOperation()).put("primaryKey", op.getPrimaryKey())
							.put("statusCodeA", op.getStatusCodeA()).put("statusCodeB", op.getStatusCodeB());
				}
			}
		}
		return null;
	}

	// ---- client properties

	private String owner(ClientPropertyRequest request) throws ServiceException {
		if (request.hasLoginSessionId() && request.getLoginSessionId() != 0) {
			LoginRecord login = requireLogin(request.getLoginSessionId());
			return login.getKuerzel().toUpperCase() + "#" + (login.getCompanyCode() < 0 ? "F" : login.getCompanyCode());
		}
		if (!request.hasUsername())
			throw new ServiceException(ERROR_UNKNOWN_USER, "Kein Benutzer angegeben");
		return request.getUsername().toUpperCase() + "#" + (request.getFirma() < 0 ? "F" : request.getFirma());
	}

	private File propertiesFile(String owner) {
		return new File(new File(getServer().getDataDir(), "client-properties"),
				owner.replaceAll("[^A-Za-z0-9#_-]", "_") + ".properties");
	}

	private Properties properties(String owner) throws ServiceException {
		Properties p = clientProperties.get(owner);
		if (p == null) {
			p = new Properties();
			File file = propertiesFile(owner);
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					p.load(in);
				} catch (IOException e) {
					throw new ServiceException(500, "Einstellungen nicht lesbar: " + e.getMessage());
				}
			}
			clientProperties.put(owner, p);
		}
		return p;
	}

	private synchronized ClientPropertyResponse getClientProperty(ClientPropertyRequest request)
			throws ServiceException {
		String value = properties(owner(request)).getProperty(request.getModule() + "/" + request.getKey());
		ClientPropertyResponse.Builder response = ClientPropertyResponse.newBuilder();
		if (value != null)
			response.setValue(value);
		return response.build();
	}

	private synchronized com.google.protobuf.Message setClientProperty(ClientPropertyRequest request, boolean set)
			throws ServiceException {
		String owner = owner(request);
		Properties p = properties(owner);
		String key = request.getModule() + "/" + request.getKey();
		if (set && request.hasValue())
			p.setProperty(key, request.getValue());
		else
			p.remove(key);
		File file = propertiesFile(owner);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			p.store(out, "Client-Einstellungen " + owner);
		} catch (IOException e) {
			throw new ServiceException(500, "Einstellungen nicht speicherbar: " + e.getMessage());
		}
		return null;
	}
}
