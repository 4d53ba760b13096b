package de.bravania.share;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

import de.renvofen.commons.FormatException;

/**
 * Hilfsfunktionen des Clients; ergänzt {@link de.renvofen.commons.Utils}
 */
public class Utils extends de.renvofen.commons.Utils {

	private static final Logger logger = Logger.getLogger(Utils.class);

	public static final SimpleDateFormat df_simpleTime = new SimpleDateFormat("HH:mm");
	public static final SimpleDateFormat df_fullTime = new SimpleDateFormat("HH:mm:ss");
	public static final SimpleDateFormat df_date_ddMM = new SimpleDateFormat("dd.MM.");
	public static final SimpleDateFormat df_fullDate = new SimpleDateFormat("dd.MM.yyyy");
	public static final SimpleDateFormat df_fullDateWithShortMonth = new SimpleDateFormat("dd. MMM yyyy");
	public static final SimpleDateFormat df_fullDateWithTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	public static final SimpleDateFormat df_yyyy_MM_dd = new SimpleDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat df_yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss");
	public static final SimpleDateFormat df_ddMMyyyyHHmmss = new SimpleDateFormat("ddMMyyyyHHmmss");

	private static Timer timer;

	private static UserIdleDetector userIdleDetector;

	/**
	 * @return der gemeinsame Timer des Programms (Daemon-Thread)
	 */
	public static synchronized Timer getTimer() {
		if (timer == null)
			timer = new Timer("Utils-Timer", true);
		return timer;
	}

	/**
	 * @return der Roaming-Profilpfad (%APPDATA%), unter Linux $XDG_CONFIG_HOME bzw. ~/.config
	 * @throws UtilsException wenn der Pfad nicht ermittelt werden kann
	 */
	public static File GetAppdataPath() throws UtilsException {
		if (isWindowsOS())
			return requireEnvPath("APPDATA");
		return xdgPath("XDG_CONFIG_HOME", ".config");
	}

	/**
	 * @return der lokale Profilpfad (%LOCALAPPDATA%), unter Linux $XDG_DATA_HOME bzw. ~/.local/share
	 * @throws UtilsException wenn der Pfad nicht ermittelt werden kann
	 */
	public static File GetLocalAppdataPath() throws UtilsException {
		if (isWindowsOS())
			return requireEnvPath("LOCALAPPDATA");
		return xdgPath("XDG_DATA_HOME", ".local" + File.separatorChar + "share");
	}

	private static File requireEnvPath(String name) throws UtilsException {
		String value = System.getenv(name);
		if (value == null || "".equals(value))
			throw new UtilsException("Umgebungsvariable " + name + " nicht gesetzt!");
		return new File(value);
	}

	private static File xdgPath(String name, String homeRelative) throws UtilsException {
		String value = System.getenv(name);
		if (value != null && !"".equals(value))
			return new File(value);
		String home = System.getProperty("user.home");
		if (home == null || "".equals(home))
			throw new UtilsException("Das Benutzerverzeichnis ist nicht bekannt");
		return new File(home, homeRelative);
	}

	/**
	 * Prüft die Umgebungsvariablen, die der Client braucht (APPDATA unter Windows, TMP bzw. HOME)
	 */
	public static void checkENV() throws IOException {
		if (isWindowsOS()) {
			String appdata = System.getenv("APPDATA");
			if (appdata == null || "".equals(appdata))
				throw new IOException("Umgebungsvariable APPDATA nicht gesetzt!");
			if (!new File(appdata).exists())
				throw new IOException("Der APPDATA-Pfad (" + appdata + ") existiert nicht");
		}
		String tmp = isWindowsOS() ? System.getenv("TMP") : System.getenv("HOME");
		if (tmp == null || "".equals(tmp))
			throw new IOException("Umgebungsvariable TMP nicht gesetzt!");
		File tmpFile = new File(tmp);
		if (!tmpFile.exists()) {
			logger.warn("Der mit %TMP% angegebene Pfad existiert nicht. Versuch diesen anzulegen: " + tmp);
			if (!tmpFile.mkdirs())
				throw new IOException("Der TMP-Pfad (" + tmp + ") existierte nicht und konnte nicht erstellt werden!");
		} else if (!tmpFile.canWrite()) {
			throw new IOException("Der TMP-Pfad (" + tmp + ") ist nicht beschreibbar!");
		}
	}

	/**
	 * Konfiguriert log4j für das Paket de.bravania mit einem RollingFileAppender, der an die Logdatei anhängt
	 */
	public static void configureLogger(File logFile, Level logLevel) {
		Logger rootLogger = Logger.getLogger("de.bravania");
		RollingFileAppender appender = (RollingFileAppender) rootLogger.getAppender("standardRollingFileAppender");
		boolean created = appender == null;
		if (created) {
			appender = new RollingFileAppender();
			appender.setName("standardRollingFileAppender");
		}
		appender.setFile(logFile.getAbsolutePath());
		appender.setLayout(new PatternLayout("%d [%t] %-5p %c %X - %m%n"));
		appender.setAppend(true);
		appender.setMaxBackupIndex(5);
		appender.setMaxFileSize("5MB");
		appender.activateOptions();
		if (created)
			rootLogger.addAppender(appender);
		rootLogger.setLevel(logLevel);
		logger.info(created ? "Logger gestartet" : "Logger rekonfiguriert");

		Logger.getLogger("org.apache.http").setLevel(Level.INFO);
		if (logLevel == Level.TRACE || logLevel == Level.ALL)
			Logger.getLogger("de.pridanex.api.comm").setLevel(Level.DEBUG);
		else
			Logger.getLogger("de.pridanex.api.comm").setLevel(logLevel);
	}

