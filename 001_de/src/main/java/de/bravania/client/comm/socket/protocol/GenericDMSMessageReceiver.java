package de.bravania.client.comm.socket.protocol;

import de.renvofen.commons.parameter.ParameterList;
import de.bravania.client.dms.session.DMSSession;

/**
 * Empfänger des Befehls {@code GENERIC <session> <modul> <methode> <parameter>} für ein Modul.
 */
public interface GenericDMSMessageReceiver {

	/**
	 * @return die Daten der Antwort ({@code +OK <daten>}) oder {@code null}
	 */
	String messageReceived(DMSSession session, String method, ParameterList parameterList) throws GenericDMSMessageReceiverException;
}
