/*
 * Shuts down the updater engine by calling shutdownEngine(false) when its window is being closed.
 * It logs any EngineException instead of passing it on, so closing the window never fails with
 * that exception.
 */
package de.bravania.client.tools.updater;

import de.bravania.client.EngineException;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.apache.log4j.Logger;

/**
 * Beendet den Updater, wenn sein Fenster geschlossen wird.
 */
public class MyWindowsListener extends WindowAdapter {

	private static Logger logger = Logger.getLogger(MyWindowsListener.class);

	private final UpdaterEngine engine;

	public MyWindowsListener(UpdaterEngine engine) {
		this.engine = engine;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		try {
			engine.shutdownEngine(false);
		} catch (EngineException ex) {
			logger.error("Fehler beim Beenden des Updaters", ex);
		}
	}
}
