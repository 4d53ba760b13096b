/*
 * Swing table model that lists vehicle/customer pairs in seven fixed columns. Rows are appended
 * one at a time or cleared, and each change fires the matching table event so an attached JTable
 * repaints. Cell values are read from the vehicle, its type, model series and manufacturer, and
 * any missing link in that chain shows as an empty string.
 */
package de.bravania.client.dms.tools.jassy;

import de.pridanex.shared.jassy.data.Fahrzeug;
import de.pridanex.shared.jassy.data.Fahrzeugsubjekt;
import de.pridanex.shared.jassy.data.Subjekt;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Die in Jassy gefundenen Fahrzeuge mit ihren Kunden
 */
@SuppressWarnings("serial")
public class CarTableModel extends AbstractTableModel {

	/**
	 * The column order must match the indices in getValueAt: indices 0 to 5 come from the vehicle,
	 * and index 6 is the customer.
	 */
	private static final String[] COLUMNS = { "Hersteller", "Modell", "Typ", "Bestellnummer", "VIN", "Farbe", "Kunde" };

	private final List<Fahrzeugsubjekt> data = new ArrayList<>();

	@Override
	public int getRowCount() {
		return data.size();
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
	public Object getValueAt(int rowIndex, int columnIndex) {
		Fahrzeugsubjekt fahrzeugsubjekt = data.get(rowIndex);
		Fahrzeug fahrzeug = fahrzeugsubjekt.getFahrzeug();
		Subjekt subjekt = fahrzeugsubjekt.getSubjekt();
		// The customer column is handled before the vehicle null check, so a row without a vehicle
		// still shows its customer. The company name wins; otherwise the first and last names are
		// joined, so "Anna" and "Berg" give "Anna Berg", and only "Anna" gives "Anna " with a
		// trailing space.
		if (columnIndex == 6) {
			if (subjekt == null) {
				return "";
			}
			return subjekt.getFirmaName() != null ? subjekt.getFirmaName()
					: (subjekt.getVorname() == null ? "" : subjekt.getVorname() + " ") + (subjekt.getNachname() == null ? "" : subjekt.getNachname());
		}
		if (fahrzeug == null) {
			return "";
		}
		Fahrzeug.Typ typ = fahrzeug.getTyp();
		switch (columnIndex) {
		case 0:
			return typ == null || typ.getModellreihe() == null || typ.getModellreihe().getHersteller() == null ? ""
					: typ.getModellreihe().getHersteller().getHersteller();
		case 1:
			return typ == null || typ.getModellreihe() == null ? "" : typ.getModellreihe().getModellreihe();
		case 2:
			return typ == null ? "" : typ.getTyp();
		case 3:
			return fahrzeug.getBestellnummer();
		case 4:
			return fahrzeug.getVin();
		// Column 5 (colour) lands here, and so would any index above 6.
		default:
			return fahrzeug.getFarbe();
		}
	}

	public Fahrzeugsubjekt getFahrzeugsubjektAt(int row) {
		return data.get(row);
	}

	public void addFahrzeugsubjekt(Fahrzeugsubjekt fahrzeugsubjekt) {
		data.add(fahrzeugsubjekt);
		// Reporting only the new last row lets the table update that row instead of redrawing all
		// of them.
		fireTableRowsInserted(data.size() - 1, data.size() - 1);
	}

	public void clear() {
		data.clear();
		fireTableDataChanged();
	}
}
