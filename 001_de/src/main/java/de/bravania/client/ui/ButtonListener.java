package de.bravania.client.ui;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Merkt sich das ActionCommand des gedrückten Buttons und schließt den Dialog.
 */
public class ButtonListener implements ActionListener {

	private final Window window;
	private String actionCommand;

	public ButtonListener(Window window) {
		this.window = window;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		actionCommand = e.getActionCommand();
		window.dispose();
	}

	public String getActionCommand() {
		return actionCommand;
	}
}
