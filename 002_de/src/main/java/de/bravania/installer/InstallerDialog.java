/*
 * Builds the Swing dialog for an interactive install: an instruction text on top, a path row with
 * a text field, a change button and a status icon and text below it, and right-aligned install and
 * cancel buttons at the bottom. The dialog adds no listeners and never checks the path itself;
 * other code reaches each component through the getters or the protected fields, attaches the
 * actions and fills the status labels.
 */
package de.bravania.installer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog der interaktiven Installation: Auswahl des DMS-Pfads mit Statusanzeige, Installieren und Abbrechen
 */
public class InstallerDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	protected JTextField textFieldDMSPath;
	protected JButton buttonDMSPathChange;
	protected JLabel labelDMSPathStatusIcon;
	protected JLabel labelDMSPathStatusInfo;
	protected JButton buttonInstall;
	protected JButton buttonCancel;

	public InstallerDialog(Frame owner) {
		super(owner, "DMSClient Installation");
		JPanel content = new JPanel(new BorderLayout(10, 10));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(new JLabel("<html><b>Installation DMSClient</b><br>"
				+ "Bitte geben Sie den Pfad zum DMS-Stammverzeichnis an (z.B. K:\\kfz3000).</html>"), BorderLayout.NORTH);

		JPanel path = new JPanel(new BorderLayout(5, 5));
		path.add(new JLabel("Pfad zum DMS:"), BorderLayout.WEST);
		textFieldDMSPath = new JTextField();
		path.add(textFieldDMSPath, BorderLayout.CENTER);
		buttonDMSPathChange = new JButton("Ändern...");
		path.add(buttonDMSPathChange, BorderLayout.EAST);
		// The status icon and text start empty and stay so until outside code sets them; they sit
		// in their own panel under the field so both line up with it.
		JPanel status = new JPanel(new BorderLayout(5, 5));
		labelDMSPathStatusIcon = new JLabel();
		status.add(labelDMSPathStatusIcon, BorderLayout.WEST);
		labelDMSPathStatusInfo = new JLabel();
		status.add(labelDMSPathStatusInfo, BorderLayout.CENTER);
		path.add(status, BorderLayout.SOUTH);
		content.add(path, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonInstall = new JButton("Installation");
		// Explicit action commands let a shared listener tell the two buttons apart by string.
		buttonInstall.setActionCommand("Installation");
		// Install starts disabled, so it cannot be pressed before outside code enables it.
		buttonInstall.setEnabled(false);
		buttons.add(buttonInstall);
		buttonCancel = new JButton("Abbrechen");
		buttonCancel.setActionCommand("Abbrechen");
		buttons.add(buttonCancel);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		// Closing through the window frame disposes the dialog without firing either button's
		// action.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	public JTextField getTextFieldDMSPath() {
		return textFieldDMSPath;
	}

	public JButton getButtonDMSPathChange() {
		return buttonDMSPathChange;
	}

	public JLabel getLabelDMSPathStatusIcon() {
		return labelDMSPathStatusIcon;
	}

	public JLabel getLabelDMSPathStatusInfo() {
		return labelDMSPathStatusInfo;
	}

	public JButton getButtonInstall() {
		return buttonInstall;
	}

	public JButton getButtonCancel() {
		return buttonCancel;
	}
}
