package de.bravania.client.dms;

/**
 * Programme der Finanzbuchhaltung.
 * {@link #Fibu} wird von der {@link DMSEnvironment} je nach eingerichteter {@link FibuType} belegt: bei
 * {@link FibuType#BRACHT} ist es eine {@link BrachtFibuApplication}.
 */
public class FibuApplication extends AbstractApplication {

	public static final int FIBU_UID = 19;

	public static FibuApplication Fibu = new FibuApplication(FIBU_UID, "Finanzbuchhaltung", "fibur6.acu", false, false, true);
	public static final FibuApplication Administrator = new FibuApplication(4, "Administrator (Fibu)", "fadminr6.acu", true, false, true);

	public FibuApplication(int uid, String name, String cobFile, boolean adminNeeded, boolean blockingAutomatedShutdown,
			boolean statistics) {
		super(uid, name, cobFile, adminNeeded, blockingAutomatedShutdown, statistics);
	}

	@Override
	public int hashCode() {
		return getUid();
	}

}
