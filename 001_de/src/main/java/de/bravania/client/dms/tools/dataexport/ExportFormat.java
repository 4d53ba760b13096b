package de.bravania.client.dms.tools.dataexport;

/**
 * Die Ausgabeformate eines Datenexports
 */
public enum ExportFormat {
	XLS, XLSX, CSV, TXT
}
