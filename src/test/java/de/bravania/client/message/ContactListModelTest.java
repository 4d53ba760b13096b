/*
 * Checks the order and filtering of ContactListModel. A CompanyContact header leads each company,
 * followed by its contacts, present ones first. With offline contacts hidden, those with unread
 * chat messages still show, and removeCompany leaves nothing. Presence and unread state change on
 * the Contact objects after they were added, so the model has to follow those changes.
 */
package de.bravania.client.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.dto.DtoFactory;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.dto.message.MessageDto;
import de.bravania.shared.dto.message.PresenceStateDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class ContactListModelTest {

	private static Contact contact(int id, String name) {
		EmployeeDto e = new EmployeeDto();
		e.setId(id);
		e.setCompanyCode(1);
		e.setFullName(name);
		return Contact.create(null, e);
	}

	private static PresenceStateDto state(int id, int state) {
		PresenceStateDto p = new PresenceStateDto();
		p.setFirma(1);
		p.setMitarbeiterId(id);
		p.setState(state);
		return p;
	}

	private static List<Object> items(ContactListModel model) throws Exception {
		List<Object> items = new ArrayList<Object>();
		// The list is read inside invokeAndWait so size and elements are taken on the event
		// dispatch thread in one pass.
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < model.getSize(); i++) {
				items.add(model.getElementAt(i));
			}
		});
		return items;
	}

	@Test
	public void companyHeaderThenOnlineContactsFirstAndOfflineHiddenUnlessUnread() throws Exception {
		CompanyDto company = DtoFactory.getInstance().createOrGetCompany(1, "Autohaus");
		Contact anna = contact(101, "Anna");
		Contact bernd = contact(102, "Bernd");
		Contact carl = contact(103, "Carl");

		ContactListModel model = new ContactListModel();
		model.addAll(company, Arrays.asList(carl, bernd, anna));
		// The second contact becomes AWAY only after the model already holds it.
		bernd.setPresenceState(state(102, PresenceStateDto.AWAY));

		List<Object> items = items(model);
		assertEquals(4, items.size());
		assertSame(company, ((CompanyContact) items.get(0)).getCompany());
		// The contact with a presence state comes first and the other two follow by name, although
		// all three were added in reverse order.
		assertEquals(Arrays.asList(bernd, anna, carl), items.subList(1, 4));
		assertSame(bernd, model.getContactForId(102));

		// Hiding offline contacts leaves the header and the AWAY contact, so AWAY counts as
		// present.
		model.setShowOfflineContacts(false);
		assertEquals(Arrays.asList(bernd), items(model).subList(1, 2));
		assertEquals(2, items(model).size());

		MessageDto message = new MessageDto();
		message.setSender(103);
		message.setType(MessageDto.TYPE_CHAT);
		// An unread chat message brings the hidden contact back into the list.
		carl.addUnreadChatMessage(message);
		assertTrue(items(model).contains(carl));

		// Removing company 1 drops its header along with every one of its contacts.
		model.removeCompany(1);
		assertEquals(0, items(model).size());
	}
}
