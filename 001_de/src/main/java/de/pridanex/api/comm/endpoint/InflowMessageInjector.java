package de.pridanex.api.comm.endpoint;

import de.pridanex.api.comm.endpoint.message.InflowMessage;
import de.pridanex.api.comm.endpoint.message.OutflowMessage;

/**
 * Wird vor und nach der Bearbeitung jeder eingehenden Nachricht aufgerufen.
 */
public interface InflowMessageInjector {

	void preMessageExecution(InflowMessage message);

	/** @param response die Antwort oder <code>null</code>, wenn keine gesendet wird */
	void postMessageExecution(InflowMessage message, OutflowMessage response);
}
