package de.pridanex.api.comm.endpoint.client;

/**
 * Die Engine wird beendet; der Kommunikationsthread hört auf.
 */
class EngineStoppingException extends Exception {

	private static final long serialVersionUID = 1L;

	EngineStoppingException(String message) {
		super(message);
	}
}
