package de.renvofen.commons;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Werkzeug um einfach vorgang in der Registry durchzuführen.<br>
 * Die Zugriffe erfolgen über das REG-Tool von Windows.
 */
public class WindowsRegistryTool {

	/**
	 * The constant names are passed verbatim as the root of the path given to reg, so renaming one
	 * changes the command line.
	 */
	public enum RootKey {
		/** Der LocalMachine Schlüssel */
		HKLM,
		/** Der CurrentUser Schlüssel */
		HKCU,
		/** Der ClassRoot Schlüssel */
		HKCR,
		/** Der User Schlüssel */
		HKU,
		/** Der CurrentConfig Schlüssel */
		HKCC;
	}

	/**
	 * The constant names serve both as the /t argument and as the type column expected in the
	 * query output, so they must match reg's type names exactly.
	 */
	public enum DataType {
		/** Ein String Wert */
		REG_SZ,
		/** Ein String mit Trennzeichen "\0" */
		REG_MULTI_SZ,
		/** Ein Expand String mit Windows Umgebungsvariablen */
		REG_EXPAND_SZ,
		/** Ein DWORD-Wert als Hex String "0x000000FF" */
		REG_DWORD,
		/** Ein DWORD_64-Wert als Hex String */
		REG_QWORD,
		/** Ein binärer Wert als HEX-String */
		REG_BINARY
	}

	// #####################################################################
	// Allgemeines Registry Zugriff

