/*
 * Receives a PrinterStatusEvent whenever a printer's status changes.
 */
package de.bravania.client.print;

import java.util.EventListener;

public interface PrinterStatusListener extends EventListener {

	void printerStatusChanged(PrinterStatusEvent evt);
}
