/*
 * Mutable carrier for a customer name, a customer key and a number field, filled through the
 * no-argument constructor and setters with no validation or defaults beyond Java's null and zero.
 */
package de.bravania.shared.dto;

/**
 * Transfer object for DEALER registration and KDNR.
 * 
 */
public class CustomerRegistrationDto {

	private String customerName;
	private String customerKey;
	private int kdnr;
	
	public CustomerRegistrationDto() {

	}
	
	public String getCustomerName() {
		return customerName;
	}
	
	public void setCustomerName(String firmenList) {
		this.customerName = firmenList;
	}

	public String getCustomerKey() {
		return customerKey;
	}

	public void setCustomerKey(String customerKey) {
		this.customerKey = customerKey;
	}
	
	public int getKdnr() {
		return kdnr;
	}
	
	public void setKdnr(int kdnr) {
		this.kdnr = kdnr;
	}
}
