package de.pridanex.api.comm.endpoint.service;

import de.pridanex.api.comm.endpoint.CommEngine;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.api.comm.endpoint.message.InflowMessage;

/**
 * Ein Dienst, den ein Endpunkt der Gegenstelle anbietet.
 */
public interface Service {

	String getServiceName();

	ServiceMethod[] getServiceMethods();

	/**
	 * Bearbeitet eine Anfrage.
	 * 
	 * @return die serialisierte Antwort oder <code>null</code> (leere Antwort, falls eine angefordert wurde)
	 * @throws ServiceException wird mit ihrem Code an den Aufrufer gemeldet
	 */
	byte[] processMessage(CommEngine commEngine, ConnectionSession session, short targetMethod, InflowMessage message)
			throws ServiceException;
}
