package de.bravania.client.notification;

import java.awt.event.MouseEvent;

/**
 * Klick auf eine Benachrichtigung.
 */
public interface ClickListener {

	void mouseClicked(Notification notification, MouseEvent e);
}
