package de.bravania.client.nativetools.windows.ie;

/**
 * Ladezustand des Internet Explorers (READYSTATE 0-4)
 */
public enum ReadyState {
	UNINITIALIZED, LOADING, LOADED, INTERACTIVE, COMPLETE
}
