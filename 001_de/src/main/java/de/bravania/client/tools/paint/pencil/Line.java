/*
 * Straight line tool; it keeps no state of its own and relies on the start and current points
 * tracked by the base class.
 */
package de.bravania.client.tools.paint.pencil;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Gerade Linie vom Start- zum Endpunkt.
 */
public class Line extends Pencil {

	public Line(Color color, int size) {
		super(color, size);
	}

	@Override
	protected void drawShape(Graphics2D g) {
		g.drawLine(startPoint.x, startPoint.y, currentPoint.x, currentPoint.y);
	}
}
