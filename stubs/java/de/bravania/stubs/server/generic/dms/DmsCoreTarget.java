/*
 * Part of the BRAVANIA server stand-in (see StandinServer and GenericTarget): the DMS methods of the generic target
 * "core" the client's DMS parts call, added to core's CoreTarget (this class extends it and is registered after it,
 * GenericService registering targets in class-name order: generic.dms.* after generic.CoreTarget):
 *   getConnectedUsersInfos  the connected clients with their logins and applications (ConnectedUserInfosPane);
 *   getOpenFiles            the same as ClientSessionDto JSON with the file handles of the applications, optionally
 *                           filtered by {"filter":{"name","open-mode","primaryKey"}} to the holder of a record lock;
 *   sendFileStatusCodes     appends the reported COBOL file status codes to <data>/file-status-codes.log;
 *   executeCobolProgram     appends the call to <data>/cobol-calls.log and returns the parameters as the COBOL
 *                           program got them (CALL BY REFERENCE, no program of the DMS runs here).
 */
package de.bravania.stubs.server.generic.dms;

import de.bravania.shared.ErrorCode;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.server.core.SendFileStatusCodesRequest;
import de.bravania.shared.communication.service.server.DMSServiceStatics.ConnectionPropertyNames;
import de.bravania.shared.dto.CobolParameterDto;
import de.bravania.shared.dto.FileStatusCodeDto;
import de.bravania.stubs.server.LoginRecord;
import de.bravania.stubs.server.generic.CoreTarget;
import de.bravania.stubs.server.generic.GenericContext;
import de.pridanex.api.comm.endpoint.ConnectionSession;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DmsCoreTarget extends CoreTarget {

	/** session attribute of DMSService with the client's Connect properties */
	private static final String ATTR_CLIENT = "dms.client";

	/** first time a login or application was seen (LoginRecord keeps no start time) */
	private static final Map<Object, Long> firstSeen = new WeakHashMap<Object, Long>();

	@Override
	public JSONObject call(String method, JSONObject params, GenericContext context) throws GenericException {
		switch (method) {
		case "getConnectedUsersInfos":
			return getConnectedUsersInfos(context);
		case "getOpenFiles":
			return getOpenFiles(params.optJSONObject("filter"), context);
		case "sendFileStatusCodes":
			return sendFileStatusCodes(params, context);
		case "executeCobolProgram":
			return executeCobolProgram(params, context);
		default:
			return super.call(method, params, context);
		}
	}

	private static long since(Object record) {
		synchronized (firstSeen) {
			Long time = firstSeen.get(record);
			if (time == null) {
				time = System.currentTimeMillis();
				firstSeen.put(record, time);
			}
			return time;
		}
	}

	private static Properties clientProperties(ConnectionSession session) {
		Object props = session.getSessionAttribute(ATTR_CLIENT);
		return props instanceof Properties ? (Properties) props : new Properties();
	}

	private static List<LoginRecord> loginsOf(ConnectionSession session, Properties client, GenericContext context) {
		String uuid = client.getProperty(ConnectionPropertyNames.CLIENT_UUID);
		List<LoginRecord> result = new ArrayList<LoginRecord>();
		for (LoginRecord login : context.getLogins()) {
			if (login.getSession() == session || (uuid != null && uuid.equals(login.getClientUuid())))
				result.add(login);
		}
		return result;
	}

	private static String address(SocketAddress address) {
		if (address instanceof InetSocketAddress && ((InetSocketAddress) address).getAddress() != null)
			return ((InetSocketAddress) address).getAddress().getHostAddress();
		return String.valueOf(address);
	}

	private JSONObject getConnectedUsersInfos(GenericContext context) {
		JSONArray clientSessions = new JSONArray();
		for (ConnectionSession session : context.getServer().getSessions()) {
			Properties client = clientProperties(session);
			List<LoginRecord> logins = loginsOf(session, client, context);
			Date connectedSince = session.getConnectionSessionStatistics().getConnectedSince();

			JSONObject clientSession = new JSONObject();
			clientSession.put("uuid", client.getProperty(ConnectionPropertyNames.CLIENT_UUID, ""));
			clientSession.put("connectedSince", connectedSince != null ? connectedSince.getTime() : since(session));
			clientSession.put("userName", client.getProperty(ConnectionPropertyNames.CLIENT_USERNAME, ""));
			clientSession.put("hostName", client.getProperty(ConnectionPropertyNames.CLIENT_HOSTNAME, ""));
			clientSession.put("remoteAddress", address(session.getRemoteSocketAddress()));
			if (client.getProperty(ConnectionPropertyNames.CLIENT_CLIENTNAME) != null)
				clientSession.put("clientName", client.getProperty(ConnectionPropertyNames.CLIENT_CLIENTNAME));
			clientSession.put("isHostLicenseInUse", !logins.isEmpty());

			if (!logins.isEmpty()) {
				JSONArray loginSessions = new JSONArray();
				for (LoginRecord login : logins) {
					JSONObject loginSession = new JSONObject();
					loginSession.put("mitarbeiter", new JSONObject().put("name", login.getEmployee().optString("name")));
					loginSession.put("name", login.getEmployee().optString("name"));
					loginSession.put("user", login.getKuerzel());
					if (login.getCompanyCode() >= 0)
						loginSession.put("firma", login.getCompanyCode());
					JSONArray applications = new JSONArray();
					for (LoginRecord.ApplicationRecord app : login.getApplications().values()) {
						applications.put(new JSONObject().put("applicationId", app.getApplicationId())
								.put("startedSince", since(app)));
					}
					loginSession.put("aplicationSessions", applications);
					loginSessions.put(loginSession);
				}
				clientSession.put("loginSessions", loginSessions);
			}
			clientSessions.put(clientSession);
		}
		return new JSONObject().put("clientSessions", clientSessions);
	}

	/** true if the handle is the one the filter asks for (file name, open mode, record key) */
	private static boolean matches(JSONObject handle, JSONObject filter) {
		if (filter == null)
			return true;
		if (filter.has("name") && !filter.getString("name").equalsIgnoreCase(handle.optString("file")))
			return false;
		if (filter.has("open-mode") && filter.getInt("open-mode") != handle.optInt("openMode"))
			return false;
		if (filter.has("primaryKey") && !filter.isNull("primaryKey")
				&& !filter.getString("primaryKey").equals(handle.optString("primaryKey", null)))
			return false;
		return true;
	}

	private JSONObject getOpenFiles(JSONObject filter, GenericContext context) {
		JSONArray clientSessions = new JSONArray();
		for (ConnectionSession session : context.getServer().getSessions()) {
			Properties client = clientProperties(session);
			JSONArray loginSessions = new JSONArray();
			for (LoginRecord login : loginsOf(session, client, context)) {
				JSONArray applicationSessions = new JSONArray();
				for (LoginRecord.ApplicationRecord app : login.getApplications().values()) {
					JSONArray fileHandles = new JSONArray();
					for (Map.Entry<Integer, JSONObject> entry : app.getFileHandles().entrySet()) {
						JSONObject handle = entry.getValue();
						if (!matches(handle, filter))
							continue;
						JSONObject fileHandle = new JSONObject().put("handleNumber", entry.getKey())
								.put("file", handle.optString("file"))
								.put("openMode", handle.optInt("openMode"))
								.put("withLock", handle.optBoolean("withLock"))
								.put("operation", handle.optInt("operation", 1))
								.put("previousOperation", 0)
								.put("statusCodeA", handle.optString("statusCodeA", ""))
								.put("statusCodeB", handle.optString("statusCodeB", ""));
						if (handle.has("primaryKey") && !handle.optString("primaryKey").isEmpty())
							fileHandle.put("primaryKey", handle.getString("primaryKey"));
						fileHandles.put(fileHandle);
					}
					if (filter != null && fileHandles.length() == 0)
						continue;
					applicationSessions.put(new JSONObject().put("sessionId", app.getId())
							.put("applicationId", app.getApplicationId()).put("startedSince", since(app))
							.put("fileHandles", fileHandles));
				}
				if (filter != null && applicationSessions.length() == 0)
					continue;
				JSONObject employee = new JSONObject(login.getEmployee().toString());
				employee.remove("login");
				loginSessions.put(new JSONObject().put("sessionId", login.getLoginSessionId()).put("employee", employee)
						.put("user", login.getKuerzel()).put("name", login.getEmployee().optString("name"))
						.put("companyCode", login.getCompanyCode()).put("loggedInSince", since(login))
						.put("applicationSessions", applicationSessions));
			}
			if (filter != null && loginSessions.length() == 0)
				continue;
			JSONObject clientSession = new JSONObject()
					.put("clientUUID", client.getProperty(ConnectionPropertyNames.CLIENT_UUID, ""))
					.put("hostName", client.getProperty(ConnectionPropertyNames.CLIENT_HOSTNAME, ""))
					.put("hostAddress", address(session.getRemoteSocketAddress()))
					.put("loginSessions", loginSessions);
			if (client.getProperty(ConnectionPropertyNames.CLIENT_CLIENTNAME) != null)
				clientSession.put("clientName", client.getProperty(ConnectionPropertyNames.CLIENT_CLIENTNAME));
			clientSessions.put(clientSession);
		}
		return new JSONObject().put("clientSessions", clientSessions);
	}

	private static void append(GenericContext context, String fileName, String line) throws GenericException {
		File file = new File(context.getDataDir(), fileName);
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new GenericException(ErrorCode.UNSPECIFIED, "Schreiben von " + file + " fehlgeschlagen", e);
		}
	}

	private JSONObject sendFileStatusCodes(JSONObject params, GenericContext context) throws GenericException {
		LoginRecord login = context.requireLogin();
		for (FileStatusCodeDto code : SendFileStatusCodesRequest.parseJSON(params).getFileStatusCodes()) {
			append(context, "file-status-codes.log", new JSONObject(code.toJSON().toString())
					.put("loginSessionId", login.getLoginSessionId()).put("user", login.getKuerzel())
					.put("firma", login.getCompanyCode()).toString());
		}
		return null;
	}

	private JSONObject executeCobolProgram(JSONObject params, GenericContext context) throws GenericException {
		if (!params.has("program") || !params.has("cobolParameter"))
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "program, cobolParameter");
		JSONArray parameters = new JSONArray();
		for (CobolParameterDto parameter : CobolParameterDto.parseCobolParameter(params.getJSONArray("cobolParameter"))) {
			if (!"string".equals(parameter.getType()) && !"int".equals(parameter.getType())
					&& !"integer".equals(parameter.getType()))
				throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Parametertyp " + parameter.getType());
			parameters.put(parameter.toJSON());
		}
		append(context, "cobol-calls.log", new JSONObject().put("timestamp", System.currentTimeMillis())
				.put("program", params.getString("program")).put("cobolParameter", parameters).toString());
		return new JSONObject().put("result", "").put("cobolParameter", parameters);
	}
}
