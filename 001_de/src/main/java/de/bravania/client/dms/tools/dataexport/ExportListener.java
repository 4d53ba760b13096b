/*
 * Callback set following the export steps: start, header columns, data values and row ends, the
 * two kinds of abort, then closing and closed.
 */
package de.bravania.client.dms.tools.dataexport;

/**
 * Wird über die Aktionen eines {@link ExportContext} informiert.
 */
public interface ExportListener {

	void started();

	void headerAppended(String name, int dataType, String javaFormat, String excelFormat);

	void rowClosed();

	void dataAppended(String value);

	void dataAppended(String value, int dataType, String javaFormat, String excelFormat);

	void aboarded(String reason);

	void aboardedInternal();

	void closing();

	void closed() throws ExportException;
}
