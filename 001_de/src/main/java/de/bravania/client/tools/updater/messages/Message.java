package de.bravania.client.tools.updater.messages;

/**
 * Eine Zeile des Update-Protokolls des Servers (Port 37268). Jede Zeile beginnt mit ihrem Typ:
 * <ul>
 * <li><tt>+OK [text]</tt> Abschluss eines Kommandos ({@link OKMessage})</li>
 * <li><tt>-ERR text</tt> Fehler ({@link ERRMessage})</li>
 * <li><tt>+PROCESSING text</tt> Zwischen- und Fortschrittsmeldung ({@link ProcessingMessage})</li>
 * <li><tt>+RESPONSE wert</tt> Antwort auf ein <tt>request</tt> ({@link ResponseMessage})</li>
 * </ul>
 */
public abstract class Message {

	public static final String PREFIX_OK = "+OK";
	public static final String PREFIX_ERR = "-ERR";
	public static final String PREFIX_PROCESSING = "+PROCESSING";
	public static final String PREFIX_RESPONSE = "+RESPONSE";

	private final String raw;
	private final String message;

	protected Message(String raw, String prefix) {
		this.raw = raw;
		String text = raw.substring(prefix.length());
		this.message = text.startsWith(" ") ? text.substring(1) : text;
	}

	/**
	 * Wandelt eine empfangene Zeile in die passende Nachricht.
	 * 
	 * @return die Nachricht oder <code>null</code>, wenn die Zeile keinen bekannten Typ hat
	 */
	public static Message parse(String line) {
		if (isType(line, PREFIX_OK)) {
			return new OKMessage(line);
		} else if (isType(line, PREFIX_ERR)) {
			return new ERRMessage(line);
		} else if (isType(line, PREFIX_PROCESSING)) {
			return new ProcessingMessage(line);
		} else if (isType(line, PREFIX_RESPONSE)) {
			return new ResponseMessage(line);
		}
		return null;
	}

	private static boolean isType(String line, String prefix) {
		return line.startsWith(prefix) && (line.length() == prefix.length() || line.charAt(prefix.length()) == ' ');
	}

	/** Der Text der Nachricht ohne Typ */
	public String getMessage() {
		return message;
	}

	/** Die Zeile, wie sie empfangen wurde */
	public String toStringRAW() {
		return raw;
	}

	@Override
	public String toString() {
		return raw;
	}
}
