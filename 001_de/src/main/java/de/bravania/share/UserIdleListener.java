package de.bravania.share;

/**
 * Wird benachrichtigt, wenn der Benutzer untätig wird bzw. wieder aktiv ist
 * (siehe {@link Utils#addUserIdleListener(UserIdleListener, int, int)})
 */
public interface UserIdleListener {

	/**
	 * @param newState der neue Zustand
	 * @param lastInputTime Zeitpunkt der letzten Benutzereingabe (Millisekunden seit 1970)
	 */
	void idleStateChanged(IdleState newState, long lastInputTime);
}
