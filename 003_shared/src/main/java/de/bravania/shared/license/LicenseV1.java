package de.bravania.shared.license;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementiert die Version 1 der 3000 plus Lizenz.<p>
 * 
 * Version 1 enthält
 * <ul>
 * 	<li>das Lizenz-Ablaufdatum</li>
 * 	<li>die Zeit, zu der der Lizenz-Code generiert wurde</li>
 *  <li>die Kundennummer, für die die Lizenz gilt</li>
 *  <li>den Lizenz-Typ (Wartungs-/Lizenz-Vertrag)</li>
 *  <li>die Anzahl der konkurrierenden Nutzer</li>
 * </ul>
 * 
 *
 */
public class LicenseV1 extends AbstractLicense {

	/**
	 * expiresOn is stored to the day only. generatedOn is stored to the millisecond with zone
	 * offset.
	 */
	private static final SimpleDateFormat dateFormat;
	private static final SimpleDateFormat timeFormat;
	
	static {
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
	}
	
	/**
	 * Wartungsvertrag
	 */
	public static final int CONTRACT_TYPE_MAINTENANCE = 1;
	/**
	 * Mietvertrag
	 */
	public static final int CONTRACT_TYPE_LEASING = 2;
	/**
	 * Internes Produkt
	 */
	public static final int CONTRACT_TYPE_INTERNAL = 3;

	private Date expiresOn;
	private int issuedTo_customerNumber;
	private String issuedTo_customerName;
	private int contractType;
	private int cancelationPeriod;
	private int maxConcurrentWorkstations;
	private Date generatedOn;

	/**
	 * Erzeugt eine neue, noch leere Lizenz. Diese wird nicht als
	 * gültig eingestuft.
	 */
	public LicenseV1(LicenseKeyFactory keyFactory) {
		super(keyFactory);
		// Default for new licenses. loadLicenseData overwrites it with the stored value.
		this.generatedOn = new Date();
	}
	
	protected void loadLicenseData(String licenseData) throws LicenseException {
		try {
			// Set first so that a license that fails partway through parsing is never reported as
			// valid.
			dirty = true;

			JSONObject licenseJson = new JSONObject(licenseData);
			
			this.cancelationPeriod = licenseJson.getInt("cancelationPeriod");
			this.expiresOn = dateFormat.parse(
					licenseJson.getString("expiresOn"));
			this.generatedOn = timeFormat.parse(
					licenseJson.getString("generatedOn"));
			this.issuedTo_customerName =
					licenseJson.getString("issuedTo_customerName");
			this.issuedTo_customerNumber = 
					licenseJson.getInt("issuedTo_customerNumber");
			// Goes through the setter, so an unknown contract type throws
			// IllegalArgumentException, which is not caught here.
			this.setContractType(licenseJson.getInt("contractType"));
			this.maxConcurrentWorkstations = 
					licenseJson.getInt("maxConcurrentWorkstations");
		} catch(JSONException e) {
			throw new LicenseException("Die Lizenz enthält Format-Fehler", e);
		} catch(ParseException e) {
			throw new LicenseException("Die Lizenz enthält ungültige Werte", e);
		}
	}
	
	/**
	 * Ermittelt das Datum, an dem die Lizenz abläuft
	 * @return Datum, an dem die Lizenz abläuft
	 */
	public Date getExpiresOn() {
		return expiresOn;
	}

	/**
	 * Legt das Datum fest, an dem die Lizenz abläuft
	 * @param expiresOn Datum, an dem die Lizenz abläuft
	 */
	public void setExpiresOn(Date expiresOn) {
		dirty = true;

		// Moves the time to the last millisecond of that day in the default time zone, so the
		// whole expiry day is covered. For example, 10:00 becomes 23:59:59.999 on the same day.
		Calendar cal = Calendar.getInstance();
		cal.setTime(expiresOn);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		
		this.expiresOn = cal.getTime();
	}

	/**
	 * Ermittelt die Knummer, für die die Lizenz gilt
	 * @return die Knummer, für die die Lizenz gilt
	 */
	public int getIssuedTo_customerNumber() {
		return issuedTo_customerNumber;
	}

	/**
	 * Legt die Knummer fest, für die die Lizenz gilt
	 * @param issuedTo_customerNumber die Knummer, für die die Lizenz gilt
	 */
	public void setIssuedTo_customerNumber(int issuedTo_customerNumber) {
		dirty = true;

		this.issuedTo_customerNumber = issuedTo_customerNumber;
	}

	/**
	 * Ermittelt den Namen des Kunden, für den die Lizenz gilt
	 * 
	 * @return Name des Kunden, für den die Lizenz gilt
	 */
	public String getIssuedTo_customerName() {
		return issuedTo_customerName;
	}

	/**
	 * Legt den Namen des Kunden fest, für den die Lizenz gilt
	 * 
	 * @param issuedTo_customerName Name des Kunden, für den die Lizenz gilt
	 */
	public void setIssuedTo_customerName(String issuedTo_customerName) {
		dirty = true;

		this.issuedTo_customerName = issuedTo_customerName;
	}

	/**
	 * Ermittelt den Vertragstyp
	 * 
	 * @return Vertragstyp
	 * @see #CONTRACT_TYPE_MAINTENANCE
	 * @see #CONTRACT_TYPE_LEASING
	 * @see #CONTRACT_TYPE_INTERNAL
	 */
	public int getContractType() {
		return contractType;
	}

