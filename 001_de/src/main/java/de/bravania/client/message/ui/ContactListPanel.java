/*
 * Lays out the contact list above a combo box for the user's own presence state. Both are exposed
 * through protected fields so subclasses can fill and wire them.
 */
package de.bravania.client.message.ui;

import de.bravania.client.message.ContactListItem;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Kontaktliste mit der Auswahl des eigenen Präsenzstatus
 */
public class ContactListPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public ContactListPanel() {
		initComponents();
	}

	private void initComponents() {
		contactList = new JList<ContactListItem>();
		// Holds Integer state ids, the value type that PresenceStateListCellRenderer renders.
		presenceState = new JComboBox<Integer>();

		setLayout(new BorderLayout(0, 5));
		contactList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		add(new JScrollPane(contactList), BorderLayout.CENTER);
		// Starts disabled, and nothing in this class enables it.
		presenceState.setEnabled(false);
		add(presenceState, BorderLayout.SOUTH);
	}

	protected JList<ContactListItem> contactList;
	protected JComboBox<Integer> presenceState;
}
