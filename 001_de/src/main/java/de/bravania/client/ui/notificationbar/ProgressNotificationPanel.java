/*
 * Message content for a progress notification: a description label above a progress bar that
 * paints its percentage string. It is transparent so the card's white background shows through.
 */
package de.bravania.client.ui.notificationbar;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Inhalt einer Benachrichtigung mit Fortschritt: Beschreibung und Fortschrittsbalken.
 */
public class ProgressNotificationPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * A single space keeps the label's line height while no description has been set.
	 */
	private final JLabel descriptionLabel = new JLabel(" ");
	private final JProgressBar progressBar = new JProgressBar();

	public ProgressNotificationPanel() {
		super(new BorderLayout(0, 4));
		setOpaque(false);
		progressBar.setStringPainted(true);
		add(descriptionLabel, BorderLayout.NORTH);
		add(progressBar, BorderLayout.CENTER);
	}

	public JLabel getDescriptionLabel() {
		return descriptionLabel;
	}

	public JProgressBar getProgressBar() {
		return progressBar;
	}
}
