package de.renvofen.commons;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

/**
 * Datums-Hilfsfunktionen und gemeinsame Formate (java.time)
 */
public class DateUtils {

	public static final DateTimeFormatter dateTimeFormatter_HH_mm_ss = DateTimeFormatter.ofPattern("HH:mm:ss");
	public static final DateTimeFormatter dateTimeFormatter_yyyyMMddHHmmss = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	public static final DateTimeFormatter dateTimeFormatter_DefaultFullDateWithTime =
			DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss", Locale.GERMANY);
	public static final DateTimeFormatter dateTimeFormatter_DefaultFullDateWithTimeAndMS =
			DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss.SSS", Locale.GERMANY);
	/** Datum und Uhrzeit in der Schreibweise, die z.B. PostgreSQL in SQL-Texten versteht */
	public static final DateTimeFormatter dateTimeFormatter_DefaultFullDateWithTime_English =
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

	/**
	 * @return das Datum in der Zeitzone des Systems, null bei null
	 */
	public static Date asDate(LocalDateTime localDateTime) {
		if (localDateTime == null)
			return null;
		return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * @return der Zeitpunkt (auch java.sql.Timestamp) in der Zeitzone des Systems, null bei null
	 */
	public static LocalDateTime asLocalDateTime(Date date) {
		if (date == null)
			return null;
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
	}

	/**
	 * @param zoneId z.B. "Europe/Berlin"
	 */
	public static Instant toInstant(LocalDateTime localDateTime, String zoneId) {
		return localDateTime.atZone(ZoneId.of(zoneId)).toInstant();
	}
}
