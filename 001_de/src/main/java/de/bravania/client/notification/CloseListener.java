package de.bravania.client.notification;

/**
 * Schließen einer Benachrichtigung; notificationClosing kann das Schließen durch den Benutzer per consume() abbrechen.
 */
public interface CloseListener {

	void notificationClosing(CloseEvent event);

	void notificationClosed(CloseEvent event);
}
