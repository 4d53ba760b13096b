package de.bravania.client.ui;

import javax.swing.SwingUtilities;

import de.bravania.client.ui.dialog.ProgressDialog;

/**
 * Steuert einen {@link ProgressDialog}; alle Aufrufe laufen im Event-Dispatch-Thread. Ein nicht-modaler Dialog
 * blockiert den Aufrufer nicht.
 */
public class ProgressDialogControlImpl implements ProgressDialogControl {

	private final ProgressDialog dialog;

	public ProgressDialogControlImpl(ProgressDialog dialog) {
		this.dialog = dialog;
	}

	private static void run(Runnable r) {
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	@Override
	public void setVisible(final boolean visible) {
		run(() -> dialog.setVisible(visible));
	}

	@Override
	public void dispose() {
		run(dialog::dispose);
	}
}
