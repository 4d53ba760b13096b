/*
 * Rectangle tool: it draws the outline of the box spanned by the start and current points kept by
 * the base class.
 */
package de.bravania.client.tools.paint.pencil;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Rechteck zwischen Start- und Endpunkt.
 */
public class Rect extends Pencil {

	public Rect(Color color, int size) {
		super(color, size);
	}

	@Override
	protected void drawShape(Graphics2D g) {
		g.drawRect(left(), top(), width(), height());
	}
}
