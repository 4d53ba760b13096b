/*
 * Shows export progress as an action text and a bar, followed by caption/value pairs for progress,
 * remaining time and rate. It ends with a combobox choosing what happens after completion. Callers
 * set the values and react to the choice through the getters.
 */
package de.bravania.client.dms.tools.dataexport.ui;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

/**
 * Fortschrittsanzeige eines Datenexports
 */
@SuppressWarnings("serial")
public class DataExportProgressPanel extends JPanel {

	private final JLabel progressAction = new JLabel("Daten werden exportiert...");
	private final JProgressBar progressBar = new JProgressBar();
	private final JLabel progressLabel = new JLabel();
	private final JLabel etaLabel = new JLabel("-");
	private final JLabel transferRateLabel = new JLabel("-");
	private final JLabel autoActionLabel = new JLabel("Nach Abschluss:");
	/**
	 * Index 0 is selected by default; the items are, in order, do nothing, close window and open
	 * file.
	 */
	private final JComboBox<String> autoAction = new JComboBox<>(new String[] { "Nichts tun", "Fenster schließen", "Datei öffnen" });

	public DataExportProgressPanel() {
		// "wrap 2" pairs each caption with its value. The action text and the bar span both
		// columns, and the bar is fixed at 380 pixels.
		super(new MigLayout("wrap 2", "[][grow,fill]"));
		progressBar.setStringPainted(true);
		add(progressAction, "span 2");
		add(progressBar, "span 2, growx, w 380!");
		add(new JLabel("Fortschritt:"));
		add(progressLabel);
		add(new JLabel("Restzeit:"));
		add(etaLabel);
		add(new JLabel("Geschwindigkeit:"));
		add(transferRateLabel);
		add(autoActionLabel);
		add(autoAction);
	}

	public JLabel getProgressAction() {
		return progressAction;
	}

	public JProgressBar getProgressBar() {
		return progressBar;
	}

	public JLabel getProgressLabel() {
		return progressLabel;
	}

	public JLabel getEtaLabel() {
		return etaLabel;
	}

	public JLabel getTransferRateLabel() {
		return transferRateLabel;
	}

	public JLabel getAutoActionLabel() {
		return autoActionLabel;
	}

	public JComboBox<String> getAutoAction() {
		return autoAction;
	}
}
