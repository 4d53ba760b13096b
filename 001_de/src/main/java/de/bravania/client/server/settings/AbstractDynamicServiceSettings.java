package de.bravania.client.server.settings;

import de.pridanex.api.comm.endpoint.ServiceException;
import de.renvofen.commons.FormatException;
import de.bravania.client.Client;
import de.bravania.client.server.LoginSession;
import de.bravania.client.ui.UIUtils;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;
import de.bravania.shared.config.Configuration;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Basis der Service-Einstellungen: lädt die Konfiguration des Services über core/getConfiguration und
 * überträgt sie über core/setConfiguration zurück.
 */
public abstract class AbstractDynamicServiceSettings implements DynamicServiceSettings {

	protected Client client;

	protected LoginSession loginSession;

	protected String serviceId;

	public AbstractDynamicServiceSettings(Client client, LoginSession loginSession, String serviceId) {
		this.client = client;
		this.loginSession = loginSession;
		this.serviceId = serviceId;
	}

	/**
	 * Lädt die aktuelle Konfiguration des Services vom Server
	 *
	 * @param parameterClass Klasse mit den Parametern und ihren Standardwerten
	 */
	protected Configuration loadConfiguration(Class<?> parameterClass) throws ServiceException, GenericException, IOException {
		GenericRequest request = new GenericRequest("core");
		request.setMethod("getConfiguration");
		request.put("serviceId", serviceId);

		GenericResponse genericResponse = client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
		JSONObject response = genericResponse.getResponse();

		Properties prop = new Properties();
		prop.load(new StringReader(response.getString("config")));
		return new Configuration(prop, parameterClass);
	}

	/**
	 * Überträgt die Konfiguration aus der Oberfläche an den Server und übergibt dessen Antwort an
	 * {@link #handleServerReturn(Configuration, JSONArray)}
	 */
	protected void uploadConfiguration() throws ServiceException, IOException, GenericException {
		Configuration newConfig;
		try {
			newConfig = getConfigFromUI();
		} catch (FormatException e) {
			UIUtils.showMessageDialog(null, e.getMessage(), "Ungültige Eingabe", 1);
			return;
		}

		StringWriter writer = new StringWriter();
		newConfig.getBaseConfig().getProperties().store(writer, null);

		JSONObject params = new JSONObject();
		params.put("version", 1);
		params.put("config", writer.toString());
		params.put("serviceId", serviceId);

		GenericRequest request = new GenericRequest("core");
		request.setMethod("setConfiguration");
		request.setParams(params);

		GenericResponse genericResponse = client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
		handleServerReturn(newConfig, genericResponse.getResponse().getJSONArray("resultEntries"));
	}

	/**
	 * Liest die Konfiguration aus der Oberfläche
	 */
	protected abstract Configuration getConfigFromUI() throws FormatException;

	/**
	 * Verarbeitet das Ergebnis des Uploads (je Schlüssel: 0 übernommen, 1 Neustart erforderlich, -1 abgelehnt)
	 */
	protected abstract void handleServerReturn(Configuration newConfig, JSONArray resultEntries);

}
