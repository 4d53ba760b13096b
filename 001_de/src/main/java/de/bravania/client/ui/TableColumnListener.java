package de.bravania.client.ui;

/**
 * Meldet vom Benutzer abgeschlossene Spaltenverschiebungen und -größenänderungen einer Tabelle.
 */
public interface TableColumnListener {

	void columnMoved(int oldLocation, int newLocation);

	void columnResized(int column, int newWidth);
}
