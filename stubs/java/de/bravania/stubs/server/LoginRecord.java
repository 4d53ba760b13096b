/*
 * Part of the BRAVANIA server stand-in (see StandinServer and DMSService): one login of a user (DMSService Login), with
 * its application sessions and their open file handles.
 */
package de.bravania.stubs.server;

import de.pridanex.api.comm.endpoint.ConnectionSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class LoginRecord {

	/** An application session (ApplicationStart) with its file handles (FileHandleOperations). */
	public static class ApplicationRecord {
		private final int id;
		private final int applicationId;
		private final Map<Integer, JSONObject> fileHandles = new ConcurrentHashMap<Integer, JSONObject>();

		ApplicationRecord(int id, int applicationId) {
			this.id = id;
			this.applicationId = applicationId;
		}

		public int getId() {
			return id;
		}

		public int getApplicationId() {
			return applicationId;
		}

		/** handle number -> {file, openMode, withLock, primaryKey, statusCodeA, statusCodeB} */
		public Map<Integer, JSONObject> getFileHandles() {
			return fileHandles;
		}
	}

	private final int loginSessionId;
	private final String clientUuid;
	private final String kuerzel;
	private final int companyCode;
	private final int programUid;
	private final JSONObject employee;
	private volatile ConnectionSession session;
	private final Map<Integer, ApplicationRecord> applications = new ConcurrentHashMap<Integer, ApplicationRecord>();

	LoginRecord(int loginSessionId, String clientUuid, String kuerzel, int companyCode, int programUid,
			JSONObject employee, ConnectionSession session) {
		this.loginSessionId = loginSessionId;
		this.clientUuid = clientUuid;
		this.kuerzel = kuerzel;
		this.companyCode = companyCode;
		this.programUid = programUid;
		this.employee = employee;
		this.session = session;
	}

	public int getLoginSessionId() {
		return loginSessionId;
	}

	/** The uuid the client sent with Connect. */
	public String getClientUuid() {
		return clientUuid;
	}

	public String getKuerzel() {
		return kuerzel;
	}

	/** -1 for a Fibu user */
	public int getCompanyCode() {
		return companyCode;
	}

	public int getProgramUid() {
		return programUid;
	}

	/** The employee as in the data file (EmployeeDto JSON). */
	public JSONObject getEmployee() {
		return employee;
	}

	public int getEmployeeId() {
		return employee.getInt("id");
	}

	/** The client connection of this login (changes on reconnect). */
	public ConnectionSession getSession() {
		return session;
	}

	void setSession(ConnectionSession session) {
		this.session = session;
	}

	public Map<Integer, ApplicationRecord> getApplications() {
		return applications;
	}

	@Override
	public String toString() {
		return "Login " + loginSessionId + " " + kuerzel + "#" + (companyCode < 0 ? "F" : String.valueOf(companyCode));
	}
}
