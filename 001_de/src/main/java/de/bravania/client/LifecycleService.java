package de.bravania.client;

/**
 * Referenzzählung der laufenden Anwendungen: wird die letzte Referenz gelöst, fährt der Client herunter.
 */
public interface LifecycleService {

	void incrementLifecycleReference();

	void decrementLifecycleReference();
}
