/*
 * Handed to close listeners; it tells which notification closed and who closed it, and lets a
 * listener consume the event.
 */
package de.bravania.client.notification;

/**
 * Ereignis beim Schließen einer Benachrichtigung.
 */
public interface CloseEvent {

	enum CloseOriginator {
		USER, TIMER
	}

	Notification getNotification();

	CloseOriginator getCloseOriginator();

	void consume();

	boolean isConsume();
}
