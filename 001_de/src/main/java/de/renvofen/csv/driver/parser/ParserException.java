package de.renvofen.csv.driver.parser;

/**
 * Die CSV-Datei verletzt das Format (z.B. ein nicht geschlossenes Feld in Begrenzern)
 */
public class ParserException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int lineNumber;

	public ParserException(String message, int lineNumber) {
		super("Zeile " + lineNumber + ": " + message);
		this.lineNumber = lineNumber;
	}

	/**
	 * @return die Zeile (ab 1), in der der Fehler erkannt wurde
	 */
	public int getLineNumber() {
		return lineNumber;
	}
}
