/*
 * Shows an error as three labelled fields (code, message, actor), whose values callers set through
 * the getters.
 */
package de.bravania.client.dms.tools.dat3.ui;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

/**
 * Anzeige eines SOAP-Fehlers der DAT (Code, Meldung, Verursacher).
 */
@SuppressWarnings("serial")
public class ErrorMessagePanel extends JPanel {

	private JLabel errorCode = new JLabel();
	private JTextArea errorMessage = new JTextArea(3, 40);
	private JLabel errorActor = new JLabel();

	public ErrorMessagePanel() {
		setLayout(new MigLayout("", "[][grow,fill]"));
		// The text area is read-only, word-wrapping and transparent, so a long message wraps over
		// its three rows and blends into the panel background like a label.
		errorMessage.setEditable(false);
		errorMessage.setLineWrap(true);
		errorMessage.setWrapStyleWord(true);
		errorMessage.setOpaque(false);
		add(new JLabel("Fehlercode:"));
		add(errorCode, "wrap");
		add(new JLabel("Meldung:"), "top");
		add(errorMessage, "wrap");
		add(new JLabel("Verursacher:"));
		add(errorActor);
	}

	public JLabel getErrorCode() {
		return errorCode;
	}

	public JTextArea getErrorMessage() {
		return errorMessage;
	}

	public JLabel getErrorActor() {
		return errorActor;
	}
}
