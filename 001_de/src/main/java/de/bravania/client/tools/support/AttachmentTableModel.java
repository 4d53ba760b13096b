/*
 * Holds the attachment list behind the support request table and shows it as three columns: the
 * File, its name and the file length in bytes. Adding or removing a row fires the matching table
 * event, so the view and renderer redraw.
 */
package de.bravania.client.tools.support;

import de.bravania.client.comm.generic.mail.Attachment;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Die Anhänge der Supportanfrage: Spalte 0 die Datei (Symbol), 1 der Name, 2 die Größe.
 */
public class AttachmentTableModel extends AbstractTableModel {

	private List<Attachment> attachments = new ArrayList<Attachment>();

	public void addAttachment(Attachment attachment) {
		attachments.add(attachment);
		// The new attachment is always appended, so the inserted range is just the last index.
		fireTableRowsInserted(attachments.size() - 1, attachments.size() - 1);
	}

	/**
	 * An out-of-range row throws from List.remove before any event fires.
	 */
	public void removeAttachment(int row) {
		attachments.remove(row);
		fireTableRowsDeleted(row, row);
	}

	/**
	 * Returns the field itself; changes made through it fire no table events.
	 */
	public List<Attachment> getAttachments() {
		return attachments;
	}

	@Override
	public int getRowCount() {
		return attachments.size();
	}

	@Override
	public int getColumnCount() {
		return 3;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Attachment attachment = attachments.get(rowIndex);
		switch (columnIndex) {
		case 0:
			return attachment.getFile();
		case 1:
			return attachment.getFileName();
		default:
			// Any column index other than 0 and 1 yields the length, read from the file on each
			// call.
			return attachment.getFile().length();
		}
	}
}
