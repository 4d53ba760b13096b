/*
 * Holds what the updater states share across one run: the UI, the server connection and the user,
 * fixed at construction, plus two mutable values, whether the DMS must be locked and a count of
 * DMS updates. It also passes each change of the overall process state on to every registered
 * listener.
 */
package de.bravania.client.tools.updater.state;

import de.bravania.client.beans.user.User;
import de.bravania.client.tools.updater.ServerConnection;
import de.bravania.client.tools.updater.ui.UIUpdater;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Die Daten, die sich die Zustände des Updaters teilen.
 */
public class UpdateStateModel {

	private final UIUpdater uiUpdater;
	private final ServerConnection connection;
	private final User user;
	/**
	 * A copy-on-write list lets listeners be added while setUpdateProcessState iterates, without a
	 * ConcurrentModificationException.
	 */
	private final List<UpdateStateListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Both start at false and 0 until a state sets them.
	 */
	private boolean dmsNeedLock = false;
	private int updatesDMS = 0;

	public UpdateStateModel(UIUpdater uiUpdater, ServerConnection connection, User user) {
		this.uiUpdater = uiUpdater;
		this.connection = connection;
		this.user = user;
	}

	public void addUpdateStateListener(UpdateStateListener listener) {
		listeners.add(listener);
	}

	public void setUpdateProcessState(UpdateStateListener.UpdateProcessState state) {
		// Listeners are called in registration order on the caller's thread; an exception from one
		// stops the rest.
		for (UpdateStateListener listener : listeners) {
			listener.setCurrentUpdateProcessState(state);
		}
	}

	public UIUpdater getUiUpdater() {
		return uiUpdater;
	}

	public ServerConnection getConnection() {
		return connection;
	}

	public User getUser() {
		return user;
	}

	public boolean isDmsNeedLock() {
		return dmsNeedLock;
	}

	public void setDmsNeedLock(boolean dmsNeedLock) {
		this.dmsNeedLock = dmsNeedLock;
	}

	public int getUpdatesDMS() {
		return updatesDMS;
	}

	public void setUpdatesDMS(int updatesDMS) {
		this.updatesDMS = updatesDMS;
	}
}
