/*
 * User bound to a company; the short constructor gets a company DTO for the number from DtoFactory
 * and passes no user name and null rights, which User turns into plain user rights.
 */
package de.bravania.client.beans.user;

import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.dto.DtoFactory;

/**
 * Benutzer des Autohaus-DMS, angemeldet in einer Firma.
 */
public class KFZUser extends User {

	private final CompanyDto firma;

	public KFZUser(String kuerzel, String password, int firma) {
		this(kuerzel, password, null, null, DtoFactory.getInstance().createOrGetCompany(firma, null));
	}

	public KFZUser(String kuerzel, String password, String username, UserRights userRights, CompanyDto firma) {
		super(kuerzel, password, username, userRights);
		this.firma = firma;
	}

	public CompanyDto getFirma() {
		return firma;
	}
}
