package de.bravania.client.beans.user;

/**
 * Benutzer des DMS (Kürzel, Passwort, Name aus der Anmeldung und Rechte).
 */
public abstract class User {

	private final String kuerzel;
	private final String password;
	private final String username;
	private UserRights userRights;

	protected User(String kuerzel, String password, String username, UserRights userRights) {
		this.kuerzel = kuerzel;
		this.password = password;
		this.username = username;
		this.userRights = userRights == null ? UserRights.user : userRights;
	}

	public String getKuerzel() {
		return kuerzel;
	}

	public String getPassword() {
		return password;
	}

	public String getUsername() {
		return username;
	}

	public UserRights getUserRights() {
		return userRights;
	}

	public void setUserRights(UserRights userRights) {
		this.userRights = userRights;
	}

	public boolean isAdmin() {
		return userRights == UserRights.admin || userRights == UserRights.superadmin;
	}

	/**
	 * Administrator des Betriebs oder interne Herstellerkennung: bekommt die Admin-Werkzeuge (Dateiexplorer,
	 * Dateiübertragung)
	 */
	public boolean isInternalAdmin() {
		return isAdmin();
	}

	@Override
	public String toString() {
		return kuerzel;
	}
}