	/**
	 * Führt den Aufruf auf die Registry durch und gibt den Text zurück
	 * 
	 * @param process Der Aufruf auf den reg.exe
	 * @return ExitCode und Rückgabe String
	 * @throws InterruptedException
	 * @throws IOException
	 */
	private static Result getResultOfProcess(Process process) throws InterruptedException, IOException {
		Result result = new Result();

		BufferedReader inputStreamReader = null;
		BufferedReader errorStreamReader = null;

		// Output is decoded as IBM850. The prefix check on the German message in searchRegistry
		// depends on this decoding.
		errorStreamReader = new BufferedReader(new InputStreamReader(process.getErrorStream(), "IBM850"));
		inputStreamReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "IBM850"));

		StringBuilder builder = new StringBuilder();
		String line = null;
		// stdout is read to its end before stderr, so the result string holds the normal output
		// first, followed by any error text.
		while ((line = inputStreamReader.readLine()) != null) {
			builder.append(line);
			builder.append(System.getProperty("line.separator"));
		}
		while ((line = errorStreamReader.readLine()) != null) {
			builder.append(line);
			builder.append(System.getProperty("line.separator"));
		}
		// Erst nach dem Lesen der Ausgabe warten, sonst blockiert der Prozess bei großer Ausgabe
		int exitCode = process.waitFor();
		result.setExitCode(exitCode);
		// The trim removes the trailing separator and any surrounding blank lines, so callers can
		// test prefixes and match directly.
		result.setReturnString(builder.toString().trim());
		return result;
	}

	// #####################################################################
	// Befehle

	/**
	 * @see #queryRegSZ(RootKey, String, String, boolean)
	 */
	public static String queryRegSZ(RootKey root, String regPath, String regKey) throws IOException {
		return queryRegSZ(root, regPath, regKey, false);
	}

	/**
	 * Die angegebene Statement in der Registry <code>regPath</code> nach dem
	 * String (REG_SZ) Wert abfragen<br>
	 * 
	 * @param root Der Schlüssel in der Registry
	 * @param regPath Der Pfad zum Schlüssel
	 * @param regKey Der Name des Schlüssels
	 * @param wow6432 Wenn dieser Wert auf TRUE gesetzt wird, dann die 32-Bit Version der Registry Abfragen.
	 * @return Den String-Wert
	 * @throws IOException Wenn auf nicht Windows OS oder der Wert nicht gefunden wurde
	 */
	public static String queryRegSZ(RootKey root, String regPath, String regKey, boolean wow6432) throws IOException {
		return queryRegistry(root, regPath, regKey, DataType.REG_SZ, wow6432);
	}

	/**
	 * @see #writeRegSZ(RootKey, String, String, String, boolean)
	 */
	public static void writeRegSZ(RootKey root, String regPath, String regKey, String value) throws IOException {
		// This uses the default view of the JVM's own bitness, with no switch towards the 32-bit
		// view.
		writeRegSZ(root, regPath, regKey, value, false);
	}

	/**
	 * Schreibt den String-Wert in die Registry an
	 * <code>root</code>\<code>regPath</code>\<code>regKey</code>.
	 * 
	 * @param root Der Schlüssel in der Registry
	 * @param regPath Der Pfad zum Schlüssel
	 * @param regKey Der Name des Schlüssels
	 * @param value Der String, der in die Registry geschrieben werden soll
	 * @param wow6432 Wenn dieser Wert auf TRUE gesetzt wird, dann die 32-Bit Version der Registry Abfragen.
	 * @throws IOException Wenn auf nicht Windows OS
	 */
	public static void writeRegSZ(RootKey root, String regPath, String regKey, String value, boolean wow6432)
			throws IOException {
		addRegistry(root, regPath, regKey, DataType.REG_SZ, value, wow6432);
	}

	public static void writeDWORD(RootKey root, String regPath, String regKey, int value) throws IOException {
		writeDWORD(root, regPath, regKey, value, false);
	}

	public static void writeDWORD(RootKey root, String regPath, String regKey, int value, boolean wow6432)
			throws IOException {
		// The value is passed as a decimal string, so negative ints keep their minus sign.
		// Example: -1 is sent as "-1".
		addRegistry(root, regPath, regKey, DataType.REG_DWORD, "" + value, wow6432);
	}

	/**
	 * @see #queryRegMultiSZ(RootKey, String, String, boolean)
	 */
	public static String queryRegMultiSZ(RootKey root, String regPath, String regKey) throws IOException {
		return queryRegMultiSZ(root, regPath, regKey, false);
	}

	/**
	 * Lest den Multi-String-Wert (REG_MULTI_SZ) aus der Registry aus.<br>
	 * Mehrere Strings in einem Wert, getrennt durch "\0".
	 * 
	 * @param root Der Schlüssel in der Registry
	 * @param regPath Der Pfad zum Schlüssel
	 * @param regKey Der Name des Schlüssels
	 * @param wow6432 Wenn dieser Wert auf TRUE gesetzt wird, dann die 32-Bit Version der Registry Abfragen.
	 * @return Die Strings, getrennt durch Zeilenumbrüche
	 * @throws IOException Wenn auf nicht Windows OS oder der Wert nicht gefunden wurde
	 */
	public static String queryRegMultiSZ(RootKey root, String regPath, String regKey, boolean wow6432)
			throws IOException {
		String multiSZ = queryRegistry(root, regPath, regKey, DataType.REG_MULTI_SZ, wow6432);
		// reg shows the separators as the two characters backslash and zero, not as NUL. Example:
		// "a\0b" becomes "a" and "b" on separate lines.
		return multiSZ.replace("\\0", "\n");
	}

	/**
	 * @see #queryRegBinary(RootKey, String, String, boolean)
	 */
	public static byte[] queryRegBinary(RootKey root, String regPath, String regKey) throws IOException {
		return queryRegBinary(root, regPath, regKey, false);
	}

	public static byte[] queryRegBinary(RootKey root, String regPath, String regKey, boolean wow6432) throws IOException {
		String hexString = queryRegistry(root, regPath, regKey, DataType.REG_BINARY, wow6432);
		// The hex text exactly as printed by reg, without a prefix, is passed on for conversion.
		return Utils.hexToBytes(hexString);
	}

	/**
	 * @see #queryRegDWORD(RootKey, String, String, boolean)
	 */
	public static int queryRegDWORD(RootKey root, String regPath, String regKey) throws IOException {
		return queryRegDWORD(root, regPath, regKey, false);
	}

	/**
	 * Lest einen Wert (REG_DWORD) und gibt den als Integer Wert zurück.<br>
	 * Registry Schlüssel, die oft als DWORD Typ angelegt werden.
	 * 
	 * @param root Der Schlüssel in der Registry
	 * @param regPath Der Pfad zum Schlüssel
	 * @param regKey Der Name des Schlüssels
	 * @param wow6432 Wenn dieser Wert auf TRUE gesetzt wird, dann die 32-Bit Version der Registry Abfragen.
	 * @return Den Wert als Integer
	 * @throws IOException Wenn auf nicht Windows OS, der Wert nicht gefunden wurde oder kein DWORD ist
	 */
	public static int queryRegDWORD(RootKey root, String regPath, String regKey, boolean wow6432) throws IOException {
		String dwordValue = queryRegistry(root, regPath, regKey, DataType.REG_DWORD, wow6432).toUpperCase();
		// reg prints DWORDs as "0x..." in lower case, which toUpperCase turns into "0X...".
		// Anything else, including an empty value, is reported as an IOException.
		if (Pattern.matches("0X[0-9A-F]+", dwordValue)) {
			// ist ein Hex String
			dwordValue = dwordValue.substring(2);
			// Unsigned parsing keeps values above Integer.MAX_VALUE. Example: 0xFFFFFFFF returns
			// -1, and 0x000000FF returns 255.
			return Integer.parseUnsignedInt(dwordValue, 16);
		} else {
			throw new IOException("Die Rückgabe entsprech keinem DWORD: " + dwordValue);
		}
	}

	/**
	 * @see #existsRegPath(RootKey, String, boolean)
	 */
	public static boolean existsRegPath(RootKey root, String regPath) throws IOException {
		return existsRegPath(root, regPath, false);
	}

	/**
	 * Prüft, ob der Schlüssel in diesen Tree vorhanden ist.
	 * 
	 * @param root Der Schlüssel in der Registry
	 * @param regPath Der Pfad zum Schlüssel
	 * @param wow6432 Wenn dieser Wert auf TRUE gesetzt wird, dann die 32-Bit Version der Registry Abfragen.
	 * @return TRUE, wenn der Pfad vorhanden ist
	 * @throws IOException Wenn auf nicht Windows OS
	 */
	public static boolean existsRegPath(RootKey root, String regPath, boolean wow6432) throws IOException {
		if (!Utils.isWindowsOS()) {
			throw new IOException("Kein Windows OS");
		}
		ProcessBuilder pb = null;

		String[] command = null;
		boolean host64 = false;
		boolean java64 = false;
		String arch = System.getProperty("os.arch");
		// Example: "amd64" counts as a 64-bit JVM, and "x86" does not.
		java64 = arch.contains("64");
		if (java64) {
			// Wenn die JVM 64 Bit ist, dann ist der Host auf jeden Fall auch für 64 Bit
			// ausgelegt
			host64 = true;
		} else {
			// In diesem Fall kann es sein, dass man eine 32Bit JVM auf einem 64Bit Host
			// verwendet. Dann ist nun die Frage wegen der Registry Zugriffe
			host64 = System.getenv("PROCESSOR_ARCHITEW6432") != null;
		}

		String regSwitch = null;
		// A switch is only needed when the requested view differs from the JVM's own bitness. A
		// 64-bit JVM with wow6432 or a 32-bit JVM without it each get a switch. On a 32-bit host
		// no switch is ever added.
		if (host64 && java64 && wow6432) {
			regSwitch = "/reg:32";
		} else if (host64 && !java64 && !wow6432) {
			regSwitch = "/reg:64";
		}
		// Beide Fälle kann ich ignorieren, daher setze ich dann den String auf <code>null</code>

		try {
			// Example: HKLM and "Software\\X" give "HKLM\\Software\\X".
			String regPathFull = root + "\\" + regPath;
			if (regSwitch == null) {
				command = new String[] { "reg", "query", regPathFull };
			} else {
				command = new String[] { "reg", "query", regPathFull, regSwitch };
			}
			pb = new ProcessBuilder(command);

			Process process = pb.start();
			Result result = getResultOfProcess(process);

			// Any failure counts as "not present", not only a missing key. Only the non-Windows
			// case throws.
			if (result.getExitCode() != 0) {
				// Fehler erkannt
				return false;
			}

			return true;
		} catch (InterruptedException e) {
			// Interruption while waiting for reg is wrapped so that callers only need to handle
			// IOException.
			throw new IOException(e);
		}
	}

	/**
	 * @see #existsRegKey(RootKey, String, String, boolean)
	 */
	public static boolean existsRegKey(RootKey root, String regPath, String regKey) throws IOException {
		return existsRegKey(root, regPath, regKey, false);
	}

	/**
	 * Prüft, ob der Schlüssel in diesen Tree vorhanden ist.
	 * 
	 * @param root Der Schlüssel in der Registry
	 * @param regPath Der Pfad zum Schlüssel
	 * @param regKey Der Name des Schlüssels
	 * @param wow6432 Wenn dieser Wert auf TRUE gesetzt wird, dann die 32-Bit Version der Registry Abfragen.
	 * @return TRUE, wenn der Schlüssel vorhanden ist
	 * @throws IOException Wenn auf nicht Windows OS
	 */
	public static boolean existsRegKey(RootKey root, String regPath, String regKey, boolean wow6432) throws IOException {
		if (!Utils.isWindowsOS()) {
			throw new IOException("Kein Windows OS");
		}
		ProcessBuilder pb = null;

		String[] command = null;
		boolean host64 = false;
		boolean java64 = false;
		String arch = System.getProperty("os.arch");
		java64 = arch.contains("64");
		if (java64) {
			// Wenn die JVM 64 Bit ist, dann ist der Host auf jeden Fall auch für 64 Bit
			// ausgelegt
			host64 = true;
		} else {
			// In diesem Fall kann es sein, dass man eine 32Bit JVM auf einem 64Bit Host
			// verwendet. Dann ist nun die Frage wegen der Registry Zugriffe
			host64 = System.getenv("PROCESSOR_ARCHITEW6432") != null;
		}

		String regSwitch = null;
		if (host64 && java64 && wow6432) {
			regSwitch = "/reg:32";
		} else if (host64 && !java64 && !wow6432) {
			regSwitch = "/reg:64";
		}
		// Beide Fälle kann ich ignorieren, daher setze ich dann den String auf <code>null</code>

		try {
			String regPathFull = root + "\\" + regPath;
			if (regSwitch == null) {
				command = new String[] { "reg", "query", regPathFull, "/v", regKey };
			} else {
				command = new String[] { "reg", "query", regPathFull, "/v", regKey, regSwitch };
			}
			pb = new ProcessBuilder(command);

			Process process = pb.start();
			Result result = getResultOfProcess(process);

			// As with the path check, every nonzero exit, whatever its cause, is reported as
			// false.
			if (result.getExitCode() != 0) {
				// Fehler erkannt
				return false;
			}

			return true;
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/**
	 * @see #searchRegistry(RootKey, String, String, boolean)
	 */
	public static String searchRegistry(RootKey root, String regPath, String searchString) throws IOException {
		return searchRegistry(root, regPath, searchString, false);
	}

	/**
	 * Der Test <code>searchString</code> in der Registry suchen
	 * 
	 * @param root Der Schlüssel in der Registry
	 * @param regPath Der Pfad zum Schlüssel
	 * @param searchString Die Zeichenkette, nach der gesucht werden soll
	 * @param wow6432 Wenn dieser Wert auf TRUE gesetzt wird, dann die 32-Bit Version der Registry Abfragen.
	 * @return Die Ausgabe des REG-Tools
	 * @throws IOException Wenn auf nicht Windows OS oder die Suche fehlschlägt
	 */
	public static String searchRegistry(RootKey root, String regPath, String searchString, boolean wow6432)
			throws IOException {
		if (!Utils.isWindowsOS()) {
			throw new IOException("Kein Windows OS");
		}
		ProcessBuilder pb = null;
		String[] command = null;
		boolean host64 = false;
		boolean java64 = false;
		String arch = System.getProperty("os.arch");
		java64 = arch.contains("64");
		if (java64) {
			// Wenn die JVM 64 Bit ist, dann ist der Host auf jeden Fall auch für 64 Bit
			// ausgelegt
			host64 = true;
		} else {
			// In diesem Fall kann es sein, dass man eine 32Bit JVM auf einem 64Bit Host
			// verwendet. Dann ist nun die Frage wegen der Registry Zugriffe
			host64 = System.getenv("PROCESSOR_ARCHITEW6432") != null;
		}

		String regSwitch = null;
		if (host64 && java64 && wow6432) {
			regSwitch = "/reg:32";
		} else if (host64 && !java64 && !wow6432) {
			regSwitch = "/reg:64";
		}
		// Beide Fälle kann ich ignorieren, daher setze ich dann den String auf <code>null</code>

		try {
			String regPathFull = root + "\\" + regPath;
			if (regSwitch == null) {
				// /s searches all subkeys, /d matches only value data, and /f gives the search
				// text.
				command = new String[] { "reg", "query", regPathFull, "/s", "/d", "/f", searchString };
			} else {
				command = new String[] { "reg", "query", regPathFull, "/s", "/d", "/f", searchString, regSwitch };
			}
			pb = new ProcessBuilder(command);

			Process process = pb.start();
			Result result = getResultOfProcess(process);

			// Exit code 0 means at least one hit. The full listing is returned, as it is for the
			// no-hit case.
			if (result.getExitCode() == 0) {
				// Alles OK
			} else if (result.getReturnString().startsWith("Suchvorgang abgeschlossen")) {
				// Suche ohne Treffer beendet
				return result.getReturnString();
			} else {
				// Other failures, such as an unknown path, carry reg's combined output as the
				// message.
				throw new IOException(result.getReturnString());
			}
			return result.getReturnString();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	// #####################################################################
	// Höhere Funktionen

	/**
	 * @see #importRegistry(Path, boolean)
	 */
	public static void importRegistry(Path file) throws IOException {
		importRegistry(file, false);
	}

	/**
	 * Fügt in die Registry alle Werte ein.
	 * 
	 * @param file Eine Datei mit den Registry Einträgen
	 * @param wow6432 Wenn dieser Wert auf TRUE gesetzt wird, dann die 32-Bit Version der Registry Abfragen.
	 * @throws IOException Wenn auf nicht Windows OS oder die Rückgabe nicht 0 Exitcode hat.
	 */
	public static void importRegistry(Path file, boolean wow6432) throws IOException {
		if (!Utils.isWindowsOS()) {
			throw new IOException("Kein Windows OS");
		}
		ProcessBuilder pb = null;
		String[] command = null;
		boolean host64 = false;
		boolean java64 = false;
		String arch = System.getProperty("os.arch");
		java64 = arch.contains("64");
		if (java64) {
			// Wenn die JVM 64 Bit ist, dann ist der Host auf jeden Fall auch für 64 Bit
			// ausgelegt
			host64 = true;
		} else {
			// In diesem Fall kann es sein, dass man eine 32Bit JVM auf einem 64Bit Host
			// verwendet. Dann ist nun die Frage wegen der Registry Zugriffe
			host64 = System.getenv("PROCESSOR_ARCHITEW6432") != null;
		}

		String regSwitch = null;
		if (host64 && java64 && wow6432) {
			regSwitch = "/reg:32";
		} else if (host64 && !java64 && !wow6432) {
			regSwitch = "/reg:64";
		}
		// Beide Fälle kann ich ignorieren, daher setze ich dann den String auf <code>null</code>

		try {
			if (regSwitch == null) {
				// The absolute path makes the argument independent of the child process's working
				// directory.
				command = new String[] { "reg", "import", file.toAbsolutePath().toString() };
			} else {
				command = new String[] { "reg", "import", file.toAbsolutePath().toString(), regSwitch };
			}
			pb = new ProcessBuilder(command);

			Process process = pb.start();
			Result result = getResultOfProcess(process);

			// The output of reg is appended so the caller sees why the import failed.
			if (result.getExitCode() != 0) {
				// Fehler erkannt
				throw new IOException("Fehler beim schreiben in die Registry: " + result.getReturnString());
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Lest einen Wert aus der Registry.
	 * 
	 * @param root Der Schlüssel in der Registry
	 * @param regPath Der Pfad zum Schlüssel
	 * @param regKey Der Name des Schlüssels
	 * @param dataType Der Wert Typ
	 * @param wow6432 Wenn dieser Wert auf TRUE gesetzt wird, dann die 32-Bit Version der Registry Abfragen.
	 * @return Der String Wert im Registrykey
	 * @throws IOException Wenn auf nicht Windows OS oder die Rückgabe nicht 0 Exitcode hat.
	 */
	private static String queryRegistry(RootKey root, String regPath, String regKey, DataType dataType, boolean wow6432)
			throws IOException {
		if (!Utils.isWindowsOS()) {
			throw new IOException("Kein Windows OS");
		}
		ProcessBuilder pb = null;

		String[] command = null;
		boolean host64 = false;
		boolean java64 = false;
		String arch = System.getProperty("os.arch");
		java64 = arch.contains("64");
		if (java64) {
			// Wenn die JVM 64 Bit ist, dann ist der Host auf jeden Fall auch für 64 Bit
			// ausgelegt
			host64 = true;
		} else {
			// In diesem Fall kann es sein, dass man eine 32Bit JVM auf einem 64Bit Host
			// verwendet. Dann ist nun die Frage wegen der Registry Zugriffe
			host64 = System.getenv("PROCESSOR_ARCHITEW6432") != null;
		}

		String regSwitch = null;
		if (host64 && java64 && wow6432) {
			regSwitch = "/reg:32";
		} else if (host64 && !java64 && !wow6432) {
			regSwitch = "/reg:64";
		}
		// Beide Fälle kann ich ignorieren, daher setze ich dann den String auf <code>null</code>

		try {
			String regPathFull = root + "\\" + regPath;
			if (regSwitch == null) {
				command = new String[] { "reg", "query", regPathFull, "/v", regKey, "/t", dataType.toString() };
			} else {
				command = new String[] { "reg", "query", regPathFull, "/v", regKey, "/t", dataType.toString(),
						regSwitch };
			}
			pb = new ProcessBuilder(command);

			Process process = pb.start();
			Result result = getResultOfProcess(process);

			// A missing path, a missing value and a value of a different type all end up here,
			// because /t filters by type.
			if (result.getExitCode() != 0) {
				// Fehler erkannt
				throw new IOException("Der angegebene Schlüssel wurde nicht gefunden");
			}

			// Den Wert hinter dem Schlüsselnamen und dem Datentyp auslesen
			Pattern p = Pattern.compile(".*" + Pattern.quote(regKey) + "[ \\t]+" + dataType.toString()
					+ "[ \\t]+([^\\r\\n]*).*", Pattern.DOTALL);
			Matcher m = p.matcher(result.getReturnString());
			if (!m.matches()) {
				throw new IOException("Falsches Format der Rückmeldung vom 'reg' Tool");
			} else {
				return m.group(1);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	private static void addRegistry(RootKey root, String regPath, String regKey, DataType dataType, String value,
			boolean wow6432) throws IOException {
		if (!Utils.isWindowsOS()) {
			throw new IOException("Kein Windows OS");
		}
		ProcessBuilder pb = null;

		String[] command = null;
		boolean host64 = false;
		boolean java64 = false;
		String arch = System.getProperty("os.arch");
		java64 = arch.contains("64");
		if (java64) {
			// Wenn die JVM 64 Bit ist, dann ist der Host auf jeden Fall auch für 64 Bit
			// ausgelegt
			host64 = true;
		} else {
			// In diesem Fall kann es sein, dass man eine 32Bit JVM auf einem 64Bit Host
			// verwendet. Dann ist nun die Frage wegen der Registry Zugriffe
			host64 = System.getenv("PROCESSOR_ARCHITEW6432") != null;
		}

		String regSwitch = null;
		if (host64 && java64 && wow6432) {
			regSwitch = "/reg:32";
		} else if (host64 && !java64 && !wow6432) {
			regSwitch = "/reg:64";
		}
		// Beide Fälle kann ich ignorieren, daher setze ich dann den String auf <code>null</code>

		try {
			String regPathFull = root + "\\" + regPath;
			if (regSwitch == null) {
				// /f overwrites an existing value without the confirmation prompt that reg would
				// otherwise wait for on stdin.
				command = new String[] { "reg", "add", regPathFull, "/v", regKey, "/t", dataType.toString(), "/d",
						value, "/f" };
			} else {
				command = new String[] { "reg", "add", regPathFull, "/v", regKey, "/t", dataType.toString(), "/d",
						value, "/f", regSwitch };
			}
			pb = new ProcessBuilder(command);

			Process process = pb.start();
			Result result = getResultOfProcess(process);

			// Any nonzero exit aborts with reg's combined output in the message.
			if (result.getExitCode() != 0) {
				// Fehler erkannt
				throw new IOException("Fehler beim schreiben in die Registry: " + result.getReturnString());
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Ergebnisklasse zum packen der Rückgabe vom reg.exe Aufruf
	 */
	private static class Result {
		/**
		 * This holds one reg call: its exit code and the trimmed combined stdout and stderr text.
		 */
		private int exitCode;
		private String returnString;

		public int getExitCode() {
			return exitCode;
		}

		public void setExitCode(int exitCode) {
			this.exitCode = exitCode;
		}

		public String getReturnString() {
			return returnString;
		}

		public void setReturnString(String returnString) {
			this.returnString = returnString;
		}

	}

}
