/*
 * Holder with final fields that keeps the frame, message panel and button panel of one dialog
 * together, so callers reach all three parts through one object; it only stores the references
 * given to the constructor.
 */
package de.bravania.client;

import de.bravania.client.ui.PrintJobMessagePanel;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardFrame;

/**
 * Fenster eines laufenden Druckauftrags (core/printJobProgress) bis zu seiner Fertigmeldung.
 */
public class MessageDialogData {

	private final StandardFrame frame;
	private final PrintJobMessagePanel panel;
	private final ButtonPanel buttonPanel;

	public MessageDialogData(StandardFrame frame, PrintJobMessagePanel panel, ButtonPanel buttonPanel) {
		this.frame = frame;
		this.panel = panel;
		this.buttonPanel = buttonPanel;
	}

	public StandardFrame getFrame() {
		return frame;
	}

	public PrintJobMessagePanel getPanel() {
		return panel;
	}

	public ButtonPanel getButtonPanel() {
		return buttonPanel;
	}
}
