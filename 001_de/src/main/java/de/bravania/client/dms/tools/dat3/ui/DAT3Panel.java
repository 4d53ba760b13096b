/*
 * Builds the DAT3 main form as a static Swing layout with four stacked sections. The first shows
 * vehicle and customer info with three identification buttons. The second is the login, the third
 * is the contract list with network selection and a filter warning, and the fourth is a bottom row
 * of status and action components. All components are protected fields and no listeners are
 * attached here, so other code in the package or a subclass fills the labels and wires the
 * behaviour.
 */
package de.bravania.client.dms.tools.dat3.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Formular der DAT3-Schnittstelle: Fahrzeug/Kunde, DAT-Anmeldung, Vorgangsliste und Aktionen.
 */
@SuppressWarnings("serial")
public class DAT3Panel extends JPanel {

	/**
	 * Display-only labels, empty at construction and filled by other code.
	 */
	protected JLabel fahrzeug = new JLabel();
	protected JLabel kennzeichen = new JLabel();
	protected JLabel vin = new JLabel();
	protected JLabel kba = new JLabel();
	protected JLabel datECode = new JLabel();
	protected JLabel kundenname = new JLabel();

	/**
	 * CardLayout holder for the customer number. Card "textfield" holds the input field and card
	 * "label" holds a read-only display. The text field is added first, so CardLayout shows it
	 * until another card is chosen.
	 */
	protected JPanel datKDNRCardLayoutPanel = new JPanel(new CardLayout());
	protected JLabel datKDNRLabel = new JLabel();
	protected JTextField datKDNRTextField = new JTextField(10);
	protected JTextField username = new JTextField(15);
	protected JPasswordField password = new JPasswordField(15);
	protected JCheckBox savePassword = new JCheckBox("Passwort speichern");
	/**
	 * A toggle button keeps a selected state between clicks, unlike a plain JButton; its text
	 * starts as Login.
	 */
	protected JToggleButton loginLogoutButton = new JToggleButton("Login");

	protected JButton vinIdentificationButton = new JButton("VIN-Abfrage");
	protected JButton kbaIdentificationButton = new JButton("KBA-Abfrage");
	protected JButton vinSelectionButton = new JButton("Manuelle Identifikation");

	protected JComboBox<String> datNetzwerke = new JComboBox<>();
	protected JButton contractsReload = new JButton("Aktualisieren");
	protected JPanel filterWarnPanel = new JPanel(new BorderLayout());
	protected JButton filterDeleteButton = new JButton("Filter löschen");
	protected JTable contracts = new JTable();

	protected JButton addCalulation = new JButton("Neue Kalkulation");
	protected JButton addValuation = new JButton("Neue Bewertung");
	protected JButton importButton = new JButton("Vorgang übernehmen");
	protected JButton localImportButton = new JButton("DAT-Datei einladen");
	protected JButton cancelButton = new JButton("Abbrechen");

	protected JLabel statusLabel = new JLabel("Status:");
	protected JProgressBar statusBar = new JProgressBar();
	protected JLabel statusInfoLabel = new JLabel();

	public DAT3Panel() {
		// One growing column; the third row, the contract panel, is the only row that grows
		// vertically.
		setLayout(new MigLayout("fill", "[grow]", "[][][grow][]"));

		JPanel vehiclePanel = new JPanel(new MigLayout("", "[][grow][][grow]"));
		vehiclePanel.setBorder(new TitledBorder("Fahrzeug"));
		vehiclePanel.add(new JLabel("Fahrzeug:"));
		vehiclePanel.add(fahrzeug, "growx");
		vehiclePanel.add(new JLabel("Kunde:"));
		vehiclePanel.add(kundenname, "growx, wrap");
		vehiclePanel.add(new JLabel("Kennzeichen:"));
		vehiclePanel.add(kennzeichen, "growx");
		vehiclePanel.add(new JLabel("FIN:"));
		vehiclePanel.add(vin, "growx, wrap");
		vehiclePanel.add(new JLabel("KBA-Nummer:"));
		vehiclePanel.add(kba, "growx");
		vehiclePanel.add(new JLabel("DAT-E-Code:"));
		vehiclePanel.add(datECode, "growx, wrap");
		// "span, split 3" places the three identification buttons side by side in one cell across
		// the whole row.
		vehiclePanel.add(vinIdentificationButton, "span, split 3");
		vehiclePanel.add(kbaIdentificationButton);
		vehiclePanel.add(vinSelectionButton);
		add(vehiclePanel, "growx, wrap");

		// The card names "textfield" and "label" are the keys other code must pass to
		// CardLayout.show to switch the display.
		datKDNRCardLayoutPanel.add(datKDNRTextField, "textfield");
		datKDNRCardLayoutPanel.add(datKDNRLabel, "label");
		JPanel loginPanel = new JPanel(new MigLayout("", "[][][][][][][][]"));
		loginPanel.setBorder(new TitledBorder("DAT-Anmeldung"));
		loginPanel.add(new JLabel("Kundennummer:"));
		loginPanel.add(datKDNRCardLayoutPanel);
		loginPanel.add(new JLabel("Benutzer:"));
		loginPanel.add(username);
		loginPanel.add(new JLabel("Passwort:"));
		loginPanel.add(password);
		loginPanel.add(savePassword);
		loginPanel.add(loginLogoutButton);
		add(loginPanel, "growx, wrap");

		JPanel contractPanel = new JPanel(new MigLayout("fill", "[][grow][]", "[][][grow]"));
		contractPanel.setBorder(new TitledBorder("Vorgänge"));
		contractPanel.add(new JLabel("Netzwerk:"));
		contractPanel.add(datNetzwerke, "growx");
		contractPanel.add(contractsReload, "wrap");
		JLabel filterLabel = new JLabel("Die Liste ist nach Status gefiltert (Rechtsklick auf die Spalte \"Status\")");
		filterLabel.setForeground(Color.RED);
		filterWarnPanel.add(filterLabel, BorderLayout.CENTER);
		filterWarnPanel.add(filterDeleteButton, BorderLayout.EAST);
		filterWarnPanel.setVisible(false);
		// The warning panel is hidden at construction. With hidemode 3 it is removed from the
		// layout and leaves no empty gap until it is made visible.
		contractPanel.add(filterWarnPanel, "span, growx, hidemode 3, wrap");
		contractPanel.add(new JScrollPane(contracts), "span, grow");
		add(contractPanel, "grow, wrap");

		// Draws the progress text inside the bar.
		statusBar.setStringPainted(true);
		JPanel buttonPanel = new JPanel(new MigLayout("", "[][][][grow][][][]"));
		buttonPanel.add(statusLabel, "hidemode 3");
		buttonPanel.add(statusBar, "hidemode 3");
		buttonPanel.add(statusInfoLabel, "hidemode 3");
		// An empty label in the [grow] column pushes the action buttons to the right edge.
		buttonPanel.add(new JLabel(), "growx");
		// hidemode 3 lets these buttons be hidden without leaving gaps; the cancel button has no
		// such constraint and always keeps its cell.
		buttonPanel.add(addCalulation, "hidemode 3");
		buttonPanel.add(addValuation, "hidemode 3");
		buttonPanel.add(localImportButton, "hidemode 3");
		buttonPanel.add(importButton, "hidemode 3");
		buttonPanel.add(cancelButton);
		add(buttonPanel, "growx");
	}

	/**
	 * Only the customer-number text field has a public getter; the other components are reached
	 * through protected access.
	 */
	public JTextField getDatKDNRTextField() {
		return datKDNRTextField;
	}
}
