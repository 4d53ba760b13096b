/*
 * Backs a table with an in-memory list of TransferFile entries, one row per file. Columns map to
 * the file's icon, display name and size.
 */
package de.bravania.client.tools.filetransfer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

/**
 * Die zu übertragenden Dateien: Spalte 0 das Symbol, 1 der Name, 2 die Größe.
 */
public class AttachmentTableModel extends AbstractTableModel {

	private List<TransferFile> files = new ArrayList<TransferFile>();

	public void addFile(TransferFile file) {
		files.add(file);
		// The new file is always last, so the inserted range is the single index size minus one;
		// after the first add that is row 0.
		fireTableRowsInserted(files.size() - 1, files.size() - 1);
	}

	public void removeFile(int row) {
		// The list removal runs first, so an out-of-range row throws there and no event is fired.
		files.remove(row);
		fireTableRowsDeleted(row, row);
	}

	/**
	 * Returns the live list. Adding or removing through it fires no table events, so the view is
	 * not told about the change.
	 */
	public List<TransferFile> getFiles() {
		return files;
	}

	@Override
	public int getRowCount() {
		return files.size();
	}

	@Override
	public int getColumnCount() {
		return 3;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return ImageIcon.class;
		case 1:
			return String.class;
		default:
			// Any index past 1 is reported as Long, which matches the size value returned for
			// column 2.
			return Long.class;
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		TransferFile file = files.get(rowIndex);
		switch (columnIndex) {
		case 0:
			return file.getIcon();
		case 1:
			return file.getDisplayName();
		default:
			return file.getSize();
		}
	}
}
