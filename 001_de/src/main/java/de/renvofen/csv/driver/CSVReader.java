package de.renvofen.csv.driver;

import de.renvofen.csv.driver.parser.CSVParser;
import de.renvofen.csv.driver.parser.ParserException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Liest die Datensätze einer CSV-Datei nacheinander ({@link #next()}); Spalten zählen ab 1.
 * Fehlen einem Datensatz Felder am Ende, sind sie leer.
 */
public class CSVReader {

	private final CSVParser parser;
	private final CSVMetaData metaData;
	private String[] row;

	CSVReader(CSVParser parser, String[] columnNames) {
		this.parser = parser;
		this.metaData = columnNames == null ? null : new CSVMetaData(columnNames);
	}

	/**
	 * @return die Spaltennamen, null wenn die Datei ohne Kopfzeile gelesen wird
	 */
	public CSVMetaData getCSVMetaData() {
		return metaData;
	}

	/**
	 * Geht zum nächsten Datensatz (leere Zeilen werden übersprungen)
	 * @return false am Ende der Datei
	 */
	public boolean next() throws IOException, ParserException {
		do {
			row = parser.readRecord();
		} while (row != null && row.length == 1 && row[0].isEmpty());
		return row != null;
	}

	/**
	 * @return Anzahl der Spalten: die der Kopfzeile, ohne Kopfzeile die des aktuellen Datensatzes
	 */
	public int getColumnCount() {
		if (metaData != null)
			return metaData.getColumnCount();
		return row == null ? 0 : row.length;
	}

	/**
	 * @param column Spalte ab 1
	 */
	public String getString(int column) throws ValueFormatException {
		if (row == null)
			throw new ValueFormatException("Es ist kein Datensatz gelesen");
		if (column < 1)
			throw new ValueFormatException("Spalte " + column + " gibt es nicht");
		return column <= row.length ? row[column - 1] : "";
	}

	public String getString(String columnName) throws ValueFormatException {
		return getString(indexOf(columnName));
	}

	private int indexOf(String columnName) throws ValueFormatException {
		int index = metaData == null ? -1 : metaData.getColumnIndex(columnName);
		if (index < 1)
			throw new ValueFormatException("Spalte '" + columnName + "' gibt es nicht");
		return index;
	}

	/**
	 * @return die Ganzzahl der Spalte, 0 bei leerem Feld
	 */
	public int getInt(int column) throws ValueFormatException {
		String s = getString(column).trim();
		if (s.isEmpty())
			return 0;
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new ValueFormatException("Spalte " + column + ": '" + s + "' ist keine Ganzzahl", e);
		}
	}

	/**
	 * @return die Zahl der Spalte (Dezimalkomma oder -punkt, Tausenderpunkte bei Dezimalkomma), 0 bei leerem Feld
	 */
	public double getDouble(int column) throws ValueFormatException {
		String s = getString(column).trim();
		if (s.isEmpty())
			return 0;
		if (s.indexOf(',') >= 0)
			s = s.replace(".", "").replace(',', '.');
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			throw new ValueFormatException("Spalte " + column + ": '" + s + "' ist keine Zahl", e);
		}
	}

	/**
	 * @param pattern SimpleDateFormat-Muster, z.B. "dd.MM.yyyy"
	 * @return das Datum der Spalte, null bei leerem Feld
	 */
	public Date getDate(int column, String pattern) throws ValueFormatException {
		String s = getString(column).trim();
		if (s.isEmpty())
			return null;
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		try {
			return format.parse(s);
		} catch (ParseException e) {
			throw new ValueFormatException("Spalte " + column + ": '" + s + "' ist kein Datum der Form " + pattern, e);
		}
	}

	public void close() throws IOException {
		parser.close();
	}
}
