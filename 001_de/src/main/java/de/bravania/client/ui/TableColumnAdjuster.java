/*
 * Sets each resizable column's width to the widest of its header and rendered cells, plus a fixed
 * spacing (6 px by default).
 */
package de.bravania.client.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Passt die Spaltenbreiten einer Tabelle an die Breite von Kopf und Inhalt an.
 */
public class TableColumnAdjuster {

	private final JTable table;
	private final int spacing;

	public TableColumnAdjuster(JTable table) {
		this(table, 6);
	}

	public TableColumnAdjuster(JTable table, int spacing) {
		this.table = table;
		this.spacing = spacing;
	}

	public void adjustColumns() {
		for (int i = 0; i < table.getColumnModel().getColumnCount(); i++)
			adjustColumn(i);
	}

	public void adjustColumn(int column) {
		TableColumn tableColumn = table.getColumnModel().getColumn(column);
		if (!tableColumn.getResizable())
			return;
		int width = 0;
		TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer();
		// A column without its own header renderer uses the header's default renderer; with no
		// header at all, the width starts at 0.
		if (headerRenderer == null && table.getTableHeader() != null)
			headerRenderer = table.getTableHeader().getDefaultRenderer();
		if (headerRenderer != null) {
			Component c = headerRenderer.getTableCellRendererComponent(table, tableColumn.getHeaderValue(), false,
					false, -1, column);
			width = c.getPreferredSize().width;
		}
		for (int row = 0; row < table.getRowCount(); row++) {
			Component c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
			// Cell widths include the intercell spacing, and the scan stops once the column's
			// maximum width is reached. E.g. header 40, widest cell 52 with spacing 1: 53, plus 6
			// gives 59.
			width = Math.max(width, c.getPreferredSize().width + table.getIntercellSpacing().width);
			if (width >= tableColumn.getMaxWidth())
				break;
		}
		width += spacing;
		if (table.getTableHeader() != null)
			table.getTableHeader().setResizingColumn(tableColumn);
		tableColumn.setPreferredWidth(width);
		tableColumn.setWidth(width);
	}
}
