/*
 * Runs pencil tools directly on a 40×40 panel, one drag each of startPaint, one paint at the
 * midpoint and stopPaint, then checks the image returned by getDraw.
 */
package de.bravania.client.tools.paint.pencil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.junit.Test;

public class PencilTest {

	private static BufferedImage draw(Pencil pencil, Point from, Point to) {
		JPanel layer = new JPanel();
		layer.setSize(40, 40);
		pencil.startPaint(layer, from);
		pencil.paint(new Point((from.x + to.x) / 2, (from.y + to.y) / 2));
		pencil.stopPaint(to);
		return pencil.getDraw();
	}

	@Test
	public void rectangleIsDrawnBetweenStartAndEndInAnyDragDirection() {
		// The drag goes up and left from (30,30) to (10,10), yet the rectangle still spans 10 to
		// 30, so both vertical edges, at x 10 and x 30, are red.
		BufferedImage img = draw(new Rect(Color.RED, 1), new Point(30, 30), new Point(10, 10));
		assertNotNull(img);
		assertEquals(40, img.getWidth());
		assertEquals(Color.RED.getRGB(), img.getRGB(10, 20));
		assertEquals(Color.RED.getRGB(), img.getRGB(30, 20));
		assertEquals(0, img.getRGB(20, 20)); // inside stays transparent
		assertEquals(0, img.getRGB(5, 5));
	}

	@Test
	public void clickWithoutDragDrawsOnlyWithFreehand() {
		// With start equal to end, Line and Ellipe return no image, while Freehand leaves a fully
		// opaque dot: alpha, the top byte read with >>> 24, is 255.
		assertNull(draw(new Line(Color.RED, 3), new Point(5, 5), new Point(5, 5)));
		assertNull(draw(new Ellipe(Color.RED, 3), new Point(5, 5), new Point(5, 5)));
		BufferedImage dot = draw(new Freehand(Color.RED, 3), new Point(5, 5), new Point(5, 5));
		assertNotNull(dot);
		assertEquals(255, dot.getRGB(5, 5) >>> 24);
	}
}
