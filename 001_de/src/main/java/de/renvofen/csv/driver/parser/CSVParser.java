package de.renvofen.csv.driver.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Zerlegt einen Zeichenstrom in Datensätze. Felder werden durch das Trennzeichen getrennt und dürfen in
 * Begrenzer eingeschlossen sein; darin stehen Trennzeichen und Zeilenumbrüche als Text und ein verdoppelter Begrenzer
 * für den Begrenzer selbst. Datensätze enden mit CRLF, LF oder CR.
 */
public class CSVParser {

	private final Reader in;
	private final char quote;
	private final char separator;
	private int line = 1;
	private int pushback = -2;

	public CSVParser(Reader in, char quote, char separator) {
		this.in = in;
		this.quote = quote;
		this.separator = separator;
	}

	private int read() throws IOException {
		if (pushback != -2) {
			int c = pushback;
			pushback = -2;
			return c;
		}
		return in.read();
	}

	/**
	 * @return die Zeilennummer (ab 1), an der der Parser gerade steht
	 */
	public int getLineNumber() {
		return line;
	}

	/**
	 * @return die Felder des nächsten Datensatzes, null am Ende der Datei
	 */
	public String[] readRecord() throws IOException, ParserException {
		int c = read();
		if (c == -1)
			return null;
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		boolean afterQuote = false;
		int startLine = line;
		while (true) {
			if (quoted) {
				if (c == -1)
					throw new ParserException("Das in Begrenzer eingeschlossene Feld ab Zeile " + startLine
							+ " wird nicht geschlossen", line);
				if (c == quote) {
					int next = read();
					if (next == quote) {
						field.append(quote);
					} else {
						quoted = false;
						afterQuote = true;
						c = next;
						continue;
					}
				} else {
					if (c == '\n')
						line++;
					field.append((char) c);
				}
			} else if (c == separator) {
				fields.add(field.toString());
				field.setLength(0);
				afterQuote = false;
			} else if (c == '\r' || c == '\n' || c == -1) {
				if (c == '\r') {
					int next = read();
					if (next != '\n')
						pushback = next;
				}
				if (c != -1)
					line++;
				fields.add(field.toString());
				return fields.toArray(new String[0]);
			} else if (c == quote && field.length() == 0 && !afterQuote) {
				quoted = true;
				startLine = line;
			} else if (afterQuote) {
				throw new ParserException("Nach dem schließenden Begrenzer folgt '" + (char) c
						+ "' statt eines Trennzeichens", line);
			} else {
				field.append((char) c);
			}
			c = read();
		}
	}

	public void close() throws IOException {
		in.close();
	}
}
