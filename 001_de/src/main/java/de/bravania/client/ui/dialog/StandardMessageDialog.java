/*
 * A StandardDialog preset as a message box: a button panel whose first button becomes the default
 * "Okay" button that disposes the dialog, plus a hidden checkbox that callers may reveal.
 */
package de.bravania.client.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JCheckBox;

/**
 * Meldungsdialog mit Okay-Button und (ausgeblendeter) "Nicht mehr anzeigen"-Option.
 */
public class StandardMessageDialog extends StandardDialog {

	private static final long serialVersionUID = 1L;

	private final JCheckBox doNotShowAgainCheckBox = new JCheckBox("Diese Meldung nicht mehr anzeigen");

	public StandardMessageDialog(Frame owner) {
		super(owner);
		init();
	}

	public StandardMessageDialog(Dialog owner) {
		super(owner);
		init();
	}

	private void init() {
		ButtonPanel bp = new ButtonPanel();
		JButton ok = bp.getButton1();
		ok.setText("Okay");
		ok.setVisible(true);
		ok.addActionListener(e -> dispose());
		getRootPane().setDefaultButton(ok);
		// Hidden by default; callers reach it through getDoNotShowAgainCheckBox and make it
		// visible.
		doNotShowAgainCheckBox.setVisible(false);
		setButtonPanel(bp, BorderLayout.EAST);
		// This must follow setButtonPanel, which places the panel into the container that
		// getParent returns. The checkbox is added with WEST, opposite the EAST constraint given
		// to the buttons.
		bp.getParent().add(doNotShowAgainCheckBox, BorderLayout.WEST);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	public JCheckBox getDoNotShowAgainCheckBox() {
		return doNotShowAgainCheckBox;
	}
}
