/*
 * List cell renderer that shows a Font entry by its name, drawn in that font.
 */
package de.renvofen.commons.ui;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Zeigt eine Schriftart mit ihrem Namen in ihr selbst an
 */
public class FontNameCellRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof Font) {
			Font font = (Font) value;
			setText(font.getName());
			// deriveFont takes the list's own font size, so every entry has the same height
			// whatever size the Font object carries; values that are not fonts keep the default
			// rendering from super.
			setFont(font.deriveFont(list.getFont().getSize2D()));
		}
		return this;
	}
}
