/*
 * Swing table model that shows a list of ResultData rows in five fixed columns: a type icon,
 * number, description, quantity and price. setData replaces the whole list and notifies listeners
 * so an attached table redraws; getValueAt reads directly from that list.
 */
package de.bravania.client.dms.tools.ford.vlm;

import de.bravania.client.ui.IconUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public class ResultDataTableModel extends AbstractTableModel {

	/**
	 * Never null: it starts empty and setData swaps null for an empty list. The list passed in is
	 * kept by reference, not copied.
	 */
	private List<ResultData> data = new ArrayList<>();

	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Declaring column 0 as Icon lets a JTable render the image; the other columns fall back
		// to Object.
		switch (columnIndex) {
		case 0:
			return Icon.class;

		default:
			return super.getColumnClass(columnIndex);
		}
	}

	@Override
	public int getColumnCount() {
		return 5;
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return "";
		case 1:
			return "Nr.";
		case 2:
			return "Bezeichnung";
		case 3:
			return "Menge";
		case 4:
			return "Preis";
		default:
			return "Unbekannt";
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {

		ResultData data = this.data.get(rowIndex);

		switch (columnIndex) {
		case 0:
			// Maps the result type to an icon; any other type yields null, which leaves the cell
			// empty.
			switch (data.getResultType()) {
			case "part":
				return IconUtils.loadIcon("/icons/Industry/24x24/electronic_circuit_board.png");
			case "labourOperation":
				return IconUtils.loadIcon("/icons/Industry/24x24/assembly_line.png");
			case "fluid":
				return IconUtils.loadIcon("/icons/Industry/24x24/energy_oil.png");
			default:
				return null;
			}
		case 1:
			return data.getNr();
		case 2:
			return data.getBezeichnung();
		case 3:
			return data.getMenge();
		case 4:
			// A null price is shown as an empty string.
			if (data.getPreis() != null) {
				return data.getPreis();
			} else {
				return "";
			}
		default:
			return "Unbekannt";
		}
	}

	public void setData(List<ResultData> data) {
		if (data == null) {
			data = new ArrayList<>();
		}
		this.data = data;
		fireTableDataChanged();
	}
}
