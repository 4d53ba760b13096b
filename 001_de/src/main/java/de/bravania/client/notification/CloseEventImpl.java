/*
 * Holds the closing notification and who closed it, plus a consumed flag. The flag starts false
 * and, once set by consume, stays true for this event object.
 */
package de.bravania.client.notification;

public class CloseEventImpl implements CloseEvent {

	private final Notification notification;
	private final CloseOriginator closeOriginator;
	private boolean consume;

	public CloseEventImpl(Notification notification, CloseOriginator closeOriginator) {
		this.notification = notification;
		this.closeOriginator = closeOriginator;
	}

	@Override
	public Notification getNotification() {
		return notification;
	}

	@Override
	public CloseOriginator getCloseOriginator() {
		return closeOriginator;
	}

	@Override
	public void consume() {
		consume = true;
	}

	@Override
	public boolean isConsume() {
		return consume;
	}
}
