package de.bravania.client.dms.tools;

import de.renvofen.csv.driver.CSVReader;
import de.renvofen.csv.driver.ValueFormatException;
import de.renvofen.csv.driver.parser.ParserException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Eine Zeile der Depotauswertung (Full-Service-Verträge), wie sie das DMS-Programm als CSV liefert: die Spalten in
 * der Reihenfolge der Felder, Datumswerte als yyyyMMdd, Beträge mit Dezimalkomma oder -punkt.
 */
public class FullServiceData {

	private String vertragsnummer;
	private String fahrgestellnummer;
	/**
	 * 0 when the column is empty, so a missing year cannot be told apart from an explicit 0.
	 */
	private int baujahr;
	/**
	 * This and the other Date fields are null when their column was empty or all zeros.
	 */
	private Date vertragAnfang;
	private Date vertragEnde;
	private String kunde;
	private String fahrzeugtyp1;
	private String fahrzeugtyp2;
	private String vertragsart;
	private double vereinbarterUmsatzJaehrlich;
	private int tachostandVertragsbeginn;
	private int einheitenProJahr;
	private double umsatzProEinheit;
	private Date letzteAufnahmeEinheit;
	private Date letzteWerkstattrechnung;
	private String vertragsstatus;
	/**
	 * Seven expense columns by year, from the cumulative oldest one up to the current year,
	 * followed by the same seven for revenue; their order here matches the CSV column order.
	 */
	private double aufwandKummuliertVorUber6Jahren;
	private double aufwandVor5Jahren;
	private double aufwandVor4Jahren;
	private double aufwandVor3Jahren;
	private double aufwandVor2Jahren;
	private double aufwandVor1Jahr;
	private double aufwandAktuellesJahr;
	private double umsatzKummuliertVorUber6Jahren;
	private double umsatzVor5Jahren;
	private double umsatzVor4Jahren;
	private double umsatzVor3Jahren;
	private double umsatzVor2Jahren;
	private double umsatzVor1Jahr;
	private double umsatzAktuellesJahr;
	private double aktuellGefahreneEinheiten;

	/**
	 * Reads 31 columns starting at index 1; because col++ follows every read, the statements must
	 * stay in column order, and a new column has to be inserted at its exact position in this
	 * sequence.
	 */
	public static FullServiceData FromCSVReader(CSVReader reader) throws ParserException, ValueFormatException {
		FullServiceData data = new FullServiceData();
		int col = 1;
		String value;
		// trim removes padding before conversion, so "  2015 " parses as 2015.
		value = reader.getString(col++).trim();
		data.vertragsnummer = value;
		value = reader.getString(col++).trim();
		data.fahrgestellnummer = value;
		value = reader.getString(col++).trim();
		data.baujahr = toInt(value);
		value = reader.getString(col++).trim();
		data.vertragAnfang = toDate(value);
		value = reader.getString(col++).trim();
		data.vertragEnde = toDate(value);
		value = reader.getString(col++).trim();
		data.kunde = value;
		value = reader.getString(col++).trim();
		data.fahrzeugtyp1 = value;
		value = reader.getString(col++).trim();
		data.fahrzeugtyp2 = value;
		value = reader.getString(col++).trim();
		data.vertragsart = value;
		value = reader.getString(col++).trim();
		data.vereinbarterUmsatzJaehrlich = toDouble(value);
		value = reader.getString(col++).trim();
		data.tachostandVertragsbeginn = toInt(value);
		value = reader.getString(col++).trim();
		data.einheitenProJahr = toInt(value);
		value = reader.getString(col++).trim();
		data.umsatzProEinheit = toDouble(value);
		value = reader.getString(col++).trim();
		data.letzteAufnahmeEinheit = toDate(value);
		value = reader.getString(col++).trim();
		data.letzteWerkstattrechnung = toDate(value);
		value = reader.getString(col++).trim();
		data.vertragsstatus = value;
		value = reader.getString(col++).trim();
		data.aufwandKummuliertVorUber6Jahren = toDouble(value);
		value = reader.getString(col++).trim();
		data.aufwandVor5Jahren = toDouble(value);
		value = reader.getString(col++).trim();
		data.aufwandVor4Jahren = toDouble(value);
		value = reader.getString(col++).trim();
		data.aufwandVor3Jahren = toDouble(value);
		value = reader.getString(col++).trim();
		data.aufwandVor2Jahren = toDouble(value);
		value = reader.getString(col++).trim();
		data.aufwandVor1Jahr = toDouble(value);
		value = reader.getString(col++).trim();
		data.aufwandAktuellesJahr = toDouble(value);
		value = reader.getString(col++).trim();
		data.umsatzKummuliertVorUber6Jahren = toDouble(value);
		value = reader.getString(col++).trim();
		data.umsatzVor5Jahren = toDouble(value);
		value = reader.getString(col++).trim();
		data.umsatzVor4Jahren = toDouble(value);
		value = reader.getString(col++).trim();
		data.umsatzVor3Jahren = toDouble(value);
		value = reader.getString(col++).trim();
		data.umsatzVor2Jahren = toDouble(value);
		value = reader.getString(col++).trim();
		data.umsatzVor1Jahr = toDouble(value);
		value = reader.getString(col++).trim();
		data.umsatzAktuellesJahr = toDouble(value);
		value = reader.getString(col++).trim();
		data.aktuellGefahreneEinheiten = toDouble(value);
		return data;
	}

