/*
 * Queries a campaign web service for the open campaigns of one VIN and brand, and turns the JSON
 * answer into Campaign objects. Depending on a bit mask, it shows errors, hits or an empty result
 * in a message dialog. A second method writes a result file for the DMS into its temp folder; it
 * takes the success flag, campaigns and error text as parameters and sends no request itself. The
 * service base URL comes from a system property, with a built-in default.
 */
package de.bravania.client.dms.tools.jlr.topix;

import de.bravania.client.Client;
import de.bravania.client.beans.user.User;
import de.bravania.client.dms.tools.jlr.topix.bean.Campaign;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragt bei JLR Topix die offenen Kampagnen (Serviceaktionen) einer VIN ab und gibt sie an das DMS weiter.
 * Die Adresse des Webservice steht in der Systemeinstellung {@value #URL_PROPERTY}.
 */
public class TopixClient {

	private static final Logger logger = Logger.getLogger(TopixClient.class);

	public static final String URL_PROPERTY = "bravania.jlr.topix.url";
	/**
	 * Bit flags are combined with OR for displayControl: DISPLAY_ERRORS | DISPLAY_HITS = 5 shows
	 * errors and hits but stays silent when nothing is found, and 0 shows nothing at all.
	 */
	public static final int DISPLAY_ERRORS = 0x01;
	public static final int DISPLAY_NO_HIT = 0x02;
	public static final int DISPLAY_HITS = 0x04;

	private final Client client;
	private final User user;
	private final boolean jaguar;

	public TopixClient(Client client, User user, boolean jaguar) {
		this.client = client;
		this.user = user;
		this.jaguar = jaguar;
	}

	/**
	 * The brand value sent to the service, chosen by the jaguar flag.
	 */
	private String getBrand() {
		return jaguar ? "jaguar" : "landrover";
	}

	/**
	 * Liefert die offenen Kampagnen der VIN und zeigt sie je nach displayControl an
	 */
	public Campaign[] checkClaimsForVin(String vin, String auftragsNr, int displayControl) throws WebException {
		Campaign[] campaigns;
		// The HTTP client is created per call and closed by try-with-resources, as is the response
		// below.
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			// The system property is read on every call, so a change takes effect on the next
			// query; "/campaigns" is appended to the base, and VIN and brand go out as query
			// parameters.
			HttpUriRequest request = RequestBuilder.get()
					.setUri(new URI(System.getProperty(URL_PROPERTY, "https://topix.jlr.com/api") + "/campaigns"))
					.addParameter("vin", vin)
					.addParameter("brand", getBrand())
					.build();
			try (CloseableHttpResponse response = httpClient.execute(request)) {
				// The body is read before the status check so that an error message can include
				// the service's answer text.
				String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
				if (response.getStatusLine().getStatusCode() != 200) {
					// This exception is caught by the catch below, logged, shown if requested, and
					// then wrapped into a new WebException.
					throw new WebException("Topix meldete den Status " + response.getStatusLine().getStatusCode() + ": " + body);
				}
				// Expects an object with a "campaigns" array; a missing key or a non-JSON body
				// throws JSONException, which is handled like a failed request.
				JSONArray list = new JSONObject(body).getJSONArray("campaigns");
				campaigns = new Campaign[list.length()];
				for (int i = 0; i < list.length(); i++) {
					campaigns[i] = new Campaign(list.getJSONObject(i));
				}
			}
		} catch (IOException | URISyntaxException | JSONException | WebException e) {
			logger.error("Die Topix-Abfrage für die VIN '" + vin + "' schlug fehl", e);
			// A dialog appears only when the error bit is set, but the exception is thrown either
			// way.
			if ((displayControl & DISPLAY_ERRORS) == DISPLAY_ERRORS) {
				show(vin, auftragsNr, "Die Abfrage ergab einen Fehler: " + e.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
			}
			throw new WebException(e.getLocalizedMessage(), e);
		}
		// Hits and no-hit are exclusive: a non-empty result checks only DISPLAY_HITS, and an empty
		// one only DISPLAY_NO_HIT. For example, two campaigns with mask 2 show nothing.
		if (campaigns.length > 0 && (displayControl & DISPLAY_HITS) == DISPLAY_HITS) {
			StringBuilder text = new StringBuilder("Es liegen " + campaigns.length + " offene Serviceaktionen vor:\n");
			for (Campaign campaign : campaigns) {
				text.append(campaign.getCode()).append(": ").append(campaign.getDescription()).append('\n');
			}
			show(vin, auftragsNr, text.toString(), JOptionPane.INFORMATION_MESSAGE);
		} else if (campaigns.length == 0 && (displayControl & DISPLAY_NO_HIT) == DISPLAY_NO_HIT) {
			show(vin, auftragsNr, "Es liegt keine offene Serviceaktion vor", JOptionPane.INFORMATION_MESSAGE);
		}
		return campaigns;
	}

	/**
	 * invokeLater runs the dialog on the Swing event thread, so this method returns without
	 * waiting for the user; a null parent centres the dialog on screen.
	 */
	private void show(String vin, String auftragsNr, String text, int type) {
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, "VIN: " + vin + ", Auftrag: " + auftragsNr + "\n\n" + text,
				(jaguar ? "Jaguar" : "Land Rover") + " Serviceaktionen", type));
	}

	/**
	 * Schreibt das Ergebnis der Abfrage für das DMS-Programm in den Temp-Ordner des DMS
	 * (Datei JLR_&lt;Auftragsnummer&gt;.txt: je Kampagne "Code;Beschreibung;Status", im Fehlerfall "ERR;Meldung")
	 */
	public void sendClaimsToDMS(String vin, String auftragsNr, boolean success, Campaign[] campaigns, String error) throws IOException {
		// The file name depends only on the order number, so a second call for the same order
		// overwrites the earlier file.
		File file = new File(client.getDMSEnvironment().getTmpPath(), "JLR_" + auftragsNr + ".txt");
		// The output is written in ISO-8859-1 with CRLF line ends for the DMS program.
		try (PrintWriter out = new PrintWriter(file, "ISO-8859-1")) {
			if (!success) {
				// On failure a single ERR line is written and the campaign array is not read; on
				// success with an empty array the file stays empty.
				out.print("ERR;" + error + "\r\n");
			} else {
				for (Campaign campaign : campaigns) {
					out.print(campaign.getCode() + ";" + campaign.getDescription() + ";" + campaign.getStatus() + "\r\n");
				}
			}
		}
		logger.info("Topix-Ergebnis für VIN '" + vin + "' (" + user + ") nach " + file + " geschrieben");
	}
}
