/*
 * Checks pure helpers: the idle state from idle time and two thresholds, the VIN format check,
 * colors as hex, and debug file names.
 */
package de.bravania.share;

import static org.junit.Assert.assertEquals;

import de.renvofen.commons.FormatException;

import java.awt.Color;
import java.time.LocalDateTime;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void idleStateFollowsTheThresholds() {
		// Each threshold is inclusive: 59,999 ms is ONLINE, exactly 60,000 is IDLE and exactly
		// 300,000 is AWAY.
		assertEquals(IdleState.ONLINE, UserIdleDetector.stateFor(59_999, 60_000, 300_000));
		assertEquals(IdleState.IDLE, UserIdleDetector.stateFor(60_000, 60_000, 300_000));
		assertEquals(IdleState.AWAY, UserIdleDetector.stateFor(300_000, 60_000, 300_000));
		// With an away threshold of 0 the state here stays IDLE even after 1,000,000 ms.
		assertEquals(IdleState.IDLE, UserIdleDetector.stateFor(1_000_000, 60_000, 0));
	}

	@Test
	public void vinFormat() {
		Utils.checkVinFormat("WF0AXXGCDA1234567");
		// Refused: only 16 characters, a letter O in the serial part, and lower case letters.
		for (String wrong : new String[] {"WF0AXXGCDA123456", "WF0AXXGCDA123456O", "wf0axxgcda1234567"}) {
			try {
				Utils.checkVinFormat(wrong);
				throw new AssertionError(wrong + " wurde angenommen");
			} catch (FormatException e) {
				// erwartet
			}
		}
	}

	@Test
	public void formatsForHtmlAndFileNames() {
		// Each channel becomes two lower-case hex digits after a hash sign, 255 giving ff and 128
		// giving 80.
		assertEquals("#ff8000", Utils.getRGBHex(new Color(255, 128, 0)));
		// The name is the timestamp as yyyyMMdd-HHmmss followed by the given parts, all joined by
		// hyphens.
		assertEquals("20240131-235959-Rechnung-42",
				Utils.createDebugFilename(LocalDateTime.of(2024, 1, 31, 23, 59, 59), "Rechnung", "42"));
	}
}
