/*
 * Label UI that lays a JLabel out as if it were horizontal and then paints it a quarter turn
 * rotated. The preferred size is the horizontal one with width and height swapped. paint swaps the
 * view rectangle the same way before calling the inherited layoutCL, so icon and text positions
 * come out in the unrotated frame, and a rotation plus translation then maps that frame onto the
 * component.
 */
package de.bravania.client.dms.session;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * Zeichnet ein JLabel um 90 Grad gedreht (für die senkrechten Firmen-Reiter).
 */
class VerticalLabelUI extends BasicLabelUI {

	private boolean clockwise;

	/**
	 * Reused on every paint; paint zeroes the icon and text rectangles first because layoutCL
	 * fills them in.
	 */
	private Rectangle paintIconR = new Rectangle();
	private Rectangle paintTextR = new Rectangle();
	private Rectangle paintViewR = new Rectangle();

	/**
	 * @param clockwise {@code true}: von oben nach unten lesbar, sonst von unten nach oben
	 */
	VerticalLabelUI(boolean clockwise) {
		this.clockwise = clockwise;
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		Dimension dim = super.getPreferredSize(c);
		return new Dimension(dim.height, dim.width);
	}

	@Override
	public Dimension getMinimumSize(JComponent c) {
		// Minimum and maximum equal the rotated preferred size, so layouts that honour them keep
		// the label at exactly that size.
		return getPreferredSize(c);
	}

	@Override
	public Dimension getMaximumSize(JComponent c) {
		return getPreferredSize(c);
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		JLabel label = (JLabel) c;
		String text = label.getText();
		Icon icon = label.isEnabled() ? label.getIcon() : label.getDisabledIcon();
		if (icon == null && text == null) {
			return;
		}

		FontMetrics fm = g.getFontMetrics();
		Insets insets = c.getInsets();
		paintViewR.x = insets.left;
		paintViewR.y = insets.top;
		// Höhe und Breite sind vertauscht
		paintViewR.height = c.getWidth() - (insets.left + insets.right);
		paintViewR.width = c.getHeight() - (insets.top + insets.bottom);
		paintIconR.x = paintIconR.y = paintIconR.width = paintIconR.height = 0;
		paintTextR.x = paintTextR.y = paintTextR.width = paintTextR.height = 0;

		String clippedText = layoutCL(label, fm, text, icon, paintViewR, paintIconR, paintTextR);

		Graphics2D g2 = (Graphics2D) g;
		AffineTransform saved = g2.getTransform();
		// Clockwise maps an unrotated point (px, py) to device (width - py, px), so text runs top
		// to bottom; otherwise it maps to (py, height - px) and runs bottom to top.
		if (clockwise) {
			g2.rotate(Math.PI / 2);
			g2.translate(0, -c.getWidth());
		} else {
			g2.rotate(-Math.PI / 2);
			g2.translate(-c.getHeight(), 0);
		}

		if (icon != null) {
			icon.paintIcon(c, g, paintIconR.x, paintIconR.y);
		}
		if (text != null) {
			int textX = paintTextR.x;
			int textY = paintTextR.y + fm.getAscent();
			if (label.isEnabled()) {
				paintEnabledText(label, g, clippedText, textX, textY);
			} else {
				paintDisabledText(label, g, clippedText, textX, textY);
			}
		}
		// Restores the transform so later painting on the same Graphics is not rotated.
		g2.setTransform(saved);
	}
}
