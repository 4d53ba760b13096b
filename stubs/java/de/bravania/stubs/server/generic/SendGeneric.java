/*
 * Part of the BRAVANIA server stand-in (see StandinServer and GenericTarget): sends one generic message to the
 * stand-in's GenericService and prints the answer, e.g. to push a notification to the connected clients:
 *
 *   java -cp <classpath> de.bravania.stubs.server.generic.SendGeneric [--host 127.0.0.1] [--port 37271] \
 *        core showNotification '{"title":"Hinweis","message":"Server wird neu gestartet","notificationtype":"warning"}'
 */
package de.bravania.stubs.server.generic;

import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.service.hybrid.GenericServiceMessages.GenericMessageRequest;
import de.bravania.shared.communication.service.hybrid.GenericServiceMessages.GenericMessageResponse;
import de.bravania.shared.communication.service.hybrid.GenericServiceStatics;
import de.bravania.stubs.server.StandinServer;
import de.pridanex.api.comm.CommunicationManager;
import de.pridanex.api.comm.endpoint.ConnectionState;
import de.pridanex.api.comm.endpoint.client.ClientCommEngine;

import org.json.JSONObject;

public class SendGeneric {

	public static void main(String[] args) throws Exception {
		String host = "127.0.0.1";
		int port = StandinServer.DEFAULT_PORT;
		int i = 0;
		for (; i < args.length && args[i].startsWith("--"); i += 2) {
			if ("--host".equals(args[i]))
				host = args[i + 1];
			else if ("--port".equals(args[i]))
				port = Integer.parseInt(args[i + 1]);
		}
		if (args.length - i < 2) {
			System.err.println("SendGeneric [--host H] [--port P] TARGET METHOD [PARAMS-JSON]");
			System.exit(2);
		}
		JSONObject params = args.length - i > 2 ? new JSONObject(args[i + 2]) : new JSONObject();
		ClientCommEngine client = CommunicationManager.createClientCommEngine("SendGeneric");
		client.setAutoReconnectEnabled(false);
		client.setTargetAddress(host, port);
		client.startEngine();
		try {
			for (int w = 0; w < 500 && client.getConnectionState() != ConnectionState.ESTABLISHED; w++)
				Thread.sleep(20);
			GenericMessageRequest request = GenericMessageRequest.newBuilder()
					.setMessage(GenericRequest.build(args[i], args[i + 1], params).toString())
					.setVersion(GenericServiceStatics.GENERIC_MESSAGE_VERSION).build();
			byte[] answer = client.callRemoteMethod(GenericServiceStatics.Service_Name,
					GenericServiceStatics.Method_SendGenericJSONMessage, request.toByteArray());
			System.out.println(new JSONObject(GenericMessageResponse.parseFrom(answer).getMessage()).toString(2));
		} finally {
			client.stopEngine();
		}
		System.exit(0);
	}
}
