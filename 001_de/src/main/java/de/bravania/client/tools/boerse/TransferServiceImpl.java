/*
 * Turns each transfer call into a generic request built from a target constant and a method name.
 * The call's arguments are attached as key-value parameters, and the request goes to the shared
 * send method. send passes it through the generic service proxy under the caller's login session.
 * On success it logs the response; either proxy failure type is wrapped in a TransferException
 * whose message names the exchange.
 */
package de.bravania.client.tools.boerse;

import de.pridanex.api.comm.endpoint.ServiceException;
import de.bravania.client.Client;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.service.GenericServiceProxy;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;

import org.apache.log4j.Logger;

/**
 * Börsenübertragungen über die generischen Ziele des Servers: "Boerse::Mobile" und "Boerse::Modix" (Methode
 * "transfer") sowie "Boerse::NetConnection" (Methode "markForTransfer").
 */
public class TransferServiceImpl implements TransferService {

	private static final Logger logger = Logger.getLogger(TransferServiceImpl.class);

	public static final String TARGET_MOBILE = "Boerse::Mobile";

	public static final String TARGET_MODIX = "Boerse::Modix";

	public static final String TARGET_NETCONNECTION = "Boerse::NetConnection";

	private Client client;

	private GenericServiceProxy genericServiceProxy;

	public TransferServiceImpl(Client client, GenericServiceProxy genericServiceProxy) {
		this.client = client;
		this.genericServiceProxy = genericServiceProxy;
	}

	@Override
	public void mobileTransfer(LoginSession loginSession, String username, String password, boolean withPictures, boolean keepFiles)
			throws TransferException {
		// Four parameters are attached; compared with modixTransfer, only withPictures is extra.
		GenericRequest request = new GenericRequest(TARGET_MOBILE, "transfer");
		request.put("username", username);
		request.put("password", password);
		request.put("withPictures", withPictures);
		request.put("keepFiles", keepFiles);
		send(loginSession, request, "mobile.de");
	}

	@Override
	public void modixTransfer(LoginSession loginSession, String username, String password, boolean keepFiles) throws TransferException {
		GenericRequest request = new GenericRequest(TARGET_MODIX, "transfer");
		request.put("username", username);
		request.put("password", password);
		request.put("keepFiles", keepFiles);
		send(loginSession, request, "Modix");
	}

	@Override
	public void netConnectionMarkForTransfer(LoginSession loginSession) throws TransferException {
		// No parameters are attached, only the target and method, so the login session passed to
		// send is the only context sent.
		send(loginSession, new GenericRequest(TARGET_NETCONNECTION, "markForTransfer"), "NetConnection");
	}

	private void send(LoginSession loginSession, GenericRequest request, String boerse) throws TransferException {
		try {
			// The response is only logged as the start of the transfer; nothing in it is checked
			// or returned to the caller.
			GenericResponse response = genericServiceProxy.sendMessageWithReturn(loginSession, request);
			logger.info("Übertragung an " + boerse + " gestartet: " + response.getResponse());
		} catch (GenericException e) {
			throw new TransferException("Die Übertragung an " + boerse + " ist fehlgeschlagen: " + e.getLocalizedMessage(), e);
		} catch (ServiceException e) {
			throw new TransferException("Die Übertragung an " + boerse + " ist fehlgeschlagen: " + e.getLocalizedMessage(), e);
		}
	}
}
