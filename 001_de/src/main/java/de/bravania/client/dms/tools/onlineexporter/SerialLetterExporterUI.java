package de.bravania.client.dms.tools.onlineexporter;

/**
 * Assistent des Serienbriefs im Online-Export (derselbe wie beim Datenexport)
 */
@SuppressWarnings("serial")
public class SerialLetterExporterUI extends de.bravania.client.dms.tools.dataexport.ui.SerialLetterExporterUI {
}
