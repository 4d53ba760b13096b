/*
 * Application-modal dialog that offers KBA numbers in a combobox with an accept and a skip button.
 * Callers fill the combobox and attach actions through the getters. The accept button is the root
 * pane's default button, so Enter triggers it.
 */
package de.bravania.client.dms.tools.dat3.ui;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * Auswahl einer KBA-Nummer, wenn die DAT zu einem Fahrzeug mehrere liefert.
 */
@SuppressWarnings("serial")
public class KBASelectionDialog extends JDialog {

	private JComboBox<String> kbaComboBox = new JComboBox<>();
	private JButton okButton = new JButton("Übernehmen");
	private JButton skipButton = new JButton("Überspringen");

	public KBASelectionDialog(Window owner) {
		// APPLICATION_MODAL blocks input to all other windows of the application while the dialog
		// is shown, and setVisible(true) returns only after the dialog closes.
		super(owner, "KBA-Nummer auswählen", ModalityType.APPLICATION_MODAL);
		getContentPane().setLayout(new MigLayout("", "[grow,fill]"));
		getContentPane().add(new JLabel("Die DAT liefert mehrere KBA-Nummern. Bitte wählen Sie die passende aus:"), "wrap");
		getContentPane().add(kbaComboBox, "wrap");
		getContentPane().add(okButton, "split 2, right");
		getContentPane().add(skipButton);
		getRootPane().setDefaultButton(okButton);
	}

	public JComboBox<String> getKbaComboBox() {
		return kbaComboBox;
	}

	public JButton getOkButton() {
		return okButton;
	}

	public JButton getSkipButton() {
		return skipButton;
	}
}
