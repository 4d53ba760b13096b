/*
 * Immutable row of VLM results holding type, number, description, quantity and price, all kept as
 * the strings passed to the constructor, with no parsing or validation.
 */
package de.bravania.client.dms.tools.ford.vlm;

/**
 * Eine Ergebniszeile des VLM (Teil, Arbeitsposition oder Betriebsstoff)
 */
public class ResultData {

	/**
	 * Tells which kind of result the row is; the values it takes are set by whoever builds the
	 * row.
	 */
	private final String resultType;
	private final String nr;
	private final String bezeichnung;
	private final String menge;
	private final String preis;

	public ResultData(String resultType, String nr, String bezeichnung, String menge, String preis) {
		this.resultType = resultType;
		this.nr = nr;
		this.bezeichnung = bezeichnung;
		this.menge = menge;
		this.preis = preis;
	}

	public String getResultType() {
		return resultType;
	}

	public String getNr() {
		return nr;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public String getMenge() {
		return menge;
	}

	public String getPreis() {
		return preis;
	}
}
