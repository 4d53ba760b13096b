/*
 * List cell renderer that adds a " pt" unit to integer font sizes.
 */
package de.renvofen.commons.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Zeigt eine Schriftgröße als "12 pt" an
 */
public class FontSizeCellRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// super sets the colours, the border and the default text first; only Integer values get
		// their text replaced, so null or other types render as usual.
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof Integer)
			setText(value + " pt");
		return this;
	}
}
