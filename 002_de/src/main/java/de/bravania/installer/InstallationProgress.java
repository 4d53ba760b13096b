/*
 * Builds the installer's progress window: a header label at the top, a message line and a 0 to 100
 * progress bar in the middle, and a right-aligned finish button at the bottom. The getters hand
 * out the components so the installer can set the text and progress itself. Closing the window or
 * pressing the button only disposes the window.
 */
package de.bravania.installer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Fortschrittsfenster des Installers: Überschrift, Meldung, Fortschrittsbalken und Fertig-Knopf
 */
public class InstallationProgress extends JFrame {

	private static final long serialVersionUID = 1L;

	protected JLabel headerTitle;
	protected JLabel messageLabel;
	protected JProgressBar progressBar;
	protected JButton finishButton;

	public InstallationProgress() {
		super("DMSClient Installation");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		headerTitle = new JLabel();
		content.add(headerTitle, BorderLayout.NORTH);
		JPanel center = new JPanel(new BorderLayout(5, 5));
		// The single space keeps the label one text line high before the first message arrives.
		messageLabel = new JLabel(" ");
		center.add(messageLabel, BorderLayout.NORTH);
		progressBar = new JProgressBar(0, 100);
		center.add(progressBar, BorderLayout.CENTER);
		content.add(center, BorderLayout.CENTER);
		finishButton = new JButton("Fertig");
		// The button stays disabled until the caller enables it through getFinishButton.
		finishButton.setEnabled(false);
		finishButton.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(finishButton);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
	}

	public JLabel getHeaderTitle() {
		return headerTitle;
	}

	public JLabel getMessageLabel() {
		return messageLabel;
	}

	public JProgressBar getProgressBar() {
		return progressBar;
	}

	public JButton getFinishButton() {
		return finishButton;
	}
}
