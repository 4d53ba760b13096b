package de.bravania.client.dms.ui;

import de.bravania.shared.dto.CompanyDto;

public class ComboboxFirma {

	/**
	 * Firma
	 */
	private CompanyDto firma;

	public ComboboxFirma(CompanyDto firma) {
		this.firma = firma;
	}

	/**
	 * @return the firma
	 */
	public CompanyDto getFirma() {
		return firma;
	}

	/**
	 * @param firma
	 *            the firma to set
	 */
	public void setFirma(CompanyDto firma) {
		this.firma = firma;
	}

	@Override
	public String toString() {
		// Text shown in the combo box, e.g. code 7 and name Nord give "7 - Nord". firma must not
		// be null.
		return "" + firma.getCompanyCode() + " - " + firma.getName();
	}

}
