package de.renvofen.csv.driver;

/**
 * Die Spaltennamen aus der Kopfzeile (Spalten zählen ab 1)
 */
public class CSVMetaData {

	private final String[] columnNames;

	CSVMetaData(String[] columnNames) {
		this.columnNames = columnNames;
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	/**
	 * @param column Spalte ab 1
	 */
	public String getColumnNameFor(int column) {
		return columnNames[column - 1];
	}

	/**
	 * @return die Spalte (ab 1) mit dem Namen, -1 wenn es sie nicht gibt
	 */
	public int getColumnIndex(String columnName) {
		for (int i = 0; i < columnNames.length; i++)
			if (columnNames[i].equals(columnName))
				return i + 1;
		return -1;
	}
}
