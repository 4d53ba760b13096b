/*
 * Pairs a column's zero-based position with its name. toString returns only the name, so combo
 * boxes and lists that hold these objects show the name.
 */
package de.bravania.client.tools.smsclient;

/**
 * Eine Spalte der importierten CSV-Datei (Index ab 0 und Name).
 */
public class CSVColumnName {

	private int columnNumber;
	private String columnName;

	public CSVColumnName(int columnNumber, String columnName) {
		this.columnNumber = columnNumber;
		this.columnName = columnName;
	}

	public int getColumnNumber() {
		return columnNumber;
	}

	public String getColumnName() {
		return columnName;
	}

	@Override
	public String toString() {
		return columnName;
	}
}
