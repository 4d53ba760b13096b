package de.bravania.client.message;

import de.bravania.shared.dto.message.PresenceStateDto;

/**
 * Benachrichtigung über Änderungen an einem Kontakt. Typ 1: Nachricht, Typ 2: Chat
 */
public interface ContactListener {

	void presenceStateChanged(Contact contact, PresenceStateDto oldState, PresenceStateDto newState);

	void newUnreadMessage(Contact contact, int type);

	void unreadMessagesFlushed(Contact contact, int type);

}
