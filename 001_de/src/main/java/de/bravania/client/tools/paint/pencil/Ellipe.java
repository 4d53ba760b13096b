package de.bravania.client.tools.paint.pencil;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Ellipse im Rechteck zwischen Start- und Endpunkt.
 */
public class Ellipe extends Pencil {

	public Ellipe(Color color, int size) {
		super(color, size);
	}

	/**
	 * drawOval fits the ellipse into the box given by left(), top(), width() and height().
	 */
	@Override
	protected void drawShape(Graphics2D g) {
		g.drawOval(left(), top(), width(), height());
	}
}
