package de.bravania.share;

/**
 * Zustand des Benutzers nach seiner letzten Eingabe (Maus/Tastatur)
 */
public enum IdleState {
	ONLINE, IDLE, AWAY
}
