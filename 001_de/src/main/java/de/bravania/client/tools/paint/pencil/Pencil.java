package de.bravania.client.tools.paint.pencil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Ein Zeichenwerkzeug. Während des Zeichnens (startPaint, paint, stopPaint) zeigt es die entstehende Form über
 * {@link #paintComponent(Graphics2D)} an; nach stopPaint liefert {@link #getDraw()} die fertige Form als transparentes
 * Bild in der Größe der Zeichenfläche.
 */
public abstract class Pencil {

	protected Color color;

	protected Stroke stroke;

	protected Point startPoint;

	protected Point currentPoint;

	private JComponent component;

	private boolean painting = false;

	private BufferedImage draw;

	public Pencil(Color color, int size) {
		this.color = color;
		this.stroke = new BasicStroke(size, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	}

	public void setStroke(Stroke stroke) {
		this.stroke = stroke;
	}

	public void startPaint(JComponent component, Point point) {
		this.component = component;
		this.startPoint = point;
		this.currentPoint = point;
		this.draw = null;
		this.painting = true;
		begin(point);
		component.repaint();
	}

	public void paint(Point point) {
		if (!painting) {
			return;
		}
		currentPoint = point;
		extend(point);
		component.repaint();
	}

	public void stopPaint(Point point) {
		paint(point);
		painting = false;
		if (hasShape()) {
			int width = Math.max(1, component.getWidth());
			int height = Math.max(1, component.getHeight());
			draw = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = draw.createGraphics();
			prepare(g);
			drawShape(g);
			g.dispose();
		} else {
			draw = null;
		}
		component.repaint();
	}

	/**
	 * Die fertige Form als Bild, null wenn nichts gezeichnet wurde
	 */
	public BufferedImage getDraw() {
		return draw;
	}

	/**
	 * Zeichnet die entstehende Form, solange gezeichnet wird.
	 */
	public void paintComponent(Graphics2D g) {
		if (!painting) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		prepare(g2);
		drawShape(g2);
		g2.dispose();
	}

	private void prepare(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(color);
		g.setStroke(stroke);
	}

	protected void begin(Point point) {
	}

	protected void extend(Point point) {
	}

	/**
	 * Ob die Form etwas enthält; Standard: Start- und Endpunkt unterscheiden sich
	 */
	protected boolean hasShape() {
		return !startPoint.equals(currentPoint);
	}

	protected int left() {
		return Math.min(startPoint.x, currentPoint.x);
	}

	protected int top() {
		return Math.min(startPoint.y, currentPoint.y);
	}

	protected int width() {
		return Math.abs(currentPoint.x - startPoint.x);
	}

	protected int height() {
		return Math.abs(currentPoint.y - startPoint.y);
	}

	protected abstract void drawShape(Graphics2D g);
}
