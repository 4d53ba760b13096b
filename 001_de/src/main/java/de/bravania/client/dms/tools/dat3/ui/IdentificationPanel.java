/*
 * Builds the manual identification form. It has a model-year choice, a manufacturer combobox with
 * a favourites button, nine further selection comboboxes and a status and button row. Every
 * combobox added through addRow starts disabled. Only the model-year list is wired here, enabling
 * itself when the third radio button is selected; the combobox contents and all other behaviour
 * come from outside.
 */
package de.bravania.client.dms.tools.dat3.ui;

import de.bravania.client.dms.tools.dat3.KeyValueIntegerItem;

import java.util.Calendar;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Formular der manuellen Fahrzeugidentifikation (Hersteller, Haupttyp, Untertyp und Ausstattungsebenen).
 */
@SuppressWarnings("serial")
public class IdentificationPanel extends JPanel {

	protected JRadioButton identModelljahrAlle = new JRadioButton("Alle", true);
	protected JRadioButton identModelljahrNeu = new JRadioButton("Neufahrzeuge");
	/**
	 * Private, unlike its siblings, and reached through getIdentModelljahrSelektion.
	 */
	private JRadioButton identModelljahrSelektion = new JRadioButton("Modelljahr:");
	protected JComboBox<String> identModelljahrListe = new JComboBox<>();

	protected JComboBox<KeyValueIntegerItem> identHersteller = new JComboBox<>();
	protected JButton herstellerFavoritenButton = new JButton("Favoriten...");
	protected JComboBox<KeyValueIntegerItem> identHaupttyp = new JComboBox<>();
	protected JComboBox<KeyValueIntegerItem> identUntertyp = new JComboBox<>();
	protected JComboBox<KeyValueIntegerItem> identMotor = new JComboBox<>();
	protected JComboBox<KeyValueIntegerItem> identKarosserie = new JComboBox<>();
	protected JComboBox<KeyValueIntegerItem> identGetriebe = new JComboBox<>();
	protected JComboBox<KeyValueIntegerItem> identRadstand = new JComboBox<>();
	protected JComboBox<KeyValueIntegerItem> identAntriebsart = new JComboBox<>();
	protected JComboBox<KeyValueIntegerItem> identFederungsart = new JComboBox<>();
	protected JComboBox<KeyValueIntegerItem> identAusstattungslinie = new JComboBox<>();

	protected JLabel statusLabel = new JLabel("Status:");
	protected JProgressBar statusBar = new JProgressBar();
	protected JLabel statusInfoLabel = new JLabel();
	protected JButton approveButton = new JButton("Übernehmen");
	protected JButton cancelButton = new JButton("Abbrechen");

	public IdentificationPanel() {
		setLayout(new MigLayout("", "[][grow,fill][]"));

		// The group makes the three radio buttons mutually exclusive; Alle starts selected.
		ButtonGroup group = new ButtonGroup();
		group.add(identModelljahrAlle);
		group.add(identModelljahrNeu);
		group.add(identModelljahrSelektion);
		// The list starts with "-" and then counts down from the system-clock year Y to 1980. That
		// gives Y − 1979 year entries (Y, Y−1, …, 1980), newest first.
		identModelljahrListe.addItem("-");
		for (int year = Calendar.getInstance().get(Calendar.YEAR); year >= 1980; year--)
			identModelljahrListe.addItem(String.valueOf(year));
		identModelljahrListe.setEnabled(false);
		// The item listener fires on both selection and deselection. Choosing Alle or Neufahrzeuge
		// deselects this button and so disables the year list again.
		identModelljahrSelektion.addItemListener(e -> identModelljahrListe.setEnabled(identModelljahrSelektion.isSelected()));

		JPanel yearPanel = new JPanel(new MigLayout("insets 0"));
		yearPanel.setBorder(new TitledBorder("Modelljahr"));
		yearPanel.add(identModelljahrAlle);
		yearPanel.add(identModelljahrNeu);
		yearPanel.add(identModelljahrSelektion);
		yearPanel.add(identModelljahrListe);
		add(yearPanel, "span, growx, wrap");

		add(new JLabel("Hersteller:"));
		// The manufacturer combobox has a fixed width of 300. It is not passed through addRow, so
		// it stays enabled from the start.
		add(identHersteller, "width 300:300");
		add(herstellerFavoritenButton, "wrap");
		addRow("Haupttyp:", identHaupttyp);
		addRow("Untertyp:", identUntertyp);
		addRow("Motor:", identMotor);
		addRow("Karosserie:", identKarosserie);
		addRow("Getriebe:", identGetriebe);
		addRow("Radstand:", identRadstand);
		addRow("Antriebsart:", identAntriebsart);
		addRow("Federungsart:", identFederungsart);
		addRow("Ausstattungslinie:", identAusstattungslinie);

		statusBar.setStringPainted(true);
		JPanel buttonPanel = new JPanel(new MigLayout("insets 0", "[][][grow][][]"));
		buttonPanel.add(statusLabel, "hidemode 3");
		buttonPanel.add(statusBar, "hidemode 3");
		// statusInfoLabel takes the growing column, which pushes the two buttons to the right.
		buttonPanel.add(statusInfoLabel, "hidemode 3, growx");
		buttonPanel.add(approveButton);
		buttonPanel.add(cancelButton);
		add(buttonPanel, "span, growx");
	}

	/**
	 * Adds a label and a combobox as one row. The combobox is disabled first, so every lower level
	 * stays unusable until code elsewhere enables it.
	 */
	private void addRow(String label, JComboBox<KeyValueIntegerItem> combobox) {
		combobox.setEnabled(false);
		add(new JLabel(label));
		add(combobox, "wrap");
	}

	public JRadioButton getIdentModelljahrSelektion() {
		return identModelljahrSelektion;
	}
}
