package de.bravania.client;

/**
 * Ein Dienst des Clients mit Lebenszyklus.
 */
public interface Engine {

	enum EngineState {
		CREATED, INITIALIZED, STARTING, STARTED, STOPPING, STOPPED
	}

	void startEngine() throws EngineException;

	/**
	 * @param wait true: im aufrufenden Thread herunterfahren; false: darf im Hintergrund geschehen
	 */
	void shutdownEngine(boolean wait) throws EngineException;

	EngineState getEngineState();

	void addEngineListener(EngineListener listener);

	void removeEngineListener(EngineListener listener);
}
