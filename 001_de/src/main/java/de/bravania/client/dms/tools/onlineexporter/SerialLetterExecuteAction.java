package de.bravania.client.dms.tools.onlineexporter;

/**
 * Die Nachfolgeaktion eines Serienbriefs
 */
public enum SerialLetterExecuteAction {
	SerienbriefÖffnen, SerienbriefDrucken
}
