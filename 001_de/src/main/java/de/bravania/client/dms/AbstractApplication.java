package de.bravania.client.dms;

import de.bravania.shared.ApplicationStatics;

import java.util.HashMap;
import java.util.Map;

/**
 * Basisklasse fuer die in der Roh-Konfiguration angegebenen Programm-Definitionen.
 * 
 *
 */
public abstract class AbstractApplication implements ApplicationStatics {

	/**
	 * Zuordnungen der Benutzerverwaltung zu den Buttons des XML-Menues
	 */
	public static final Map<Integer, Integer> Uid2DMSID = new HashMap<Integer, Integer>();
	/**
	 * Inverse of Uid2DMSID, filled once in the static block. It is correct only while no two uids
	 * share a DMS id, because a duplicate would overwrite the earlier entry. Later changes to
	 * Uid2DMSID are not mirrored here.
	 */
	public static final Map<Integer, Integer> DMSID2Uid = new HashMap<Integer, Integer>();
	
	static {
        // The key is the uid as used by getNameForUID and the value is the DMS menu id. Example:
        // uid 18 (Terminbuch) maps to 14, so DMSID2Uid.get(14) is 18.
        Uid2DMSID.put(  6,  1); // Stamm
        Uid2DMSID.put(  7,  2); // Lager
        Uid2DMSID.put(  8,  3); // Werkstatt
        Uid2DMSID.put( 18, 14); // Terminbuch
        Uid2DMSID.put(  9,  4); // Auswertungen
        Uid2DMSID.put( 17, 13); // Zahlungsverkehr
        Uid2DMSID.put( 10,  5); // Schnittstellen
        Uid2DMSID.put( 11,  7); // Garantie
        Uid2DMSID.put( 12,  8); // Zeiterfassung
        Uid2DMSID.put( 13,  9); // Kundenkontakt
        Uid2DMSID.put( 14, 10); // NGWA
        Uid2DMSID.put( 15, 11); // Kasse
        Uid2DMSID.put( 16, 12); // Mietwagen
        Uid2DMSID.put(  4, 15); // Verwaltung
        
        // Must run after all puts above, or the reverse map is incomplete.
        for (Integer uid : Uid2DMSID.keySet())
            DMSID2Uid.put(Uid2DMSID.get(uid), uid);
    }
	
	protected int uid = 0;
	protected String name;
	protected boolean adminNeeded;
	protected String cobFile;
	protected boolean blockingAutomatedShutdown = false;
	/**
	 * Mit diesem Schalter bestimmt man, ob die Programmausfuehrungen mit in die
	 * Statistik aufgenommen werden koennen.
	 * Default: false.
	 */
	protected boolean statistics;
	
	
	/**
	 * Konstruktor mit Parametern.
	 * 
	 * @param uid UID fuer das Document Management System
	 * @param name Erklaerung des Programms
	 * @param cobFile Dateiangabe fuer die zu startende Programmdatei.
	 * @param adminNeeded Gibt an, ob Administrator-Rechte fuer den Progammstart noetig sind.
	 */
    public AbstractApplication(int uid, String name, String cobFile, boolean adminNeeded, boolean blockingAutomatedShutdown, boolean statistics) {
        this.uid = uid;
        this.name = name;
        this.adminNeeded = adminNeeded;
        this.cobFile = cobFile;
        this.blockingAutomatedShutdown = blockingAutomatedShutdown;
        this.statistics = statistics;
    }

	/**
	 * Anzeigename des Programmes.
	 * 
	 * @return (Kurz-)Beschreibung des Programms
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Anzeigename des Programmes.
	 * 
	 * @param name (Kurz-)Beschreibung des Programms
	 */
	public void setName(String name) {
		this.name = name;
	}

	public boolean isAdminNeeded() {
		return this.adminNeeded;
	}

	public void setAdminNeeded(boolean adminNeeded) {
		this.adminNeeded = adminNeeded;
	}

	public int getUid() {
		return this.uid;
	}

	public String getCobFile() {
		return this.cobFile;
	}

	public void setCobFile(String cobFile) {
		this.cobFile = cobFile;
	}

	public boolean isBlockingAutomatedShutdown() {
		return this.blockingAutomatedShutdown;
	}

	public void setBlockingAutomatedShutdown(boolean blockingAutomatedShutdown) {
		this.blockingAutomatedShutdown = blockingAutomatedShutdown;
	}

	public boolean isStatistics() {
		return statistics;
	}

	public void setStatistics(boolean statistics) {
		this.statistics = statistics;
	}
	
	/**
	 * Two applications are equal when their uids match, even if name, file or flags differ.
	 */
	@Override
	public boolean equals(Object obj) {

		// Identity shortcut.
		if (super.equals(obj))
			return true;

		if (obj instanceof AbstractApplication) {
			AbstractApplication prog = (AbstractApplication) obj;
			return getUid() == prog.getUid();
		}

		return false;
	}
	
	/**
	 * Fuehrt eine Uebersetzung einer UID in den zugehoerigen Programmnamen durch, sofern dies moeglich ist.
	 */
	public static String getNameForUID(int uid) {
		// Never returns null. Uids without a case, for example 22 or the default 0, give
		// "Unbekannt (ID: n)".
		switch (uid) {
			case 1: return "Hauptmenü";
			case 2: return "Stempeluhr";
			case 3: return "Stempeluhr (alt)";
			case 4: return "Administrator";
			case 5: return "Welcomterminal";
			case 6: return "Stammdaten";
			case 7: return "Lager";
			case 8: return "Werkstatt";
			case 9: return "Auswertungen";
			case 10: return "Schnittstellen";
			case 11: return "Garantie";
			case 12: return "Zeiterfassung";
			case 13: return "Kundenkontakt";
			case 14: return "NGWA";
			case 15: return "Shop/Kasse";
			case 16: return "Mietwagen";
			case 17: return "Zahlungsverkehr";
			case 18: return "Terminbuch";
			case 19: return "Finanzbuchhaltung";
			case 20: return "Update-Client";
			case 21: return "Changelogs";
			default:
				return "Unbekannt (ID: " + uid + ")";
		}
	}

	/**
	 * Uses only the uid, so a name changed with setName does not show here.
	 */
	public String toString() {
		return getNameForUID(uid);
	}
}
