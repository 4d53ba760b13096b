/*
 * Declares every export operation. Implementations such as StateAppendHeader and StateClosed throw
 * ExportException for operations their state does not allow, and move the shared context forward
 * by setting a new state.
 */
package de.bravania.client.dms.tools.dataexport;

import java.io.File;

/**
 * Die Aktionen eines Datenexports; jeder Zustand erlaubt nur einen Teil davon.
 */
public interface ExportState {

	void startSaveAs(int rows) throws ExportException;

	void startOpen(int rows) throws ExportException;

	void startSave(File file, ExportFormat exportFormat, int rows) throws ExportException;

	void appendHeader(String name, int dataType, String javaFormat, String excelFormat) throws ExportException;

	void startData() throws ExportException;

	void createNewRow() throws ExportException;

	void appendData(String value) throws ExportException;

	void appendData(String value, int dataType, String javaFormat, String excelFormat) throws ExportException;

	void aboard(String reason) throws ExportException;

	void close() throws ExportException;
}
