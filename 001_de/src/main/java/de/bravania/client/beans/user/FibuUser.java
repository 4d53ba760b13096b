package de.bravania.client.beans.user;

/**
 * Benutzer der Finanzbuchhaltung (ohne Firma, Anmeldung mit "F").
 */
public class FibuUser extends User {

	public FibuUser(String kuerzel, String password) {
		this(kuerzel, password, null, null);
	}

	public FibuUser(String kuerzel, String password, String username, UserRights userRights) {
		super(kuerzel, password, username, userRights);
	}
}
