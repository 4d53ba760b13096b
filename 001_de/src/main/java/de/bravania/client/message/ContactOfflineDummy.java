package de.bravania.client.message;

import de.bravania.client.server.LoginSession;
import de.bravania.shared.dto.EmployeeDto;

/**
 * Platzhalter in der Kontaktliste einer Firma, für die keine Anmeldung am Nachrichtensystem möglich war.
 * Der Name des Mitarbeiters trägt den anzuzeigenden Hinweis.
 */
public class ContactOfflineDummy extends Contact {

	public ContactOfflineDummy(EmployeeDto mitarbeiter, int companyCode, LoginSession loginSession) {
		super(mitarbeiter, companyCode, loginSession);
	}

}
