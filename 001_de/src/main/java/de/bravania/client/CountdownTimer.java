/*
 * Counts a button's caption down by one step per timer run, after stripping any earlier " (...)"
 * suffix, and clicks the button at zero; all Swing changes run on the event thread.
 */
package de.bravania.client;

import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * Zählt sekündlich herunter und zeigt die Restzeit im Button ("Text (mm:ss)"); bei 0 wird der Button gedrückt.
 */
public class CountdownTimer extends TimerTask {

	private final JButton button;
	private final String text;
	private int remaining;

	public CountdownTimer(JButton button, int seconds) {
		this.button = button;
		String t = button.getText();
		int i = t == null ? -1 : t.lastIndexOf(" (");
		this.text = i >= 0 ? t.substring(0, i) : (t == null ? "" : t);
		this.remaining = seconds;
	}

	@Override
	public void run() {
		// r is the value before the decrement: with 65 seconds the first run shows "(01:05)", and
		// the 66th run clicks the button and cancels the task.
		final int r = remaining--;
		SwingUtilities.invokeLater(() -> {
			if (r <= 0) {
				button.doClick();
			} else {
				button.setText(String.format("%s (%02d:%02d)", text, r / 60, r % 60));
			}
		});
		if (r <= 0)
			cancel();
	}
}
