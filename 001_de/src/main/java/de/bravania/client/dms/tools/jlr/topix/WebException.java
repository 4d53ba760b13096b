package de.bravania.client.dms.tools.jlr.topix;

/**
 * Fehler bei der Kommunikation mit dem JLR-Topix-Webservice
 */
@SuppressWarnings("serial")
public class WebException extends Exception {

	public WebException(String message) {
		super(message);
	}

	public WebException(String message, Throwable cause) {
		super(message, cause);
	}
}
