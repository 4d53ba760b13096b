/*
 * Builds a printer settings form on a three-column, six-row TableLayout. The first row is a
 * checkbox for using custom settings, followed by rows for printer, status, paper bin, duplex and
 * colour. The controls are created once in initComponents and are reachable only through the
 * getters. The owning code fills the combo boxes, writes the status and capability labels, and
 * reads the user's choices. The panel registers no listeners and holds no printer data of its own.
 */
package de.bravania.client.print.ui;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Formular der Druckeroptionen: Drucker, Schacht, Duplex und Farbe.
 */
public class PrinterOptionUI extends JPanel {

	/**
	 * initComponents must run before any getter is used, because every field stays null until
	 * then.
	 */
	public PrinterOptionUI() {
		initComponents();
	}

	public JCheckBox getActivateCheckBox() {
		return activateCheckBox;
	}

	public JComboBox<String> getPrinterComboBox() {
		return printerComboBox;
	}

	public JComboBox<NameNumberTupleListItem> getBinComboBox() {
		return binComboBox;
	}

	public JCheckBox getDuplexCheckBox() {
		return duplexCheckBox;
	}

	public JCheckBox getColorCheckBox() {
		return colorCheckBox;
	}

	public JLabel getStateLabel() {
		return stateLabel;
	}

	public JLabel getDuplexLabel() {
		return duplexLabel;
	}

	public JLabel getColorLabel() {
		return colorLabel;
	}

	/**
	 * The numbered labels only carry fixed captions in column 0 and have no getters.
	 */
	private JCheckBox activateCheckBox;
	private JLabel label1;
	private JComboBox<String> printerComboBox;
	private JLabel label2;
	private JLabel stateLabel;
	private JLabel label3;
	private JComboBox<NameNumberTupleListItem> binComboBox;
	private JLabel label4;
	private JLabel duplexLabel;
	private JCheckBox duplexCheckBox;
	private JLabel label5;
	private JLabel colorLabel;
	private JCheckBox colorCheckBox;

	private void initComponents() {
		activateCheckBox = new JCheckBox();
		label1 = new JLabel();
		printerComboBox = new JComboBox<>();
		label2 = new JLabel();
		stateLabel = new JLabel();
		label3 = new JLabel();
		binComboBox = new JComboBox<>();
		label4 = new JLabel();
		duplexLabel = new JLabel();
		duplexCheckBox = new JCheckBox();
		label5 = new JLabel();
		colorLabel = new JLabel();
		colorCheckBox = new JCheckBox();

		//======== this ========
		setBorder(new EmptyBorder(5, 5, 5, 5));
		// Two columns take their preferred width, and the third fills the remaining space; all six
		// rows use their preferred height.
		setLayout(new TableLayout(new double[][] {
				{TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL},
				{TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED}}));
		((TableLayout) getLayout()).setHGap(6);
		((TableLayout) getLayout()).setVGap(6);

		//---- activateCheckBox ----
		activateCheckBox.setText("Eigene Druckeinstellungen verwenden");
		// The constraints give first column, first row, last column, last row, then horizontal and
		// vertical alignment, so this checkbox spans columns 0 to 2 of row 0.
		add(activateCheckBox, new TableLayoutConstraints(0, 0, 2, 0, TableLayoutConstraints.LEFT, TableLayoutConstraints.CENTER));

		//---- label1 ----
		label1.setText("Drucker");
		add(label1, new TableLayoutConstraints(0, 1, 0, 1, TableLayoutConstraints.LEFT, TableLayoutConstraints.CENTER));
		// Spans columns 1 to 2 with FULL alignment, so the combo box stretches across all the
		// remaining width.
		add(printerComboBox, new TableLayoutConstraints(1, 1, 2, 1, TableLayoutConstraints.FULL, TableLayoutConstraints.CENTER));

		//---- label2 ----
		label2.setText("Status");
		add(label2, new TableLayoutConstraints(0, 2, 0, 2, TableLayoutConstraints.LEFT, TableLayoutConstraints.CENTER));
		// "-" is a placeholder until the owning code writes a real status.
		stateLabel.setText("-");
		add(stateLabel, new TableLayoutConstraints(1, 2, 2, 2, TableLayoutConstraints.LEFT, TableLayoutConstraints.CENTER));

		//---- label3 ----
		label3.setText("Papierschacht");
		add(label3, new TableLayoutConstraints(0, 3, 0, 3, TableLayoutConstraints.LEFT, TableLayoutConstraints.CENTER));
		add(binComboBox, new TableLayoutConstraints(1, 3, 2, 3, TableLayoutConstraints.FULL, TableLayoutConstraints.CENTER));

		//---- label4 ----
		label4.setText("Duplex");
		add(label4, new TableLayoutConstraints(0, 4, 0, 4, TableLayoutConstraints.LEFT, TableLayoutConstraints.CENTER));
		duplexLabel.setText("-");
		// The duplex and colour rows split the right side: column 1 shows a capability text, and
		// column 2 holds the matching checkbox.
		add(duplexLabel, new TableLayoutConstraints(1, 4, 1, 4, TableLayoutConstraints.LEFT, TableLayoutConstraints.CENTER));
		duplexCheckBox.setText("Beidseitig drucken");
		add(duplexCheckBox, new TableLayoutConstraints(2, 4, 2, 4, TableLayoutConstraints.LEFT, TableLayoutConstraints.CENTER));

		//---- label5 ----
		label5.setText("Farbe");
		add(label5, new TableLayoutConstraints(0, 5, 0, 5, TableLayoutConstraints.LEFT, TableLayoutConstraints.CENTER));
		colorLabel.setText("-");
		add(colorLabel, new TableLayoutConstraints(1, 5, 1, 5, TableLayoutConstraints.LEFT, TableLayoutConstraints.CENTER));
		colorCheckBox.setText("Farbig drucken");
		add(colorCheckBox, new TableLayoutConstraints(2, 5, 2, 5, TableLayoutConstraints.LEFT, TableLayoutConstraints.CENTER));
	}
}
