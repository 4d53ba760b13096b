package de.bravania.client.beans.user;

/**
 * Rechte eines angemeldeten Benutzers; superadmin ist die interne Herstellerkennung ("%31").
 */
public enum UserRights {
	user, admin, superadmin
}
