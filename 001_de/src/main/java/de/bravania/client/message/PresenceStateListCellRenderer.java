/*
 * Renders Integer presence state ids in a list or combo box, taking the text from
 * PresenceStateDto.stateIdToString and adding the matching roster icon. getIconPath picks the icon
 * path and is public so other code can use the same mapping.
 */
package de.bravania.client.message;

import de.bravania.client.ui.IconUtils;
import de.bravania.shared.dto.message.PresenceStateDto;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Darstellung eines Präsenzstatus (Integer) mit Symbol und Bezeichnung
 */
public class PresenceStateListCellRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	public static String getIconPath(int state) {
		switch (state) {
		case 1:
			return "/icons/16x16/roster/online.png";
		case 2:
			return "/icons/16x16/roster/away.png";
		case 3:
			return "/icons/16x16/roster/xa.png";
		case 4:
			return "/icons/16x16/roster/dnd.png";
		case 9:
			return "/icons/16x16/roster/invisible.png";
		// Every id not listed above, including negative or unknown ones, gets the offline icon.
		default:
			return "/icons/16x16/roster/offline.png";
		}
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// Values that are not Integer keep the superclass's default text and get no icon.
		if (value instanceof Integer) {
			int state = (Integer) value;
			label.setText(PresenceStateDto.stateIdToString(state));
			label.setIcon(IconUtils.loadIcon(getIconPath(state)));
		}
		return label;
	}

}
