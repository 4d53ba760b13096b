package de.bravania.shared.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * Erzeugt DTOs, die nur einmal je Schluessel existieren sollen (Firmen)
 */
public class DtoFactory {

	private static final DtoFactory instance = new DtoFactory();

	private final Map<Integer, CompanyDto> companies = new HashMap<Integer, CompanyDto>();

	public static DtoFactory getInstance() {
		return instance;
	}

	private DtoFactory() {
	}

	/**
	 * Liefert die Firma zur Firmennummer; eine bekannte Firma erhaelt die
	 * aktuelle Bezeichnung
	 */
	public synchronized CompanyDto createOrGetCompany(int companyCode, String name) {
		CompanyDto company = companies.get(companyCode);
		if (company == null) {
			company = new CompanyDto(companyCode, name);
			companies.put(companyCode, company);
		} else if (name != null) {
			company.setName(name);
		}
		return company;
	}
}
