/*
 * Builds the notification bar's content: a header row, with a bold title and a "_" label used as a
 * minimise button, above a scroll pane that scrolls only vertically. Callers add notifications to
 * mainPanel, which sits at NORTH of a ViewportWidthPanel, so it keeps its preferred height and
 * spare space stays empty below it. The getters expose the header, button, main panel and scroll
 * pane so that outside code can attach listeners and content.
 */
package de.bravania.client.ui.notificationbar;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;

/**
 * Fensterinhalt der Benachrichtigungsleiste: Kopfzeile (zum Verschieben) mit Minimieren-Button, darunter die
 * Meldungen (GridBagLayout) in einem Scrollbereich.
 */
public class NotificationBar extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JPanel notificationHeaderPanel = new JPanel(new BorderLayout());
	private final JLabel minMaxButton = new JLabel("_");
	private final JPanel mainPanel = new JPanel(new GridBagLayout());
	private final JScrollPane scrollPane;

	public NotificationBar() {
		super(new BorderLayout(0, 3));
		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		JLabel title = new JLabel("Benachrichtigungen");
		title.setFont(title.getFont().deriveFont(Font.BOLD));
		minMaxButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		minMaxButton.setToolTipText("Minimieren");
		notificationHeaderPanel.add(title, BorderLayout.CENTER);
		notificationHeaderPanel.add(minMaxButton, BorderLayout.EAST);
		// The wrapper, not mainPanel, is the scroll view, so its Scrollable rules decide the
		// sizing.
		JPanel top = new ViewportWidthPanel();
		top.add(mainPanel, BorderLayout.NORTH);
		scrollPane = new JScrollPane(top, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(null);
		add(notificationHeaderPanel, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
	}

	/** Meldungen in der Breite des Fensters, damit der Text umbricht */
	private static class ViewportWidthPanel extends JPanel implements Scrollable {
		private static final long serialVersionUID = 1L;

		ViewportWidthPanel() {
			super(new BorderLayout());
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			// Arrow and wheel steps scroll 16 pixels, and page steps scroll one visible height.
			return 16;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return visibleRect.height;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			// True makes the viewport force this panel to its own width, so contents wrap instead
			// of widening. Together with HORIZONTAL_SCROLLBAR_NEVER, no horizontal scrolling can
			// occur.
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			// False lets the panel grow taller than the viewport, so the vertical scrollbar
			// appears once the notifications exceed the visible height.
			return false;
		}
	}

	public JPanel getNotificationHeaderPanel() {
		return notificationHeaderPanel;
	}

	public JLabel getMinMaxButton() {
		return minMaxButton;
	}

	public JPanel getMainPanel() {
		return mainPanel;
	}

	public JScrollPane getScrollPane() {
		return scrollPane;
	}
}
