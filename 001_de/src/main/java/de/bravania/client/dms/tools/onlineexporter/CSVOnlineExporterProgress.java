package de.bravania.client.dms.tools.onlineexporter;

import de.bravania.client.dms.tools.dataexport.ui.DataExportProgressPanel;

/**
 * Fortschrittsanzeige des Online-Exports (dieselbe Anzeige wie beim Datenexport)
 */
@SuppressWarnings("serial")
public class CSVOnlineExporterProgress extends DataExportProgressPanel {
}
