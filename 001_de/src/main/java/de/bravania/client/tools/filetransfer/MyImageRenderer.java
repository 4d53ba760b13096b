/*
 * Renders a cell as a centred icon and clears its text on every call. Any value that is not an
 * Icon, including null, leaves the cell blank.
 */
package de.bravania.client.tools.filetransfer;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Zeigt das Dateisymbol zentriert ohne Text an.
 */
public class MyImageRenderer extends DefaultTableCellRenderer {

	public MyImageRenderer() {
		setHorizontalAlignment(JLabel.CENTER);
	}

	@Override
	protected void setValue(Object value) {
		setText("");
		setIcon(value instanceof Icon ? (Icon) value : null);
	}
}
