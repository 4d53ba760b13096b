package de.bravania.shared.communication.service.hybrid;

import de.pridanex.api.comm.endpoint.service.ServiceStatics;

/**
 * Dienst "GenericService" (in beide Richtungen): transportiert generische
 * JSON-Nachrichten (GenericServiceMessages)
 */
public interface GenericServiceStatics extends ServiceStatics {

	final static String Service_Name = "GenericService";

	final static short Method_SendGenericJSONMessage = 1;

	final static int GENERIC_MESSAGE_VERSION = 1;
}
