/*
 * Shows a busy dialog with a bold title, a message line and an indeterminate progress bar. Both
 * owner constructors share init(). Because the close box does nothing, the dialog goes away only
 * when code hides or disposes it.
 */
package de.bravania.client.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Fortschrittsdialog ohne Buttons: Überschrift, Meldung und laufender Fortschrittsbalken.
 */
public class ProgressDialog extends javax.swing.JDialog {

	private static final long serialVersionUID = 1L;

	private final JLabel headerTitle = new JLabel();
	private final JLabel message = new JLabel();
	private final JProgressBar progressBar = new JProgressBar();

	public ProgressDialog(Frame owner) {
		super(owner);
		init();
	}

	public ProgressDialog(Dialog owner) {
		super(owner);
		init();
	}

	private void init() {
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// The title uses the default font, bold and 3 points larger.
		headerTitle.setFont(headerTitle.getFont().deriveFont(Font.BOLD, headerTitle.getFont().getSize2D() + 3f));
		progressBar.setIndeterminate(true);
		panel.add(headerTitle, BorderLayout.NORTH);
		panel.add(message, BorderLayout.CENTER);
		panel.add(progressBar, BorderLayout.SOUTH);
		setContentPane(panel);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}

	public JLabel getHeaderTitle() {
		return headerTitle;
	}

	public JLabel getMessage() {
		return message;
	}
}
