/*
 * Paints a border as a rounded rectangle: first the fill, then the outline. Passing null for
 * either colour skips that part.
 */
package de.bravania.client.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/**
 * Rahmen mit abgerundeten Ecken, optional gefüllt.
 */
public class RoundedLineBorder extends AbstractBorder {

	private static final long serialVersionUID = 1L;

	private final int radius;
	private final Color lineColor;
	private final Color fillColor;

	public RoundedLineBorder(int radius, Color lineColor, Color fillColor) {
		this.radius = radius;
		this.lineColor = lineColor;
		this.fillColor = fillColor;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// Draws on a copy of the Graphics so antialiasing and colour do not leak to the caller;
		// the copy is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (fillColor != null) {
			g2.setColor(fillColor);
			// width - 1 and height - 1 keep the shape inside the bounds; the arc arguments are
			// diameters, hence radius * 2.
			g2.fillRoundRect(x, y, width - 1, height - 1, radius * 2, radius * 2);
		}
		if (lineColor != null) {
			g2.setColor(lineColor);
			g2.drawRoundRect(x, y, width - 1, height - 1, radius * 2, radius * 2);
		}
		g2.dispose();
	}

	@Override
	public Insets getBorderInsets(Component c) {
		// Equal insets of radius / 2 + 1 on every side; e.g. radius 8 gives 5 px and radius 3
		// gives 2 px.
		return new Insets(radius / 2 + 1, radius / 2 + 1, radius / 2 + 1, radius / 2 + 1);
	}
}
