/*
 * Parses one reply line of the server's line protocol into a type and a message text.
 */
package de.bravania.client.server;

/**
 * Antwortzeile des Server-Zeilenprotokolls (Port 37268): "+OK [text]", "-ERR text" oder "-WARN text".
 */
public class SLPResult {

	public enum Type {
		OK, ERR, WARN
	}

	private final Type type;
	private final String message;

	public SLPResult(Type type, String message) {
		this.type = type;
		this.message = message;
	}

	public static SLPResult parseString(String line) {
		if (line == null)
			return new SLPResult(Type.ERR, "Keine Antwort vom Server");
		// The text is everything after the first space, trimmed; with no space, or a space at
		// index 0, the text is empty. Example: "-ERR disk full" gives ERR with "disk full".
		String text = line.indexOf(' ') > 0 ? line.substring(line.indexOf(' ') + 1).trim() : "";
		if (line.startsWith("+OK"))
			return new SLPResult(Type.OK, text);
		if (line.startsWith("-WARN"))
			return new SLPResult(Type.WARN, text);
		if (line.startsWith("-ERR"))
			return new SLPResult(Type.ERR, text);
		// An unknown prefix counts as an error, and the whole line is kept as the message; a null
		// line likewise counts as an error.
		return new SLPResult(Type.ERR, line);
	}

	public Type getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public boolean isOk() {
		return type == Type.OK;
	}
}
