/*
 * Converts employee records between a flat mutable bean and an org.json object with nested groups
 * and German key names. parseEmployee reads the work contact, private contact and address,
 * notifications, login and deployment roles, then fills defaults for missing audit data. toJSON
 * writes the same nesting back. Dates travel as ddMMyyyy strings and timestamps as
 * ddMMyyyyHHmmssSSS strings, through two shared formatters that are each used only inside a lock
 * on that formatter. A ParseException from either format surfaces as JSONException, so callers
 * handle one exception type.
 */
package de.bravania.shared.dto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmployeeDto extends AbstractJSONDtoObject {
	
	/**
	 * SimpleDateFormat keeps mutable parse state, so these shared static instances are only
	 * touched inside synchronized blocks on the same object; unlocked use from concurrent threads
	 * could corrupt results.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");
	/**
	 * Formats to seventeen characters; parseTimestamp pads shorter input to that length.
	 */
	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("ddMMyyyyHHmmssSSS");

	private int id;
	private int companyCode;
	private int personnelNumber;
	
	private String fullName;
	private char sex;
	private Date entryDate;
	private Date exitDate;
	private Date birthday;
	private String emailWork;
	private String emailPrivate;
	private String phoneFixedWork;
	private String phoneFixedPrivate;
	private String phoneMobileWork;
	private String phoneMobilePrivate;
	private String phoneFaxWork;
	private String street;
	private String zip;
	private String city;

	private String loginUserShort;
	private String loginPassword;
	private boolean loginIsAdmin;
	
	private boolean fieldOrderAcceptorActive;
	private boolean fieldSalesActive;
	private boolean fieldMechanicActive;
	
	private boolean notificationSystem;
	private boolean notificationFordLds;
	private boolean notificationFordOws;
	
	/**
	 * Inverse of the JSON flag geloescht: parse stores its negation and toJSON negates it back.
	 */
	private boolean valid;
	
	private Date createTime;
	private String createBy;
	private Date changeTime;
	private String changeBy;
	
	private Date lastLogin;
	
	public EmployeeDto() {
		
	}
	
	/**
	 * Parses each element in order into an array of the same length; an empty array gives an empty
	 * result, and a non-object element makes getJSONObject throw JSONException.
	 */
	public static EmployeeDto[] parseEmployee(JSONArray array) {
		
		EmployeeDto[] arr = new EmployeeDto[array.length()];
		
		for (int i = 0; i < arr.length; i++) {
			
			arr[i] = EmployeeDto.parseEmployee(array.getJSONObject(i));
		}
		
		return arr;
	}
	
	/**
	 * The keys id and geloescht are read with org.json getters that throw when the key is missing,
	 * so both are required. Most other keys are read only when the inherited checks pass;
	 * otherwise the field keeps its Java default (0, false, null, or the null character for sex).
	 */
	public static EmployeeDto parseEmployee(JSONObject jsonObject) {
		
		try {
			
			EmployeeDto info = new EmployeeDto();
			info.id = jsonObject.getInt("id");
			if (keyExistsAndIsNotNull(jsonObject, "companyCode")) info.companyCode = jsonObject.getInt("companyCode");
			if (keyExistsAndIsNotNull(jsonObject, "personalnummer")) info.personnelNumber = jsonObject.getInt("personalnummer");
			if (isNeitherNULLNorEmptyString(jsonObject, "name")) {
				info.fullName = jsonObject.getString("name");
			} else {
				// A name that fails the check gets a fixed placeholder text, so fullName is not
				// left null.
				info.fullName = "<Keine Angabe>";
			}
			// Only the first character is kept, so a value such as abc becomes 'a'.
			if (isNeitherNULLNorEmptyString(jsonObject, "geschlecht")) info.sex = jsonObject.getString("geschlecht").charAt(0);
			if (isNeitherNULLNorEmptyString(jsonObject, "eintritt")) info.entryDate = EmployeeDto.parseDate(jsonObject.getString("eintritt"));
			if (isNeitherNULLNorEmptyString(jsonObject, "austritt")) info.exitDate = EmployeeDto.parseDate(jsonObject.getString("austritt"));
			if (isNeitherNULLNorEmptyString(jsonObject, "geburtstag")) info.birthday = EmployeeDto.parseDate(jsonObject.getString("geburtstag"));

			if (keyExistsAndIsNotNull(jsonObject, "geschaeftlich")) {
				
				// Once the group key passes the check, the nested kontakt object is required;
				// getJSONObject throws if it is absent.
				JSONObject kontakt = jsonObject.getJSONObject("geschaeftlich").getJSONObject("kontakt");
				if (isNeitherNULLNorEmptyString(kontakt, "email")) info.emailWork = kontakt.getString("email");
				if (isNeitherNULLNorEmptyString(kontakt, "festnetz")) info.phoneFixedWork = kontakt.getString("festnetz");
				if (isNeitherNULLNorEmptyString(kontakt, "mobil")) info.phoneMobileWork =  kontakt.getString("mobil");
				if (isNeitherNULLNorEmptyString(kontakt, "fax")) info.phoneFaxWork = kontakt.getString("fax");
			}

			if (keyExistsAndIsNotNull(jsonObject, "privat")) {
				
				JSONObject kontakt = jsonObject.getJSONObject("privat").getJSONObject("kontakt");
				if (isNeitherNULLNorEmptyString(kontakt, "email")) info.emailPrivate = kontakt.getString("email");
				if (isNeitherNULLNorEmptyString(kontakt, "festnetz")) info.phoneFixedPrivate = kontakt.getString("festnetz");
				if (isNeitherNULLNorEmptyString(kontakt, "mobil")) info.phoneMobilePrivate = kontakt.getString("mobil");
				
				// The private group must also contain anschrift. Unlike the work group it has an
				// address, and unlike the work group it has no fax entry.
				JSONObject anschrift = jsonObject.getJSONObject("privat").getJSONObject("anschrift");
				if (isNeitherNULLNorEmptyString(anschrift, "strasse")) info.street = anschrift.getString("strasse");
				if (isNeitherNULLNorEmptyString(anschrift, "plz")) info.zip = anschrift.getString("plz");
				if (isNeitherNULLNorEmptyString(anschrift, "ort")) info.city = anschrift.getString("ort");
			}
			
			if (keyExistsAndIsNotNull(jsonObject, "benachrichtigungen")) {
				
				JSONObject notifications = jsonObject.getJSONObject("benachrichtigungen");
				// All three notification flags are required once the group is present, unlike the
				// optional contact fields.
				info.notificationSystem = notifications.getBoolean("systemmeldungen");
				info.notificationFordLds = notifications.getBoolean("ford-lds");
				info.notificationFordOws = notifications.getBoolean("ford-ows");
			}
						
			if (keyExistsAndIsNotNull(jsonObject, "login")) {
				
				JSONObject login = jsonObject.getJSONObject("login");
				// kuerzel and admin are required inside a present login object. A JSON null
				// password becomes an empty string, which toJSON later treats as no login, writing
				// login as null.
				info.loginUserShort = login.getString("kuerzel");
				
				if (login.isNull("passwort")) {
					info.loginPassword = "";
				} else {
					info.loginPassword = login.getString("passwort");
				}
				
				info.loginIsAdmin = login.getBoolean("admin");
				
				// The has() check keeps an absent key from reaching the helper; toJSON leaves this
				// key out when lastLogin is null.
				if (login.has("letzter-login")) {
					if (isNeitherNULLNorEmptyString(login, "letzter-login")) {
						info.lastLogin = parseTimestamp(login.getString("letzter-login"));
					}
				}
			}
			
			if (keyExistsAndIsNotNull(jsonObject, "einsatz")) {
				
				JSONObject einsatz = jsonObject.getJSONObject("einsatz");
				// Each role sub-object and its aktiviert flag are required once einsatz is
				// present.
				info.fieldOrderAcceptorActive = einsatz.getJSONObject("auftragsannehmer").getBoolean("aktiviert");
				info.fieldSalesActive = einsatz.getJSONObject("verkaeufer").getBoolean("aktiviert");
				info.fieldMechanicActive = einsatz.getJSONObject("monteur").getBoolean("aktiviert");
			}
		
			// Required key; a record marked deleted yields valid false.
			info.valid = !jsonObject.getBoolean("geloescht");
			
			// Fall back to the change timestamp or a default when no creation timestamp is given
			if (isNeitherNULLNorEmptyString(jsonObject, "erstellt")) {
				// erstellt-durch is read without a check, so it must accompany erstellt.
				info.createTime = EmployeeDto.parseTimestamp(jsonObject.getString("erstellt"));
				info.createBy = jsonObject.getString("erstellt-durch");
			} else if (isNeitherNULLNorEmptyString(jsonObject, "geaendert")) {
				// Without erstellt, the change timestamp serves as the creation time, with SYS as
				// author when geaendert-durch fails the check.
				info.createTime = EmployeeDto.parseTimestamp(jsonObject.getString("geaendert"));
				if (isNeitherNULLNorEmptyString(jsonObject, "geaendert-durch")) {
					info.createBy = jsonObject.getString("geaendert-durch");
				} else {
					info.createBy = "SYS";
				}
			} else {
				// Neither timestamp is present, so a fixed 14-character value is used, which
				// parseTimestamp pads with three zeros to 17 characters.
				info.createTime = EmployeeDto.parseTimestamp("01011970000000");
				info.createBy = "SYS";
			}
			
			if (isNeitherNULLNorEmptyString(jsonObject, "geaendert")) {
				info.changeTime = EmployeeDto.parseTimestamp(jsonObject.getString("geaendert"));
				if (isNeitherNULLNorEmptyString(jsonObject, "geaendert-durch")) {
					info.changeBy = jsonObject.getString("geaendert-durch");
				} else {
					info.changeBy = "SYS";
				}
			} else {
				// Without geaendert the change fields mirror the creation fields; for example, a
				// record with only erstellt and erstellt-durch gets the same time and author for
				// both.
				info.changeTime = info.createTime;
				info.changeBy = info.createBy;
			}
			
			return info;
			
		} catch (ParseException e) {
			// Wraps date-format failures so every parse failure surfaces as JSONException, as
			// missing required keys already do.
			throw new JSONException(e);
		}
	}
	
	/**
	 * Entry point for raw JSON text; malformed text throws JSONException from the JSONObject
	 * constructor.
	 */
	public static EmployeeDto parseMitarbeiter(String string) throws JSONException {
		
		return EmployeeDto.parseEmployee(new JSONObject(string));
	}

	/**
	 * Appends zeros until the input has 17 characters, the length of ddMMyyyyHHmmssSSS; for
	 * example, a 14-character value ending in seconds gets 000 milliseconds. Only the local copy
	 * of the reference changes, so the caller's string is unaffected.
	 */
	private static Date parseTimestamp(String timestamp) throws ParseException {

		// Pad with zeros up to the full length of the timestamp format
		while (timestamp.length() < 17) {
			timestamp +="0";
		}

		synchronized (EmployeeDto.timestampFormat) {
			return EmployeeDto.timestampFormat.parse(timestamp);
		}
	}

	/**
	 * Parses with the shared day-month-year format under its lock; no padding is applied here.
	 */
	private static Date parseDate(String date) throws ParseException {
		synchronized (EmployeeDto.dateFormat) {
			return EmployeeDto.dateFormat.parse(date);
		}
	}

	/**
	 * Lock-guarded counterparts of the parse helpers, used by toJSON; they produce exactly the
	 * patterns that parseDate and parseTimestamp read.
	 */
	private static String formatDate(Date date) {
		synchronized (EmployeeDto.dateFormat) {
			return EmployeeDto.dateFormat.format(date);
		}
	}

	private static String formatTimestamp(Date date) {
		synchronized (EmployeeDto.timestampFormat) {
			return EmployeeDto.timestampFormat.format(date);
		}
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPersonnelNumber() {
		return personnelNumber;
	}

	public void setPersonnelNumber(int personalnummer) {
		this.personnelNumber = personalnummer;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String name) {
		this.fullName = name;
	}

	public char getSex() {
		return sex;
	}

	public void setSex(char geschlecht) {
		this.sex = geschlecht;
	}

	public Date getEntryDate() {
		return entryDate;
	}

	public void setEntryDate(Date eintritt) {
		this.entryDate = eintritt;
	}

	public Date getExitDate() {
		return exitDate;
	}

	public void setExitDate(Date austritt) {
		this.exitDate = austritt;
	}

	public Date getBirthday() {
		return birthday;
	}

	public void setBirthday(Date geburtstag) {
		this.birthday = geburtstag;
	}

	public String getEmailWork() {
		return emailWork;
	}

	public void setEmailWork(String emailGeschaeftlich) {
		this.emailWork = emailGeschaeftlich;
	}

	public String getEmailPrivate() {
		return emailPrivate;
	}

	public void setEmailPrivate(String emailPrivat) {
		this.emailPrivate = emailPrivat;
	}

	public String getPhoneFixedWork() {
		return phoneFixedWork;
	}

	public void setPhoneFixedWork(String festnetzGeschaeftlich) {
		this.phoneFixedWork = festnetzGeschaeftlich;
	}

	public String getPhoneFixedPrivate() {
		return phoneFixedPrivate;
	}

	public void setPhoneFixedPrivate(String festnetzPrivat) {
		this.phoneFixedPrivate = festnetzPrivat;
	}

	public String getPhoneMobileWork() {
		return phoneMobileWork;
	}

	public void setPhoneMobileWork(String mobilGeschaeftlich) {
		this.phoneMobileWork = mobilGeschaeftlich;
	}

	public String getPhoneMobilePrivate() {
		return phoneMobilePrivate;
	}

	public void setPhoneMobilePrivate(String mobilPrivat) {
		this.phoneMobilePrivate = mobilPrivat;
	}

	public String getPhoneFaxWork() {
		return phoneFaxWork;
	}

	public void setPhoneFaxWork(String faxGeschaeftlich) {
		this.phoneFaxWork = faxGeschaeftlich;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String strasse) {
		this.street = strasse;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String plz) {
		this.zip = plz;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String ort) {
		this.city = ort;
	}

	public String getLoginUserShort() {
		return loginUserShort;
	}

	public void setLoginUserShort(String loginKuerzel) {
		this.loginUserShort = loginKuerzel;
	}

	public String getLoginPassword() {
		return loginPassword;
	}

	public void setLoginPassword(String loginPasswort) {
		this.loginPassword = loginPasswort;
	}

	public boolean isLoginIsAdmin() {
		return loginIsAdmin;
	}

	public void setLoginIsAdmin(boolean loginIsAdmin) {
		this.loginIsAdmin = loginIsAdmin;
	}

	public boolean isFieldOrderAcceptorActive() {
		return fieldOrderAcceptorActive;
	}

	public void setFieldOrderAcceptorActive(boolean einsatzAuftragsannehmer) {
		this.fieldOrderAcceptorActive = einsatzAuftragsannehmer;
	}

	public boolean isFieldSalesActive() {
		return fieldSalesActive;
	}

	public void setFieldSalesActive(boolean einsatzVerkaeufer) {
		this.fieldSalesActive = einsatzVerkaeufer;
	}

	public boolean isFieldMechanicActive() {
		return fieldMechanicActive;
	}

	public void setFieldMechanicActive(boolean einsatzMonteur) {
		this.fieldMechanicActive = einsatzMonteur;
	}

	public boolean isNotificationSystem() {
		return notificationSystem;
	}

	public void setNotificationSystem(boolean notificationSystem) {
		this.notificationSystem = notificationSystem;
	}

	public boolean isNotificationFordLds() {
		return notificationFordLds;
	}

	public void setNotificationFordLds(boolean notificationFordLds) {
		this.notificationFordLds = notificationFordLds;
	}

	public boolean isNotificationFordOws() {
		return notificationFordOws;
	}

	public void setNotificationFordOws(boolean notificationFordOws) {
		this.notificationFordOws = notificationFordOws;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date erstellt) {
		this.createTime = erstellt;
	}

	public String getCreateBy() {
		return createBy;
	}

	public void setCreateBy(String erstelltDurch) {
		this.createBy = erstelltDurch;
	}

	public Date getChangeTime() {
		return changeTime;
	}

	public void setChangeTime(Date geaendert) {
		this.changeTime = geaendert;
	}

	public String getChangeBy() {
		return changeBy;
	}

	public void setChangeBy(String geaendertDurch) {
		this.changeBy = geaendertDurch;
	}

	public int getCompanyCode() {
		return companyCode;
	}

	public void setCompanyCode(int companyCode) {
		this.companyCode = companyCode;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
	
	public Date getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(Date lastLogin) {
		this.lastLogin = lastLogin;
	}
	
	/**
	 * True for ids below 100, including 0 and negatives; when parsed, id comes from the required
	 * id key.
	 */
	public boolean isInternalUser() {
	
		return this.id < 100;
	}
	
	/**
	 * Builds the same nesting that parseEmployee reads. The nested objects are attached to their
	 * parents first and filled afterwards; org.json stores the object reference, so later puts
	 * still appear in the output.
	 */
	public JSONObject toJSON() {
		
		JSONObject data = new JSONObject();
		JSONObject geschaeftlich = new JSONObject();
		JSONObject geschaeftlich_kontakt = new JSONObject();
		JSONObject privat = new JSONObject();
		JSONObject privat_kontakt = new JSONObject();
		JSONObject privat_anschrift = new JSONObject();
		JSONObject login = new JSONObject();
		JSONObject notifications = new JSONObject();
		JSONObject einsatz = new JSONObject();
		JSONObject einsatz_auftragsannehmer = new JSONObject();
		JSONObject einsatz_verkauefer = new JSONObject();
		JSONObject einsatz_monteur = new JSONObject();
		
		data.put("geschaeftlich", geschaeftlich);
		geschaeftlich.put("kontakt", geschaeftlich_kontakt);
		data.put("privat", privat);
		privat.put("kontakt", privat_kontakt);
		privat.put("anschrift", privat_anschrift);
		data.put("einsatz", einsatz);
		einsatz.put("auftragsannehmer", einsatz_auftragsannehmer);
		einsatz.put("verkaeufer", einsatz_verkauefer);
		einsatz.put("monteur", einsatz_monteur);
		
		data.put("id", this.id);
		data.put("personalnummer", this.personnelNumber);
		data.put("companyCode", this.companyCode);
		data.put("name", this.fullName);
		// Concatenation always writes a one-character string, even for an unset sex, where it is
		// the null character; parseEmployee reads back only charAt(0).
		data.put("geschlecht", (this.sex + ""));
		// Absent dates are written as explicit JSON null rather than being left out.
		if (this.entryDate != null) {
			data.put("eintritt", EmployeeDto.formatDate(this.entryDate));
		} else {
			data.put("eintritt", JSONObject.NULL);
		}
		
		if (this.exitDate != null) {
			data.put("austritt", EmployeeDto.formatDate(this.exitDate));
		} else {
			data.put("austritt", JSONObject.NULL);
		}
		
		if (this.birthday != null) {
			data.put("geburtstag", EmployeeDto.formatDate(this.birthday));
		} else {
			data.put("geburtstag", JSONObject.NULL);
		}
		
		setValueOrNull(geschaeftlich_kontakt, "email", this.emailWork);
		setValueOrNull(geschaeftlich_kontakt, "festnetz", this.phoneFixedWork);
		setValueOrNull(geschaeftlich_kontakt, "mobil", this.phoneMobileWork);
		setValueOrNull(geschaeftlich_kontakt, "fax", this.phoneFaxWork);
		
		setValueOrNull(privat_kontakt, "email", this.emailPrivate);
		setValueOrNull(privat_kontakt, "festnetz", this.phoneFixedPrivate);
		setValueOrNull(privat_kontakt, "mobil", this.phoneMobilePrivate);
		
		setValueOrNull(privat_anschrift, "strasse", this.street);
		setValueOrNull(privat_anschrift, "plz", this.zip);
		setValueOrNull(privat_anschrift, "ort", this.city);
		
		notifications.put("systemmeldungen", this.notificationSystem);
		notifications.put("ford-lds", this.notificationFordLds);
		notifications.put("ford-ows", this.notificationFordOws);
		data.put("benachrichtigungen", notifications);
		
		// Login is written only when both the short name and the password are non-empty. Otherwise
		// login becomes JSON null, and the admin flag and last login are dropped with it.
		if (this.loginUserShort == null || this.loginPassword == null 
				|| "".equals(this.loginUserShort) || "".equals(this.loginPassword)) {
			
			data.put("login", JSONObject.NULL);
			
		} else {
			
			login.put("kuerzel", this.loginUserShort);
			login.put("passwort", this.loginPassword);
			login.put("admin", this.loginIsAdmin);
			// A null lastLogin passes null to put, which in org.json removes the key rather than
			// storing JSON null.
			login.put("letzter-login", (this.lastLogin != null ? EmployeeDto.formatTimestamp(this.lastLogin) : null));
			data.put("login", login);
		}
		
		einsatz_auftragsannehmer.put("aktiviert", this.fieldOrderAcceptorActive);
		einsatz_verkauefer.put("aktiviert", this.fieldSalesActive);
		einsatz_monteur.put("aktiviert", this.fieldMechanicActive);
		
		// Stored inverted, matching the negation on parse.
		data.put("geloescht", !this.valid);
		
		// Both timestamps are formatted without a null check; parseEmployee always sets createTime
		// and changeTime, so objects it returns can be serialized directly.
		data.put("erstellt", EmployeeDto.formatTimestamp(this.createTime));
		data.put("erstellt-durch", this.createBy);
		data.put("geaendert", EmployeeDto.formatTimestamp(this.changeTime));
		data.put("geaendert-durch", this.changeBy);
		
		return data;
	}
}
