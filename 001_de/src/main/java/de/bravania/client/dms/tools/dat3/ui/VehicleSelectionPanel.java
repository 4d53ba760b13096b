/*
 * Lays out a vehicle table above four detail labels and three string lists side by side, ending
 * with accept and cancel buttons. No models or listeners are set here, so code elsewhere fills the
 * table, labels and lists and reacts to the buttons.
 */
package de.bravania.client.dms.tools.dat3.ui;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

/**
 * Formular zur Auswahl eines Fahrzeugs, wenn die DAT mehrere Treffer liefert.
 */
@SuppressWarnings("serial")
public class VehicleSelectionPanel extends JPanel {

	protected JTable vehiclesTable = new JTable();
	protected JLabel vehicleName = new JLabel();
	protected JLabel vehicleType = new JLabel();
	protected JLabel vehicleConstructionTime = new JLabel();
	protected JLabel vehicleKBANumber = new JLabel();
	protected JList<String> vehicleAttributetList = new JList<>();
	protected JList<String> vehicleSeriesEquipmentList = new JList<>();
	protected JList<String> vehicleSpecialEquipmentList = new JList<>();
	/**
	 * Unlike the table's scroll pane, these scroll panes are kept as fields, so subclasses and
	 * package code can reach each one separately.
	 */
	protected JScrollPane vehicleAttributetScrollPane = new JScrollPane(vehicleAttributetList);
	protected JScrollPane vehicleSeriesEquipmentScrollPane = new JScrollPane(vehicleSeriesEquipmentList);
	protected JScrollPane vehicleSpecialEquipmentScrollPane = new JScrollPane(vehicleSpecialEquipmentList);
	protected JButton approveButton = new JButton("Übernehmen");
	protected JButton cancelButton = new JButton("Abbrechen");

	public VehicleSelectionPanel() {
		// In the row sizes, the table row has a minimum of 150 and a preferred size of 200, and
		// the list row has a minimum of 100 and a preferred size of 150. The nested list panel
		// sits in the sixth row.
		setLayout(new MigLayout("fill", "[][grow,fill][grow,fill]", "[150:200:][][][][][100:150:][]"));
		add(new JScrollPane(vehiclesTable), "span, grow, wrap");
		add(new JLabel("Fahrzeug:"));
		add(vehicleName, "span, wrap");
		add(new JLabel("Typ:"));
		add(vehicleType, "span, wrap");
		add(new JLabel("Bauzeit:"));
		add(vehicleConstructionTime, "span, wrap");
		add(new JLabel("KBA-Nummer:"));
		add(vehicleKBANumber, "span, wrap");
		// The nested panel has three equal growing columns, giving each list the same share of the
		// width.
		JPanel lists = new JPanel(new MigLayout("fill, insets 0", "[grow,fill][grow,fill][grow,fill]", "[][grow,fill]"));
		lists.add(new JLabel("Merkmale"));
		lists.add(new JLabel("Serienausstattung"));
		lists.add(new JLabel("Sonderausstattung"), "wrap");
		lists.add(vehicleAttributetScrollPane);
		lists.add(vehicleSeriesEquipmentScrollPane);
		lists.add(vehicleSpecialEquipmentScrollPane);
		add(lists, "span, grow, wrap");
		add(approveButton, "span, split 2, right");
		add(cancelButton);
	}
}
