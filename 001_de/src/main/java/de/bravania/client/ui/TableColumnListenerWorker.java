/*
 * Buffers column drags and resizes from a table header and reports each gesture once, on mouse
 * release. While the user drags, the column model events only update fields. mouseReleased turns
 * them into at most one columnMoved and one columnResized call and resets the fields. The instance
 * must listen to the column model and to a JTableHeader's mouse events, because mousePressed casts
 * the event source to JTableHeader.
 */
package de.bravania.client.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * Sammelt die Spaltenereignisse während der Benutzer zieht und meldet sie dem {@link TableColumnListener} beim
 * Loslassen der Maus.
 */
public class TableColumnListenerWorker extends MouseAdapter implements TableColumnModelListener {

	private final TableColumnListener listener;
	private int moveFrom = -1;
	private int moveTo = -1;
	private boolean resizing;
	private TableColumn resizingColumn;

	public TableColumnListenerWorker(TableColumnListener listener) {
		this.listener = listener;
	}

	@Override
	public void columnMoved(TableColumnModelEvent e) {
		if (e.getFromIndex() == e.getToIndex())
			return;
		// Only the first event of a drag sets the start, so the events 0→1 and then 1→2 are
		// reported as 0→2.
		if (moveFrom == -1)
			moveFrom = e.getFromIndex();
		moveTo = e.getToIndex();
	}

	@Override
	public void columnMarginChanged(ChangeEvent e) {
		resizing = true;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// This is null when the press is not on a column border, and then no resize is reported.
		resizingColumn = ((JTableHeader) e.getSource()).getResizingColumn();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (moveFrom != -1) {
			// The values are copied and reset before the listener is called, so a drag that ends
			// where it started (for example 1→2, then 2→1) reports nothing.
			int from = moveFrom, to = moveTo;
			moveFrom = moveTo = -1;
			if (from != to)
				listener.columnMoved(from, to);
		}
		if (resizing) {
			resizing = false;
			TableColumn column = resizingColumn;
			resizingColumn = null;
			if (column != null)
				listener.columnResized(column.getModelIndex(), column.getWidth());
		}
	}

	@Override
	public void columnAdded(TableColumnModelEvent e) {
	}

	@Override
	public void columnRemoved(TableColumnModelEvent e) {
	}

	@Override
	public void columnSelectionChanged(ListSelectionEvent e) {
	}
}
