/*
 * Drives CountdownTimer by calling run() by hand, once per tick, and checks the button label and
 * the single click at zero.
 */
package de.bravania.client;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class CountdownTimerTest {

	@Test
	public void countsDownInTheButtonAndPressesItAtZero() throws Exception {
		JButton button = new JButton("Beenden (30:00)");
		AtomicInteger clicks = new AtomicInteger();
		button.addActionListener(e -> clicks.incrementAndGet());
		CountdownTimer timer = new CountdownTimer(button, 61);

		timer.run();
		// An empty invokeAndWait returns only after earlier queued event-thread work has run, so
		// the label has been updated before it is read.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals("Beenden (01:01)", button.getText());
		// Starting from 61 seconds, the first run shows 01:01; the 61 further runs leave 00:01 on
		// the label and click the button exactly once.
		for (int i = 0; i < 61; i++)
			timer.run();
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals("Beenden (00:01)", button.getText());
		assertEquals(1, clicks.get());
	}
}
