package de.bravania.client.server;

import de.bravania.client.beans.user.User;
import de.bravania.shared.dto.EmployeeDto;

/**
 * Anmeldung eines Benutzers am Server (DMSService Login).
 */
public interface LoginSession {

	int getSessionId();

	int getProgramUid();

	int getApplicationSessionId();

	User getUser();

	/** Mitarbeiterdaten des Benutzers, sofern der Server sie geliefert hat */
	EmployeeDto getMitarbeiter();
}
