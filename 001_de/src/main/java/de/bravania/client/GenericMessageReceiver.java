/*
 * Contract for handlers of generic server requests: answer a request from a DMS session with a
 * response or throw GenericException.
 */
package de.bravania.client;

import de.bravania.client.dms.session.DMSSession;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;

public interface GenericMessageReceiver {
	
	public GenericResponse genericMessageReceived(DMSSession dmsSession, GenericRequest request) throws GenericException;
	
}
