/*
 * Drives PaintComponent with synthetic mouse events handed straight to the listeners of its
 * drawing layer. It then reads pixels of the resulting image to check line drawing, undo, redo and
 * zoom. Property changes whose names start with "paint." are collected to check that undo and redo
 * become possible.
 */
package de.bravania.client.tools.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.bravania.client.ClientImpl;
import de.bravania.client.LocalConfig;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drawing on a screenshot with the paint tools: draw, undo/redo, zoom. */
public class PaintComponentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Calls the listeners directly instead of posting events, so it works on a layer that is never
	 * shown. Press and release go to the MouseListeners and drag goes to the MouseMotionListeners,
	 * with the button-1 mask set for drags.
	 */
	private static void mouse(JComponent layer, int id, int x, int y) {
		for (java.awt.event.MouseListener l : layer.getMouseListeners()) {
			MouseEvent e = new MouseEvent(layer, id, 0, id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, MouseEvent.BUTTON1);
			if (id == MouseEvent.MOUSE_PRESSED) l.mousePressed(e);
			if (id == MouseEvent.MOUSE_RELEASED) l.mouseReleased(e);
		}
		if (id == MouseEvent.MOUSE_DRAGGED) {
			for (java.awt.event.MouseMotionListener l : layer.getMouseMotionListeners())
				l.mouseDragged(new MouseEvent(layer, id, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		}
	}

	@Test
	public void drawUndoRedoAndZoom() throws Exception {
		ClientImpl.setRoamingConfig(new LocalConfig(tmp.newFile("config.xml"), "test"));
		BufferedImage screenshot = new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = screenshot.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 100, 80);
		g.dispose();

		PaintComponent paint = new PaintComponent();
		List<String> events = new ArrayList<String>();
		paint.addPropertyChangeListener(e -> {
			if (e.getPropertyName().startsWith("paint.")) events.add(e.getPropertyName() + "=" + e.getNewValue());
		});
		paint.setImage(screenshot);
		paint.setColor(Color.RED);
		JComponent layer = (JComponent) paint.getScrollPane().getViewport().getView();
		// The layer is never laid out, so its size is set by hand.
		layer.setSize(100, 80);

		paint.getLineButton().setSelected(true);
		// Selecting the button does not switch the tool by itself; actionPerformed with the button
		// as source does.
		paint.actionPerformed(new java.awt.event.ActionEvent(paint.getLineButton(), 0, ""));
		mouse(layer, MouseEvent.MOUSE_PRESSED, 10, 40);
		mouse(layer, MouseEvent.MOUSE_DRAGGED, 50, 40);
		// The line runs from (10,40) to (90,40), so (50,40) lies on it.
		mouse(layer, MouseEvent.MOUSE_RELEASED, 90, 40);

		assertEquals(Color.RED.getRGB(), paint.getImage().getRGB(50, 40));
		assertTrue(events.contains("paint.undo.possible=true"));

		paint.undo();
		assertEquals(Color.WHITE.getRGB(), paint.getImage().getRGB(50, 40));
		assertTrue(events.contains("paint.redo.possible=true"));
		paint.redo();
		assertEquals(Color.RED.getRGB(), paint.getImage().getRGB(50, 40));

		paint.actionPerformed(new java.awt.event.ActionEvent(paint.getZoomInButton(), 0, ""));
		// One zoom-in step turns a width of 100 into 125, a factor of 1.25.
		assertEquals(125, paint.getImage().getWidth());
	}
}
