/*
 * Draws attachment table cells on top of the default renderer: model column 0 shows only the
 * system icon of a File, centered, column 2 shows a Long byte count as readable text,
 * right-aligned, and other columns keep the default text, left-aligned.
 */
package de.bravania.client.tools.support;

import de.bravania.share.Utils;

import java.awt.Component;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Zeichnet die Zeilen der Anhangtabelle: Dateisymbol, Name und lesbare Größe.
 */
public class AttachmentRenderer extends DefaultTableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Icon and alignment are reset for every cell because one label paints all cells, and a
		// previous icon or alignment would otherwise carry over.
		setIcon(null);
		setHorizontalAlignment(JLabel.LEFT);
		// Columns are matched by model index, so the cases still hit the right data after the user
		// reorders columns.
		switch (table.convertColumnIndexToModel(column)) {
		case 0:
			setText("");
			setHorizontalAlignment(JLabel.CENTER);
			if (value instanceof File) {
				setIcon(FileSystemView.getFileSystemView().getSystemIcon((File) value));
			}
			break;
		case 2:
			setHorizontalAlignment(JLabel.RIGHT);
			if (value instanceof Long) {
				// A value that is not a Long keeps the text the default renderer already set.
				setText(Utils.humanReadableByteCount((Long) value, false));
			}
			break;
		default:
			break;
		}
		return this;
	}
}
