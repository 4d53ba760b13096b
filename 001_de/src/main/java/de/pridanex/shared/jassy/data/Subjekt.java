/*
 * Data holder for a subject record that can be built from JSON via AbstractData. Every getter is
 * marked @JSONColumn, so all twelve fields take part in the JSON transfer, and geburtstag is
 * formatted as yyyy-MM-dd.
 */
package de.pridanex.shared.jassy.data;

import de.pridanex.shared.jassy.jpa.JSONColumn;

import java.util.Date;

import org.json.JSONObject;

/**
 * Ein Subjekt (Kunde) aus Jassy
 */
public class Subjekt extends AbstractData {

	/**
	 * Primitive int, unlike the Integer ids in Fahrzeug: an unset id reads as 0 and is never null,
	 * so 0 cannot be told apart from a missing value.
	 */
	private int subjektId;
	private int dmsKdnr;
	private String anrede;
	private String briefanrede;
	private String vorname;
	private String nachname;
	private String firmaName;
	private Date geburtstag;
	/**
	 * The bank fields are strings, so any leading zero in them is kept as written, which a numeric
	 * type would drop.
	 */
	private String bankBlz;
	private String bankIban;
	private String bankKonto;
	private String bankName;

	/**
	 * The no-argument constructor leaves the strings and the date null and both ids at 0.
	 */
	public Subjekt() {
	}

	public Subjekt(JSONObject jsonObject) {
		super(jsonObject);
	}

	@JSONColumn
	public int getSubjektId() {
		return subjektId;
	}

	public void setSubjektId(int subjektId) {
		this.subjektId = subjektId;
	}

	@JSONColumn
	public int getDmsKdnr() {
		return dmsKdnr;
	}

	public void setDmsKdnr(int dmsKdnr) {
		this.dmsKdnr = dmsKdnr;
	}

	@JSONColumn
	public String getAnrede() {
		return anrede;
	}

	public void setAnrede(String anrede) {
		this.anrede = anrede;
	}

	@JSONColumn
	public String getBriefanrede() {
		return briefanrede;
	}

	public void setBriefanrede(String briefanrede) {
		this.briefanrede = briefanrede;
	}

	@JSONColumn
	public String getVorname() {
		return vorname;
	}

	public void setVorname(String vorname) {
		this.vorname = vorname;
	}

	@JSONColumn
	public String getNachname() {
		return nachname;
	}

	public void setNachname(String nachname) {
		this.nachname = nachname;
	}

	@JSONColumn
	public String getFirmaName() {
		return firmaName;
	}

	public void setFirmaName(String firmaName) {
		this.firmaName = firmaName;
	}

	@JSONColumn(format = "yyyy-MM-dd")
	public Date getGeburtstag() {
		return geburtstag;
	}

	public void setGeburtstag(Date geburtstag) {
		this.geburtstag = geburtstag;
	}

	@JSONColumn
	public String getBankBlz() {
		return bankBlz;
	}

	public void setBankBlz(String bankBlz) {
		this.bankBlz = bankBlz;
	}

	@JSONColumn
	public String getBankIban() {
		return bankIban;
	}

	public void setBankIban(String bankIban) {
		this.bankIban = bankIban;
	}

	@JSONColumn
	public String getBankKonto() {
		return bankKonto;
	}

	public void setBankKonto(String bankKonto) {
		this.bankKonto = bankKonto;
	}

	@JSONColumn
	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}
}
