/*
 * Fixed integer ids, one per program, numbered consecutively from 1 to 21 with no gaps. Client and
 * server must use the same numbers, so existing values keep their ids and a new program takes the
 * next free number.
 */
package de.bravania.shared;

/**
 * UIDs der Anwendungen (DMS-Programme), wie Client und Server sie verwenden
 */
public interface ApplicationStatics {

	public static final int UID_HAUPTMENUE = 1;
	public static final int UID_STEMPELUHR = 2;
	public static final int UID_STEMPELUHR_ALT = 3;
	public static final int UID_ADMINISTRATOR = 4;
	public static final int UID_WELCOMTERMINAL = 5;
	public static final int UID_STAMMDATEN = 6;
	public static final int UID_LAGER = 7;
	public static final int UID_WERKSTATT = 8;
	public static final int UID_AUSWERTUNGEN = 9;
	public static final int UID_SCHNITTSTELLEN = 10;
	public static final int UID_GARANTIE = 11;
	public static final int UID_ZEITERFASSUNG = 12;
	public static final int UID_KUNDENKONTAKT = 13;
	public static final int UID_NGWA = 14;
	public static final int UID_KASSE = 15;
	public static final int UID_MIETWAGEN = 16;
	public static final int UID_ZAHLUNGSVERKEHR = 17;
	public static final int UID_TERMINBUCH = 18;
	public static final int UID_FIBU = 19;
	public static final int UID_UPDATE_CLIENT = 20;
	public static final int UID_CHANGELOGS = 21;
}
