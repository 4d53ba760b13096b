package de.renvofen.csv.driver;

/**
 * Ein Feld lässt sich nicht als der verlangte Typ lesen, oder die Spalte gibt es nicht
 */
public class ValueFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public ValueFormatException(String message) {
		super(message);
	}

	public ValueFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
