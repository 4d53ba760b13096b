/*
 * Adds collapse on double click and a fade-out on dispose to a window that shares a
 * StandardContent. A double click on the header panel toggles the collapsed state, handles
 * always-on-top, tells the content to collapse and repacks. fadeoutAndDispose either returns
 * false, so the caller disposes at once, or runs a Swing timer that lowers opacity and then
 * disposes.
 */
package de.bravania.client.ui.dialog;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Timer;

/**
 * Einklappen (Doppelklick auf die Kopfzeile) und Ausblenden beim Schließen der einklappbaren Standardfenster.
 */
class WindowCollapser {

	private final Window window;
	private final StandardContent content;
	private boolean collapsed;
	private boolean keepAlwaysOnTopOnCollapse = true;
	private boolean alwaysOnTopBeforeCollapse;
	private boolean fadeout = true;

	WindowCollapser(Window window, StandardContent content) {
		this.window = window;
		this.content = content;
		content.headerPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					setCollapsed(!collapsed);
			}
		});
	}

	void setCollapsed(boolean collapsed) {
		if (this.collapsed == collapsed)
			return;
		this.collapsed = collapsed;
		if (collapsed) {
			// Saved only when collapsing, so expanding restores the earlier value even if it was
			// cleared here.
			alwaysOnTopBeforeCollapse = window.isAlwaysOnTop();
			if (!keepAlwaysOnTopOnCollapse)
				window.setAlwaysOnTop(false);
		} else {
			window.setAlwaysOnTop(alwaysOnTopBeforeCollapse);
		}
		content.setCollapsed(collapsed);
		window.pack();
	}

	void setKeepAlwaysOnTopOnCollapse(boolean keep) {
		this.keepAlwaysOnTopOnCollapse = keep;
	}

	void disableFadeout() {
		fadeout = false;
	}

	/**
	 * @return true, wenn das Fenster ausgeblendet wird und danach selbst dispose() des Fensters aufruft
	 */
	boolean fadeoutAndDispose(final Runnable dispose) {
		GraphicsDevice gd = GraphicsEnvironment.isHeadless() ? null
				: GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		if (!fadeout || !window.isShowing() || gd == null
				|| !gd.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT))
			return false;
		// Cleared first, so a second dispose during the fade returns false and disposes
		// immediately instead of starting another timer.
		fadeout = false;
		final Timer timer = new Timer(30, null);
		timer.addActionListener(e -> {
			// Each 30 ms tick subtracts 0.1. Starting from 1.0, the ninth tick sets about 0.1 and
			// the tenth computes about 0.0, which is at or below 0.05, so the window is disposed
			// after roughly 300 ms.
			float o = window.getOpacity() - 0.1f;
			if (o <= 0.05f) {
				timer.stop();
				dispose.run();
			} else {
				window.setOpacity(o);
			}
		});
		timer.start();
		return true;
	}
}
