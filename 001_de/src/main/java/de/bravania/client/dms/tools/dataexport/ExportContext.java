/*
 * Keeps a registry of running exports and drives each one through a state object. Each context
 * gets an increasing id from a synchronized static counter and stays in a static map until
 * aboard() or close() removes it. Every ExportState call goes to the current AbstractExportState
 * first and is then announced to the registered ExportListeners, so listeners only hear of calls
 * the state accepted. If the state or a listener fails, the context logs the error, runs the
 * internal abort, fires aboardedInternal and rethrows as ExportException. shutdown() deletes the
 * temporary file and switches to StateClosed.
 */
package de.bravania.client.dms.tools.dataexport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Ermöglicht das Anlegen von Exporten.
 * 
 * Der Exportkontext bietet eine Schnittstelle für das Beginnen, 
 * das Abbrechen und das Beenden von Datenexporten.
 */
public class ExportContext implements ExportState {

	private static Logger logger = Logger.getLogger(ExportContext.class);

	/**
	 * Die nächste zu vergebende Kontext-Id.
	 */
	private static int nextContextId = 1;
	
	/**
	 * Static registry of open contexts keyed by id. Lookups for removed or unknown ids return
	 * null.
	 */
	private static Map<Integer, ExportContext> dataExportContextMap = new HashMap<Integer, ExportContext>();

	/**
	 * Erzeugt eine neue Kontext-Id.
	 */
	private synchronized static int createContextId() {
		// The post-increment hands out 1, 2, 3 and so on. The method is synchronized so that two
		// threads never receive the same id.
		return nextContextId++;
	}
	
	/**
	 * Gibt den DataExportContext für eine angegebene Kontext-Id zurück.
	 */
	public synchronized static ExportContext getDataExportContext(int id) {
		// Returns null once aboard() or close() has removed the context.
		return dataExportContextMap.get(id);
	}

	/**
	 * Erzeugt einen neuen ExportContext.
	 */
	public synchronized static ExportContext createNewDataExportContext() {
		// The only way to create a context, because the constructor is private. The context is
		// registered before it is returned.
		ExportContext context = new ExportContext();
		dataExportContextMap.put(context.getId(), context);
		return context;
	}

	/**
	 * Eindeutige Id dieses Export-Kontexts.
	 */
	private int id;
	
	/**
	 * Hält fest, wann der Export gestartet worden ist.
	 */
	private long start = System.currentTimeMillis();

	/**
	 * Zeitpunkt der letzten Aktualisierung.
	 */
	private long lastUpdate = System.currentTimeMillis();
	
	/**
	 * Wurde der Export geschlossen?
	 */
	private boolean closed = false;
	
	/**
	 * Der akutelle Zustand des Exports.
	 */
	private AbstractExportState state = new StateCreated(this);
	
	/**
	 * Soll das Ergebnis nach dem Export automatisch geöffnet werden?
	 */
	private boolean autoOpen = false;

	/**
	 * Hält den Zielort des Exports.
	 */
	private File exportFile = null;
	
	/**
	 * Temporäre Datei des Exports; wird beim Herunterfahren gelöscht.
	 */
	private File tempFile = null;

	private ExportFormat exportFormat;
	
	private int rows;
	
	/**
	 * Column descriptions, kept in the order they were appended.
	 */
	private List<HeaderInformation> headerInformations = new ArrayList<HeaderInformation>();
	
	/**
	 * Copy-on-write, so a listener may add or remove listeners while an event is being fired
	 * without disturbing the loop.
	 */
	private List<ExportListener> exportListeners = new CopyOnWriteArrayList<ExportListener>();

	/**
	 * Takes the next id. Start and lastUpdate are already set to the creation time by their
	 * initializers.
	 */
	private ExportContext() {
		this.id = createContextId();
	}

	public int getId() {
		return id;
	}

	/**
	 * Wurde der Export geschlossen?
	 */
	public boolean isClosed() {
		return closed;
	}

	/**
	 * Wurde der Export geschlossen?
	 */
	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	/**
	 * Gibt zurück, wann der Export gestartet worden ist.
	 */
	public long getStart() {
		return start;
	}
	
	/**
	 * Gibt den Zeitpunkt der letzten Aktualisierung zurück.
	 */
	public long getLastUpdate() {
		return lastUpdate;
	}
	
	/**
	 * Registriert einen Listener für die Aktionen, die 
	 * bei diesem Export eingehen.
	 * Ein Listener kann nur EINMAL registriert werden.
	 */
	public void addExportListener(ExportListener listener) {
		// Duplicates are detected by identity, so the same object registered twice still receives
		// each event only once.
		boolean isAlreadyRegistered = false;
		for (ExportListener l : exportListeners) {
			if (l == listener) {
				isAlreadyRegistered = true;
				break;
			}
		}
		if (isAlreadyRegistered == false) {
			exportListeners.add(listener);
		}
	}
	
