/*
 * A single notification card: a white panel with a grey line border laid out by GridBagLayout. The
 * icon spans two rows at the left, the bold title takes column 1, and a transparent panel holding
 * a smaller clock label and an "x" close label sits at the top right. Cell (1,1) is left free for
 * message content added by callers, and the getters expose the labels for filling in and attaching
 * listeners.
 */
package de.bravania.client.ui.notificationbar;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * Eine Meldung der Benachrichtigungsleiste (GridBagLayout): Icon (0,0..1), Titel (1,0), Uhrzeit und
 * Schließen-Button (2,0); der Nachrichteninhalt kommt an (1,1).
 */
public class NotificationBarElement extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JLabel icon = new JLabel();
	private final JLabel title = new JLabel();
	private final JLabel clock = new JLabel();
	private final JLabel closeButton = new JLabel("x");

	public NotificationBarElement() {
		super(new GridBagLayout());
		setBackground(Color.WHITE);
		setBorder(BorderFactory.createLineBorder(new Color(210, 206, 205)));
		title.setFont(title.getFont().deriveFont(Font.BOLD));
		// The clock font stays plain and is one point smaller than the default label font.
		clock.setFont(clock.getFont().deriveFont(Font.PLAIN, clock.getFont().getSize2D() - 1f));
		closeButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		closeButton.setToolTipText("Schließen");
		JPanel east = new JPanel();
		east.setOpaque(false);
		east.add(clock);
		east.add(closeButton);
		add(icon, new GridBagConstraints(0, 0, 1, 2, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0));
		// weightx 1 gives the title column all extra horizontal space, which pushes the clock and
		// close button to the right edge.
		add(title, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 0, 0), 0, 0));
		add(east, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
	}

	/** so breit wie der sichtbare Bereich der Leiste, damit die Nachricht darin umbricht */
	@Override
	public Dimension getPreferredSize() {
		// Only the width is replaced, and only once the enclosing viewport is laid out (width >
		// 0). Outside a viewport, or before layout, the computed preferred width stays.
		Dimension d = super.getPreferredSize();
		JViewport viewport = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, this);
		if (viewport != null && viewport.getWidth() > 0)
			d.width = viewport.getWidth();
		return d;
	}

	public JLabel getIcon() {
		return icon;
	}

	public JLabel getTitle() {
		return title;
	}

	public JLabel getClock() {
		return clock;
	}

	public JLabel getCloseButton() {
		return closeButton;
	}
}
