package de.bravania.client.dms.tools.dat3;

/**
 * Einschränkung der DAT-Fahrzeugauswahl (Restriction der DAT-Services).
 */
public enum Restriction {
	ALL,
	REPAIR,
	APPRAISAL
}
