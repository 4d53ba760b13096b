/*
 * List cell renderer that shows a receiver number followed by its label in parentheses when a
 * label is present. Any other value, such as text typed into an editable combo box, is passed to
 * the default renderer as it is.
 */
package de.bravania.client.tools.smsclient;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Zeigt Empfängernummern mit ihrer Bezeichnung an.
 */
public class MyComboboxRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Object text = value;
		if (value instanceof ReceiverNumber) {
			ReceiverNumber number = (ReceiverNumber) value;
			// A null or empty label gives just the number; a number N with the label "Mobil
			// privat" shows as "N (Mobil privat)".
			text = number.getBezeichnung() == null || number.getBezeichnung().isEmpty() ? number.getNumber()
					: number.getNumber() + " (" + number.getBezeichnung() + ")";
		}
		// Only the shown value is swapped, so the default renderer still applies its selection and
		// focus colours.
		return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
	}
}
