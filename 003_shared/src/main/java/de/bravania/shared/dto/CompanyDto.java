/*
 * Holds a company code and a name. Equality, hash code and ordering all use only the code, so two
 * instances with the same code but different names are equal and sort together.
 */
package de.bravania.shared.dto;

public class CompanyDto implements Comparable<CompanyDto> {

	private int companyCode;
	private String name;

	CompanyDto(int companyCode, String name) {

		this.companyCode = companyCode;
		this.name = name;
	}

	public int getCompanyCode() {
		return companyCode;
	}

	public void setCompanyCode(int firmenNr) {
		this.companyCode = firmenNr;
	}

	public String getName() {
		return name;
	}

	public void setName(String bezeichnung) {
		this.name = bezeichnung;
	}

	@Override
	public boolean equals(Object obj) {
		// Object.equals is reference equality, so the same instance returns true before the code
		// comparison.
		if (super.equals(obj))
			return true;
		if (obj instanceof CompanyDto) {
			CompanyDto firma = (CompanyDto) obj;
			return this.companyCode == firma.companyCode;
		} else
			return false;
	}

	@Override
	public int hashCode() {
		return Integer.hashCode(companyCode);
	}

	/**
	 * Vergleicht zwei Firmen-Objekte miteinander. Verglichen wird die Firmennummer.
	 * 
	 * @param o Vergleichsobjekt
	 * @return Compare Result
	 */
	@Override
	public int compareTo(CompanyDto o) {
		
		// Integer.compare avoids the overflow that subtracting two codes could hit.
		return Integer.compare(this.companyCode, o.companyCode);
	}
}
