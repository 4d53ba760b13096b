/*
 * Stand-in for the BRAVANIA server's "SMSService" (design.md 4.3): 1 sendSMS, 2 sendMassSMS. Nothing is sent: each
 * SMS goes to <data>/outbox/sms (SmsOutbox); the counts answered are computed from the outbox. The monthly
 * allowance is the system property standin.sms.allowance (default 1000). Bad receiver or empty text: error 100.
 */
package de.bravania.stubs.server;

import de.bravania.shared.communication.service.sms.SMSServiceMessages.SendMassSMSRequest;
import de.bravania.shared.communication.service.sms.SMSServiceMessages.SendSMSRequest;
import de.pridanex.api.comm.endpoint.ServiceException;

import java.io.File;
import java.io.IOException;

public class SMSService extends StandinService {

	private SmsOutbox outbox;

	public SMSService() {
		super("SMSService");
		method(1, "sendSMS", "Senden einer SMS", SendSMSRequest::parseFrom, (s, r) -> {
			try {
				return outbox.send(r);
			} catch (IllegalArgumentException e) {
				throw new ServiceException(100, e.getMessage());
			} catch (IOException e) {
				throw new ServiceException(500, "SMS konnte nicht abgelegt werden: " + e.getMessage());
			}
		});
		method(2, "sendMassSMS", "Senden einer Massen-SMS", SendMassSMSRequest::parseFrom, (s, r) -> {
			try {
				return outbox.sendMass(r);
			} catch (IllegalArgumentException e) {
				throw new ServiceException(100, e.getMessage());
			} catch (IOException e) {
				throw new ServiceException(500, "SMS konnte nicht abgelegt werden: " + e.getMessage());
			}
		});
	}

	@Override
	protected void init(StandinServer server) throws Exception {
		outbox = new SmsOutbox(new File(server.getDataDir(), "outbox/sms"), Integer.getInteger("standin.sms.allowance", 1000));
	}
}
