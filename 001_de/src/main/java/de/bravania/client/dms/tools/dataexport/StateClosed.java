/*
 * Final state of the export. Every operation throws a fresh "already closed" ExportException,
 * except the two abort methods, which do nothing, so aborting after closing raises no error.
 */
package de.bravania.client.dms.tools.dataexport;

import java.io.File;

/**
 * Endzustand: der Export wurde abgeschlossen oder abgebrochen, es ist keine Aktion mehr erlaubt.
 */
public class StateClosed extends AbstractExportState {

	/**
	 * Passes a null context; no method in this class reads the context.
	 */
	public StateClosed() {
		super(null);
	}

	/**
	 * Builds a new exception on each call, so each throw carries its own stack trace.
	 */
	private static ExportException closed() {
		return new ExportException("Der Export wurde bereits geschlossen");
	}

	@Override
	public void startSaveAs(int rows) throws ExportException {
		throw closed();
	}

	@Override
	public void startOpen(int rows) throws ExportException {
		throw closed();
	}

	@Override
	public void startSave(File file, ExportFormat exportFormat, int rows) throws ExportException {
		throw closed();
	}

	@Override
	public void appendHeader(String name, int dataType, String javaFormat, String excelFormat) throws ExportException {
		throw closed();
	}

	@Override
	public void startData() throws ExportException {
		throw closed();
	}

	@Override
	public void createNewRow() throws ExportException {
		throw closed();
	}

	@Override
	public void appendData(String value) throws ExportException {
		throw closed();
	}

	@Override
	public void appendData(String value, int dataType, String javaFormat, String excelFormat) throws ExportException {
		throw closed();
	}

	/**
	 * Aborting a closed export is a no-op rather than an error.
	 */
	@Override
	public void aboard(String reason) throws ExportException {
	}

	@Override
	void internalAboard() {
	}

	@Override
	public void close() throws ExportException {
		throw closed();
	}
}
