/*
 * Data holder for a vehicle record that can be built from JSON: the JSONObject constructor hands
 * the object to AbstractData, and the getters marked @JSONColumn select the values that take part
 * in the JSON transfer. The nested Typ, Modellreihe and Hersteller classes form a chain from a
 * vehicle to its type, its series and its maker. The object links in that chain, like typ here,
 * carry no @JSONColumn, so only plain values are marked.
 */
package de.pridanex.shared.jassy.data;

import de.pridanex.shared.jassy.jpa.JSONColumn;

import java.math.BigDecimal;
import java.util.Date;

import org.json.JSONObject;

/**
 * Ein Fahrzeug aus Jassy
 */
public class Fahrzeug extends AbstractData {

	/**
	 * Wrapper types instead of int let an absent value stay null; compare Subjekt, whose ids are
	 * primitive and read as 0 when unset.
	 */
	private Integer id;
	private String bestellnummer;
	private String farbe;
	private String innenfarbe;
	private String fgaId;
	private String kraftstoff;
	private String vin;
	private Integer co2;
	private Date erstzulassung;
	private Integer hubraum;
	private Integer leistung;
	/**
	 * BigDecimal keeps the price exact, without the binary rounding a double would bring.
	 */
	private BigDecimal preis;
	private Typ typ;

	/**
	 * The no-argument constructor leaves every field null, so a record can be built through the
	 * setters.
	 */
	public Fahrzeug() {
	}

	public Fahrzeug(JSONObject jsonObject) {
		super(jsonObject);
	}

	@JSONColumn
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	@JSONColumn
	public String getBestellnummer() {
		return bestellnummer;
	}

	public void setBestellnummer(String bestellnummer) {
		this.bestellnummer = bestellnummer;
	}

	@JSONColumn
	public String getFarbe() {
		return farbe;
	}

	public void setFarbe(String farbe) {
		this.farbe = farbe;
	}

	@JSONColumn
	public String getInnenfarbe() {
		return innenfarbe;
	}

	public void setInnenfarbe(String innenfarbe) {
		this.innenfarbe = innenfarbe;
	}

	@JSONColumn
	public String getFgaId() {
		return fgaId;
	}

	public void setFgaId(String fgaId) {
		this.fgaId = fgaId;
	}

	@JSONColumn
	public String getKraftstoff() {
		return kraftstoff;
	}

	public void setKraftstoff(String kraftstoff) {
		this.kraftstoff = kraftstoff;
	}

	@JSONColumn
	public String getVin() {
		return vin;
	}

	public void setVin(String vin) {
		this.vin = vin;
	}

	@JSONColumn
	public Integer getCo2() {
		return co2;
	}

	public void setCo2(Integer co2) {
		this.co2 = co2;
	}

	/**
	 * The only date here with a format pattern; yyyy-MM-dd carries year, month and day but no time
	 * of day.
	 */
	@JSONColumn(format = "yyyy-MM-dd")
	public Date getErstzulassung() {
		return erstzulassung;
	}

	public void setErstzulassung(Date erstzulassung) {
		this.erstzulassung = erstzulassung;
	}

	@JSONColumn
	public Integer getHubraum() {
		return hubraum;
	}

	public void setHubraum(Integer hubraum) {
		this.hubraum = hubraum;
	}

	@JSONColumn
	public Integer getLeistung() {
		return leistung;
	}

	public void setLeistung(Integer leistung) {
		this.leistung = leistung;
	}

	@JSONColumn
	public BigDecimal getPreis() {
		return preis;
	}

	public void setPreis(BigDecimal preis) {
		this.preis = preis;
	}

	public Typ getTyp() {
		return typ;
	}

	public void setTyp(Typ typ) {
		this.typ = typ;
	}

	/**
	 * Hersteller eines Fahrzeugs
	 */
	public static class Hersteller extends AbstractData {

		private String hersteller;

		/**
		 * Only a no-argument constructor exists here, unlike Fahrzeug, so this class offers no way
		 * to be built from a JSONObject.
		 */
		public Hersteller() {
		}

		@JSONColumn
		public String getHersteller() {
			return hersteller;
		}

		public void setHersteller(String hersteller) {
			this.hersteller = hersteller;
		}
	}

	/**
	 * Modellreihe eines Herstellers
	 */
	public static class Modellreihe extends AbstractData {

		private String modellreihe;
		/**
		 * Link to the maker, left unannotated like the other object references in this file.
		 */
		private Hersteller hersteller;

		public Modellreihe() {
		}

		@JSONColumn
		public String getModellreihe() {
			return modellreihe;
		}

		public void setModellreihe(String modellreihe) {
			this.modellreihe = modellreihe;
		}

		public Hersteller getHersteller() {
			return hersteller;
		}

		public void setHersteller(Hersteller hersteller) {
			this.hersteller = hersteller;
		}
	}

	/**
	 * Typ innerhalb einer Modellreihe
	 */
	public static class Typ extends AbstractData {

		private String typ;
		/**
		 * Each Typ points to its Modellreihe, which points to its Hersteller, so a vehicle reaches
		 * its maker through getTyp().getModellreihe().getHersteller(), and any step may be null.
		 */
		private Modellreihe modellreihe;

		public Typ() {
		}

		@JSONColumn
		public String getTyp() {
			return typ;
		}

		public void setTyp(String typ) {
			this.typ = typ;
		}

		public Modellreihe getModellreihe() {
			return modellreihe;
		}

		public void setModellreihe(Modellreihe modellreihe) {
			this.modellreihe = modellreihe;
		}
	}
}
