package de.bravania.client.dms.tools.onlineexporter;

/**
 * Nimmt die Zeilen eines vom DMS-Programm gestreamten Exports entgegen (STARTCSVONLINEEXPORT)
 */
public interface OnlineExporter {

	void exportCSVLine(String line) throws ExportException;

	void aboard(String reason);

	void close() throws ExportException;
}
