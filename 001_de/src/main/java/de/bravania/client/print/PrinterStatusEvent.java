/*
 * Event whose source is a PrinterCapabilities and which carries the printer status before and
 * after a change, both as raw integers.
 */
package de.bravania.client.print;

import java.util.EventObject;

/**
 * Der Status eines Druckers hat sich geändert.
 */
public class PrinterStatusEvent extends EventObject {

	private int oldStatus;

	private int newStatus;

	public PrinterStatusEvent(PrinterCapabilities source, int oldStatus, int newStatus) {
		super(source);
		this.oldStatus = oldStatus;
		this.newStatus = newStatus;
	}

	public int getOldStatus() {
		return oldStatus;
	}

	public int getNewStatus() {
		return newStatus;
	}
}
