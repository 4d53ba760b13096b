/*
 * Panel of colour buttons set out eight to a row. A click stores that button's colour and then, if
 * a listener is set, fires an ActionEvent with the command "color" and the panel as its source, so
 * the listener reads the colour back through getChoosenColor. Before the first click that getter
 * returns null.
 */
package de.renvofen.commons.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Farbpalette; ein Klick auf eine Farbe merkt sie ({@link #getChoosenColor()}) und benachrichtigt den ClickListener
 */
public class PaletteChooserPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * 32 RGB values, four rows of eight in the grid; their order here is the order on screen.
	 */
	private static final int[] PALETTE = {
		0x000000, 0x444444, 0x666666, 0x999999, 0xcccccc, 0xeeeeee, 0xf3f3f3, 0xffffff,
		0xff0000, 0xff9900, 0xffff00, 0x00ff00, 0x00ffff, 0x0000ff, 0x9900ff, 0xff00ff,
		0xcc0000, 0xe69138, 0xf1c232, 0x6aa84f, 0x45818e, 0x3d85c6, 0x674ea7, 0xa64d79,
		0x990000, 0xb45f06, 0xbf9000, 0x38761d, 0x134f5c, 0x0b5394, 0x351c75, 0x741b47};

	private Color choosenColor;

	private ActionListener clickListener;

	public PaletteChooserPanel() {
		// Zero rows with 8 columns lets GridLayout add as many rows as it needs, with 2 px gaps
		// between the buttons.
		super(new GridLayout(0, 8, 2, 2));
		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		for (int rgb : PALETTE) {
			// A separate final variable on each pass, so each button's lambda captures its own
			// colour.
			final Color color = new Color(rgb);
			JButton b = new JButton();
			b.setBackground(color);
			b.setOpaque(true);
			b.setBorder(BorderFactory.createLineBorder(Color.GRAY));
			b.setPreferredSize(new Dimension(16, 16));
			b.setFocusable(false);
			// The tooltip shows the value as six hex digits, for example 255 becomes #0000ff.
			b.setToolTipText(String.format("#%06x", rgb));
			b.addActionListener(e -> {
				choosenColor = color;
				if (clickListener != null)
					clickListener.actionPerformed(new ActionEvent(PaletteChooserPanel.this, ActionEvent.ACTION_PERFORMED,
							"color"));
			});
			add(b);
		}
	}

	public void setClickListener(ActionListener clickListener) {
		this.clickListener = clickListener;
	}

	public Color getChoosenColor() {
		return choosenColor;
	}
}
