package de.bravania.client.dms;

/**
 * Art der Finanzbuchhaltung, die im DMS-Pfad eingerichtet ist.
 */
public enum FibuType {
	/** keine Finanzbuchhaltung */
	NONE,
	/** die COBOL-Finanzbuchhaltung des DMS (Login erforderlich) */
	BRAVANIA,
	/** die externe Finanzbuchhaltung von Bracht (ohne Login) */
	BRACHT
}
