/*
 * Lays out a confirmation body: an HTML label above one row holding an execute button and a cancel
 * button. Both buttons are returned by getters so the caller can attach actions; this class
 * registers no listener.
 */
package de.bravania.client.server.settings.ui;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Bestätigung der RIM-Initialmeldung (JLR)
 */
public class M017InitialMessagePanel extends JPanel {

	public M017InitialMessagePanel() {
		initComponents();
	}

	public JButton getCancelButton() {
		return cancelButton;
	}

	public JButton getExecuteButton() {
		return executeButton;
	}

	private void initComponents() {
		cancelButton = new JButton("Abbrechen");
		executeButton = new JButton("Initialmeldung durchführen");

		setBorder(new EmptyBorder(10, 10, 10, 10));
		setLayout(new MigLayout("gap 10 10, wrap 1", "[400px,grow,fill]", ""));
		add(new JLabel("<html>Die Initialmeldung überträgt den vollständigen aktuellen Teilebestand an JLR. "
				+ "Sie ist nur einmalig bei der Einrichtung der Schnittstelle erforderlich.</html>"));
		// split 2 puts this button and the next one added into one cell of the single column. They
		// are right-aligned and not stretched, so execute appears to the left of cancel.
		add(executeButton, "split 2, right, growx 0");
		add(cancelButton, "growx 0");
	}

	private JButton cancelButton;
	private JButton executeButton;
}
