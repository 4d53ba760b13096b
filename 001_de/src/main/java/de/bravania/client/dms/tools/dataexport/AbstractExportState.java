package de.bravania.client.dms.tools.dataexport;

/**
 * Basis der Zustände eines {@link ExportContext}
 */
public abstract class AbstractExportState implements ExportState {

	protected final ExportContext context;

	/**
	 * Wird gesetzt, wenn der Benutzer den Export abbrechen möchte; die nächste Aktion bricht dann ab.
	 */
	protected volatile boolean aboardSignal = false;

	public AbstractExportState(ExportContext context) {
		this.context = context;
	}

	/**
	 * Merkt den Abbruch vor; er wird mit der nächsten Aktion des DMS-Programms wirksam.
	 */
	void prepareInternalAboard() {
		aboardSignal = true;
	}

	/**
	 * Bricht den Export nach einem Fehler ab.
	 */
	abstract void internalAboard();
}
