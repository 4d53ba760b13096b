/*
 * Freehand pen: it records every mouse position while drawing into one path and draws that path
 * with the stroke and colour set up by the base class.
 */
package de.bravania.client.tools.paint.pencil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Path2D;

/**
 * Freihandstift: folgt der Maus.
 */
public class Freehand extends Pencil {

	private Path2D path;

	public Freehand(Color color, int size) {
		super(color, size);
	}

	@Override
	protected void begin(Point point) {
		// Each stroke starts a fresh path, so earlier strokes are not redrawn. The zero-length
		// lineTo makes a plain click yield a visible dot with the round cap.
		path = new Path2D.Double();
		path.moveTo(point.x, point.y);
		path.lineTo(point.x, point.y);
	}

	@Override
	protected void extend(Point point) {
		path.lineTo(point.x, point.y);
	}

	@Override
	protected boolean hasShape() {
		return path != null;
	}

	@Override
	protected void drawShape(Graphics2D g) {
		g.draw(path);
	}
}
