/*
 * Links one vehicle to one subject. The two Fid numbers are the values marked for JSON, while the
 * Fahrzeug and Subjekt objects are unannotated references held alongside them and reached only
 * through their getters and setters here.
 */
package de.pridanex.shared.jassy.data;

import de.pridanex.shared.jassy.jpa.JSONColumn;

import org.json.JSONObject;

/**
 * Zuordnung eines Fahrzeugs zu einem Subjekt (Kunde) aus Jassy
 */
public class Fahrzeugsubjekt extends AbstractData {

	private Integer fahrzeugFid;
	private Integer subjektFid;
	private Fahrzeug fahrzeug;
	private Subjekt subjekt;

	public Fahrzeugsubjekt() {
	}

	public Fahrzeugsubjekt(JSONObject jsonObject) {
		super(jsonObject);
	}

	@JSONColumn
	public Integer getFahrzeugFid() {
		return fahrzeugFid;
	}

	public void setFahrzeugFid(Integer fahrzeugFid) {
		this.fahrzeugFid = fahrzeugFid;
	}

	@JSONColumn
	public Integer getSubjektFid() {
		return subjektFid;
	}

	public void setSubjektFid(Integer subjektFid) {
		this.subjektFid = subjektFid;
	}

	public Fahrzeug getFahrzeug() {
		return fahrzeug;
	}

	public void setFahrzeug(Fahrzeug fahrzeug) {
		this.fahrzeug = fahrzeug;
	}

	public Subjekt getSubjekt() {
		return subjekt;
	}

	public void setSubjekt(Subjekt subjekt) {
		this.subjekt = subjekt;
	}
}
