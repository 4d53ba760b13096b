package de.bravania.client.dms.session;

import de.bravania.client.dms.NachtroutineLockException;

/**
 * Ergebnis des Dialogs "Nachtroutine ergab Fehler"
 */
class NachtroutineUnlockResult {

	/** der Anwender hat die Freigabe angefordert */
	boolean unlockRequested = false;

	/** Fehler des Servers bei der Freigabe */
	NachtroutineLockException exception = null;
}