	/**
	 * Entfernt einen Listener aus der Registrierung.
	 */
	public void removeExportListener(ExportListener listener) {
		// Does nothing if the listener was not registered.
		exportListeners.remove(listener);
	}
	
	/**
	 * Mit dieser Methode wird der aktuelle Zustand des Objektes angepasst.
	 */
	void setState(AbstractExportState currentState) {
		// Package-private, so only types in this package can switch the state.
		this.state = currentState;
	}
	
	boolean isAutoOpen() {
		return autoOpen;
	}
	
	void setAutoOpen(boolean autoOpen) {
		this.autoOpen = autoOpen;
	}
	
	File getExportFile() {
		return exportFile;
	}
	
	void setExportFile(File exportFile) {
		this.exportFile = exportFile;
	}
	
	File getTempFile() {
		return tempFile;
	}

	void setTempFile(File tempFile) {
		this.tempFile = tempFile;
	}

	ExportFormat getExportFormat() {
		return exportFormat;
	}

	void setExportFormat(ExportFormat exportFormat) {
		this.exportFormat = exportFormat;
	}
	
	int getRows() {
		return rows;
	}

	void setRows(int rows) {
		this.rows = rows;
	}
	
	/**
	 * Fügt dem ExportKontext eine Spaltenbeschreibung hinzu.
	 */
	void appendColumnInformation(HeaderInformation columnInformation) {
		this.headerInformations.add(columnInformation);
	}
	
	/**
	 * Gibt zurück, welche Spalten angelegt wurden.
	 */
	List<HeaderInformation> getHeaderInformations() {
		return headerInformations;
	}

