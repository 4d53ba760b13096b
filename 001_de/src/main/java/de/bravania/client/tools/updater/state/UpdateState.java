package de.bravania.client.tools.updater.state;

import de.bravania.client.tools.updater.UpdateException;

/**
 * Ein Zustand des Updaters. {@link #process()} führt ihn aus und liefert den Folgezustand
 * (<code>null</code>: der Vorgang ist beendet).
 */
public abstract class UpdateState {

	protected final UpdateStateModel stateModel;

	public UpdateState(UpdateStateModel stateModel) {
		this.stateModel = stateModel;
	}

	public UpdateState process() throws StateException, UpdateException {
		doEnterTasks();
		UpdateState next = doStateTasks();
		doLeaveTasks();
		return next;
	}

	protected abstract void doEnterTasks() throws StateException, UpdateException;

	protected abstract UpdateState doStateTasks() throws StateException, UpdateException;

	protected abstract void doLeaveTasks() throws StateException, UpdateException;
}
