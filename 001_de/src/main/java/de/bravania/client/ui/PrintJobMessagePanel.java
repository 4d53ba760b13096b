/*
 * Lays out the status panel of a print job. A two-column grid of name/value labels sits at the
 * top. The centre holds a card area that switches between an indeterminate progress bar and a
 * status label. A row of three action buttons sits at the bottom. The panel has no behaviour of
 * its own: callers fill the labels, switch the card and enable the buttons through the getters.
 */
package de.bravania.client.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Fortschritt und Ergebnis eines Druckauftrags (PDF/ZUGFeRD/XRechnung): Beleg, Format, Hinweis, dann Fortschritt
 * oder Status ("progressBar"/"statusLabel" im CardLayout) und die Aktionen Öffnen, Speichern unter, Per Mail senden.
 */
public class PrintJobMessagePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JLabel belegLabel = new JLabel();
	private final JLabel formatLabel = new JLabel();
	/**
	 * Kept as a field, unlike the other name labels, so it can be changed together with
	 * hinweisLabel.
	 */
	private final JLabel hinweisLabelName = new JLabel("Hinweis:");
	private final JLabel hinweisLabel = new JLabel();
	/**
	 * Cards are named "progressBar" and "statusLabel" for CardLayout.show on this panel. The first
	 * card added, the progress bar, is the one shown initially.
	 */
	private final JPanel cardLayoutPanel = new JPanel(new CardLayout());
	private final JLabel statusLabel = new JLabel();
	private final JButton openButton = new JButton("Öffnen");
	private final JButton saveAsButton = new JButton("Speichern unter...");
	private final JButton sendMailButton = new JButton("Per Mail senden");

	public PrintJobMessagePanel() {
		// 10 px vertical gap between the info grid, the card area and the action row.
		super(new BorderLayout(0, 10));
		JPanel info = new JPanel(new GridBagLayout());
		addRow(info, 0, new JLabel("Beleg:"), belegLabel);
		addRow(info, 1, new JLabel("Format:"), formatLabel);
		addRow(info, 2, hinweisLabelName, hinweisLabel);

		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		cardLayoutPanel.add(progressBar, "progressBar");
		cardLayoutPanel.add(statusLabel, "statusLabel");

		JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		// All actions start disabled; this class never enables them.
		openButton.setEnabled(false);
		saveAsButton.setEnabled(false);
		sendMailButton.setEnabled(false);
		actions.add(openButton);
		actions.add(saveAsButton);
		actions.add(sendMailButton);

		add(info, BorderLayout.NORTH);
		add(cardLayoutPanel, BorderLayout.CENTER);
		add(actions, BorderLayout.SOUTH);
	}

	/**
	 * Column 0 holds the name with no stretch and a 10 px right gap. Column 1 holds the value with
	 * weightx 1 and horizontal fill, so values take the remaining width. Both anchor north-west,
	 * so a taller value keeps its name on the top line.
	 */
	private static void addRow(JPanel p, int row, JLabel name, JLabel value) {
		p.add(name, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(2, 0, 2, 10), 0, 0));
		p.add(value, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));
	}

	public JLabel getBelegLabel() {
		return belegLabel;
	}

	public JLabel getFormatLabel() {
		return formatLabel;
	}

	public JLabel getHinweisLabel() {
		return hinweisLabel;
	}

	public JLabel getHinweisLabelName() {
		return hinweisLabelName;
	}

	public JPanel getCardLayoutPanel() {
		return cardLayoutPanel;
	}

	public JLabel getStatusLabel() {
		return statusLabel;
	}

	public JButton getOpenButton() {
		return openButton;
	}

	public JButton getSaveAsButton() {
		return saveAsButton;
	}

	public JButton getSendMailButton() {
		return sendMailButton;
	}
}
