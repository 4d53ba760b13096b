/*
 * Defines the DMS programs as static constants, each with a uid, display name, program file and
 * four flags. A static map from uid to instance is filled by every constructor call, so the
 * constants are registered when the class is initialized. hashCode returns the uid.
 */
package de.bravania.client.dms;

import java.util.HashMap;
import java.util.Map;

/**
 * Die Programme des KFZ-DMS (Start über COBOL-Laufzeit im DMS-Pfad).
 * Der Dateiname endet auf "r6.acu"; unter isCOBOL wird daraus der Klassenname "P&lt;NAME&gt;" gebildet.
 */
public class DMSApplication extends AbstractApplication {

	/** Alle DMS-Programme nach ihrer UID */
	public static final Map<Integer, DMSApplication> UID2DMSApplication = new HashMap<Integer, DMSApplication>();

	/**
	 * Arguments after the file name are adminNeeded, blockingAutomatedShutdown, statistics and
	 * mainmenuSubprogram; the main menu itself is not marked as a subprogram.
	 */
	public static final DMSApplication Hauptmenü = new DMSApplication(1, "Hauptmenü", "kfzr6.acu", false, false, true, false);
	/**
	 * The two time clock variants are the only entries that set blockingAutomatedShutdown.
	 */
	public static final DMSApplication Stempeluhr = new DMSApplication(2, "Stempeluhr", "stempelr6.acu", false, true, true, false);
	public static final DMSApplication StempeluhrAlt = new DMSApplication(3, "Stempeluhr (alt)", "stempaltr6.acu", false, true, true, false);
	/**
	 * Administrator and Update-Client are the only entries that set adminNeeded;
	 * DMSEnvironment.autoLogin logs out and rejects non-admin users for such programs.
	 */
	public static final DMSApplication Administrator = new DMSApplication(4, "Administrator", "adminr6.acu", true, false, true, false);
	/**
	 * Uids 6 to 18 are main menu subprograms with statistics enabled; uids 5, 19 and 21 are not
	 * assigned in this class.
	 */
	public static final DMSApplication Stammdaten = new DMSApplication(6, "Stammdaten", "stammr6.acu", false, false, true, true);
	public static final DMSApplication Lager = new DMSApplication(7, "Lager", "lagerr6.acu", false, false, true, true);
	public static final DMSApplication Werkstatt = new DMSApplication(8, "Werkstatt", "werkr6.acu", false, false, true, true);
	public static final DMSApplication Auswertungen = new DMSApplication(9, "Auswertungen", "auswr6.acu", false, false, true, true);
	public static final DMSApplication Schnittstellen = new DMSApplication(10, "Schnittstellen", "schnittr6.acu", false, false, true, true);
	public static final DMSApplication Garantie = new DMSApplication(11, "Garantie", "garantr6.acu", false, false, true, true);
	public static final DMSApplication Zeiterfassung = new DMSApplication(12, "Zeiterfassung", "zeitr6.acu", false, false, true, true);
	public static final DMSApplication Kundenkontakt = new DMSApplication(13, "Kundenkontakt", "kundenr6.acu", false, false, true, true);
	public static final DMSApplication NGWA = new DMSApplication(14, "NGWA", "ngwar6.acu", false, false, true, true);
	public static final DMSApplication ShopKasse = new DMSApplication(15, "Shop/Kasse", "kasser6.acu", false, false, true, true);
	public static final DMSApplication Mietwagen = new DMSApplication(16, "Mietwagen", "mietr6.acu", false, false, true, true);
	public static final DMSApplication Zahlungsverkehr = new DMSApplication(17, "Zahlungsverkehr", "zahlr6.acu", false, false, true, true);
	public static final DMSApplication Terminbuch = new DMSApplication(18, "Terminbuch", "terminr6.acu", false, false, true, true);
	/**
	 * Update-Client is neither counted in statistics nor a subprogram.
	 */
	public static final DMSApplication UpdaterClient = new DMSApplication(20, "Update-Client", "updater6.acu", true, false, false, false);
	/**
	 * Support and Bildschirmdruck have an empty file name and all flags false.
	 */
	public static final DMSApplication SupportClient = new DMSApplication(22, "Support", "", false, false, false, false);
	public static final DMSApplication BildschirmDruck = new DMSApplication(23, "Bildschirmdruck", "", false, false, false, false);
	/**
	 * Login-Meldung and Modulfreigaben are subprograms without statistics; FormulareLeer has both
	 * flags set.
	 */
	public static final DMSApplication LoginMeldung = new DMSApplication(24, "Login-Meldung", "loginmr6.acu", false, false, false, true);
	public static final DMSApplication FormulareLeer = new DMSApplication(25, "Formulare ohne Datenfelder", "formleerr6.acu", false, false, true, true);
	public static final DMSApplication Modulfreigaben = new DMSApplication(26, "Modulfreigaben", "modulr6.acu", false, false, false, true);

	/**
	 * Unterprogramme des Hauptmenüs erhalten als Parameter nur die DMSSessionID
	 */
	private boolean mainmenuSubprogram;

	public DMSApplication(int uid, String name, String cobFile, boolean adminNeeded, boolean blockingAutomatedShutdown,
			boolean statistics, boolean mainmenuSubprogram) {
		super(uid, name, cobFile, adminNeeded, blockingAutomatedShutdown, statistics);
		this.mainmenuSubprogram = mainmenuSubprogram;
		// Keyed by uid with put, so a later instance with the same uid replaces the earlier one in
		// lookups.
		UID2DMSApplication.put(uid, this);
	}

	public boolean isMainmenuSubprogram() {
		return mainmenuSubprogram;
	}

	@Override
	public int hashCode() {
		// The hash is the uid, e.g. Lager hashes to 7.
		return getUid();
	}

}
