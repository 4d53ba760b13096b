/*
 * Checks that the Fahrzeugsubjekt constructor maps one nested JSON object deep into data objects:
 * the vehicle with its type, model series and manufacturer, plus the subject. It then checks that
 * exportDeepJSON writes nested objects back, with dates again in yyyy-MM-dd form.
 */
package de.pridanex.shared.jassy.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.json.JSONObject;
import org.junit.Test;

public class FahrzeugsubjektTest {

	@Test
	public void jassyJsonIsMappedDeepIntoTheDataClasses() throws Exception {
		// Keys without quotes and strings in single quotes are accepted by org.json's lenient
		// parser.
		JSONObject json = new JSONObject("{fahrzeugFid: 7, subjektFid: 9,"
				+ " fahrzeug: {id: 7, vin: 'WVW123', preis: 19999.5, erstzulassung: '2020-03-01', farbe: null,"
				+ "   typ: {typ: 'GTI', modellreihe: {modellreihe: 'Golf', hersteller: {hersteller: 'VW'}}}},"
				+ " subjekt: {subjektId: 9, dmsKdnr: 4711, nachname: 'Muster', geburtstag: '1980-12-24'}}");
		Fahrzeugsubjekt fs = new Fahrzeugsubjekt(json);
		assertEquals(Integer.valueOf(7), fs.getFahrzeugFid());
		assertEquals(Integer.valueOf(9), fs.getSubjektFid());
		assertEquals("WVW123", fs.getFahrzeug().getVin());
		// BigDecimal.equals also compares scale. new BigDecimal(19999.5) is exactly 19999.5 with
		// scale 1, so the mapped price must carry that same scale.
		assertEquals(new BigDecimal(19999.5), fs.getFahrzeug().getPreis());
		// A JSON null must become a Java null, not the text "null".
		assertNull(fs.getFahrzeug().getFarbe());
		// The date is formatted in the default time zone, so the mapped Date must fall on 1 March
		// 2020 there.
		assertEquals("2020-03-01", new SimpleDateFormat("yyyy-MM-dd").format(fs.getFahrzeug().getErstzulassung()));
		assertEquals("VW", fs.getFahrzeug().getTyp().getModellreihe().getHersteller().getHersteller());
		assertEquals(4711, fs.getSubjekt().getDmsKdnr());
		assertEquals("Muster", fs.getSubjekt().getNachname());

		JSONObject back = fs.exportDeepJSON();
		assertEquals("GTI", back.getJSONObject("fahrzeug").getJSONObject("typ").getString("typ"));
		assertEquals("1980-12-24", back.getJSONObject("subjekt").getString("geburtstag"));
	}
}