	/**
	 * Only plain integers are accepted: "" gives 0 and "12" gives 12, while "12,5" or "1.000"
	 * throw.
	 */
	private static int toInt(String value) throws ValueFormatException {
		try {
			return value.isEmpty() ? 0 : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new ValueFormatException("Ungültige Zahl: " + value, e);
		}
	}

	private static double toDouble(String value) throws ValueFormatException {
		try {
			// A comma is turned into a point, so both "12,50" and "12.50" give 12.5; with a
			// thousands separator, "1.234,56" becomes "1.234.56" and throws.
			return value.isEmpty() ? 0 : Double.parseDouble(value.replace(',', '.'));
		} catch (NumberFormatException e) {
			throw new ValueFormatException("Ungültiger Betrag: " + value, e);
		}
	}

	private static Date toDate(String value) throws ValueFormatException {
		// Empty text and any run of zeros such as "00000000" mean no date and yield null instead
		// of an error.
		if (value.isEmpty() || value.matches("0+")) {
			return null;
		}
		try {
			// A fresh format per call means no SimpleDateFormat instance is shared between calls.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			// Non-lenient parsing rejects impossible dates: "20150230" throws instead of rolling
			// over into March.
			format.setLenient(false);
			// "20150301" gives 1 March 2015 at midnight in the default time zone.
			return format.parse(value);
		} catch (ParseException e) {
			throw new ValueFormatException("Ungültiges Datum: " + value, e);
		}
	}

	public String getVertragsnummer() {
		return vertragsnummer;
	}

	public String getFahrgestellnummer() {
		return fahrgestellnummer;
	}

	public int getBaujahr() {
		return baujahr;
	}

	public Date getVertragAnfang() {
		return vertragAnfang;
	}

	public Date getVertragEnde() {
		return vertragEnde;
	}

	public String getKunde() {
		return kunde;
	}

	public String getFahrzeugtyp1() {
		return fahrzeugtyp1;
	}

	public String getFahrzeugtyp2() {
		return fahrzeugtyp2;
	}

	public String getVertragsart() {
		return vertragsart;
	}

	public double getVereinbarterUmsatzJaehrlich() {
		return vereinbarterUmsatzJaehrlich;
	}

	public int getTachostandVertragsbeginn() {
		return tachostandVertragsbeginn;
	}

	public int getEinheitenProJahr() {
		return einheitenProJahr;
	}

	public double getUmsatzProEinheit() {
		return umsatzProEinheit;
	}

	public Date getLetzteAufnahmeEinheit() {
		return letzteAufnahmeEinheit;
	}

	public Date getLetzteWerkstattrechnung() {
		return letzteWerkstattrechnung;
	}

	public String getVertragsstatus() {
		return vertragsstatus;
	}

	public double getAufwandKummuliertVorUber6Jahren() {
		return aufwandKummuliertVorUber6Jahren;
	}

	public double getAufwandVor5Jahren() {
		return aufwandVor5Jahren;
	}

	public double getAufwandVor4Jahren() {
		return aufwandVor4Jahren;
	}

	public double getAufwandVor3Jahren() {
		return aufwandVor3Jahren;
	}

	public double getAufwandVor2Jahren() {
		return aufwandVor2Jahren;
	}

	public double getAufwandVor1Jahr() {
		return aufwandVor1Jahr;
	}

	public double getAufwandAktuellesJahr() {
		return aufwandAktuellesJahr;
	}

	public double getUmsatzKummuliertVorUber6Jahren() {
		return umsatzKummuliertVorUber6Jahren;
	}

	public double getUmsatzVor5Jahren() {
		return umsatzVor5Jahren;
	}

	public double getUmsatzVor4Jahren() {
		return umsatzVor4Jahren;
	}

	public double getUmsatzVor3Jahren() {
		return umsatzVor3Jahren;
	}

	public double getUmsatzVor2Jahren() {
		return umsatzVor2Jahren;
	}

	public double getUmsatzVor1Jahr() {
		return umsatzVor1Jahr;
	}

	public double getUmsatzAktuellesJahr() {
		return umsatzAktuellesJahr;
	}

	public double getAktuellGefahreneEinheiten() {
		return aktuellGefahreneEinheiten;
	}
}