	@Override
	public void startSaveAs(int rows) throws ExportException {
		// Every state call below follows the same pattern. An ExportException is logged and
		// rethrown after the internal abort. A RuntimeException is logged and wrapped into an
		// ExportException with the prefix Interner Fehler.
		try {
			state.startSaveAs(rows);
		} catch (ExportException e) {
			logger.error("Fehler in startSaveAs(): " + e.getLocalizedMessage(), e);
			internalAboard();
			throw e;
		} catch (RuntimeException e) {
			logger.error("Runtime-Fehler in startSaveAs(): " + e.getLocalizedMessage(), e);
			internalAboard();
			throw new ExportException("Interner Fehler: " + e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void startOpen(int rows) throws ExportException {
		try {
			state.startOpen(rows);
		} catch (ExportException e) {
			logger.error("Fehler in startOpen(): " + e.getLocalizedMessage(), e);
			internalAboard();
			throw e;
		} catch (RuntimeException e) {
			logger.error("Runtime-Fehler in startOpen(): " + e.getLocalizedMessage(), e);
			internalAboard();
			throw new ExportException("Interner Fehler: " + e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void startSave(File file, ExportFormat exportFormat, int rows) throws ExportException {
		try {
			state.startSave(file, exportFormat, rows);
		} catch (ExportException e) {
			logger.error("Fehler in startSave(): " + e.getLocalizedMessage(), e);
			internalAboard();
			throw e;
		} catch (RuntimeException e) {
			logger.error("Runtime-Fehler in startOpen(): " + e.getLocalizedMessage(), e);
			internalAboard();
			throw new ExportException("Interner Fehler: " + e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void appendHeader(String name, int dataType, String javaFormat, String excelFormat) throws ExportException {
		try {
			state.appendHeader(name, dataType, javaFormat, excelFormat);
			// Reached only if the state accepted the header, so listeners never see a rejected
			// column.
			fireHeaderAppended(name, dataType, javaFormat, excelFormat);
		} catch (ExportException e) {
			logger.error("Fehler in appendHeader(): " + e.getLocalizedMessage(), e);
			internalAboard();
			throw e;
		} catch (RuntimeException e) {
			logger.error("Runtime-Fehler in appendHeader(): " + e.getLocalizedMessage(), e);
			internalAboard();
			throw new ExportException("Interner Fehler: " + e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void startData() throws ExportException {
		try {
			state.startData();
			// Listeners receive started() here, at the start of the data, not when the export was
			// opened.
			fireStarted();
		} catch (ExportException e) {
			logger.error("Fehler in startData(): " + e.getLocalizedMessage(), e);
			internalAboard();
			throw e;
		} catch (RuntimeException e) {
			logger.error("Runtime-Fehler in startData(): " + e.getLocalizedMessage(), e);
			internalAboard();
			throw new ExportException("Interner Fehler: " + e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void createNewRow() throws ExportException {
		try {
			state.createNewRow();
			// Each accepted new row reaches listeners as rowClosed(), which the serial letter view
			// uses to finish the row it has collected.
			fireRowClosed();
		} catch (ExportException e) {
			logger.error("Fehler in createNewRow(): " + e.getLocalizedMessage(), e);
			internalAboard();
			throw e;
		} catch (RuntimeException e) {
			logger.error("Runtime-Fehler in createNewRow(): " + e.getLocalizedMessage(), e);
			internalAboard();
			throw new ExportException("Interner Fehler: " + e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void appendData(String value) throws ExportException {
		try {
			state.appendData(value);
			fireDataAppended(value);
		} catch (ExportException e) {
			logger.error("Fehler in appendData(String): " + e.getLocalizedMessage(), e);
			internalAboard();
			throw e;
		} catch (RuntimeException e) {
			logger.error("Runtime-Fehler in appendData(String): " + e.getLocalizedMessage(), e);
			internalAboard();
			throw new ExportException("Interner Fehler: " + e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void appendData(String value, int dataType, String javaFormat, String excelFormat) throws ExportException {
		try {
			state.appendData(value, dataType, javaFormat, excelFormat);
			fireDataAppended(value, dataType, javaFormat, excelFormat);
		} catch (ExportException e) {
			logger.error("Fehler in appendData(String, int, String, String): " + e.getLocalizedMessage(), e);
			internalAboard();
			throw e;
		} catch (RuntimeException e) {
			logger.error("Runtime-Fehler in appendData(String, int, String, String): " + e.getLocalizedMessage(), e);
			internalAboard();
			throw new ExportException("Interner Fehler: " + e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void aboard(String reason) throws ExportException {
		try {
			state.aboard(reason);
			fireAboarded(reason);
			// The context is removed from the registry only after the state and the listeners
			// handled the abort. If either throws, the context stays registered.
			dataExportContextMap.remove(this.getId());
		} catch (ExportException e) {
			logger.error("Fehler in aboard(): " + e.getLocalizedMessage(), e);
			internalAboard();
			throw e;
		} catch (RuntimeException e) {
			logger.error("Runtime-Fehler in aboard(): " + e.getLocalizedMessage(), e);
			internalAboard();
			throw new ExportException("Interner Fehler: " + e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void close() throws ExportException {
		try {
			// Listeners hear closing() before the state closes and closed() after it. The context
			// leaves the registry only when both succeeded.
			fireClosing();
			state.close();
			fireClosed();
			dataExportContextMap.remove(this.getId());
		} catch (ExportException e) {
			logger.error("Fehler in close(): " + e.getLocalizedMessage(), e);
			internalAboard();
			throw e;
		} catch (RuntimeException e) {
			logger.error("Runtime-Fehler in close(): " + e.getLocalizedMessage(), e);
			internalAboard();
			throw new ExportException("Interner Fehler: " + e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Bereitet den internen Abbruch im aktuellen Zustand vor.
	 */
	protected void prepareInternalAboard() {
		// Delegates to the current state only; no listener is told.
		state.prepareInternalAboard();
	}

	private void internalAboard() {
		// The state runs its internal abort before listeners hear aboardedInternal(). If either
		// throws, that exception leaves the calling catch block in place of the original one.
		state.internalAboard();
		fireAboardedInternal();
	}

	private void fireHeaderAppended(String name, int dataType, String javaFormat, String excelFormat) {
		for (ExportListener exportListener : exportListeners) {
			exportListener.headerAppended(name, dataType, javaFormat, excelFormat);
		}
	}
	
	private void fireRowClosed() {
		for (ExportListener exportListener : exportListeners) {
			exportListener.rowClosed();
		}
	}
	
	private void fireDataAppended(String value) {
		for (ExportListener exportListener : exportListeners) {
			exportListener.dataAppended(value);
		}
	}

	private void fireDataAppended(String value, int dataType, String javaFormat, String excelFormat) {
		for (ExportListener exportListener : exportListeners) {
			exportListener.dataAppended(value, dataType, javaFormat, excelFormat);
		}
	}
	
	private void fireAboarded(String reason) {
		for (ExportListener exportListener : exportListeners) {
			exportListener.aboarded(reason);
		}
	}
	
	/**
	 * Declares ExportException, so close() routes a listener failure from here to the same catch
	 * as a failure from the state.
	 */
	private void fireClosed() throws ExportException {
		for (ExportListener exportListener : exportListeners) {
			exportListener.closed();
		}
	}

	private void fireAboardedInternal() {
		for (ExportListener exportListener : exportListeners) {
			exportListener.aboardedInternal();
		}
	}
	
	private void fireClosing() {
		for (ExportListener exportListener : exportListeners) {
			exportListener.closing();
		}
	}
	
	private void fireStarted() {
		for (ExportListener exportListener : exportListeners) {
			exportListener.started();
		}
	}

	/**
	 * Löscht die temporäre Datei und versetzt den Kontext 
	 * in den geschlossenen Zustand.
	 */
	void shutdown() {
		// Deletes the temporary file if one was set, then moves straight to StateClosed without
		// going through the current state or telling any listener.
		if (this.tempFile != null) {
			this.tempFile.delete();
		}
		this.closed = true;
		this.state = new StateClosed();
	}
	
}
