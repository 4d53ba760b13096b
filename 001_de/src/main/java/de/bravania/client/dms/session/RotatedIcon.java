/*
 * Wraps another icon and paints it turned by a fixed angle about its centre, reporting swapped
 * width and height for odd multiples of 90 degrees; a null wrapped icon has size 0 and paints
 * nothing.
 */
package de.bravania.client.dms.session;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * Zeigt ein Icon um den angegebenen Winkel gedreht an.
 */
class RotatedIcon implements Icon {

	private Icon icon;
	private double degrees;

	RotatedIcon(Icon icon, double degrees) {
		this.icon = icon;
		this.degrees = degrees;
	}

	private boolean isQuarterTurn() {
		// Rounds to the nearest quarter turn and tests for an odd count: 90 gives 1, 270 gives 3
		// and -90 gives -1, all true; 180 gives 2 and 135 rounds to 2, both false.
		return Math.abs(Math.round(degrees / 90.0)) % 2 == 1;
	}

	@Override
	public int getIconWidth() {
		if (icon == null) {
			return 0;
		}
		return isQuarterTurn() ? icon.getIconHeight() : icon.getIconWidth();
	}

	@Override
	public int getIconHeight() {
		if (icon == null) {
			return 0;
		}
		return isQuarterTurn() ? icon.getIconWidth() : icon.getIconHeight();
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (icon == null) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		// The centre comes from the rotated bounds and the inner icon is drawn centred on it, so a
		// 16x32 icon at 90 degrees fills the 32x16 area at (x, y).
		double centerX = x + getIconWidth() / 2.0;
		double centerY = y + getIconHeight() / 2.0;
		g2.rotate(Math.toRadians(degrees), centerX, centerY);
		icon.paintIcon(c, g2, (int) Math.round(centerX - icon.getIconWidth() / 2.0),
				(int) Math.round(centerY - icon.getIconHeight() / 2.0));
		g2.dispose();
	}
}
