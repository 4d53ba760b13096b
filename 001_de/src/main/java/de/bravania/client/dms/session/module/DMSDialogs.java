/*
 * Receives generic messages addressed to "DMS::Dialogs" and answers them by opening client
 * dialogs. Only showPrintFormList is handled: its parameters become a PrintFormRequest, shown in a
 * PrintFormPane whose result is the response; any other method raises a GenericException.
 */
package de.bravania.client.dms.session.module;

import de.bravania.client.Client;
import de.bravania.client.GenericMessageReceiver;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.dms.session.module.dialogs.PrintFormPane;
import de.bravania.client.dms.session.module.dialogs.PrintFormRequest;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;

public class DMSDialogs implements GenericMessageReceiver{
	public static final String GENERIC_MESSAGE_TARGET = "DMS::Dialogs";
	
	private Client client;
	
	public DMSDialogs(Client client) {
		this.client = client;

		// Registering in the constructor means creating the object is enough to start receiving
		// messages for this target.
		client.addGenericMessageReceiver(GENERIC_MESSAGE_TARGET, this);
	}
	
	@Override
	public GenericResponse genericMessageReceived(DMSSession dmsSession, GenericRequest genericRequest) throws GenericException {
		switch (genericRequest.getMethod()) {
		case SHOW_PRINT_FORM_LIST:
			PrintFormRequest request = PrintFormRequest.parse(genericRequest);
			PrintFormPane pane = new PrintFormPane(dmsSession, request);
			return pane.showDialog();

		default:
			throw new GenericException("Unbekannte Methode: "+genericRequest.getMethod());
		}
	}
	
	/**
	 * A static final String with a literal value is a compile-time constant, so it can serve as a
	 * case label even though it is declared below the switch.
	 */
	private static final String SHOW_PRINT_FORM_LIST = "showPrintFormList";
}
