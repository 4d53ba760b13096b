package de.bravania.client.dms.tools.dataexport;

/**
 * Eine Datenzeile des Serienbriefs; nur ausgewählte Zeilen werden exportiert
 */
public class CSVRow {

	public boolean selected;

	public String[] values;
}
