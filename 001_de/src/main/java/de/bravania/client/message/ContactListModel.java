/*
 * Keeps a per-company map of contacts and turns it into a flat Swing list: a company header
 * followed by that company's sorted, filtered contacts. The mutators addAll, removeCompany,
 * removeAllCompanies and setShowOfflineContacts change the map under its own lock, move this
 * model's contact listener registrations along with the contacts, and then call revalidate.
 * Contact events also call revalidate. revalidate always runs on the event dispatch thread,
 * rebuilds the whole item list and publishes it through the volatile items field, which getSize
 * and getElementAt read without locking.
 */
package de.bravania.client.message;

import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.dto.message.PresenceStateDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

/**
 * Kontaktliste je Firma: zu jeder Firma ihre Überschrift und ihre Kontakte, angemeldete vor abgemeldeten,
 * innerhalb dessen nach Namen. Offline-Kontakte ohne ungelesene Nachrichten werden nur auf Wunsch gezeigt.
 */
public class ContactListModel extends AbstractListModel<ContactListItem> implements ContactListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Online contacts sort before offline ones because false sorts before true, then contacts sort
	 * by full name ignoring case. String.valueOf turns a null name into "null". Example: Carl
	 * online, berta online and Anton offline give berta, Carl, Anton.
	 */
	private static final Comparator<Contact> CONTACT_ORDER = Comparator
			.comparing((Contact c) -> c.getPresenceState().getState() == PresenceStateDto.OFFLINE)
			.thenComparing(c -> String.valueOf(c.getMitarbeiter().getFullName()), String.CASE_INSENSITIVE_ORDER);

	/**
	 * The map has no comparator, so companies are ordered by CompanyDto's natural order and the
	 * keys must be Comparable. This map is also the lock for itself and for showOfflineContacts.
	 */
	private final Map<CompanyDto, List<Contact>> companies = new TreeMap<CompanyDto, List<Contact>>();

	private boolean showOfflineContacts = true;

	/**
	 * The list is replaced as a whole on the event dispatch thread and never modified in place, so
	 * readers see one consistent snapshot.
	 */
	private volatile List<ContactListItem> items = Collections.emptyList();

	public void setShowOfflineContacts(boolean showOfflineContacts) {
		synchronized (companies) {
			this.showOfflineContacts = showOfflineContacts;
		}
		revalidate();
	}

	public boolean hasCompany(CompanyDto company) {
		synchronized (companies) {
			return companies.containsKey(company);
		}
	}

	public void addAll(CompanyDto company, List<Contact> contacts) {
		synchronized (companies) {
			// Listeners on the old list are removed before the new ones are added, so a contact
			// present in both lists stays registered.
			List<Contact> old = companies.put(company, new ArrayList<Contact>(contacts));
			if (old != null) {
				for (Contact contact : old) {
					contact.removeContactListener(this);
				}
			}
			for (Contact contact : contacts) {
				contact.addContactListener(this);
			}
		}
		revalidate();
	}

	public void removeCompany(int companyCode) {
		synchronized (companies) {
			// The loop iterates a copy of the keys because entries are removed inside it. Every
			// company with the matching code is dropped.
			for (CompanyDto company : new ArrayList<CompanyDto>(companies.keySet())) {
				if (company.getCompanyCode() == companyCode) {
					for (Contact contact : companies.remove(company)) {
						contact.removeContactListener(this);
					}
				}
			}
		}
		revalidate();
	}

	public void removeAllCompanies() {
		synchronized (companies) {
			for (List<Contact> contacts : companies.values()) {
				for (Contact contact : contacts) {
					contact.removeContactListener(this);
				}
			}
			companies.clear();
		}
		revalidate();
	}

	/**
	 * @return der Kontakt des Mitarbeiters oder null
	 */
	public Contact getContactForId(int mitarbeiterId) {
		synchronized (companies) {
			for (List<Contact> contacts : companies.values()) {
				for (Contact contact : contacts) {
					// Placeholders are skipped, and the first match in company order wins.
					if (!(contact instanceof ContactOfflineDummy) && contact.getMitarbeiter().getId() == mitarbeiterId) {
						return contact;
					}
				}
			}
		}
		return null;
	}

	public List<Contact> getContactedForCompany(CompanyDto company) {
		synchronized (companies) {
			List<Contact> contacts = companies.get(company);
			// Returns a copy, or an empty list for an unknown company, so callers never see or
			// change the stored list.
			return contacts == null ? new ArrayList<Contact>() : new ArrayList<Contact>(contacts);
		}
	}

	@Override
	public int getSize() {
		return items.size();
	}

	@Override
	public ContactListItem getElementAt(int index) {
		List<ContactListItem> current = items;
		// The field is read once, so the bounds check and the get use the same list. An index past
		// the end yields null.
		return index < current.size() ? current.get(index) : null;
	}

	@Override
	public void presenceStateChanged(Contact contact, PresenceStateDto oldState, PresenceStateDto newState) {
		revalidate();
	}

	@Override
	public void newUnreadMessage(Contact contact, int type) {
		revalidate();
	}

	@Override
	public void unreadMessagesFlushed(Contact contact, int type) {
		revalidate();
	}

	private List<ContactListItem> buildItems() {
		List<ContactListItem> list = new ArrayList<ContactListItem>();
		synchronized (companies) {
			for (Map.Entry<CompanyDto, List<Contact>> entry : companies.entrySet()) {
				list.add(new CompanyContact(entry.getKey()));
				List<Contact> contacts = new ArrayList<Contact>(entry.getValue());
				// Sorts a copy so the stored order stays as it was given to addAll.
				contacts.sort(CONTACT_ORDER);
				for (Contact contact : contacts) {
					// Placeholders, contacts that are not offline, and offline contacts with
					// unread messages always show. Other offline contacts show only when
					// showOfflineContacts is set.
					if (showOfflineContacts || contact instanceof ContactOfflineDummy
							|| contact.getPresenceState().getState() != PresenceStateDto.OFFLINE || contact.getUnreadMessageCount() > 0) {
						list.add(contact);
					}
				}
			}
		}
		return list;
	}

	private void revalidate() {
		if (!SwingUtilities.isEventDispatchThread()) {
			// Re-posts itself so the rebuild and the events happen only on the event dispatch
			// thread, whatever thread the contact event came from.
			SwingUtilities.invokeLater(this::revalidate);
			return;
		}
		int oldSize = items.size();
		items = buildItems();
		// An unchanged size is reported as a change of every row; otherwise all old rows are
		// removed and all new rows added. Example: 5 items becoming 7 fires removed 0..4, then
		// added 0..6.
		if (oldSize == items.size()) {
			if (oldSize > 0) {
				fireContentsChanged(this, 0, oldSize - 1);
			}
			return;
		}
		if (oldSize > 0) {
			fireIntervalRemoved(this, 0, oldSize - 1);
		}
		if (items.size() > 0) {
			fireIntervalAdded(this, 0, items.size() - 1);
		}
	}

}
