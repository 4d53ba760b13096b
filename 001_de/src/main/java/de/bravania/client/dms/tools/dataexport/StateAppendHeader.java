/*
 * Header state of the export state machine: only appendHeader and startData do work, and every
 * start, row, data and close call throws WRONG_STATE. Each header call turns its format arguments
 * into a column description on the context. startData replaces the context's state with
 * StateAppendData, so later calls go to that object instead.
 */
package de.bravania.client.dms.tools.dataexport;

import java.io.File;

/**
 * Zustand nach dem Start: die Spalten werden beschrieben, bis startData die Datenübertragung beginnt.
 */
public class StateAppendHeader extends AbstractExportState {

	private static final String WRONG_STATE = "Falscher Zustand. Es sind nur appendHeader und startData erlaubt.";

	public StateAppendHeader(ExportContext context) {
		super(context);
	}

	@Override
	public void startSaveAs(int rows) throws ExportException {
		throw new ExportException(WRONG_STATE);
	}

	@Override
	public void startOpen(int rows) throws ExportException {
		throw new ExportException(WRONG_STATE);
	}

	@Override
	public void startSave(File file, ExportFormat exportFormat, int rows) throws ExportException {
		throw new ExportException(WRONG_STATE);
	}

	@Override
	public void appendHeader(String name, int dataType, String javaFormat, String excelFormat) throws ExportException {
		// A pending user abort set by prepareInternalAboard makes the next header or startData
		// call fail instead of continuing.
		if (aboardSignal) {
			throw new ExportException("Der Vorgang wurde vom Benutzer abgebrochen");
		}
		// DATATYPE_UNDEFINED selects the shared Default format and ignores both format strings;
		// any other type builds a new format from all three arguments.
		ExportDataFormat format = dataType == ExportDataFormat.DATATYPE_UNDEFINED ? ExportDataFormat.Default
				: new ExportDataFormat(dataType, javaFormat, excelFormat);
		context.appendColumnInformation(new HeaderInformation(name, format));
	}

	@Override
	public void startData() throws ExportException {
		if (aboardSignal) {
			throw new ExportException("Der Vorgang wurde vom Benutzer abgebrochen");
		}
		context.setState(new StateAppendData(context));
	}

	@Override
	public void createNewRow() throws ExportException {
		throw new ExportException(WRONG_STATE);
	}

	@Override
	public void appendData(String value) throws ExportException {
		throw new ExportException(WRONG_STATE);
	}

	@Override
	public void appendData(String value, int dataType, String javaFormat, String excelFormat) throws ExportException {
		throw new ExportException(WRONG_STATE);
	}

	/**
	 * Both abort paths only shut down the context; the reason text is not used in this state.
	 */
	@Override
	public void aboard(String reason) throws ExportException {
		context.shutdown();
	}

	@Override
	void internalAboard() {
		context.shutdown();
	}

	@Override
	public void close() throws ExportException {
		throw new ExportException(WRONG_STATE);
	}
}
