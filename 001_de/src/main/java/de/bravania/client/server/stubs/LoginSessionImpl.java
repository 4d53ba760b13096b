/*
 * Holds the identifiers, user and employee data of one login session. They sit in final fields set
 * once in the constructor and are returned unchanged by the interface getters.
 */
package de.bravania.client.server.stubs;

import de.bravania.client.beans.user.User;
import de.bravania.client.server.LoginSession;
import de.bravania.shared.dto.EmployeeDto;

public class LoginSessionImpl implements LoginSession {

	private final int sessionId;
	private final int programUid;
	private final int applicationSessionId;
	private final User user;
	private final EmployeeDto mitarbeiter;

	public LoginSessionImpl(int sessionId, int programUid, int applicationSessionId, User user,
			EmployeeDto mitarbeiter) {
		this.sessionId = sessionId;
		this.programUid = programUid;
		this.applicationSessionId = applicationSessionId;
		this.user = user;
		this.mitarbeiter = mitarbeiter;
	}

	@Override
	public int getSessionId() {
		return sessionId;
	}

	@Override
	public int getProgramUid() {
		return programUid;
	}

	@Override
	public int getApplicationSessionId() {
		return applicationSessionId;
	}

	@Override
	public User getUser() {
		return user;
	}

	@Override
	public EmployeeDto getMitarbeiter() {
		return mitarbeiter;
	}

	@Override
	public String toString() {
		// Concatenation calls the user's toString, and a null user prints as null instead of
		// failing. For example, session 7 with no user gives LoginSession 7 (null).
		return "LoginSession " + sessionId + " (" + user + ")";
	}
}
