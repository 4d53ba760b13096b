/*
 * Table model listing opened files, one OpenedFileInfo per row, under seven fixed column headers.
 * Every cell of a row returns the same OpenedFileInfo object, so whatever renders the table has to
 * choose the shown value by column index.
 */
package de.bravania.client.dms.session;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Tabelle der geöffneten Dateien; jede Zelle liefert die ganze {@link OpenedFileInfo}.
 */
class OpenedFilesTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private static final String[] COLUMNS = { "Datei", "Anwender", "Arbeitsplatz", "Anwendung", "Sperren", "Handles", "Modus" };

	private List<OpenedFileInfo> openedFiles = new ArrayList<OpenedFileInfo>();

	@Override
	public int getRowCount() {
		return openedFiles.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return OpenedFileInfo.class;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// The column index is ignored; the row index must lie in 0..size-1 or List.get throws.
		return openedFiles.get(rowIndex);
	}

	public List<OpenedFileInfo> getOpenedFiles() {
		return openedFiles;
	}

	public void setOpenedFiles(List<OpenedFileInfo> openedFiles) {
		// The list is kept as given, not copied, and must not be null; fireTableDataChanged makes
		// an attached JTable reread all rows.
		this.openedFiles = openedFiles;
		fireTableDataChanged();
	}
}
