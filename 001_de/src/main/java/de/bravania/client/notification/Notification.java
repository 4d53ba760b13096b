/*
 * Contract for an entry in the notification bar: callers set its icon, whether it can be closed
 * and a close timeout, register click and close listeners, and close it.
 */
package de.bravania.client.notification;

import javax.swing.Icon;

/**
 * Eine Meldung in der Benachrichtigungsleiste.
 */
public interface Notification {

	void close();

	boolean isDisplayed();

	boolean isKeepVisible();

	void setIcon(Icon icon);

	void setCloseable(boolean closeable);

	void setCloseTimer(long timeout);

	void addClickListener(ClickListener listener);

	void removeClickListener(ClickListener listener);

	void addCloseListener(CloseListener listener);

	void removeCloseListener(CloseListener listener);
}
