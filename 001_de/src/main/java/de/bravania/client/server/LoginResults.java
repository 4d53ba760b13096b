/*
 * Mutable result of a login, holding the login session, the DMS session id and the login infos
 * sent by the server. Each field stays null until its setter is called.
 */
package de.bravania.client.server;

import de.bravania.shared.dto.LoginInfosDto;

import java.util.UUID;

/**
 * Ergebnis einer Anmeldung: LoginSession, DMS-Sitzung und (Hauptmenü) die Anmeldeinformationen des Servers.
 */
public class LoginResults {

	private LoginSession loginSession;
	private UUID dmsSessionId;
	private LoginInfosDto loginInfos;

	public LoginSession getLoginSession() {
		return loginSession;
	}

	public void setLoginSession(LoginSession loginSession) {
		this.loginSession = loginSession;
	}

	public UUID getDmsSessionId() {
		return dmsSessionId;
	}

	public void setDmsSessionId(UUID dmsSessionId) {
		this.dmsSessionId = dmsSessionId;
	}

	public LoginInfosDto getLoginInfos() {
		return loginInfos;
	}

	public void setLoginInfos(LoginInfosDto loginInfos) {
		this.loginInfos = loginInfos;
	}
}
