/*
 * Lays out the updater window: a list of step labels (one per UpdateStep constant), a DMS counter
 * label, four string-painted progress bars and a read-only log area. The fields are private, so
 * all changes go through the getters; UIUpdaterImpl uses them to enable and mark steps, move the
 * bars and append to the log.
 */
package de.bravania.client.tools.updater.ui;

import de.bravania.client.tools.updater.UpdateStep;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Anzeige der Schritte, der Fortschrittsbalken und des Protokolls des Updaters.
 */
public class UpdaterPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Indexed by UpdateStep ordinal and sized from values(), so every constant has a slot.
	 */
	private JLabel[] stepLabels = new JLabel[UpdateStep.values().length];
	/**
	 * A single space instead of empty text, so the label has a text height before the first count
	 * is set.
	 */
	private JLabel dmsStepXOfY = new JLabel(" ");
	private JProgressBar overallProgressbar = new JProgressBar();
	private JProgressBar singleStepProgressbar = new JProgressBar();
	private JProgressBar mainStepProgressbar = new JProgressBar();
	private JProgressBar subStepProgressbar = new JProgressBar();
	private JTextArea log = new JTextArea();

	public UpdaterPanel() {
		// One filling column; only the third row, the log, grows, while the step and progress rows
		// keep their preferred height.
		setLayout(new MigLayout("", "[grow,fill]", "[][][grow,fill]"));

		JPanel steps = new JPanel(new MigLayout("", "[grow,fill]"));
		steps.setBorder(new TitledBorder("Schritte"));
		for (UpdateStep step : UpdateStep.values()) {
			JLabel label = new JLabel(step.getDescription());
			// Labels start plain and disabled; UIUpdaterImpl enables the planned steps and makes
			// the running one bold.
			label.setFont(label.getFont().deriveFont(Font.PLAIN));
			label.setEnabled(false);
			stepLabels[step.ordinal()] = label;
			steps.add(label, "wrap");
		}
		steps.add(dmsStepXOfY);
		add(steps, "wrap");

		JPanel progress = new JPanel(new MigLayout("", "[][grow,fill]"));
		progress.setBorder(new TitledBorder("Fortschritt"));
		progress.add(new JLabel("Gesamt:"));
		progress.add(overallProgressbar, "wrap");
		progress.add(new JLabel("Schritt:"));
		progress.add(singleStepProgressbar, "wrap");
		progress.add(new JLabel("Hauptschritt:"));
		progress.add(mainStepProgressbar, "wrap");
		progress.add(new JLabel("Teilschritt:"));
		progress.add(subStepProgressbar);
		// String painting is needed for the texts set with setString to appear on the bars.
		overallProgressbar.setStringPainted(true);
		singleStepProgressbar.setStringPainted(true);
		mainStepProgressbar.setStringPainted(true);
		subStepProgressbar.setStringPainted(true);
		add(progress, "wrap");

		log.setEditable(false);
		JScrollPane logPane = new JScrollPane(log);
		logPane.setBorder(new TitledBorder("Protokoll"));
		add(logPane);
	}

	/** Beschriftung eines Schritts */
	public JLabel getStepLabel(UpdateStep step) {
		// Relies on the array filled in the constructor; a null step throws a
		// NullPointerException.
		return stepLabels[step.ordinal()];
	}

	public JLabel getDmsStepXOfY() {
		return dmsStepXOfY;
	}

	public JProgressBar getOverallProgressbar() {
		return overallProgressbar;
	}

	public JProgressBar getSingleStepProgressbar() {
		return singleStepProgressbar;
	}

	public JProgressBar getMainStepProgressbar() {
		return mainStepProgressbar;
	}

	public JProgressBar getSubStepProgressbar() {
		return subStepProgressbar;
	}

	public JTextArea getLog() {
		return log;
	}
}
