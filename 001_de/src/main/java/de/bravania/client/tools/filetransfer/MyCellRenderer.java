/*
 * Renders Long cell values as readable byte sizes through the shared utility and passes every
 * other value to the default text rendering.
 */
package de.bravania.client.tools.filetransfer;

import de.bravania.share.Utils;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Zeigt Texte unverändert und Größen (Long) lesbar an.
 */
public class MyCellRenderer extends DefaultTableCellRenderer {

	@Override
	protected void setValue(Object value) {
		if (value instanceof Long) {
			setText(Utils.humanReadableByteCount((Long) value, false));
		} else {
			super.setValue(value);
		}
	}
}