	/**
	 * @return die Build-Nummer aus einer version.dat (ein int, wie im Installer unter res/version.dat)
	 */
	public static int getBuildFromVersionFile(File versionFile) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(versionFile))) {
			return in.readInt();
		}
	}

	/**
	 * Der Tagesschlüssel des Superadmins (Benutzer %31): die ersten 8 Zeichen des SHA-1 über das Datum (yyyyMMdd)
	 * @param today true: Schlüssel des heutigen Tages, false: des Vortages
	 */
	public static String getSuperAdminKey(boolean today) {
		LocalDate date = today ? LocalDate.now() : LocalDate.now().minusDays(1);
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] hash = digest.digest(date.format(DateTimeFormatter.BASIC_ISO_DATE).getBytes(StandardCharsets.US_ASCII));
			return Hex.encodeHexString(hash).substring(0, 8).toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Entschlüsselt ein mit Base64 abgelegtes Kennwort (z.B. login.last.password)
	 * @return das Klartext-Kennwort oder null
	 */
	public static String basicDecrypt(String encrypted) {
		if (encrypted == null || "".equals(encrypted))
			return encrypted;
		return new String(decodeBase64(encrypted.getBytes(StandardCharsets.ISO_8859_1)), StandardCharsets.UTF_8);
	}

	/**
	 * Prüft das Format einer Fahrzeug-Identifizierungsnummer: 17 Zeichen, Ziffern und Großbuchstaben ohne I, O und Q
	 * @throws FormatException wenn die VIN kein gültiges Format hat
	 */
	public static void checkVinFormat(String vin) throws FormatException {
		if (vin == null)
			throw new FormatException("Es wurde keine VIN angegeben");
		if (vin.length() != 17)
			throw new FormatException("Die VIN muss 17 Zeichen lang sein, hat aber " + vin.length());
		if (!vin.matches("[A-HJ-NPR-Z0-9]{17}"))
			throw new FormatException("Die VIN darf nur Ziffern und Großbuchstaben außer I, O und Q enthalten");
	}

	/**
	 * @return Dateiname aus Zeitstempel und Namensteilen, z.B. 20240131-235959-a-b
	 */
	public static String createDebugFilename(LocalDateTime time, String... names) {
		StringBuilder buf = new StringBuilder(time.format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
		if (names != null)
			for (String name : names)
				buf.append('-').append(name.replaceAll("[\\\\/:*?\"<>|\\s]", "_"));
		return buf.toString();
	}

	/**
	 * @return die Farbe als HTML/CSS-Wert, z.B. #ff8000
	 */
	public static String getRGBHex(Color c) {
		return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}

	/**
	 * @return z.B. "heute, 14:05 Uhr", "gestern, 09:30 Uhr" oder "31.01.2024, 14:05 Uhr"
	 */
	public static String getSpeakingDateTime(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		Calendar now = Calendar.getInstance();
		String day;
		if (sameDay(cal, now)) {
			day = "heute";
		} else {
			now.add(Calendar.DAY_OF_MONTH, -1);
			day = sameDay(cal, now) ? "gestern" : new SimpleDateFormat("dd.MM.yyyy").format(date);
		}
		return day + ", " + new SimpleDateFormat("HH:mm").format(date) + " Uhr";
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Spielt einen Klang aus den Ressourcen ab, ohne zu warten; Fehler (z.B. ohne Audiogerät) werden nur protokolliert
	 */
	public static void playInternalSound(final String resource) {
		Thread t = new Thread("Sound " + resource) {
			@Override
			public void run() {
				try (InputStream is = getResourceAsStream(resource)) {
					if (is == null) {
						logger.warn("Klang nicht gefunden: " + resource);
						return;
					}
					AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(is));
					final Clip clip = AudioSystem.getClip();
					clip.addLineListener(e -> {
						if (e.getType() == LineEvent.Type.STOP)
							clip.close();
					});
					clip.open(audio);
					clip.start();
				} catch (Exception | LinkageError e) {
					logger.debug("Klang " + resource + " konnte nicht abgespielt werden: " + e.getLocalizedMessage());
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Meldet einen Listener für die Untätigkeit des Benutzers an (eine erneute Anmeldung ersetzt die Zeiten)
	 * @param idleAfterSeconds Sekunden ohne Eingabe bis {@link IdleState#IDLE} (0: nie)
	 * @param awayAfterSeconds Sekunden ohne Eingabe bis {@link IdleState#AWAY} (0: nie)
	 */
	public static synchronized void addUserIdleListener(UserIdleListener listener, int idleAfterSeconds,
			int awayAfterSeconds) {
		if (userIdleDetector == null) {
			userIdleDetector = new UserIdleDetector();
			getTimer().schedule(userIdleDetector, UserIdleDetector.CHECK_INTERVAL, UserIdleDetector.CHECK_INTERVAL);
		}
		userIdleDetector.add(listener, idleAfterSeconds, awayAfterSeconds);
	}

	public static synchronized void removeUserIdleListener(UserIdleListener listener) {
		if (userIdleDetector != null)
			userIdleDetector.remove(listener);
	}
}
