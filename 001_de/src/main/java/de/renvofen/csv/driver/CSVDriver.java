package de.renvofen.csv.driver;

import de.renvofen.csv.driver.parser.CSVParser;
import de.renvofen.csv.driver.parser.ParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Zugang zu einer CSV-Datei: Begrenzer, Trennzeichen und ob die erste Zeile die Spaltennamen enthält
 */
public class CSVDriver {

	private final Reader in;
	private final char quote;
	private final char separator;
	private final boolean header;

	/**
	 * @param in die Zeichen der Datei
	 * @param quote Begrenzer um Felder (z.B. '"')
	 * @param separator Trennzeichen zwischen Feldern (z.B. ';')
	 * @param header true, wenn die erste Zeile die Spaltennamen enthält
	 */
	public CSVDriver(Reader in, char quote, char separator, boolean header) {
		this.in = in;
		this.quote = quote;
		this.separator = separator;
		this.header = header;
	}

	/**
	 * @param charset Zeichensatz der Datei, z.B. "ISO-8859-1"
	 */
	public CSVDriver(File file, char quote, char separator, boolean header, String charset) throws IOException {
		this(new InputStreamReader(new FileInputStream(file), charset), quote, separator, header);
	}

	/**
	 * Liest ggf. die Kopfzeile und liefert den Leser für die Datensätze
	 */
	public CSVReader start() throws IOException, ParserException {
		CSVParser parser = new CSVParser(in, quote, separator);
		String[] names = null;
		if (header) {
			names = parser.readRecord();
			if (names == null)
				names = new String[0];
		}
		return new CSVReader(parser, names);
	}
}
