/*
 * Plain holder that pairs the user for automatic login with the application to start. Both fields
 * stay null until set, and no checks are made.
 */
package de.bravania.starter;

import de.bravania.client.beans.user.User;
import de.bravania.client.dms.AbstractApplication;

/**
 * Benutzer und Programm für die automatische Anmeldung beim Start (--loginDMS / --loginFibu)
 */
public class AutostartBean {

	private User loginUser;
	private AbstractApplication programToStart;

	public User getLoginUser() {
		return loginUser;
	}

	public void setLoginUser(User loginUser) {
		this.loginUser = loginUser;
	}

	public AbstractApplication getProgramToStart() {
		return programToStart;
	}

	public void setProgramToStart(AbstractApplication programToStart) {
		this.programToStart = programToStart;
	}
}
