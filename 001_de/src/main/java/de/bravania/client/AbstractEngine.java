/*
 * Keeps an engine's lifecycle state and its listeners for subclasses: setEngineState stores the
 * new state, then notifies each registered listener on the calling thread, in registration order.
 */
package de.bravania.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Zustandsverwaltung und Listener einer {@link Engine}.
 */
public abstract class AbstractEngine implements Engine {

	protected volatile EngineState currentEngineState = EngineState.CREATED;

	/**
	 * Copy-on-write, so a listener may add or remove listeners while a notification is running
	 * without breaking the loop.
	 */
	private final List<EngineListener> engineListeners = new CopyOnWriteArrayList<EngineListener>();

	@Override
	public EngineState getEngineState() {
		return currentEngineState;
	}

	protected void setEngineState(EngineState engineState) {
		currentEngineState = engineState;
		for (EngineListener listener : engineListeners)
			listener.engineStateChanged(this, engineState);
	}

	@Override
	public void addEngineListener(EngineListener listener) {
		if (!engineListeners.contains(listener))
			engineListeners.add(listener);
	}

	@Override
	public void removeEngineListener(EngineListener listener) {
		engineListeners.remove(listener);
	}
}
