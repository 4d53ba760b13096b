package de.bravania.client.dms.tools;

/**
 * Fehler beim Erzeugen oder Versenden einer Kalendereinladung
 */
@SuppressWarnings("serial")
public class CalendarException extends Exception {

	public CalendarException(String message) {
		super(message);
	}

	public CalendarException(String message, Throwable cause) {
		super(message, cause);
	}
}
