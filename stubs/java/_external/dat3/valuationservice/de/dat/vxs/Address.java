// Stand-in for DAT's generated service classes (JAXB, from DAT's WSDL/XSD): only the members the client calls.
package _external.dat3.valuationservice.de.dat.vxs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Address {

	protected FieldString title;
	protected FieldString companyName;
	protected FieldString firstName;
	protected FieldString lastName;
	protected FieldString street;
	protected FieldString streetNumber;
	protected FieldString streetCity;
	protected FieldString streetZipCode;
	protected FieldString extCustomerNumber;
	protected FieldString taxNumber;

	public FieldString getTitle() {
		return title;
	}

	public void setTitle(FieldString value) {
		this.title = value;
	}

	public FieldString getCompanyName() {
		return companyName;
	}

	public void setCompanyName(FieldString value) {
		this.companyName = value;
	}

	public FieldString getFirstName() {
		return firstName;
	}

	public void setFirstName(FieldString value) {
		this.firstName = value;
	}

	public FieldString getLastName() {
		return lastName;
	}

	public void setLastName(FieldString value) {
		this.lastName = value;
	}

	public FieldString getStreet() {
		return street;
	}

	public void setStreet(FieldString value) {
		this.street = value;
	}

	public FieldString getStreetNumber() {
		return streetNumber;
	}

	public void setStreetNumber(FieldString value) {
		this.streetNumber = value;
	}

	public FieldString getStreetCity() {
		return streetCity;
	}

	public void setStreetCity(FieldString value) {
		this.streetCity = value;
	}

	public FieldString getStreetZipCode() {
		return streetZipCode;
	}

	public void setStreetZipCode(FieldString value) {
		this.streetZipCode = value;
	}

	public FieldString getExtCustomerNumber() {
		return extCustomerNumber;
	}

	public void setExtCustomerNumber(FieldString value) {
		this.extCustomerNumber = value;
	}

	public FieldString getTaxNumber() {
		return taxNumber;
	}

	public void setTaxNumber(FieldString value) {
		this.taxNumber = value;
	}
}
