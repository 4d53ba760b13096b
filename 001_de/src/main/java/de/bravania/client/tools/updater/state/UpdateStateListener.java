package de.bravania.client.tools.updater.state;

/**
 * Wird über den Fortschritt des gesamten Update-Vorgangs informiert.
 */
public interface UpdateStateListener {

	/** Zustand des gesamten Update-Vorgangs */
	enum UpdateProcessState {
		/** Die Updates werden installiert, ein Abbruch ist nicht mehr möglich */
		Processing,
		/** Der Vorgang wurde mit einem Fehler abgebrochen */
		Aboard,
		/** Der Vorgang ist beendet */
		Finished
	}

	void setCurrentUpdateProcessState(UpdateProcessState state);
}
