package de.bravania.shared.communication.generic.client.core;

/**
 * Methoden des generischen Ziels "core" auf dem Client (vom Server aufgerufen)
 */
public interface ClientCoreServiceConstants {

	public final static String ServiceName = "core";

	public final static String ShowNotification = "showNotification";

	public final static String PrepareDisconnect = "prepareDisconnect";

	public final static String PrintJobProgress = "printJobProgress";
}
