/*
 * Mutable customer record filled from loosely structured name and address strings. parseCustomer
 * and the setters setSalutation(String), setName and setStreetWithNumber turn raw German input
 * into typed fields: a salutation word becomes a Salutation value, and a full name or a street
 * line is split at its last space. setName needs the salutation set first and picks company versus
 * person by customerType, while parseCustomer picks by salutation.
 */
package de.bravania.shared.basedata;

public class Customer {

	private Salutation salutation;
	private CustomerType customerType;
	private String customerNumber;
	private String firstName;
	private String lastName;
	private String companyName;
	private String name2;
	private String zipCode;
	private String city;
	private String street;
	private String streetNumber;
	private String taxNumber;

	/**
	 * Builds a new customer in one pass and requires no argument. If only name2 is given, it moves
	 * into name1's place. Example: ("Herr", "Hans Peter Müller", null, "Hauptstraße 12a", ...)
	 * gives salutation HERR, first name "Hans Peter", last name "Müller", street "Hauptstraße" and
	 * number "12a".
	 */
	public static Customer parseCustomer(String salutation, String name1, String name2, String street, String zip, String city) {
		Customer customer = new Customer();
		if (name1 == null && name2 != null) {
			name1 = name2;
			name2 = null;
		}
		if (salutation != null) {
			// Matching ignores case through toLowerCase. Any unlisted word, such as "Dr.", and a
			// null salutation both end as UNBEKANNT.
			switch (salutation.toLowerCase()) {
			case "herr":
			case "herrn":
				customer.setSalutation(Salutation.HERR);
				break;

			case "frau":
			case "fräulein":
				customer.setSalutation(Salutation.FRAU);
				break;

			case "firma":
			case "autohaus":
				customer.setSalutation(Salutation.FIRMA);
				break;

			default:
				customer.setSalutation(Salutation.UNBEKANNT);
			}
		} else {
			customer.setSalutation(Salutation.UNBEKANNT);
		}

		if (name1 != null) {
			// A FIRMA salutation keeps the whole name as the company name and leaves first and
			// last name null.
			if (customer.getSalutation() == Salutation.FIRMA) {
				customer.setCompanyName(name1);
			} else {
				String vorname = null;
				String nachname = null;
				int index = name1.lastIndexOf(" ");
				// Without a space, the whole string becomes the last name and the first name stays
				// null. A trailing space yields an empty last name.
				if (index != -1) {
					vorname = name1.substring(0, index);
					nachname = name1.substring(index + 1);
				} else {
					nachname = name1;
				}
				customer.setFirstName(vorname);
				customer.setLastName(nachname);
			}
		}
		customer.setName2(name2);

		if (street != null) {
			String strasse = null;
			String hausnummer = null;
			int index = street.lastIndexOf(" ");
			if (index != -1) {
				strasse = street.substring(0, index);
				hausnummer = street.substring(index + 1);
			} else {
				strasse = street;
			}
			customer.setStreet(strasse);
			customer.setStreetNumber(hausnummer);
		}
		customer.setZipCode(zip);
		customer.setCity(city);
		return customer;
	}

	public Salutation getSalutation() {
		return salutation;
	}

	public void setSalutation(Salutation salutation) {
		this.salutation = salutation;
	}

	/**
	 * Same word mapping as in parseCustomer, written out separately, so any change to the accepted
	 * words has to be made in both places.
	 */
	public void setSalutation(String salutation) {
		if (salutation != null) {
			switch (salutation.toLowerCase()) {
			case "herr":
			case "herrn":
				this.salutation = Salutation.HERR;
				break;

			case "frau":
			case "fräulein":
				this.salutation = Salutation.FRAU;
				break;

			case "firma":
			case "autohaus":
				this.salutation = Salutation.FIRMA;
				break;

			default:
				this.salutation = Salutation.UNBEKANNT;
			}
		} else {
			this.salutation = Salutation.UNBEKANNT;
		}
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	/**
	 * Splits at the last space like parseCustomer: "Am Markt 3" gives street "Am Markt" and number
	 * "3". A null argument leaves both fields unchanged.
	 */
	public void setStreetWithNumber(String street) {
		if (street != null) {
			String strasse = null;
			String hausnummer = null;
			int index = street.lastIndexOf(" ");
			if (index != -1) {
				strasse = street.substring(0, index);
				hausnummer = street.substring(index + 1);
			} else {
				strasse = street;
			}
			this.street = strasse;
			this.streetNumber = hausnummer;
		}
	}

	public String getStreetNumber() {
		return streetNumber;
	}

	public void setStreetNumber(String streetNumber) {
		this.streetNumber = streetNumber;
	}

	public String getName2() {
		return name2;
	}

	public void setName2(String name2) {
		this.name2 = name2;
	}

	/**
	 * Throws RuntimeException when no salutation is set or when both names are null or empty.
	 * Unlike parseCustomer, it also treats an empty name1 as absent. The company case depends on
	 * customerType being GESCHAEFT, so a null customerType splits the name as a person.
	 */
	public void setName(String name1, String name2) {
		if (salutation == null) {
			throw new RuntimeException("Die Anrede muss zuvor gesetzt worden sein um diese Methode nutzen zu können");
		} else if ((name1 == null || "".equals(name1)) && (name2 == null || "".equals(name2))) {
			throw new RuntimeException("Sowohl name1 als auch name2 sind leer");
		} else {
			if ((name1 == null || "".equals(name1)) && name2 != null) {
				name1 = name2;
				name2 = null;
			}
			this.name2 = name2;

			if (customerType == CustomerType.GESCHAEFT) {
				companyName = name1;
			} else {
				String vorname = null;
				String nachname = null;
				int index = name1.lastIndexOf(" ");
				if (index != -1) {
					vorname = name1.substring(0, index);
					nachname = name1.substring(index + 1);
				} else {
					nachname = name1;
				}
				this.firstName = vorname;
				this.lastName = nachname;
			}
		}
	}

	public CustomerType getCustomerType() {
		return customerType;
	}

	public void setCustomerType(CustomerType customerType) {
		this.customerType = customerType;
	}

	public String getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(String customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getTaxNumber() {
		return taxNumber;
	}

	public void setTaxNumber(String taxNumber) {
		this.taxNumber = taxNumber;
	}

	@Override
	public String toString() {
		return "Anrede:" + salutation + ", Vorname:" + firstName + ", Nachname:" + lastName + ", Firma:" + companyName + ", Straße:" + street + ", Hausnummer:" + streetNumber + ", PLZ:" + zipCode + ", Ort:" + city;
	}
}
