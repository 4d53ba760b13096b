/*
 * Holds the outcome of a login as a plain mutable bean. The caller fills each field through its
 * setter and reads it back through the matching getter, and no method checks or combines the
 * values. Fields that were never set stay at their defaults: false for the flags and null for the
 * objects.
 */
package de.bravania.client.dms;

import de.bravania.client.server.LoginResults;

/**
 * Ergebnis des Login-Dialogs.
 */
public class LoginResult {

	private boolean success;
	private LoginResults loginResults;
	private AbstractApplication programToStart;
	private boolean firstLogin;
	private boolean saveLogin;
	/**
	 * Typed as DMSException, so the setter accepts no other exception type.
	 */
	private DMSException exception;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public LoginResults getLoginResults() {
		return loginResults;
	}

	public void setLoginResults(LoginResults loginResults) {
		this.loginResults = loginResults;
	}

	public AbstractApplication getProgramToStart() {
		return programToStart;
	}

	public void setProgramToStart(AbstractApplication programToStart) {
		this.programToStart = programToStart;
	}

	public boolean isFirstLogin() {
		return firstLogin;
	}

	public void setFirstLogin(boolean firstLogin) {
		this.firstLogin = firstLogin;
	}

	public boolean isSaveLogin() {
		return saveLogin;
	}

	public void setSaveLogin(boolean saveLogin) {
		this.saveLogin = saveLogin;
	}

	public DMSException getException() {
		return exception;
	}

	public void setException(DMSException exception) {
		this.exception = exception;
	}
}
