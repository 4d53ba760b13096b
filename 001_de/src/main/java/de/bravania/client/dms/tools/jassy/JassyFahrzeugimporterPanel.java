/*
 * Lays out the search form and result table for a vehicle query in a four-column MigLayout and
 * hands out every control through a getter. The panel attaches no listeners, fills no table model
 * and reads no values, so all behaviour is wired by the code that uses it. The second and fourth
 * columns grow, and the fifth row, which holds the table, takes the remaining height.
 */
package de.bravania.client.dms.tools.jassy;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;

import com.toedter.calendar.JDateChooser;

import net.miginfocom.swing.MigLayout;

/**
 * Suchmaske und Ergebnisliste der Jassy-Fahrzeugabfrage
 */
@SuppressWarnings("serial")
public class JassyFahrzeugimporterPanel extends JPanel {

	private final JTextField searchField = new JTextField();
	/**
	 * A JComboBox built from an array preselects its first item, so "Alle" is selected at start.
	 */
	private final JComboBox<String> fahrzeugstatus = new JComboBox<>(new String[] { "Alle", "Bestellt", "Auf Lager", "Verkauft" });
	private final JCheckBox dateJustification = new JCheckBox("Zeitraum einschränken");
	/**
	 * The slider runs from 1 to 6 and starts at 3; the label beside it starts empty and is not
	 * updated here.
	 */
	private final JSlider dateRangeSlider = new JSlider(1, 6, 3);
	private final JLabel choosenDateRangeLabel = new JLabel();
	private final JDateChooser dateFrom = new JDateChooser();
	private final JDateChooser dateTo = new JDateChooser();
	private final JCheckBox updateFromJassy = new JCheckBox("Daten vorher aus Jassy aktualisieren");
	private final JLabel lastJassyImportDate = new JLabel();
	private final JButton loadButton = new JButton("Suchen");
	private final JTable table = new JTable();
	private final JCheckBox tableAutoColumnWidth = new JCheckBox("Spaltenbreite automatisch");
	private final JProgressBar statusProgressbar = new JProgressBar();
	private final JLabel statusText = new JLabel();
	private final JButton importButton = new JButton("Übernehmen");
	private final JButton closeButton = new JButton("Schließen");

	public JassyFahrzeugimporterPanel() {
		// "wrap 4" starts a new row after every four cells, so the order of the add calls below
		// fixes each control's grid position.
		super(new MigLayout("wrap 4, fill", "[][grow,fill][][grow,fill]", "[][][][][grow,fill][]"));
		// In indeterminate mode the bar animates without a value, and nothing here hides it, so it
		// runs from the start.
		statusProgressbar.setIndeterminate(true);
		add(new JLabel("Suche:"));
		add(searchField);
		add(new JLabel("Fahrzeugstatus:"));
		add(fahrzeugstatus);
		add(dateJustification);
		add(dateRangeSlider);
		// "span 2" fills the last two cells of the second row after the checkbox and the slider.
		add(choosenDateRangeLabel, "span 2");
		add(new JLabel("Von:"));
		add(dateFrom);
		add(new JLabel("Bis:"));
		add(dateTo);
		// The fourth row holds this checkbox over two cells, then the import date label and the
		// search button.
		add(updateFromJassy, "span 2");
		add(lastJassyImportDate);
		add(loadButton);
		// The table spans all four columns of the fifth row, the only row that grows.
		add(new JScrollPane(table), "span 4, grow");
		add(tableAutoColumnWidth);
		add(statusText);
		// "split 3" divides this cell into three, so the progress bar and the import and close
		// buttons share the third cell of the last row.
		add(statusProgressbar, "split 3");
		add(importButton);
		add(closeButton);
	}

	public JTextField getSearchField() {
		return searchField;
	}

	public JComboBox<String> getFahrzeugstatus() {
		return fahrzeugstatus;
	}

	public JCheckBox getDateJustification() {
		return dateJustification;
	}

	public JSlider getDateRangeSlider() {
		return dateRangeSlider;
	}

	public JLabel getChoosenDateRangeLabel() {
		return choosenDateRangeLabel;
	}

	public JDateChooser getDateFrom() {
		return dateFrom;
	}

	public JDateChooser getDateTo() {
		return dateTo;
	}

	public JCheckBox getUpdateFromJassy() {
		return updateFromJassy;
	}

	public JLabel getLastJassyImportDate() {
		return lastJassyImportDate;
	}

	public JButton getLoadButton() {
		return loadButton;
	}

	public JTable getTable() {
		return table;
	}

	public JCheckBox getTableAutoColumnWidth() {
		return tableAutoColumnWidth;
	}

	public JProgressBar getStatusProgressbar() {
		return statusProgressbar;
	}

	public JLabel getStatusText() {
		return statusText;
	}

	public JButton getImportButton() {
		return importButton;
	}

	public JButton getCloseButton() {
		return closeButton;
	}
}
