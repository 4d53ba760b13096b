package de.bravania.client.server.service;

import de.pridanex.api.comm.endpoint.CommEngine;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.api.comm.endpoint.message.InflowMessage;
import de.pridanex.api.comm.endpoint.service.Service;
import de.pridanex.api.comm.endpoint.service.ServiceMethod;

/**
 * Lokaler Dienst "ClientService", den der Client beim Server anmeldet (Gegenstelle für Datenübertragungen); er bietet
 * derzeit keine Methoden an.
 */
public class ClientService implements Service {

	@Override
	public String getServiceName() {
		return "ClientService";
	}

	@Override
	public ServiceMethod[] getServiceMethods() {
		return new ServiceMethod[0];
	}

	@Override
	public byte[] processMessage(CommEngine commEngine, ConnectionSession session, short targetMethod,
			InflowMessage message) throws ServiceException {
		throw new ServiceException(-10, "Unbekannte Methode: " + targetMethod);
	}
}
