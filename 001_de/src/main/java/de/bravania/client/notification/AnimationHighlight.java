/*
 * Trident feeds setX an animation value, which is clamped to 0..200 and turned into a weight that
 * rises to 1 at the midpoint and falls back to 0. On the Swing event thread, that weight blends
 * the saved background toward a fixed pale yellow. reset restores the background colour and
 * opacity captured in the constructor.
 */
package de.bravania.client.notification;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Trident-Ziel: lässt den Hintergrund eines Elements der Benachrichtigungsleiste kurz aufleuchten (Eigenschaft "x"
 * von 0 bis 200 als Stärke); reset() stellt den ursprünglichen Hintergrund wieder her.
 */
public class AnimationHighlight {

	private static final Color HIGHLIGHT = new Color(255, 240, 160);

	private final Component component;
	private final Color background;
	private final boolean opaque;

	public AnimationHighlight(Component component) {
		this.component = component;
		this.background = component.getBackground();
		this.opaque = component.isOpaque();
	}

	public void setX(final int x) {
		SwingUtilities.invokeLater(() -> {
			// Example: x=50 gives f=0.25 and weight 0.5; x=100 gives weight 1, the full highlight
			// colour; x=200 returns to the original colour.
			float f = Math.min(1f, Math.max(0f, x / 200f));
			// auf und wieder ab
			float w = f < 0.5f ? f * 2 : (1f - f) * 2;
			Color b = background != null ? background : Color.WHITE;
			// Forces opacity on, so a transparent JComponent actually paints the blended
			// background.
			if (component instanceof JComponent)
				((JComponent) component).setOpaque(true);
			component.setBackground(new Color(mix(b.getRed(), HIGHLIGHT.getRed(), w),
					mix(b.getGreen(), HIGHLIGHT.getGreen(), w), mix(b.getBlue(), HIGHLIGHT.getBlue(), w)));
			component.repaint();
		});
	}

	/**
	 * Linear blend rounded to the nearest int, e.g. a=255, b=160, w=0.5 gives 207.5, which rounds
	 * to 208.
	 */
	private static int mix(int a, int b, float w) {
		return Math.round(a + (b - a) * w);
	}

	public void reset() {
		component.setBackground(background);
		if (component instanceof JComponent)
			((JComponent) component).setOpaque(opaque);
		component.repaint();
	}
}
