/*
 * Draws each contact-list entry in one of three forms chosen by its runtime type: a company as a
 * bold header on grey, an offline dummy as an italic grey, word-wrapping text area inside a panel,
 * and any other value, cast to Contact, as a label with a presence icon and an HTML tooltip. The
 * label from DefaultListCellRenderer is reused for every cell, so text, icon and font are reset
 * first and nothing carries over from the previous cell.
 */
package de.bravania.client.message;

import de.bravania.client.ui.IconUtils;
import de.bravania.share.Utils;
import de.bravania.shared.dto.message.PresenceStateDto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class ContactListCellRenderer extends DefaultListCellRenderer {

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// Element erzeugen
		final JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// Text und Icons leeren (werden unten befüllt)
		label.setText("");
		// Clearing the icon here matters because a presence state with no case below sets none.
		label.setIcon(null);
		label.setFont(label.getFont().deriveFont(Font.PLAIN));

		// Darstellung je nach Elementtyp
		if (value instanceof CompanyContact) {
			// Adds 2/5 padding around the border the superclass chose, keeping any focus border.
			label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5), label.getBorder()));
			CompanyContact company = (CompanyContact) value;
			label.setText(company.getCompany().getName());
			label.setFont(label.getFont().deriveFont(Font.BOLD));
			// The grey header background applies only when not selected, so the selection colour
			// still shows.
			if (! isSelected) {
				label.setBackground(new Color(192, 192, 192));
			}
		} else if (value instanceof ContactOfflineDummy) {

			// This branch returns a fresh panel instead of the label, so line wrapping can be
			// used.
			ContactOfflineDummy offlineContact = (ContactOfflineDummy)value;
			
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout(0, 0));
			panel.setBorder(null);
			panel.setOpaque(false);
			
			
			JTextArea textArea = new JTextArea();
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			panel.add(textArea, BorderLayout.CENTER);
			
			textArea.setText(offlineContact.getMitarbeiter().getFullName());
			textArea.setEditable(false);
			textArea.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5), label.getBorder()));
			// Background and opacity are copied from the label so selection highlighting reaches
			// the text area.
			textArea.setBackground(label.getBackground());
			textArea.setForeground(new Color(128, 128, 128));
			textArea.setFont(label.getFont().deriveFont(Font.ITALIC));
			textArea.setOpaque(label.isOpaque());
			
			// Before the list is laid out its width is 0; setting the text area to the list width
			// lets wrapping, and so the row height, follow that width.
			int width = list.getWidth();
			if (width > 0) {
				textArea.setSize(width, Short.MAX_VALUE);
			}
			return panel;
		} else {
			label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5), label.getBorder()));
			// Any value that is neither a company nor an offline dummy is cast to Contact; another
			// type would raise ClassCastException.
			Contact contact =  (Contact) value;
			label.setText(contact.getMitarbeiter().getFullName());
			switch (contact.getPresenceState().getState()) {
			case 0:
				label.setIcon(IconUtils.loadIcon("/icons/16x16/roster/offline.png"));
				break;
			case 1:
				label.setIcon(IconUtils.loadIcon("/icons/16x16/roster/online.png"));
				break;
			case 2:
				label.setIcon(IconUtils.loadIcon("/icons/16x16/roster/away.png"));
				break;
			case 3:
				label.setIcon(IconUtils.loadIcon("/icons/16x16/roster/xa.png"));
				break;
			case 4:
				label.setIcon(IconUtils.loadIcon("/icons/16x16/roster/dnd.png"));
				break;
			case 9:
				label.setIcon(IconUtils.loadIcon("/icons/16x16/roster/invisible.png"));
				break;
			}

			// Any unread message replaces the presence icon with the message icon.
			if (contact.getUnreadMessageCount() != 0) {
				// Andere Icon zeigen
				label.setIcon(IconUtils.loadIcon("/icons/16x16/actions/message-send.png"));
			}

			// Tooltip belegen
			if (contact.getPresenceState().getState() == 0) {
				// For offline contacts the tooltip shows the last login, or "unbekannt" when none
				// is known.
				String toolTip = "<html>" + contact.getMitarbeiter().getFullName() + 
						"<br>Letzter Login: " + (contact.getMitarbeiter().getLastLogin() != null ? Utils.df_fullDateWithTime.format(contact.getMitarbeiter().getLastLogin()) : "unbekannt")+
						"</html>";
				label.setToolTipText(toolTip);
			} else {
				PresenceStateDto presence = contact.getPresenceState();
				final StringBuilder toolTip = new StringBuilder();
				toolTip.append("<html>").append(contact.getMitarbeiter().getFullName());
				toolTip.append("<br>").append("Status: ").append(PresenceStateDto.stateIdToString(presence.getState()));
				if (contact.getPresenceState().getLastPresenceChange() != null) {
					toolTip.append(" @ ").append(Utils.df_fullDateWithTime.format(contact.getPresenceState().getLastPresenceChange()));
				}

				if (presence.getMessage() != null) {
					// The presence message is escaped because the tooltip is HTML; each optional
					// line is added only when its value is not null.
					toolTip.append("<br>").append("Nachricht: ").append(escapeHtml(presence.getMessage()));
				}

				if (contact.getPresenceState().getOnlineSince() != null) {
					toolTip.append("<br>").append("Eingeloggt: ").append(Utils.df_fullDateWithTime.format(contact.getPresenceState().getOnlineSince()));
				}
				toolTip.append("</html>");

				label.setToolTipText(toolTip.toString());
			}
		}
		return label;
	}

	/**
	 * Maskiert HTML-Sonderzeichen in einem Text
	 * 
	 * @param text Text
	 * @return maskierter Text
	 */
	private static String escapeHtml(String text) {
		// Same rules as in ChatPane: only & < > and " are replaced, and a null text is not
		// accepted.
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
