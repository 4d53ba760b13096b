/*
 * Merges the histories of all real contacts of one company into a single time-ordered HTML log and
 * shows it in a MessageHistoryPane window. Entries are collected and rendered on the calling
 * thread; only the frame is created on the event dispatch thread.
 */
package de.bravania.client.message;

import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.dto.message.MessageDto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Nachrichtenlog einer Firma: alle Nachrichten und Chats mit den Kontakten der Firma in zeitlicher Folge
 */
public class MessageLogPane {

	public static void showPane(final MessageEngine engine, final CompanyDto company) {
		final List<Object[]> entries = new ArrayList<Object[]>();
		for (Contact contact : engine.getContactsForCompany(company)) {
			if (contact instanceof ContactOfflineDummy) {
				continue;
			}
			for (MessageDto message : contact.getHistory()) {
				String from = MessageHistoryPane.senderName(contact, message);
				// The recipient is the opposite side of senderName: a message sent by the contact
				// went to the login session's user, and any other message went to the contact.
				// Example: a message sent by Anton gives "Anton an" followed by the user's own
				// name.
				String to = message.getSender() == contact.getMitarbeiter().getId() ? contact.getLoginSession().getMitarbeiter().getFullName()
						: contact.getMitarbeiter().getFullName();
				entries.add(new Object[] { from + " an " + to, message });
			}
		}
		// Messages without a send time come first. The sort is stable, so messages with equal
		// times keep their per-contact order.
		entries.sort(Comparator.comparing((Object[] e) -> ((MessageDto) e[1]).getSendTime(), Comparator.nullsFirst(Comparator.naturalOrder())));

		final StringBuilder sb = new StringBuilder("<html><body>");
		if (entries.isEmpty()) {
			sb.append("<i>Keine Nachrichten vorhanden</i>");
		}
		for (Object[] entry : entries) {
			sb.append(MessageHistoryPane.messageToHTML((String) entry[0], (MessageDto) entry[1]));
		}
		sb.append("</body></html>");

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				MessageHistoryPane.showFrame("Nachrichtenlog: " + company.getName(), sb.toString());
			}
		});
	}

}
