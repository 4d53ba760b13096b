/*
 * Holds one employee of the contact list with a presence state and four message lists: unread and
 * released, each split into normal and chat. Incoming messages enter the unread lists; releasing
 * moves all unread messages of one type to its released list, and sent messages go straight to the
 * released lists, so the history merges both released lists sorted by send time. State and list
 * changes happen under the object's monitor, while listeners are notified afterwards outside it
 * with type code 1 or 2. Callers only ever get copies, never the internal lists.
 */
package de.bravania.client.message;

import de.bravania.client.server.LoginSession;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.dto.message.MessageDto;
import de.bravania.shared.dto.message.PresenceStateDto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ein Mitarbeiter in der Kontaktliste mit seinem Präsenzstatus, den ungelesenen und den gelesenen
 * (freigegebenen) Nachrichten. Typ 1: Nachricht, Typ 2: Chat.
 */
public class Contact implements ContactListItem {

	/**
	 * The company code is taken from the employee DTO itself.
	 */
	public static Contact create(LoginSession loginSession, EmployeeDto mitarbeiter) {
		return new Contact(mitarbeiter, mitarbeiter.getCompanyCode(), loginSession);
	}

	private final EmployeeDto mitarbeiter;
	private final int companyCode;
	private final LoginSession loginSession;

	private PresenceStateDto presenceState;

	private final List<MessageDto> unreadNormalMessages = new ArrayList<MessageDto>();
	private final List<MessageDto> unreadChatMessages = new ArrayList<MessageDto>();
	private final List<MessageDto> releasedNormalMessages = new ArrayList<MessageDto>();
	private final List<MessageDto> releasedChatMessages = new ArrayList<MessageDto>();

	/**
	 * Iteration runs over a snapshot, so listeners can be added or removed while a notification
	 * loop is running.
	 */
	private final List<ContactListener> listeners = new CopyOnWriteArrayList<ContactListener>();

	protected Contact(EmployeeDto mitarbeiter, int companyCode, LoginSession loginSession) {
		this.mitarbeiter = mitarbeiter;
		this.companyCode = companyCode;
		this.loginSession = loginSession;
		// Starts as OFFLINE for this company and employee until setPresenceState supplies a real
		// state.
		presenceState = new PresenceStateDto();
		presenceState.setFirma(companyCode);
		presenceState.setMitarbeiterId(mitarbeiter.getId());
		presenceState.setState(PresenceStateDto.OFFLINE);
	}

	public EmployeeDto getMitarbeiter() {
		return mitarbeiter;
	}

	public int getCompanyCode() {
		return companyCode;
	}

	public LoginSession getLoginSession() {
		return loginSession;
	}

	public void addContactListener(ContactListener listener) {
		// A listener already registered (by equals) is not added again, so it is notified once per
		// event.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeContactListener(ContactListener listener) {
		listeners.remove(listener);
	}

	public synchronized PresenceStateDto getPresenceState() {
		return presenceState;
	}

	public void setPresenceState(PresenceStateDto newState) {
		PresenceStateDto oldState;
		// The state is swapped under the lock, and listeners are notified outside it; they get
		// both the old and the new state, even when the two are equal.
		synchronized (this) {
			oldState = presenceState;
			presenceState = newState;
		}
		for (ContactListener l : listeners) {
			l.presenceStateChanged(this, oldState, newState);
		}
	}

	public synchronized int getUnreadNormalMessageCount() {
		return unreadNormalMessages.size();
	}

	public synchronized int getUnreadChatMessageCount() {
		return unreadChatMessages.size();
	}

	public synchronized int getUnreadMessageCount() {
		return unreadNormalMessages.size() + unreadChatMessages.size();
	}

	public void addUnreadNormalMessage(MessageDto message) {
		synchronized (this) {
			unreadNormalMessages.add(message);
		}
		// Listeners are notified after the lock is released; type 1 marks normal messages.
		fireNewUnreadMessage(1);
	}

	public void addUnreadChatMessage(MessageDto message) {
		synchronized (this) {
			unreadChatMessages.add(message);
		}
		fireNewUnreadMessage(2);
	}

	public void pushUnreadNormalMessages(List<MessageDto> messages) {
		synchronized (this) {
			unreadNormalMessages.addAll(messages);
		}
		// Fires once per batch, even for an empty list, not once per message.
		fireNewUnreadMessage(1);
	}

	public void pushUnreadChatMessages(List<MessageDto> messages) {
		synchronized (this) {
			unreadChatMessages.addAll(messages);
		}
		fireNewUnreadMessage(2);
	}

	/**
	 * Gibt die ungelesenen Nachrichten frei (gelesen) und liefert sie zurück
	 */
	public List<MessageDto> releaseUnreadNormalMessages() {
		List<MessageDto> messages;
		synchronized (this) {
			// Copying, clearing and moving happen in one synchronized block, so a message added
			// concurrently either belongs to this batch or stays unread, never both.
			messages = new ArrayList<MessageDto>(unreadNormalMessages);
			unreadNormalMessages.clear();
			releasedNormalMessages.addAll(messages);
		}
		// Fires even when nothing was unread, in which case an empty list is returned.
		fireUnreadMessagesFlushed(1);
		return messages;
	}

	/**
	 * Gibt die ungelesenen Chatnachrichten frei (gelesen) und liefert sie zurück
	 */
	public List<MessageDto> releaseUnreadChatMessages() {
		List<MessageDto> messages;
		synchronized (this) {
			messages = new ArrayList<MessageDto>(unreadChatMessages);
			unreadChatMessages.clear();
			releasedChatMessages.addAll(messages);
		}
		fireUnreadMessagesFlushed(2);
		return messages;
	}

	public synchronized List<MessageDto> getReleasedNormalMessages() {
		return new ArrayList<MessageDto>(releasedNormalMessages);
	}

	public synchronized List<MessageDto> getReleasedChatMessages() {
		return new ArrayList<MessageDto>(releasedChatMessages);
	}

	/**
	 * Nimmt eine an diesen Kontakt gesendete Nachricht in die Historie auf
	 */
	public synchronized void appendSendMessage(MessageDto message) {
		// Any type other than 2 is filed as a normal message.
		if (message.getType() == 2) {
			releasedChatMessages.add(message);
		} else {
			releasedNormalMessages.add(message);
		}
	}

	/**
	 * Alle gelesenen und gesendeten Nachrichten (beide Typen) nach Sendezeit sortiert
	 */
	public synchronized List<MessageDto> getHistory() {
		List<MessageDto> history = new ArrayList<MessageDto>(releasedNormalMessages);
		history.addAll(releasedChatMessages);
		// Messages without a send time sort first, so 10:05, null and 09:00 become null, 09:00,
		// 10:05; the sort is stable, so at equal times normal messages stay ahead of chat
		// messages.
		history.sort(Comparator.comparing(MessageDto::getSendTime, Comparator.nullsFirst(Comparator.naturalOrder())));
		return history;
	}

	private void fireNewUnreadMessage(int type) {
		for (ContactListener l : listeners) {
			l.newUnreadMessage(this, type);
		}
	}

	private void fireUnreadMessagesFlushed(int type) {
		for (ContactListener l : listeners) {
			l.unreadMessagesFlushed(this, type);
		}
	}

	@Override
	public String toString() {
		// Lists display the employee's full name.
		return mitarbeiter.getFullName();
	}

}
