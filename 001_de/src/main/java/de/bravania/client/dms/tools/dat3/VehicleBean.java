/*
 * Plain data holder for a vehicle, with getter/setter pairs for identification, registration,
 * engine and mileage values. It also holds four lists of id/name equipment entries. The lists are
 * created empty at construction and have no setters, so callers fill them through the list
 * references the getters return.
 */
package de.bravania.client.dms.tools.dat3;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fahrzeugdaten, wie sie das DMS an die DAT3-Schnittstelle übergibt.
 */
public class VehicleBean {

	/**
	 * Id/name pair for one equipment item; both values are set only through the constructor and
	 * have no setters.
	 */
	public static class Ausstattung {
		private int id;
		private String bezeichnung;

		public Ausstattung(int id, String bezeichnung) {
			this.id = id;
			this.bezeichnung = bezeichnung;
		}

		public int getId() {
			return id;
		}

		public String getBezeichnung() {
			return bezeichnung;
		}
	}

	private String hersteller;
	private String typ;
	private String version;
	private String kennzeichen;
	/**
	 * hubraum, kw and tachostand are primitive ints, so they read as 0 when never set, which
	 * cannot be told apart from a real 0.
	 */
	private int hubraum;
	private int kw;
	private int tachostand;
	/**
	 * This is a boxed Integer, unlike the int fields, so an unset value stays null instead of 0.
	 */
	private Integer datBauzeit;
	private String vin;
	private String kba;
	private Date erstzulassung;
	private String datEuropaCode;
	private String datContainer;
	/**
	 * The lists are created when the field is declared and never reassigned, so the getters never
	 * return null and callers can add entries directly.
	 */
	private List<Ausstattung> serienausstattungen = new ArrayList<>();
	/**
	 * A separate list of entries; nothing in this class moves items between it and
	 * serienausstattungen.
	 */
	private List<Ausstattung> serienausstattungenDeselektiert = new ArrayList<>();
	private List<Ausstattung> sonderausstattungen = new ArrayList<>();
	private List<Ausstattung> zusatzausstattungen = new ArrayList<>();

	public String getHersteller() {
		return hersteller;
	}

	public void setHersteller(String hersteller) {
		this.hersteller = hersteller;
	}

	public String getTyp() {
		return typ;
	}

	public void setTyp(String typ) {
		this.typ = typ;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getKennzeichen() {
		return kennzeichen;
	}

	public void setKennzeichen(String kennzeichen) {
		this.kennzeichen = kennzeichen;
	}

	public int getHubraum() {
		return hubraum;
	}

	public void setHubraum(int hubraum) {
		this.hubraum = hubraum;
	}

	public int getKw() {
		return kw;
	}

	public void setKw(int kw) {
		this.kw = kw;
	}

	public int getTachostand() {
		return tachostand;
	}

	public void setTachostand(int tachostand) {
		this.tachostand = tachostand;
	}

	public Integer getDatBauzeit() {
		return datBauzeit;
	}

	public void setDatBauzeit(Integer datBauzeit) {
		this.datBauzeit = datBauzeit;
	}

	public String getVin() {
		return vin;
	}

	public void setVin(String vin) {
		this.vin = vin;
	}

	public String getKba() {
		return kba;
	}

	public void setKba(String kba) {
		this.kba = kba;
	}

	public Date getErstzulassung() {
		return erstzulassung;
	}

	public void setErstzulassung(Date erstzulassung) {
		this.erstzulassung = erstzulassung;
	}

	public String getDatEuropaCode() {
		return datEuropaCode;
	}

	public void setDatEuropaCode(String datEuropaCode) {
		this.datEuropaCode = datEuropaCode;
	}

	public String getDatContainer() {
		return datContainer;
	}

	public void setDatContainer(String datContainer) {
		this.datContainer = datContainer;
	}

	/**
	 * This returns the live list, not a copy, so changes made by the caller alter this bean.
	 */
	public List<Ausstattung> getSerienausstattungen() {
		return serienausstattungen;
	}

	public List<Ausstattung> getSerienausstattungenDeselektiert() {
		return serienausstattungenDeselektiert;
	}

	public List<Ausstattung> getSonderausstattungen() {
		return sonderausstattungen;
	}

	public List<Ausstattung> getZusatzausstattungen() {
		return zusatzausstattungen;
	}
}
