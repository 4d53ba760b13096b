package de.bravania.shared.basedata;

/** Anrede eines Kunden */
public enum Salutation {
	HERR, FRAU, FIRMA, UNBEKANNT
}