	/**
	 * Legt den Vertragstyp fest
	 * 
	 * @param contractType Vertragstyp
	 * @see #CONTRACT_TYPE_MAINTENANCE
	 * @see #CONTRACT_TYPE_LEASING
	 * @see #CONTRACT_TYPE_INTERNAL
	 */
	public void setContractType(int contractType) {
		dirty = true;

		// Only the three CONTRACT_TYPE constants are accepted.
		if (!(contractType == CONTRACT_TYPE_LEASING || 
				contractType == CONTRACT_TYPE_MAINTENANCE ||
				contractType == CONTRACT_TYPE_INTERNAL)) {
			throw new IllegalArgumentException("Der übergebene Wert für den " +
					"Lizenztyp war ungültig");
		}
		this.contractType = contractType;
	}

	/**
	 * Ermittelt die Kündigungsfrist des Vertrags
	 * 
	 * @return Kündigungsfrist
	 */
	public int getCancelationPeriod() {
		return cancelationPeriod;
	}

	/**
	 * Legt die Kündigungsfrist des Vertrags fest
	 * 
	 * @param cancelationPeriod Kündigungsfrist
	 */
	public void setCancelationPeriod(int cancelationPeriod) {
		dirty = true;

		this.cancelationPeriod = cancelationPeriod;
	}

	/**
	 * Ermittelt die Anzahl der gleichzeitigen Benutzungen
	 * 
	 * @return Anzahl an gleichzeitigen Benutzungen
	 */
	public int getMaxConcurrentWorkstations() {
		return maxConcurrentWorkstations;
	}

	/**
	 * Legt fest, wie viele Benutzungen gleichzeitig ausgeführt werden können
	 * 
	 * @param maxConcurrentWorkstations Anzahl an gleichzeitigen Benutzungen
	 */
	public void setMaxConcurrentWorkstations(int maxConcurrentWorkstations) {
		dirty = true;

		this.maxConcurrentWorkstations = maxConcurrentWorkstations;
	}

	@Override
	public int getLicenseVersion() {
		return 1;
	}

	public Date getGeneratedOn() {
		return generatedOn;
	}

	public void setGeneratedOn(Date generatedOn) {
		dirty = true;

		this.generatedOn = generatedOn;
	}
	
	/**
	 * Version 1 signs only the version, expiry day, customer number, contract type and workstation
	 * count, in this order. For example, customer 4711, leasing and 5 workstations give
	 * "1/<yyyy-MM-dd>/4711/2/5". Changing fields or order invalidates all existing signatures.
	 */
	protected String getSignatureRelevantString() {
		StringBuilder licenseData = new StringBuilder();
		licenseData
				.append(1)
				.append("/")
				.append(dateFormat.format(expiresOn))
				.append("/")
				.append(issuedTo_customerNumber)
				.append("/")
				.append(contractType)
				.append("/")
				.append(maxConcurrentWorkstations);
		return licenseData.toString();
	}
	
	@Override
	public String toExternalForm() throws LicenseException {
		JSONObject o = toJSONForm();
		o.put("licenseVersion", 1);
		o.put("signature", getSignature());
		// getSignature signs first if anything changed since loading. toString(2) indents by two
		// spaces.
		return o.toString(2);
	}

	@Override
	public JSONObject toJSONForm() {
		JSONObject o = new JSONObject();
		// expiresOn has no default, so it must be set before this is called.
		o.put("expiresOn", dateFormat.format(this.expiresOn));
		o.put("generatedOn", timeFormat.format(this.generatedOn));
		o.put("issuedTo_customerNumber", this.issuedTo_customerNumber);
		o.put("issuedTo_customerName", this.issuedTo_customerName);
		o.put("contractType", this.contractType);
		o.put("cancelationPeriod", cancelationPeriod);
		o.put("maxConcurrentWorkstations", maxConcurrentWorkstations);
		
		return o;
	}

	/**
	 * Gibt an, ob die Lizenz gültig ist. Ein Mietvertrag ist nur bis zum
	 * Ablaufdatum gültig, alle anderen Vertragstypen sind immer gültig.
	 */
	public boolean isValid() {
		if (contractType == CONTRACT_TYPE_LEASING)
			return System.currentTimeMillis() < expiresOn.getTime();
		return true;
	}
	
	/**
	 * Gibt an, ob Updates freigegeben sind. Das ist der Fall, sobald das
	 * Ablaufdatum erreicht ist.
	 * 
	 * @return true Wenn Updates freigegeben wurde.
	 */
	public boolean updatesAllowed() {
		return System.currentTimeMillis() >= expiresOn.getTime();
	}

	/**
	 * Berechnet, in wie vielen Tagen das Ablaufdatum erreicht wird. Angefangene
	 * Tage werden aufgerundet; ist das Ablaufdatum bereits erreicht, wird 0
	 * zurückgegeben.
	 *
	 * @return Anzahl an Tagen, in denen die Lizenz abläuft
	 */
	public int getDaysUntilExpiration() {
		Calendar now = Calendar.getInstance();
		Calendar expiration = Calendar.getInstance();
		expiration.setTime(expiresOn);
		if (now.getTimeInMillis() >= expiration.getTimeInMillis())
			return 0;
		long diff = expiration.getTimeInMillis()
				- now.getTimeInMillis();
		// 86,400,000 ms fits in an int.
		final long millisPerDay = 1000 * 60 * 60 * 24;
		// Whole days are rounded down, then one is added, so a started day counts fully. For
		// example, 36 hours left gives 1 + 1 = 2, and 1 ms left gives 1.
		return (int) (diff / millisPerDay) + 1;
	}
}
