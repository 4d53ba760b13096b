package de.bravania.client.comm.socket;

/**
 * Zeilenprotokoll einer Controller-Socket-Verbindung. Jede Rückgabe ungleich {@code null} wird als Antwortzeile
 * gesendet.
 */
public interface ProtocolHandler {

	/** Beim Aufbau der Verbindung (Begrüßung) */
	String processConnection() throws ProtocolException;

	/** Für jede eingehende Zeile */
	String processInput(String input) throws ProtocolException;

	/** Beim Ende der Verbindung */
	String processDisconnection() throws ProtocolException;
}
