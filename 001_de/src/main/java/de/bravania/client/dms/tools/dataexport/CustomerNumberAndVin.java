/*
 * Mutable holder for a customer number, an address-type character and a VIN.
 */
package de.bravania.client.dms.tools.dataexport;

/**
 * Ein exportierter Kunde für den Eintrag in die Kundenhistorie des DMS
 */
public class CustomerNumberAndVin {

	/**
	 * The defaults are empty strings and a space, so the getters return null only if a caller has
	 * set null.
	 */
	private String customerNumber = "";
	private char adressart = ' ';
	private String vin = "";

	public String getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(String customerNumber) {
		this.customerNumber = customerNumber;
	}

	public char getAdressart() {
		return adressart;
	}

	public void setAdressart(char adressart) {
		this.adressart = adressart;
	}

	public String getVin() {
		return vin;
	}

	public void setVin(String vin) {
		this.vin = vin;
	}
}
