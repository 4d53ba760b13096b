/*
 * Static helpers with no shared mutable state: platform queries (operating system, architecture,
 * Java version, host and user names, a hashed host identifier), TLS socket setup, file, resource
 * and zip handling, hashing and hex/Base64 conversion, text formatting and padding, and two
 * character-by-character parsers for delimited lines and "--name value" strings. getOS feeds
 * isWindowsOS, isLinuxOS, getArch, getWindowsArch and tryGetUniqueHostID. Each overload family
 * (joinArray, toString, getResourceStringContent, readFileContentAsString, the write methods)
 * funnels into one full implementation. acceptAllSSLCertificates changes JVM-wide
 * HttpsURLConnection defaults, so its effect lasts beyond the call.
 */
package de.renvofen.commons;

import de.renvofen.commons.parameter.ParameterList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class Utils
{
  /**
   * Codes returned by getOS; 0 is the fallback for any system whose name starts with neither
   * "windows" nor "linux".
   */
  public static final int OS_LINUX = 1;
  public static final int OS_WINDOWS = 2;
  public static final int OS_UNKNOWN = 0;
  
  /**
   * Returned by getJavaVersion, which picks a constant only on an exact match of the specification
   * version and UNKNOWN otherwise.
   */
  public enum JavaVersion {UNKNOWN, VERSION_7, VERSION_8, VERSION_9, VERSION_10};
  
  public static final int ARCH_32 = 1;
  public static final int ARCH_64 = 2;
  /**
   * ARCH_UNKNOWN has the same value as ARCH_64, so a result of 2 from getArch or getWindowsArch
   * reads the same in both cases and callers cannot tell them apart by value.
   */
  public static final int ARCH_UNKNOWN = ARCH_64;
  
  /**
   * Holder filled by waitForProcessAndDeliverResult: the exit code, plus the trimmed text of
   * whichever output stream that method chose to read.
   */
  public static class ProcessResult
  {
    private int exitCode;
    private String returnString;
    public int getExitCode()
    {
      return exitCode;
    }
    public void setExitCode(int exitCode)
    {
      this.exitCode = exitCode;
    }
    public String getReturnString()
    {
      return returnString;
    }
    public void setReturnString(String returnString)
    {
      this.returnString = returnString;
    }
  }
  
  private static class BlindTrustManager implements X509TrustManager {
    public X509Certificate[] getAcceptedIssuers() { return null; }
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {/*Nix*/}
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {/*Nix*/ }
  }

  public static void acceptAllSSLCertificates()
    throws KeyManagementException, NoSuchAlgorithmException {
    TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
      public java.security.cert.X509Certificate[] getAcceptedIssuers() {
          return null;
      }
      public void checkClientTrusted(X509Certificate[] certs, String authType) {}
      public void checkServerTrusted(X509Certificate[] certs, String authType) {}
    }};

    SSLContext sc = SSLContext.getInstance("SSL");
    sc.init(null, trustAllCerts, new java.security.SecureRandom());
    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

    // Create all-trusting host name verifier
    HostnameVerifier allHostsValid = new HostnameVerifier() {
      public boolean verify(String hostname, javax.net.ssl.SSLSession session) {
        return true;
      }
    };
    HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
  }

  /**
   * With trustAll false the JVM's default SSL socket factory is returned; with true a fresh TLS
   * context is built around BlindTrustManager, and passing null for the random source lets the
   * provider pick its default.
   */
  public static SocketFactory getSSLSocketFactory(boolean trustAll)
      throws KeyManagementException, NoSuchAlgorithmException {
    if (trustAll) {
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(null, new TrustManager[] {new BlindTrustManager()}, null);
      return ctx.getSocketFactory();
    }
    return SSLSocketFactory.getDefault();
  }

  /**
   * null and "" are returned unchanged; only the first character is upper-cased, using the default
   * locale, and the rest is kept as given, e.g. "hello wORLD" becomes "Hello wORLD".
   */
  public static String toUpperCaseFirstLetter(String string)
  {
    if (string == null || string.length() == 0)
      return string;

    return string.substring(0, 1).toUpperCase() + string.substring(1);
  }

  /**
   * Gibt an, welches Betriebssystem verwendet wird<br/>
   * <code><br />
   * Utils.OS_LINUX<br />
   * Utils.OS_WINDOWS<br />
   * Utils.OS_UNKNOWN<br />
   * </code>
   * @return Gibt an, welches Betriebssystem verwendet wird
   */
  public static int getOS()
  {
    // The os.name property is matched case-insensitively by prefix, so "Windows 10" gives
    // OS_WINDOWS and "Linux" gives OS_LINUX, while any other name such as "Mac OS X" gives
    // OS_UNKNOWN.
    String os = System.getProperty("os.name");
    if (os.toLowerCase().startsWith("windows"))
      return OS_WINDOWS;
    if (os.toLowerCase().startsWith("linux"))
      return OS_LINUX;

    return OS_UNKNOWN;
  }

  /**
   * Gibt an, ob Windows betirebssystem verwendet wird
   * @return true, wenn das Betriebssystem Windows ist
   */
  public static boolean isWindowsOS()
  {
    return getOS() == OS_WINDOWS;
  }

  /**
   * Gibt an, ob Linux betirebssystem verwendet wird
   * @return true, wenn das Betriebssystem Linux ist
   */
  public static boolean isLinuxOS()
  {
    return getOS() == OS_LINUX;
  }

  /**
   * Ermittelt den Client-Hostnamen des lokalen Rechners<br/>
   * Der Hostname wird in Kleibuchstaben geliefert<br />
   * @return Client-Hostname in Kleinbuchstaben<br />
   * @throws UnknownHostException Fehler falls der Hostname nicht ermittelt werden konnte
   */
  public static String getLocalHostName()
  throws UnknownHostException
  {
    // The name is lower-cased so that comparisons by callers do not depend on how the resolver
    // spelled it.
    return InetAddress.getLocalHost().getHostName().toLowerCase();
  }

  /**
   * Ermittelt die lokale Host-Instanz des lokalen Rechners
   * @return Host-Instanz des lokalen Rechners
   * @throws UnknownHostException Fehler falls der Hostname nicht ermittelt werden konnte
   */
  public static InetAddress getLocalHost()
  throws UnknownHostException
  {
    return InetAddress.getLocalHost();
  }

  public static String getHostOrClientName()
  throws UnknownHostException
  {
    // The CLIENTNAME environment variable wins when it is set and non-empty, and its value is
    // returned as is, not lower-cased; otherwise the lower-cased local host name is used.
    String hostname = System.getenv("CLIENTNAME");
    if (hostname == null || "".equals(hostname))
      hostname = getLocalHostName();
    return hostname;
  }

  /**
   * Ermittelt den Nutzernamen des aktuell am System angemeldeten Nutzers<br />
   * @return Aktueller Nutzername<br />
   */
  public static String getLocalUserName()
  {
    // Lower-cased like getLocalHostName, so both can be compared without case handling.
    return System.getProperty("user.name").toLowerCase();
  }

  /**
   * Linear scan over the key set that returns the key exactly as stored, so the caller can pass it
   * to map.get; null when no key matches. If several keys differ only by case, the map's iteration
   * order decides which one is returned.
   */
  public static String findMapKeyIgnoreCase(String name, Map<String, String> map)
  {
    Set<String> keys = map.keySet();
    Iterator<String> i = keys.iterator();
    while(i.hasNext())
    {
      String key = i.next();
      if (key.equalsIgnoreCase(name))
        return key;
    }
    return null;
  }

  /**
   * Ermittelt die Plattform, auf der dieses Tool installiert ist
   * @return Wert der in der Gleichung angegeben wird:
   * <code><br />
   * - Utils.ARCH_32<br />
   * - Utils.ARCH_64<br />
   * - Utils.ARCH_UNKNOWN<br />
   * </code>
   */
  public static int getArch()
  {
    // The Linux and Windows branches apply the same rule: exactly "x86" gives ARCH_32, any value
    // containing "64" (such as "amd64" or "aarch64") gives ARCH_64, and anything else gives
    // ARCH_UNKNOWN. On any other system the os.arch value is not examined at all.
    String arch = System.getProperty("os.arch");
    switch (getOS())
    {
      case OS_LINUX : {
        if ("x86".equals(arch))
          return ARCH_32;
        else if (arch.contains("64"))
          return ARCH_64;
        else
        {
          return ARCH_UNKNOWN;
        }
      }
      case OS_WINDOWS : {
        if ("x86".equals(arch))
          return ARCH_32;
        else if (arch.contains("64"))
          return ARCH_64;
        else
        {
          return ARCH_UNKNOWN;
        }
      }
      default : return ARCH_UNKNOWN;
    }
  }

  /**
   * Blocks until the process ends and only then reads output. Only one stream is read: standard
   * error when the exit code is non-zero, standard output when it is zero.
   */
  public static ProcessResult waitForProcessAndDeliverResult(Process p)
  throws InterruptedException, IOException
  {
    ProcessResult result = new Utils.ProcessResult();
    int exitCode = p.waitFor();
    result.setExitCode(exitCode);
    BufferedReader reader = null;
    if (exitCode != 0)
      reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
    else
      reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
    StringBuilder builder = new StringBuilder();
    String line = null;
    while ( (line = reader.readLine()) != null) {
        builder.append(line);
        // Each line gets the platform separator, and the trim on the next line strips the trailing
        // one, so the result for "a" and "b" is "a" + separator + "b".
        builder.append(System.getProperty("line.separator"));
    }
    result.setReturnString(builder.toString().trim());
    return result;
  }

  public static int getWindowsArch()
  {
    // When the JVM itself reports a 64-bit data model, the decision is left to getArch. Otherwise
    // the answer comes only from which Program Files variables exist; their values are never read.
    if ("64".equals(System.getProperty("sun.arch.data.model")))
      return getArch();

    // The lookup goes through findMapKeyIgnoreCase because the spelling of environment variable
    // names can differ in case; a null key means that variable is not set.
    String programfiles_key = findMapKeyIgnoreCase("programfiles", System.getenv());
    String programfilesx86_key = findMapKeyIgnoreCase("programfiles(x86)", System.getenv());
    String programw6432_key = findMapKeyIgnoreCase("ProgramW6432", System.getenv());

    //Alle 3 Varianten sind auf allen Windows-Versionen gesetzt
    //ProgramFiles == C:\Programme (x86) bei Windows 64
    //ProgramFiles(x86) == C:\Programme (x86) bei Windows 64
    //ProgramW6432 == C:\Programme bei Windows 64

    //ProgramFiles == C:\Programme bei Windows 32
    //ProgramFiles(x86) == nicht gesetzt bei Widnows 32
    //ProgramW6432 == nicht gesetzt bei Windows 32

    if (programfiles_key == null)
    {
      //Unmöglich, Systemeigenschaft fehlt
      return ARCH_UNKNOWN;
    }

    // As written, both sub-branches give ARCH_UNKNOWN (value 2), and only a system that has
    // ProgramFiles but no ProgramFiles(x86) gives ARCH_32.
    if (programfilesx86_key != null)
    {
      if (programw6432_key == null)
      {
        //Windows 32
        return ARCH_UNKNOWN; //warum auch immer
      }
      //Windows 64
      return ARCH_UNKNOWN;
    }

    //Windows 32
    return ARCH_32;
  }

  /*
   * Löscht ein Verzeichnis rekursiv wieder<br />
   */
  public static void deleteDirectoryRecursive(File dir, boolean deleteRoot)
  {
    // Depth-first: the contents of each subdirectory are removed before the subdirectory itself,
    // because a directory can only be deleted once it is empty. Nested directories are always
    // removed (true is passed down); deleteRoot only decides whether dir itself goes, so false
    // empties it but keeps it.
    File[] files = dir.listFiles();
    for (File file : files)
    {
      if (file.isDirectory())
        deleteDirectoryRecursive(file, true);
      else
        file.delete();
    }
    if (deleteRoot)
      dir.delete();
  }

  /*
   * Entpacken eines Zip-Archivs
   */
  public static void extractArchive(File archive, File destDir)
  throws ZipException, IOException
  {
    ZipFile zipFile = null;
    // The target must end up as an existing directory: it is created with its parents, or, if
    // something already exists at that path, that thing must be a directory, otherwise an
    // IOException is thrown before the archive is opened.
    if (!destDir.exists())
    {
      if (!destDir.mkdirs())
      {
        throw new IOException("Ausgabepfad konnte nicht erstellt werden");
      }
    }
    else
    {
      if (!destDir.isDirectory())
      {
        throw new IOException("Ausgabepfad existiert, ist aber kein Verzeichnis");
      }
    }

    BufferedInputStream bis = null;
    BufferedOutputStream bos = null;

    byte[] buffer = new byte[16384];

    zipFile = new ZipFile(archive);
    Enumeration<? extends ZipEntry> entries = zipFile.entries();
    while(entries.hasMoreElements())
    {
      ZipEntry entry = entries.nextElement();
      String entryFileName = entry.getName();
      // Splits off the entry's folder part: for "a/b/c.txt" lastIndex is 3 and the prefix is
      // "a/b/", while for "top.txt" lastIndex is -1 and the prefix is "", so the folder is destDir
      // itself.
      int lastIndex = entryFileName.lastIndexOf('/');
      String internalPathToEntry = entryFileName.substring(0, lastIndex + 1);

      File dir = new File(destDir, internalPathToEntry);
      // Parent folders are created for every entry, because an archive may list a file before the
      // entry for its folder, or may have no folder entries at all; folder entries are fully
      // handled here and skipped below.
      if (!dir.exists())
      {
        dir.mkdirs();
      }
      if (!entry.isDirectory())
      {
        File dstFile = new File(destDir, entryFileName);
        bos = new BufferedOutputStream(new FileOutputStream(dstFile));
        bis = new BufferedInputStream(zipFile.getInputStream(entry));
        int len;
        // Copies in chunks of up to 16 KiB; the loop stops when read returns -1 at the end of the
        // entry.
        while ((len = bis.read(buffer)) > 0)
        {
          bos.write(buffer, 0, len);
        }
        bos.close();
        bis.close();
        // The entry's timestamp is set only after the output stream is closed, because the final
        // flush on close would otherwise set the modification time to the current time.
        dstFile.setLastModified(entry.getTime());
      }
    }
    zipFile.close();
  }
  
  public static void createArchive(File archiv, File[] files, File baseDir, ProgressListener progressListener) 
  {
    // Order matters: the base path and all files are set on the Compressor before compress runs.
    // Any failure is rethrown as IllegalStateException, and in that case the partly written
    // archive file is deleted. close is attempted in every case, and an IOException from it is
    // ignored.
    Compressor comp = new Compressor(archiv);
    if (baseDir != null)
      comp.setBasePath(baseDir);                   
    for (File file : files)
    {
      comp.add(file, true);
    }
    comp.setProgressListener(progressListener);
    boolean success = false;
    try {                    
      comp.compress();
      success = true;
    } catch (Exception e) {
      throw new IllegalStateException("Archiv konnte nicht erstellt werden", e);
    } finally {
      if (!success)
      {
        archiv.delete();        
      }
      try {
        comp.close();
      } catch (IOException e) {
        //Nix anzufangen
      }
    }
  }

  /**
   * The algorithm name is passed straight to MessageDigest (e.g. "SHA-256"), so an unknown name
   * raises NoSuchAlgorithmException before any data is read. The data is fed in chunks of 8 KiB,
   * and an empty array yields the digest of empty input.
   */
  public static byte[] createHash(String algorithm, byte[] data)
  throws NoSuchAlgorithmException, IOException
  {     
    MessageDigest digest = null;
    ByteArrayInputStream in = null;
    
    try {
      digest = MessageDigest.getInstance(algorithm);
      in = new ByteArrayInputStream(data);
      byte[] b = new byte[8192];
      int l = 0;
      while((l = in.read(b)) > 0)
      {
        digest.update(b, 0, l);            
      }
    } finally {
      if (in != null)
        try {
          in.close();
        } catch (IOException e) {/*Nix*/} 
    }
    return digest.digest();
  }
  
  public static String createHashAsString(String algorithm, byte[] data)
  throws NoSuchAlgorithmException, IOException
  {
    // Hex.encodeHex yields lower-case digits, two per byte, e.g. 32 characters for an MD5 digest
    // of 16 bytes.
    return new String(Hex.encodeHex(createHash(algorithm, data)));
  }
  
  /*
   * Ermittelt alle Dateien, die sich in einem Pfad und dessen
   * Unterverzeichnissen befinden
   */
  public static List<File> findFiles(File dir)
  {
    // Collects only regular files, recursing into subdirectories, in the order listFiles returns
    // them (no sorting). A null, missing or non-directory argument gives an empty list rather than
    // an exception.
    List<File> files = new ArrayList<File>();
    if (dir == null || (!dir.exists()) || (!dir.isDirectory()))
      return files;
    File[] files_ = dir.listFiles();
    for (File file : files_)
    {
      if (file.isDirectory())
        files.addAll(findFiles(file));
      else
        files.add(file);
    }
    return files;
  }

  /*
   * Ermittelt alle Verzweichnisse, die sich in einem Pfad und dessen
   * Unterverzeichnissen befinden, ohne den Hauptpfad als Element
   * zurückzugeben.
   */
  public static List<File> findFolders(File dir)
  {
    // Pre-order: each subdirectory is added before its own descendants. The starting directory
    // itself is never part of the result.
    List<File> folders = new ArrayList<File>();
    if (dir == null || (!dir.exists()) || (!dir.isDirectory()))
      return folders;
    File[] files = dir.listFiles();
    for (File file : files)
    {
      if (file.isDirectory())
      {
        folders.add(file);
        folders.addAll(findFolders(file));
      }
    }
    return folders;
  }

  /**
   * Formatiert eine in Sekunden gegebenen Zeitwert in ein H:M:S Format
   * @param seconds Sekunden, die Formatiert werden sollen
   * @return Formatierter Zeitwert in einem H:M:S Format
   */
  public static String formatDuration(int seconds)
  {
    // The sign is handled separately so the divisions run on a non-negative value. Example: 3725
    // gives 1 hour, (3725 % 3600) / 60 = 2 minutes and 5 seconds, i.e. "01:02:05", and -90 gives
    // "-00:01:30". Hours are not capped, so 360000 gives "100:00:00".
    long absSeconds = Math.abs(seconds);
    String positive = String.format(
        "%02d:%02d:%02d",
        absSeconds / 3600,
        (absSeconds % 3600) / 60,
        absSeconds % 60);
    return seconds < 0 ? "-" + positive : positive;
  }

  /**
   * Formatiert eine in Millisekunden gegebenen Zeitwert in ein H:M:S Format
   * @param millis Millisekunden, die Formatiert werden sollen
   * @return Formatierter Zeitwert in einem H:M:S Format
   */
  public static String formatDuration(long millis)
  {
    // Milliseconds are truncated to whole seconds toward zero, so 1999 gives "00:00:01".
    return formatDuration((int)(millis/1000));
  }

  /**
   * Formatiert einen Byte-Wert, sodass der Wert des Byte-Wertes in der Größenordnung
   * ausgegeben wird, anstatt als 18091827 Bytes
   * @param bytes
   * @param si
   * @return Bytewert im bekannten Format z.B. 18,1 MB
   */
  public static String humanReadableByteCount(long bytes, boolean si)
  {
    // Values below one unit are printed as plain bytes. Otherwise exp is the integer part of log
    // base unit: for 18091827 with si true it is 2, giving prefix 'M' and "18.1 MB"; for 1536 with
    // si false it is 1, giving "Ki" and "1.5 KiB". The decimal mark follows the default locale,
    // e.g. "18,1 MB" under German.
    int unit = si ? 1000 : 1024;
    if (bytes < unit) return bytes + " B";
    int exp = (int) (Math.log(bytes) / Math.log(unit));
    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
  }

  /**
   * The thresholds are strict: 3725000 ms gives "01:02:05", exactly 3600 s falls into the minute
   * branch as "60:00", 61 s gives "01:01", 60 s gives "60 Sekunden", and anything up to 2 s gives
   * "wenige Augenblicke".
   */
  public static String humanReadableTime(long millis)
  {
    int seconds = (int)(millis/1000);
    if (seconds > 3600)
    {
      int hours = seconds/3600;
      seconds -= 3600 * hours;
      int minutes = seconds / 60;
      seconds -= 60 * minutes;
      // The "00" sub-pattern pads each field to at least two digits; larger values such as 100
      // hours are printed in full.
      return MessageFormat.format("{0,number,00}:{1,number,00}:{2,number,00}", hours, minutes, seconds);

    }

    else if (seconds > 60)
    {
      int minutes = seconds / 60;
      seconds -= 60 * minutes;
      return MessageFormat.format("{0,number,00}:{1,number,00}", minutes, seconds);
    }

    else if (seconds > 2)
    {
      return "" + seconds + " Sekunden";
    }

    else
    {
      return "wenige Augenblicke";
    }
  }

  /**
   * Zerlegt einen String in seine Hex-Einzelbestandteile
   * und gibt diese auf einer weiteren Instanz und gibt diese
   * entsprechend aus
   * @param s Zu zerlegender String
   * @param out PrintStream, auf welchem der Dump erfolgen soll.
   * @param cols Bspw.: Anzahl Spalten pro Zeile
   * @param printStringCol true, wenn der ursprungstring mit ausgegeben werden soll
   */
  public static void Hexdump(String s, PrintStream out, int cols,
                             boolean printStringCol)
  {
    // Works on the bytes of s in the platform default charset, while the text column below cuts s
    // by the same indices, so the two columns line up only when each character encodes to one
    // byte.
    byte[] b = s.getBytes();
    int i = 0;
    String hex = null;
    int col = 0;
    int ival = 0;
    for (; i < b.length; i++)
    {
      col++;
      ival = b[i];
      // A negative byte widens to an int with leading f digits, e.g. -1 becomes "ffffffff", and
      // substring(6) keeps the last two. Values below 16 print as a single digit, e.g. 10 prints
      // as "A".
      if (ival < 0)
        hex = Integer.toHexString(ival).substring(6);
      else
        hex = Integer.toHexString(ival);
      if (col != 1)
      {
        out.print(" ");
      }
      out.print(hex.toUpperCase());
      // After a full row, the text of that row is printed: with cols 4 and i 7, the substring runs
      // from index 4 to 8. col is then reset so the next byte starts a new row without a leading
      // space.
      if (col == cols)
      {
        if (printStringCol) {
          out.print("  ");
          out.print(s.substring(i + 1 - cols, i + 1));
        }
        out.println();
        col = 0;
      }
    }

    if (printStringCol)
    {
      // After the loop, i equals b.length, so the decrement makes it the index of the last byte.
      i--;
      //Wenn das Ende noch nicht erreicht wurde
      //oder mit einer unvollständigen Reihe endet
      if (col != 0 && col != cols)
      {
        // Pads each missing column with three spaces, matching the two hex digits plus separator,
        // so the text column of a short last row lines up. Example: s "ABCDEF" with cols 4 leaves
        // col 2, adds 6 spaces, then prints s.substring(5 - 2 + 1), i.e. "EF".
        for (int j = 0; j < cols - col; j++)
        {
          out.print("   ");
        }
        out.print("  ");
        if (s.length() < cols)
          out.print(s);
        else
          out.print(s.substring(i - col + 1));
        out.println();
      }
    }

    out.flush();
  }

  /**
   * Prüft ein XML-Dokument gegen ein XML-Schema
   * @param xmlFile XML-Dokument
   * @param xsdStream Datenstrom des XML-Schema
   */
  public static void validateXML(File xmlFile, InputStream xsdStream)
  throws IOException, SAXException, ParserConfigurationException
  {
    DocumentBuilder builder = null;
    // Namespace awareness is needed so that the DOM carries the namespace URIs the schema
    // validator matches elements against. setFeature throws ParserConfigurationException when the
    // parser does not support a feature, which is why that exception is declared.
    DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
    builderFactory.setNamespaceAware(true);
    // Externe Entitäten und DTDs nicht nachladen
    builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    builderFactory.setExpandEntityReferences(false);
    builder = builderFactory.newDocumentBuilder();
    Document document = builder.parse(new FileInputStream(xmlFile));
    Schema schema = null;
    //http://www.w3.org/2001/XMLSchema
    String language = XMLConstants.W3C_XML_SCHEMA_NS_URI;
    SchemaFactory factory = SchemaFactory.newInstance(language);
    Source xsd = new StreamSource(xsdStream);
    // The XSD is read from the given stream only at this point, after the XML file has been
    // parsed, so a malformed XML file fails first. The validator's default error handling raises a
    // SAXException for the first schema error.
    schema = factory.newSchema(xsd);
    Validator validator = schema.newValidator();
    validator.validate(new DOMSource(document));
  }

  /**
   * Ersetzt < und > in Text als Entity-Characters und gibt sie zurück
   * @param str String, in welchem &lt; und &gt; zu ersetzen sind
   * @return String mit korrekt ersetzten Parametern
   */
  public static String escapeHTML(String str)
  {
    if (str == null)
      return null;
    // Only angle brackets are replaced; ampersands and quotes pass through, e.g. "a<b>&" becomes
    // "a&lt;b&gt;&". A null input gives null.
    return str.replace("<","&lt;").replace(">", "&gt;");
  }

  /**
   * Pr&uuml;ft, ob eine Spaltenwert mit dem verwendeten Feldbegrenzer-Zeichen umgeben werden muss
   * @param value Wert der Spalte
   * @param separator Feldtrenner
   * @param delmitter Feldbegrenzer
   * @return wenn vorhanden, mit Feldbegrenzerzeichen umgebener String, ansonsten den Urspr&uuml;nglichen String
   */
  public static String escapeCSVColumn(String value, char separator, char delmitter)
  {
    boolean delimit = false;
    // The value is wrapped when it contains the separator, the delimiter or a line feed; a lone
    // carriage return does not trigger it. Example with separator ';' and delimiter '"': say "hi"
    // becomes "say ""hi""" wrapped in one more pair of quotes.
    if (value.contains(""+separator))
      delimit = true;
    else if (value.contains(""+delmitter))
      delimit = true;
    else if (value.contains("\r\n"))
      delimit = true;
    else if (value.contains("\n"))
      delimit = true;

    if (delimit)
    {
      // Inner delimiters are doubled before wrapping, so a reader can tell an embedded delimiter
      // from the closing one.
      value = value.replace(""+delmitter, ""+delmitter+delmitter);
      return ""+delmitter+value+delmitter;
    }

    return value;
  }

  /**
   * Bringt eine Telefonnummer auf ein Standard-Format der Form <br/>
   * <code>+_INTERNATIONALENVORWAHL_NATIONALEVORWAHL_TEILNEHMERNUMMER_<br/></code>
   * @param phoneNumber Zu normalisierende Telefonnummer
   * @return Normalisierte Telefonnummer
   */
  public static String normalizePhoneNumber(String phoneNumber)
  {
    if (phoneNumber == null || "".equals(phoneNumber))
      return phoneNumber;
    // Traced on "priv: +49 1234 567890": stripping everything but digits and plus gives
    // "+491234567890", the leading plus becomes "00" (giving "00491234567890"), any plus left
    // inside is removed, and the leading zeros are turned back into a single "+", giving
    // "+491234567890".
    phoneNumber = phoneNumber.replaceAll("[^\\d+]", "");
    if (phoneNumber.startsWith("+"))
      phoneNumber = "00" + phoneNumber.substring(1);
    phoneNumber = phoneNumber.replaceAll("[^\\d]", "");
    // The match needs at least one character after the leading zeros, so "0049..." and "000049..."
    // both become "+49...", and the whole zero run is replaced by one plus.
    if (phoneNumber.matches("0{2,}.+"))         //aus 00 wird +
      phoneNumber = phoneNumber.replaceAll("^0{2,}", "+");
    // A single leading zero marks a national number and is replaced by +49, e.g. "(030) 1234"
    // becomes "0301234" and then "+49301234". Input with no digits at all ends as "".
    if (phoneNumber.startsWith("0"))
      phoneNumber = "+49" + phoneNumber.substring(1);
    return phoneNumber;
  }

  /**
   * Prints the normalised form of the sample number, "+491234567890".
   */
  public static void main(String[] args)
  {
    String phoneNumber = "priv: +49 1234 567890";
    System.out.println(normalizePhoneNumber(phoneNumber));
  }

  /**
   * True only when the array itself is non-null and each element is non-null; calling it with no
   * arguments gives true. A single bare null argument arrives as a null array and gives false.
   */
  public static boolean ensureNotNull(Object... objects)
  {
    if (objects == null)
      return false;
    for (Object object : objects)
    {
      if (object == null)
        return false;
    }
    return true;
  }

  public static boolean ensureNotEmpty(String... strings)
  {
    if (strings == null)
      return false;
    // The cast hands the String array over as the varargs array itself, rather than wrapping it as
    // a single element, so each string is checked for null.
    if (!ensureNotNull((Object[])strings))
      return false;
    for (String string : strings)
    {
      // Only the exact empty string fails; whitespace such as " " counts as not empty.
      if ("".equals(string))
        return false;
    }
    return true;
  }

  public static String fillStringRight(String s, int totalLength, char filler)
  {
    if (s == null)
      throw new IllegalArgumentException("s darf nicht null sein");
    // Appends filler one character at a time until the target length is reached; longer strings
    // are returned uncut. Example: ("7", 3, '0') gives "700".
    while(s.length() < totalLength)
    {
      s += filler;
    }
    return s;
  }

  public static String fillStringLeft(String s, int totalLength, char filler)
  {
    if (s == null)
      throw new IllegalArgumentException("s darf nicht null sein");
    // Same as fillStringRight but prepends, so ("7", 3, '0') gives "007".
    while(s.length() < totalLength)
    {
      s = filler + s;
    }
    return s;
  }

  public static boolean isBetween(int i, int low, int high)
  {
    // Half-open range: low is included and high is excluded, so isBetween(1, 1, 5) is true and
    // isBetween(5, 1, 5) is false.
    return (i >= low) && (i < high);
  }

  /**
   * Wandelt ein Object-Array in eine von einem Zeichen begrenzte Liste um
   * @param joinString Trennzeichen
   * @param objects Object-Array
   * @return Begrenzte Liste
   */
  public static String joinArray(String joinString, Object... objects)
  {
    // The cast selects the generic overload and passes no converter, so each element is rendered
    // with its own toString.
    return joinArray(joinString, (JoinToString<Object>)null, objects);
  }

  /**
   * Wandelt ein Integer-Array in eine von einem Zeichen begrenzte Liste um
   * @param joinString Trennzeichen
   * @param objects Integer-Array
   * @return Begrenzte Liste
   */
  public static String joinArray(String joinString, int... objects)
  {
    // A null int array is passed on as a null Object array, which the generic overload turns into
    // "". Otherwise the values are boxed one by one, because an int[] cannot be passed where an
    // Object varargs array is expected.
    if (objects == null)
      return joinArray(joinString, null, (Object[])null);
    Integer[] array = new Integer[objects.length];
    for(int i = 0; i < array.length; i++)
    {
      array[i] = objects[i];
    }
    return joinArray(joinString, null, array);
  }

  /**
   * Wandelt ein Collection in eine von einem Zeichen begrenzte Liste um
   * @param joinString Trennzeichen
   * @param collection Collection
   * @return Begrenzte Liste
   */
  public static String joinArray(String joinString, Collection<?> collection)
  {
    // The collection is copied to an array in its iteration order; a null collection is not
    // handled here.
    return joinArray(joinString, null, collection.toArray());
  }

  /**
   * Converter handed to the generic joinArray to control how each element becomes text instead of
   * its toString.
   */
  public interface JoinToString<X>
  {
    String toString(X x);
  }

  public static <X> String joinArray(String joinString, JoinToString<X> joinToString, X... objects)
  {
    // Null or empty input gives "" without touching joinString.
    if (objects == null || objects.length == 0)
      return "";

    if (joinToString == null)
    {
      joinToString = new Utils.JoinToString<X>()
      {
        @Override
        public String toString(X x)
        {
          // Default converter: calls toString on each element, so a null element raises a
          // NullPointerException.
          return x.toString();
        }
      };
    }

    StringBuilder buf = new StringBuilder();
    boolean first = true;
    for (X x : objects)
    {
      // The separator goes only between elements: ", " with 1, 2, 3 gives "1, 2, 3", and a single
      // element gets no separator.
      if (first)
        first = false;
      else
        buf.append(joinString);
      buf.append(joinToString.toString(x));
    }
    return buf.toString();
  }

  public static String[] parseArguments(String s)
  throws FormatException
  {
    // Splits on spaces, collapsing runs of spaces and honouring quotes, e.g. copy "my file" dest
    // gives the three values copy, my file and dest.
    return parseLineOfDelimiterSeparatedColumns(s, ' ', true, false, false);
  }

  public static String[] parseLineOfDelimiterSeparatedColumns(String line, char delimitterChar)
  throws FormatException
  {
    // Keeps empty columns: "a;;b" with ';' gives "a", "" and "b".
    return parseLineOfDelimiterSeparatedColumns(line, delimitterChar, false, false, false);
  }

  /**
   * Zerlegt ein Kommando in seine Einzelteile<br/>
   * <b>Aufbau des Schemas:</b><br/>
   * <code>Erstes Token</code> ist das gezwungene Start-Token<br/>
   * <code>Alle darauf folgenden Tokens</code> enthalten einen Wert:<br/>
   * <code>Beispiel: </code>Zugangsdaten IDoIT lauten<br/>
   * <code>[LINE_START][DELIMITTERCHAR]Hostname[DELIMITTERCHAR]Portnumber[DELIMITTERCHAR]Benutzername[DELIMITTERCHAR]Passwort</code>
   * @param line Zu analysierende Zeile
   * @param delimitterChar Trennzeichen
   * @param ignoreRepeatedDelimitter Ignoriere Wiederholungen des Trennzeichen, denn dieses könnte auch in der Zeile selbst vorkommen
   * @return analysierte Wertliste. Wenn null reinkam, wird ein leeres Array zurückgegeben.
   */
  public static String[] parseLineOfDelimiterSeparatedColumns(String line, char delimitterChar,
                                                        boolean ignoreRepeatedDelimitter,
                                                        boolean replaceEncodedNewlines,
                                                        boolean nullDetection)
  throws FormatException
  {
    // A null line gives an empty array, not null. The line is trimmed first, so whitespace at
    // either end is dropped even when the delimiter is a space.
    if (line == null)
      return new String[0];
    final int MODE_READQUOTE = 0;
    final int MODE_READARG   = 1;
    final int MODE_FORWARD   = 2;

    int mode = MODE_READQUOTE;
    boolean quoting = false;
    char quoteChar = '\'';
    char[] chars = line.trim().toCharArray();
    List<String> arguments = new ArrayList<String>();

    /*
     * Wir gehen ein Zeichen nach dem anderen durch und entscheiden,
     * ob ein Quote oder ein beliebiges Zeichen gelesen wurde.
     * Ansonsten, wird das nächste Zeichen gelesen, bis ein Feldbegrenzer kommt,
     * welcher bedeutet, dass dieser Wert abgeschlossen ist. Nun beginnt ein neuer
     * Durchgang, in welchem auf ein neuen Wert gewartet wird, welcher mit dem Begrenzer
     * umschlossen ist, oder eben nicht.
     */

    mode = MODE_FORWARD;
    StringBuilder argument = new StringBuilder();
    char c = ' ';
    // State machine: FORWARD waits for a column to start, READARG collects a quoted or unquoted
    // column, and READQUOTE follows a closing quote. Worked example with ';': a;"b;""c""" gives
    // the two columns a and b;"c", because inside quotes the delimiter is literal and a doubled
    // quote yields one quote character.
    for(int i = 0; i < chars.length; i++)
    {
      c = chars[i];
      switch (mode)
      {
        case MODE_READQUOTE : {
          // After a closing quote, a second quote of the same kind means a literal quote: one is
          // appended and quoted reading resumes. A delimiter ends the column; any other character
          // is a format error.
          if (c == quoteChar)
          {
            mode = MODE_READARG;
            argument.append(c);
          }
          else if (c == delimitterChar)
          {
            arguments.add(argument.toString());
            argument = new StringBuilder();
            mode = MODE_FORWARD;
          }
          else
          {
            throw new FormatException("An dieser Stelle ist nur ein Leerzeichen oder das zuvor verwendete Feldbegrenzerzeichen erlaubt");
          }
          break;
        }
        case MODE_READARG : {
          // While quoting, every character up to the matching quote is taken literally, delimiters
          // included. Unquoted columns end at the next delimiter, and quote characters inside them
          // stay literal, so ab"c is kept as ab"c.
          if (quoting)
          {
            if (c == quoteChar)
            {
              mode = MODE_READQUOTE;
            }
            else
            {
              argument.append(c);
            }
          }
          else if (c == delimitterChar)
          {
            arguments.add(argument.toString());
            argument = new StringBuilder();
            mode = MODE_FORWARD;
          }
          else
          {
            argument.append(c);
          }
          break;
        }
        case MODE_FORWARD : {
          // Either quote kind may open a column and is remembered, so a column opened with ' is
          // closed only by '; the opening quote is not stored.
          if (c == '\'' || c == '"')
          {
            quoting = true;
            quoteChar = c;
            mode = MODE_READARG;
          }
          else if (c == delimitterChar)
          {
            // A delimiter where a column should start is an empty column: it is skipped when
            // repeats are ignored, and otherwise added as null with nullDetection or as "" without
            // it.
            if (!ignoreRepeatedDelimitter)
              if (nullDetection)
                arguments.add(null);
              else
                arguments.add("");
          }
          else
          {
            quoting = false;
            argument.append(c);
            mode = MODE_READARG;
          }
          break;
        }
        default: break;
      }
    }

    // Closes whatever the input ended in. A finished quoted column or an unquoted column is added,
    // while an unclosed quote throws. Ending in FORWARD, i.e. right after a delimiter, adds
    // nothing, or adds one null with nullDetection, so "a;" gives just "a" by default.
    switch (mode)
    {
      case MODE_READQUOTE : {
        arguments.add(argument.toString());
        break;
      }
      case MODE_READARG : {
        if (quoting)
          throw new FormatException(
                "Es wurde Argument mit einem Feldbegrenzer umschlossen, " +
                "aber das Argument wurde nicht mehr mit diesem Feldbegrenzer abgeschlossen.");
        arguments.add(argument.toString());
        break;
      }
      case MODE_FORWARD : {
        if (nullDetection)
          arguments.add(null);
        break;
      }
      default: break;
    }

    if (replaceEncodedNewlines)
    {
      for(int i = 0; i < arguments.size(); i++)
      {
        String arg = arguments.get(i);
        if (arg != null)
        {
          // The regex built from quoteReplacement("\\n") matches a backslash followed by n, so the
          // two-character sequence \n in a value becomes a real line feed; null entries are
          // skipped.
          arguments.set(i,
            arg.replaceAll(Matcher.quoteReplacement("\\n"), Matcher.quoteReplacement("\n")));
        }
      }
    }

    return arguments.toArray(new String[0]);
  }

  public static ParameterList parseParameter(String parameter)
  {
    {
      ParameterListImpl parameterList = new ParameterListImpl();
      if (parameter == null || parameter.length() == 0)
        return parameterList;

      parameter = parameter.trim();

      // Everything before the first "--" is ignored, so a leading program name or stray words do
      // not matter; text without any "--" gives an empty list.
      int startIndex = parameter.indexOf("--");
      if (startIndex == -1)
        return parameterList;

      final int MODE_READQUOTE = 0;
      final int MODE_READARG   = 1;
      final int MODE_FORWARD   = 2;

      // The same state machine as parseLineOfDelimiterSeparatedColumns, with a fixed space
      // delimiter. An unquoted token starting with "--" opens a new parameter, other tokens become
      // values of the current one, and quoted tokens are always values, so --a "--b" gives
      // parameter a with the value --b.
      char delimitterChar = ' ';
      int mode = MODE_READQUOTE;
      boolean quoting = false;
      char quoteChar = '\'';
      char[] chars = parameter.toCharArray();
      ParameterImpl param = null;

      /*
       * Wir gehen ein Zeichen nach dem anderen durch und entscheiden,
       * ob ein Quote oder ein beliebiges Zeichen gelesen wurde.
       * Ansonsten, wird das nächste Zeichen gelesen, bis ein Feldbegrenzer kommt,
       * welcher bedeutet, dass dieser Wert abgeschlossen ist. Nun beginnt ein neuer
       * Durchgang, in welchem auf ein neuen Wert gewartet wird, welcher mit dem Begrenzer
       * umschlossen ist, oder eben nicht.
       */

      mode = MODE_FORWARD;
      StringBuilder argument = new StringBuilder();
      char c = ' ';
      for(int i = startIndex; i < chars.length; i++)
      {
        c = chars[i];
        switch (mode)
        {
          case MODE_READQUOTE : {
            if (c == quoteChar)
            {
              mode = MODE_READARG;
              argument.append(c);
            }
            else if (c == delimitterChar)
            {
              // A quoted value is added with both escape sequences \n and \r turned into real line
              // feed and carriage return.
              param.addValue(argument.toString()
                  .replaceAll(Matcher.quoteReplacement("\\n"), Matcher.quoteReplacement("\n"))
                  .replaceAll(Matcher.quoteReplacement("\\r"), Matcher.quoteReplacement("\r"))
                  );
              argument = new StringBuilder();
              mode = MODE_FORWARD;
            }
            else
            {
              throw new FormatException("An dieser Stelle ist nur ein Leerzeichen oder das zuvor verwendete Feldbegrenzerzeichen erlaubt");
            }
            break;
          }
          case MODE_READARG : {
            if (quoting)
            {
              if (c == quoteChar)
              {
                mode = MODE_READQUOTE;
              }
              else
              {
                argument.append(c);
              }
            }
            else if (c == delimitterChar)
            {
              String string = argument.toString();
              // A parameter is added to the list only when the next "--" token starts or the input
              // ends, so values keep attaching to it until then. The two dashes are stripped from
              // the name.
              if (string.startsWith("--"))
              {
                if (param != null)
                  parameterList.addParameter(param);
                string = string.substring(2);
                param = new ParameterImpl(string);
              }
              else
              {
                // An unquoted value with no open parameter is a format error.
                if (param == null)
                {
                  throw new FormatException("Es handelt sich um einen Inhaltswert, da nicht mit einem '--' gestartet wurde. Es war jedoch kein Parameter aktiv");
                }
                param.addValue(argument.toString().replaceAll(Matcher.quoteReplacement("\\n"), Matcher.quoteReplacement("\n")));
              }
              argument = new StringBuilder();
              mode = MODE_FORWARD;
            }
            else
            {
              argument.append(c);
            }
            break;
          }
          case MODE_FORWARD : {
            // Runs of spaces between tokens are skipped, so they never produce empty values.
            if (c == '\'' || c == '"')
            {
              quoting = true;
              quoteChar = c;
              mode = MODE_READARG;
            }
            else if (c == delimitterChar)
            {
              //Nix
            }
            else
            {
              quoting = false;
              argument.append(c);
              mode = MODE_READARG;
            }
            break;
          }
          default: break;
        }
      }

      // Example: prog --name "a b" c --flag ends in READARG with "--flag", so name (values "a b"
      // and c) is added first and then flag with no values.
      switch (mode)
      {
        case MODE_READQUOTE : {
          param.addValue(argument.toString().replaceAll(Matcher.quoteReplacement("\\n"), Matcher.quoteReplacement("\n")));
          parameterList.addParameter(param);
          break;
        }
        case MODE_READARG : {
          if (quoting)
            throw new FormatException(
                  "Es wurde Argument mit einem Feldbegrenzer umschlossen, " +
                  "aber das Argument wurde nicht mehr mit diesem Feldbegrenzer abgeschlossen.");
          if (argument.toString().startsWith("--"))
          {
            if (param != null)
              parameterList.addParameter(param);
            param = new ParameterImpl(argument.substring(2));
          }
          else
            param.addValue(argument.toString());
          parameterList.addParameter(param);
          break;
        }
        default: break;
      }

      return parameterList;
    }
  }

  public static ParameterList parseParameterList(String[] arguments)
  throws IllegalArgumentException
  {
    ParameterListImpl list = new ParameterListImpl();
    ParameterImpl currParam = null;
    if (arguments == null || arguments.length == 0)
      return list;

    int startIndex = 0;
    // A lone "--" as the first element is skipped as a separator, and the first real element must
    // then start with "--", so an argument list cannot begin with a bare value.
    if (arguments[0].equals("--"))
      startIndex = 1;

    if (!arguments[startIndex].startsWith("--"))
      throw new IllegalArgumentException("Der erste Parameter der Argumentliste muss mit '--' beginnen");

    for(int i = startIndex; i < arguments.length; i++)
    {
      String arg = arguments[i];
      // Unlike parseParameter, each parameter is added to the list as soon as its name is read,
      // and later values are attached through currParam. Example: ["--in", "a.txt", "b.txt",
      // "--v"] gives in with two values and v with none.
      if (arg.startsWith("--"))
      {
        if (arg.equals("--"))
          throw new IllegalArgumentException("Der eingelesene Parameter hat keinen Namen");
        currParam = new ParameterImpl(arg.substring(2));
        list.addParameter(currParam);
      }
      else
      {
        // The pattern from quoteReplacement matches the two characters backslash and n (or r),
        // which are replaced by the real control characters.
        arg = arg.replaceAll(Matcher.quoteReplacement("\\n"), "\n");
        arg = arg.replaceAll(Matcher.quoteReplacement("\\r"), "\r");
        currParam.addValue(arg);
      }
    }
    return list;
  }

  public static void closeResources(Closeable... closeables)
  {
    if (closeables == null)
      return;

    // Each resource is closed in order, and an IOException from one does not stop the others from
    // being closed; a null array does nothing.
    for(Closeable closeable : closeables)
    {
      try {
        closeable.close();
      } catch (IOException e) {
        //Nothing to do here
      }
    }
  }

  /**
   * Reads line by line and ends each line with '\n', so "\r\n" endings become "\n" and a final
   * '\n' is added even if the input had none; an empty stream gives "". The stream is closed
   * afterwards.
   */
  public static String toString(InputStream is, Charset cs)
  throws IOException
  {
    BufferedReader in = new BufferedReader(new InputStreamReader(is, cs));
    StringBuilder buf = new StringBuilder();
    String line = null;
    while((line = in.readLine()) != null)
    {
      buf.append(line).append('\n');
    }
    is.close();
    return buf.toString();
  }

  public static String toString(InputStream is, String charsetName)
  throws IOException
  {
    // An unknown charset name fails in Charset.forName with an unchecked exception before the
    // stream is read.
    return toString(is, Charset.forName(charsetName));
  }

  public static String toString(InputStream is)
  throws IOException
  {
    return toString(is, Charset.defaultCharset());
  }

  public static boolean equals(Object a, Object b)
  {
    // Identity also covers both being null. When only a is null, the comparison is b.equals(null),
    // which a conforming equals answers with false.
    if (a == b) // shortcut
      return true;
    if (a != null)
      return a.equals(b);
    return b.equals(a);
  }

  public static Date asSQLDate(java.util.Date date)
  {
    // Keeps the full millisecond value, including the time of day, in the java.sql.Date returned.
    return new java.sql.Date(date.getTime());
  }

  public static Timestamp asSQLTimestamp(java.util.Date date)
  {
    return new Timestamp(date.getTime());
  }

  public static InputStream getResourceAsStream(String name)
  {
    // Resolved by Class.getResourceAsStream: a name without a leading "/" is looked up relative to
    // this class's package, and one with "/" from the classpath root; null when not found.
    return Utils.class.getResourceAsStream(name);
  }

  public static URL getResourceAsURL(String name)
  {
    // ClassLoader.getResource expects root-relative names without a leading slash, so leading "/"
    // and "\" are stripped, e.g. "/conf/a.xml" becomes "conf/a.xml". Unlike getResourceAsStream,
    // names are therefore never package-relative.
    while((name.startsWith("/") || name.startsWith("\\")) && name.length() != 0)
      name = name.substring(1);
    return Utils.class.getClassLoader().getResource(name);
  }

  public static String getStringContent(InputStream is, String charset)
  throws IOException
  {
    // A null stream, as returned for a missing resource, is reported as FileNotFoundException.
    // Line endings are normalised to '\n' in the same way as toString.
    if (is == null)
      throw new FileNotFoundException("Resource not found");
    BufferedReader in = new BufferedReader(new InputStreamReader(is, charset));
    StringBuilder buf = new StringBuilder();
    String line = null;
    while((line = in.readLine()) != null)
    {
      buf.append(line).append('\n');
    }
    is.close();
    return buf.toString();
  }

  public static String getStringOrDefault(String string, String defaultValue)
  {
    // Only null is replaced; an empty string is returned as is.
    if (string == null)
      return defaultValue;
    return string;
  }

  public static String getStringOrDefault(java.util.Date date, DateFormat format, String defaultValue)
  {
    if (date == null)
      return defaultValue;
    // The date is formatted with the given format; only a null date yields the default.
    return format.format(date);
  }

  public static String getResourceStringContent(String path)
  throws FileNotFoundException, IOException
  {
    return getResourceStringContent(path, Charset.defaultCharset());
  }

  public static String getResourceStringContent(String path, Charset cs)
  throws FileNotFoundException, IOException
  {
    // Uses the package-relative lookup of getResourceAsStream, and a missing resource becomes
    // FileNotFoundException instead of a null stream.
    InputStream is = getResourceAsStream(path);
    if (is == null)
      throw new FileNotFoundException("Resource not found");
    return toString(is, cs);
  }

  public static String getResourceStringContent(String path, String charsetName)
  throws FileNotFoundException, IOException
  {
    return getResourceStringContent(path, Charset.forName(charsetName));
  }

  public static String readFileContentAsString(File file)
  throws IOException
  {
    return readFileContentAsString(file, null);
  }

  public static String readFileContentAsString(File file, String charsetName)
  throws IOException
  {
    Charset charset = null;
    // A null charset name means the platform default.
    if (charsetName != null)
      charset = Charset.forName(charsetName);
    else
      charset = Charset.defaultCharset();
    StringBuilder buf = new StringBuilder();
    BufferedReader in = null;
    try {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
      char[] cbuf = new char[8192];
      int len = 0;
      // Reads in chunks of 8192 chars and appends them unchanged, so, unlike toString, line
      // endings are kept exactly as in the file. The reader is closed in the finally block even
      // when reading fails.
      while((len = in.read(cbuf)) != -1)
      {
        buf.append(cbuf, 0, len);
      }
    } finally {
      if (in != null)
        try {
          in.close();
        } catch (IOException e) {/*Nix*/}
    }
    return buf.toString();
  }

  public static byte[] readFileContentAsByteArray(File file)
  throws IOException
  {
    DataInputStream in = null;
    try {
      // The buffer size is taken from the file length before reading, and readFully then fills
      // exactly that many bytes: bytes added later are not read, and a file that shrank meanwhile
      // raises EOFException.
      byte[] buffer = new byte[(int) file.length()];
      in = new DataInputStream(new FileInputStream(file));
      in.readFully(buffer);
      in.close();
      return buffer;
    } finally {
      if (in != null)
        try {
          in.close();
        } catch (IOException e) {/*Nix*/}
    }
  }

  public static void writeStringToFile(File file, String content, String charsetName)
  throws IOException
  {
    writeStringToPath(file.toPath(), content, charsetName);
  }

  public static void writeStringToPath(Path path, String content, String charsetName)
  throws IOException
  {
    // Files.newBufferedWriter with no options creates the file or truncates an existing one, and
    // try-with-resources flushes and closes it even if write fails.
    try(BufferedWriter out = Files.newBufferedWriter(path, Charset.forName(charsetName))) {
      out.write(content);
    }
  }

  public static void writeBytesToFile(File file, byte[] b)
  throws IOException
  {
    writeBytesToPath(file.toPath(), b);
  }

  public static void writeBytesToPath(Path path, byte[] b)
  throws IOException
  {
    // Same create-or-truncate behaviour as writeStringToPath, for raw bytes.
    try(BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(path))) {
      out.write(b);
    }
  }

  /**
   * The type checks run first on e and then, one level at a time, on its cause chain, so the first
   * match anywhere wins: a RuntimeException wrapping an IOException that wraps a
   * SocketTimeoutException gives TIMEOUT. A chain with no match ends in FOREIGN_EXCEPTION.
   */
  public static ConnectionProblemType checkForConnectionProblemSource(Throwable e)
  {

    //Host nicht erreichbar, Routing-Fehler oder Gateway defekt
    if (e instanceof NoRouteToHostException)
      return ConnectionProblemType.ROUTE_ERROR;

    //Host nicht mit Port erreichbar
    if (e instanceof ConnectException)
      return ConnectionProblemType.CONNECTION;

    //DNS-Fehler, Host-Name konnte nicht aufgelöst werden
    if (e instanceof UnknownHostException)
      return ConnectionProblemType.DNS_ERROR;

    //Timeout vom Socket
    if (e instanceof SocketTimeoutException)
      return ConnectionProblemType.TIMEOUT;

    //Eine noch nicht innerhalb eines Fälles definierte Exception
    //ToDo: Tiefer betrachten!
    if (e.getCause() != null)
      return checkForConnectionProblemSource(e.getCause());
    else
      return ConnectionProblemType.FOREIGN_EXCEPTION;
  }

  public static double getJavaSpecificationVersion()
  {
    // The property is "1.7" or "1.8" up to Java 8 and a whole number such as "9", "10" or "11"
    // from Java 9 on, so each parses as a double.
    return Double.parseDouble(System.getProperty("java.specification.version"));
  }

  public static JavaVersion getJavaVersion()
  {
    double jsv = getJavaSpecificationVersion();
    // Exact comparison works because parsing the text "1.8" yields the same double as the literal
    // 1.8d; any version above 10 gives UNKNOWN.
    if (jsv == 1.7d)
      return JavaVersion.VERSION_7;
    if (jsv == 1.8d)
      return JavaVersion.VERSION_8;
    if (jsv == 9d)
      return JavaVersion.VERSION_9;
    if (jsv == 10d)
      return JavaVersion.VERSION_10;
    return JavaVersion.UNKNOWN;
  }
  
  /**
   * Tries sources in order until one yields an identifier: on Windows the BIOS serial, then the
   * processor ID, then the serial of the volume holding this class's code, and on every system
   * finally a network hardware address. The chosen value is MD5-hashed and returned as 32
   * lower-case hex digits, or null when no source worked. A failing step prints its stack trace
   * and the next one is tried.
   */
  public static String tryGetUniqueHostID()
  {
    String identifier = null;
    if (Utils.getOS() == Utils.OS_WINDOWS)
    {
      Scanner sc = null;
      try {
        Process process =
            Runtime.getRuntime().exec(
                new String[] {
                    System.getenv("windir")+"\\system32\\Wbem\\wmic.exe",
                    "bios",
                    "get",
                    "serialnumber"
                });
        // Closing the child's standard input gives it end of input at once, so it cannot wait on
        // that input.
        process.getOutputStream().close();
        sc = new Scanner(process.getInputStream());
        // Spaltenüberschrift überspringen
        sc.next();
        String serial = "";
        // All remaining tokens are joined without spaces, and the result is used only if it is
        // longer than 10 characters.
        while(sc.hasNext())
          serial = serial + sc.next();
        serial = serial.trim();
        if (serial.length() > 10)
        {
          identifier = serial;
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        if (sc != null)
        {
          sc.close();
          sc = null;
        }
      }

      if (identifier == null)
      {
        try {
          Process process =
              Runtime.getRuntime().exec(
                  new String[] {
                      System.getenv("windir")+"\\system32\\Wbem\\wmic.exe",
                      "cpu",
                      "get",
                      "processorid"
                  });
          process.getOutputStream().close();
          sc = new Scanner(process.getInputStream());
          // Spaltenüberschrift überspringen
          sc.next();
          // Only the first token after the header is used, with the same minimum of more than 10
          // characters.
          String serial = sc.next();
          serial = serial.trim();
          if (serial.length() > 10)
          {
            identifier = serial;
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          if (sc != null)
          {
            sc.close();
            sc = null;
          }
        }
      }

      if (identifier == null)
      {
        try
        {
          File f = new File(Utils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
          if (f != null)
          {
            // The drive letter is the first character of the code location's absolute path, e.g.
            // 'c' for C:\app\lib.jar.
            String driveLetter = f.getAbsolutePath().substring(0, 1).toLowerCase();

            Process process =
                Runtime.getRuntime().exec(
                    new String[] {
                        System.getenv("windir") + "\\system32\\Wbem\\wmic.exe",
                        "logicaldisk",
                        "get",
                        "caption,VolumeSerialNumber"
                    });
            process.getOutputStream().close();
            sc = new Scanner(process.getInputStream());
            // Spaltenüberschriften überspringen
            sc.next();
            // Two header tokens are dropped, one per requested column, after which tokens are read
            // in pairs of drive caption and serial number.
            sc.next();
            while (sc.hasNext())
            {
              String property = sc.next();
              String serial = sc.next();

              // The caption's first letter, lower-cased, must equal the drive letter, and the
              // serial is used only if it is longer than 6 characters.
              if (property.toLowerCase().charAt(0) == driveLetter.charAt(0))
              {
                if (serial.length() > 6)
                {
                  identifier = serial;
                  break;
                }
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          if (sc != null)
          {
            sc.close();
            sc = null;
          }
        }
      }
    }

    if (identifier == null)
    {
      try {
        Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
        while(nis.hasMoreElements())
        {
          NetworkInterface ni = nis.nextElement();
          // Loopback, point-to-point, virtual and address-less interfaces are skipped. The loop
          // does not stop at a match, so the last qualifying interface in enumeration order
          // supplies the identifier.
          if (ni.isLoopback()) continue;
          if (ni.isPointToPoint()) continue;
          if (ni.isVirtual()) continue;
          if (ni.getHardwareAddress() == null) continue;
          identifier = Hex.encodeHexString(ni.getHardwareAddress());
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    if (identifier != null)
    {
      try
      {
        MessageDigest md5Digest = null;          
        md5Digest = MessageDigest.getInstance("MD5");
        // The identifier text is hashed as bytes in the platform default charset.
        byte[] data = identifier.getBytes();
        md5Digest.update(data, 0, data.length);
        return Hex.encodeHexString(md5Digest.digest());          
      }
      catch (NoSuchAlgorithmException e)
      {
        // MD5 is among the algorithms every Java platform must provide.
        return null;
      }
    }
    return null;    
  }

  public static byte[] encodeBase64(byte[] data)
  {
    return Base64.encodeBase64(data);
  }

  public static byte[] decodeBase64(byte[] data)
  {
    return Base64.decodeBase64(data);
  }

  public static byte[] hexToBytes(String hex)
  {
    if (hex == null)
      return null;
    try {
      // Surrounding whitespace is trimmed; an odd number of digits or any non-hex character raises
      // the codec's DecoderException, which is rethrown as FormatException with it as the cause.
      // Example: "0aFF" gives the bytes 0x0A and 0xFF.
      return Hex.decodeHex(hex.trim().toCharArray());
    } catch (org.apache.commons.codec.DecoderException e) {
      throw new FormatException("Keine gültige Hex-Zeichenkette: " + e.getLocalizedMessage(), e);
    }
  }

  public static void checkOrCreatePath(File path) throws IOException
  {
    // An existing path must be a writable directory. A missing one is created with its parents,
    // and mkdirs returning false, including when another process created it in between, raises an
    // IOException.
    if (path.exists())
    {
      if (!path.isDirectory())
        throw new IOException("Der Pfad exisitert, ist aber kein Verzeichnis");
      if (!path.canWrite())
        throw new IOException("Der Pfad ist nicht beschreibbar");
    }
    else
    {
      if (!path.mkdirs())
        throw new IOException("Der Pfad konnte nicht angelegt werden");
    }
  }

  public static String toString(Throwable t)
  {
    StringWriter w = new StringWriter();
    PrintWriter writer = new PrintWriter(w);
    // printStackTrace writes the full trace including causes, with platform line separators, into
    // the in-memory writer.
    t.printStackTrace(writer);
    writer.flush();
    writer.close();
    return w.toString();
  }

  public static int[] toIntArray(List<Integer> listOfIntegers)
  {
    if (listOfIntegers == null)
      return null;
    int[] array = new int[listOfIntegers.size()];
    for (int i = 0; i < array.length; i++)
    {
      // A null element fails with NullPointerException when it is unboxed; a null list gives null.
      array[i] = listOfIntegers.get(i);
    }
    return array;
  }

  public static String maxLengthString(String s, int length)
  {
    // Cuts to length without a marker.
    return maxLengthString(s, length, null);
  }

  public static String maxLengthString(String s, int length, String appendCutChars)
  {
    if (s == null)
      return null;

    if (appendCutChars == null)
      appendCutChars = "";

    // The marker counts toward the limit: ("Hello World", 8, "...") cuts to length 5, "Hello", and
    // appends "...", giving "Hello..." of exactly 8 characters. Strings not longer than length are
    // returned unchanged.
    if (s.length() > length)
    {
      if (appendCutChars.length() > 0)
        length -= appendCutChars.length();
      s = s.substring(0, length);
      if (appendCutChars.length() > 0)
        s += appendCutChars;
    }
    return s;
  }

}
