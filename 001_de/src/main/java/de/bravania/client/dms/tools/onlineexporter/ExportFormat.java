package de.bravania.client.dms.tools.onlineexporter;

/**
 * Die Ausgabeformate des Online-Exports
 */
public enum ExportFormat {
	XLS, XLSX, CSV, TXT
}
