package de.bravania.client.dms.tools.dataexport;

/**
 * Die Nachfolgeaktion eines Serienbriefs
 */
public enum SerialLetterExecuteAction {
	SerienbriefÖffnen, SerienbriefDrucken
}
