package de.bravania.client.dms.tools.onlineexporter;

/**
 * Eine Datenzeile des Serienbriefs (wie {@link de.bravania.client.dms.tools.dataexport.CSVRow})
 */
public class CSVRow extends de.bravania.client.dms.tools.dataexport.CSVRow {
}
