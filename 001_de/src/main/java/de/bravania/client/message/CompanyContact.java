/*
 * Contact list entry that wraps a company DTO and has no state or behaviour beyond returning it.
 */
package de.bravania.client.message;

import de.bravania.shared.dto.CompanyDto;

/**
 * Überschrift einer Firma in der Kontaktliste
 */
public class CompanyContact implements ContactListItem {

	private final CompanyDto company;

	public CompanyContact(CompanyDto company) {
		this.company = company;
	}

	public CompanyDto getCompany() {
		return company;
	}

}
