/*
 * Feeds EtisVehicle.parse a small HTML table and checks toJSON. The VIN is kept under vin, and
 * each two-cell row adds a trimmed entry to data without a trailing colon, whether its label sits
 * in th or td. A single spanning cell adds nothing.
 */
package de.bravania.client.dms.tools.ford.etis;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.junit.Test;

public class EtisVehicleTest {

	@Test
	public void savedVehiclePageBecomesJson() {
		String page = "<html><body><table>"
				+ "<tr><th>Modell:</th><td> Focus </td></tr>"
				+ "<tr><td>Erstzulassung</td><td>01.02.2019</td></tr>"
				+ "<tr><td colspan='2'>Kopfzeile</td></tr>"
				+ "</table></body></html>";
		JSONObject json = EtisVehicle.parse("WF0XXXGCDX1234567", Jsoup.parse(page)).toJSON();
		assertEquals("WF0XXXGCDX1234567", json.getString("vin"));
		assertEquals("Focus", json.getJSONObject("data").getString("Modell"));
		assertEquals("01.02.2019", json.getJSONObject("data").getString("Erstzulassung"));
		assertEquals(2, json.getJSONObject("data").length());
	}
}
