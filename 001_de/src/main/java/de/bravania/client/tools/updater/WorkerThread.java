/*
 * Runs the updater's state machine on its own daemon thread. Starting from a StartState, it calls
 * process on each state and continues with the state returned, until one returns null. A normal
 * end logs completion and reports Finished to the model's listeners. An UpdateException,
 * StateException or runtime error is logged and shown in the UI log, then Aboard is reported and
 * an error dialog shown.
 */
package de.bravania.client.tools.updater;

import de.bravania.client.tools.updater.state.StartState;
import de.bravania.client.tools.updater.state.StateException;
import de.bravania.client.tools.updater.state.UpdateState;
import de.bravania.client.tools.updater.state.UpdateStateListener.UpdateProcessState;
import de.bravania.client.tools.updater.state.UpdateStateModel;
import de.bravania.client.tools.updater.ui.UIUpdater;
import de.bravania.client.ui.UIUtils;

import org.apache.log4j.Logger;

/**
 * Führt die Zustände des Updaters nacheinander aus, beginnend mit dem {@link StartState}.
 */
public class WorkerThread extends Thread {

	private static Logger logger = Logger.getLogger(WorkerThread.class);

	private final UpdateStateModel stateModel;

	public WorkerThread(UpdateStateModel stateModel) {
		super("UpdaterWorker");
		// As a daemon, a running update does not keep the JVM alive once all non-daemon threads
		// have ended.
		setDaemon(true);
		this.stateModel = stateModel;
	}

	@Override
	public void run() {
		UIUpdater ui = stateModel.getUiUpdater();
		UpdateState state = new StartState(stateModel);
		try {
			while (state != null) {
				state = state.process();
			}
			ui.printlog("Der Update-Vorgang ist beendet");
			// Listeners are notified on this worker thread.
			stateModel.setUpdateProcessState(UpdateProcessState.Finished);
		} catch (UpdateException | StateException | RuntimeException e) {
			logger.error("Der Update-Vorgang wurde abgebrochen: " + e.getLocalizedMessage(), e);
			ui.printlog("Der Update-Vorgang wurde abgebrochen: " + e.getLocalizedMessage());
			ui.logException(e);
			stateModel.setUpdateProcessState(UpdateProcessState.Aboard);
			UIUtils.showMessageDialog(ui.getUpdaterPanel(), "Der Update-Vorgang wurde abgebrochen\n\n" + e.getLocalizedMessage(), "Fehler", 1);
		}
	}
}
