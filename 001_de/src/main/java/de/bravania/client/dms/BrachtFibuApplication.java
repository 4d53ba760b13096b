package de.bravania.client.dms;

/**
 * Die externe Finanzbuchhaltung von Bracht. Sie wird ohne Anmeldung am Server als eigenes Programm
 * aus dem DMS-Pfad gestartet.
 */
public class BrachtFibuApplication extends FibuApplication {

	/** Verzeichnis der Bracht-Fibu im DMS-Pfad */
	public static final String BRACHT_DIRECTORY = "bracht";

	public BrachtFibuApplication(String executable) {
		super(FIBU_UID, "Finanzbuchhaltung (Bracht)", executable, false, false, true);
	}
}
