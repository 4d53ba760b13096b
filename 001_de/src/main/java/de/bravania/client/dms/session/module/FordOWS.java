package de.bravania.client.dms.session.module;

import de.pridanex.api.comm.endpoint.ServiceException;
import de.renvofen.commons.parameter.ParameterList;
import de.bravania.client.Client;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.comm.socket.protocol.GenericDMSMessageReceiver;
import de.bravania.client.comm.socket.protocol.GenericDMSMessageReceiverException;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Modul "FORD::OWS" (Ford Online Warranty System): die Garantie-Programme des DMS reichen ihre Aufrufe
 * ({@code GENERIC <session> FORD::OWS <methode> vin=.. auftragsNr=.. claimNr=..}) an den Server-Dienst
 * "Ford::OWS" weiter; die Firma der Sitzung wird mitgegeben. Die Antwort {@code result} geht an das Programm zurück.
 */
public class FordOWS implements GenericDMSMessageReceiver {

	private static final Logger logger = Logger.getLogger(FordOWS.class);

	public static final String GENERIC_MESSAGE_TARGET = "Ford::OWS";

	/** Parameter, die an den Server weitergegeben werden */
	private static final String[] PARAMETERS = { "vin", "auftragsNr", "claimNr" };

	private Client client;

	public FordOWS(Client client) {
		this.client = client;
	}

	@Override
	public String messageReceived(DMSSession session, String method, ParameterList parameterList) throws GenericDMSMessageReceiverException {
		GenericRequest request = new GenericRequest(GENERIC_MESSAGE_TARGET, method);
		request.put("firma", ((KFZUser) session.getUser()).getFirma().getCompanyCode());
		for (String name : PARAMETERS) {
			if (parameterList.containsParameter(name)) {
				request.put(name, parameterList.getParameterValue(name));
			}
		}

		try {
			GenericResponse response = client.getServerEngine().getGenericService().sendMessageWithReturn(session.getLoginSession(), request);
			JSONObject result = response.getResponse();
			if (result == null || !result.has("result")) {
				return null;
			}
			return result.get("result").toString();
		} catch (ServiceException e) {
			logger.error("Fehler beim Aufruf von " + GENERIC_MESSAGE_TARGET + "." + method, e);
			throw new GenericDMSMessageReceiverException("Der Server ist nicht erreichbar: " + e.getLocalizedMessage(), e);
		} catch (GenericException e) {
			throw new GenericDMSMessageReceiverException(e.getLocalizedMessage(), e);
		}
	}
}
