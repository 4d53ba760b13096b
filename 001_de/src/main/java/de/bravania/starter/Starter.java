/*
 * Launches the desktop client in one of three roles, chosen when the starter comes up. A plain
 * launch first validates paths and the DMS installation in checkParams. It then installs or
 * updates the client copy under the roaming profile, spawns a second JVM from that copy and waits
 * on a loopback socket for that child to answer "[OK]". The child knows its role from an
 * environment variable that carries the port: it initialises ClientImpl in its own VM and reports
 * back. A launch from the profile copy hands any update to an asynchronous installer and exits; if
 * a client is already running, the session request is sent over that client's socket instead. Two
 * lock files in TMP keep installers and starters from overlapping.
 */
package de.bravania.starter;

import de.bravania.client.ClientException;
import de.bravania.client.ClientImpl;
import de.bravania.client.CobolEnvironmentType;
import de.bravania.client.beans.user.FibuUser;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.dms.AbstractApplication;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.DMSException;
import de.bravania.client.dms.FibuApplication;
import de.bravania.client.ui.UIUtils;
import de.bravania.share.ExceptionHandler;
import de.bravania.share.InstallerException;
import de.bravania.share.SingleInstance;
import de.bravania.share.Utils;
import de.bravania.share.UtilsException;

import java.awt.BorderLayout;
import java.awt.SplashScreen;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * main creates one instance and calls start once. The constructor fills the path, mode and
 * autologin fields through checkParams, and start reads them to pick a launch path; nothing resets
 * them afterwards.
 */
public class Starter {

	/** Der Logger fuer alle Ausgaben */
	private final static Logger logger = Logger.getLogger(Starter.class);
	
	/**
	 * Maps lower-case program names from the start-program parameter to the application opened
	 * after autologin. Several aliases share one target. checkParams lower-cases the parameter
	 * before the lookup, so any name not listed here yields null and falls back to the main menu.
	 */
	public final static Map<String, AbstractApplication> StartProgram = new HashMap<String, AbstractApplication>();

	/**
	 * Marks a child started by startNewProcessClient. Its value is the loopback port of the
	 * waiting RecallThread; the constructor reads it and startClient answers on it.
	 */
	private final static String ENV_FOREIGN_PROCESS_RECALLPORT = "DMSCLIENT_FOREIGN_PROCESS_RECALLPORT";
	/**
	 * The mere presence of either variable, whatever its value, switches on the matching debug
	 * flag in checkParams, just like the command-line switch.
	 */
	private final static String ENV_DEBUG_FOREIGN_PROCESS = "DEBUG_FOREIGN_PROCESS";
	private final static String ENV_DEBUG_INSTALLER_PROCESS = "DEBUG_INSTALLER_PROCESS";

	/**
	 * Default config file names, resolved against the DMS base path and picked by the detected
	 * Cobol environment type when no config parameter is given.
	 */
	private final static String DEFAULT_CBLCONFI = "cblconfi";
	private final static String DEFAULT_ISCONFI = "iscobol.properties";
	
	/**
	 * Milliseconds (45 s) the parent waits for the child's report. It is not applied when the
	 * foreign process is being debugged, so a child paused in a debugger does not trip it.
	 */
	private final static int RECALLTHREAD_TIMEOUT = 45000;
	
	/**
	 * Exit codes used by main: 1 after a command-line parse error, 2 when startup fails or an
	 * installation holds the lock, 0 after a start that no longer needs this VM.
	 */
	public final static int EXIT_STARTUP = 2;
	public final static int EXIT_INIT = 2;
	public final static int EXIT_PARAMS = 1;
	public final static int EXIT_NORMAL = 0;
	
	/**
	 * Raw command-line arguments. They are forwarded unchanged to the child JVM, and on an
	 * asynchronous update to the installer, after the JVM options.
	 */
	private String[] args;

	/**
	 * Parsed form of args; checkParams copies its flags into the fields below.
	 */
	private StarterParams params;

	/** Der auf dem Client im RoamingVerzeichnis eingestellte Basispfad des Clients. */
	private File roamingClientBasePath;
	/** Der auf dem Client im lokalen Verzeichnis eingestellte Basepfad des Clients. */
	private File localClientBasePath;
	/** Der lokale DMSClientPath, in dem sich die DMSClient.jar befindet */
	private File localClientBinPath;
	
	/**
	 * True when this code runs from localClientBinPath, the installed profile copy. Set by
	 * checkParams; it makes isClientInstalled return true without looking at any files.
	 */
	private boolean localInstance;
	
	/** Wenn true, so verhält sich der Starter wie ein Client */
	private boolean foreignProcessInvocation = false;
	/** Der Port, über den dieserProzess Rückmeldung an den aufrufenden Prozess senden muss, darf die Sache erfolgreich war */
	private int foreignProcessRecallPort = 0;
	
	/** Wenn true, dann wird nur der Client gestartet */
	private boolean forceClientStart = false;
	
	/** Wert des Parameters disableUpdateCheck; wird nur protokolliert */
	private boolean disableUpdateCheck = false;
	
	/** Das DMSEnvironment, über das auf den DMSPfad zugegriffen werden kann*/
	private DMSEnvironment dmsEnvironment;

	/** Fairteilen nicht einsetzbar, DMS-Konfiguration ist Pflicht */
	private boolean dmsOnly = false;

	/** DMS im Team nicht benutzbar, DMS-Konfiguration darf nicht vorhanden sein */
	private boolean teamOnly = false;

	/**
	 * Login user and target application for an automatic login. checkParams builds it only outside
	 * team-only mode and only from a valid parameter; null means no autologin.
	 */
	private AutostartBean autologinBean;
	
	/**
	 * Adds JDWP options on port 8000 to the child's command and removes the recall timeout, so a
	 * paused child is not reported as failed.
	 */
	private boolean debugForeignProcess = false;
	/**
	 * Adds JDWP options on port 8000 to the installer command and shows a confirmation dialog
	 * before the installer starts.
	 */
	private boolean debugInstaller = false;
	

	static {
		// Keys are registered in lower case only, because the lookup lower-cases the parameter
		// first.
		StartProgram.put("menü", DMSApplication.Hauptmenü);
		StartProgram.put("hauptmenü", DMSApplication.Hauptmenü);
		StartProgram.put("kfzr6", DMSApplication.Hauptmenü);
		StartProgram.put("menu", DMSApplication.Hauptmenü);
		StartProgram.put("menue", DMSApplication.Hauptmenü);

		StartProgram.put("admin", DMSApplication.Administrator);
		StartProgram.put("administrator", DMSApplication.Administrator);
		
		StartProgram.put("stempeluhr", DMSApplication.Stempeluhr);
		
		StartProgram.put("stempeluhr_alt", DMSApplication.StempeluhrAlt);
		StartProgram.put("stempeluhralt", DMSApplication.StempeluhrAlt);
		
		StartProgram.put("fibu", FibuApplication.Fibu);
	}
	
	/** Konstruktor des Hauptstarters. */
	public Starter(String[] args, StarterParams params) throws StarterException, IOException {
		this.args = args;
		this.params = params;
		
		// The recall port is read before checkParams runs, because checkParams uses
		// foreignProcessInvocation to pick the log file name and to reject a foreign process that
		// does not run from the profile copy. A non-numeric value makes parseInt throw
		// NumberFormatException out of the constructor, and main then catches it as a generic
		// Throwable.
		if (System.getenv(ENV_FOREIGN_PROCESS_RECALLPORT) != null) {
			logger.debug("foreignProcessInvocation = true");
			foreignProcessInvocation = true;
			foreignProcessRecallPort = Integer.parseInt(System.getenv(ENV_FOREIGN_PROCESS_RECALLPORT));
		} else {
			logger.debug("foreignProcessInvocation = false");
		}

		// checkParams may throw StarterException with error codes that main turns into specific
		// dialogs; Utils.checkENV runs only after it succeeds.
		checkParams();
		
		Utils.checkENV();
	}
	
	/**
	 * Returns the first installer jar that exists, or null. With a DMS environment only
	 * <base>/setup/client is tried. Without one (team-only mode) the roaming base path is tried
	 * first, then the current working directory. So a DMS environment whose setup folder lacks the
	 * jar yields null even when a copy lies in the roaming path.
	 */
	private File findInstaller() {
		// Prüfen ob der Installer im DMSBasisPfad liegt
		File installer = null;
		if (dmsEnvironment != null) {
			installer = new File(dmsEnvironment.getBasePath(), "setup"+File.separatorChar+"client"+File.separatorChar+"DMSClientInstaller.jar");
			if (installer.exists()) return installer;
		} else {
			// Prüfen ob der Installer im RoamingClient Pfad liegt
			installer = new File(roamingClientBasePath, "DMSClientInstaller.jar");
			if (installer.exists()) return installer;
			
			// Prüfen ob der Installer im lokalen Pfad liegt
			installer = new File(new File("."), "DMSClientInstaller.jar");
			if (installer.exists()) return installer;
		}
		
		return null;
	}

	/**
	 * Returns the build number held in the first four bytes of res/version.dat inside the
	 * installer jar, read big-endian by DataInputStream.readInt. A missing file, a missing entry
	 * or an unreadable or short entry each surface as InstallerException. installOrUpdateClent
	 * compares this number with the local version.dat.
	 */
	private int getBuildFromInstaller(File installer) throws InstallerException {

		if (installer==null || !installer.exists())
			throw new InstallerException("Keine gültige Installer-JAR");
		
		JarFile installerJar = null;
		DataInputStream dIs = null;
		try {
			installerJar = new JarFile(installer);
			JarEntry versionFile = installerJar.getJarEntry("res/version.dat");
			if (versionFile == null)
				throw new InstallerException("Keine gültige Installer-JAR. Konnte die Versionsdatei nicht finden");
			InputStream is = installerJar.getInputStream(versionFile);
			if (is == null)
				throw new InstallerException("Konnte die Versionsdatei nicht extrahieren");
			dIs = new DataInputStream(is);
			return dIs.readInt();
		} catch (IOException e) {
			throw new InstallerException(e);
		} finally {
			if (installerJar != null) try {installerJar.close();} catch (IOException e) {}
			if (dIs != null) try {dIs.close();} catch (IOException e) {}
		}
	}

	/**
	 * Startet einen neuen Prozess, der das DMSClient.jar startet, alternativ, 
	 * falls bereits ein Prozess läuft, wird dem Server nur mit dem Befehl NEWDMSSESSION
	 * mitgeteilt, dass ein neues DMS geöffnet werden soll.
	 * @return true, wenn die Main-VM terminiert werden sollte
	 * @throws StarterException
	 */
	public boolean start() throws StarterException {
		logger.debug("Beginne Start-Sequenz");
		
		// Only the branch that runs the client in this VM sets this flag. start returns its
		// negation, so main exits the VM in every other case, including the quiet return when
		// another starter holds the lock.
		boolean localClientStarted = false;
		try {
			logger.trace("Prüfen ob der Client bereits installiert ist");
			// forceClientStart skips the installation check. A foreign child always passes the
			// check anyway: checkParams rejects a foreign process that is not a local instance,
			// and isClientInstalled returns true for local instances.
			if (forceClientStart || isClientInstalled()) {
				// Es wird ein client gestartet, wenn der Parameter --forceClientStart mit gegeben wurde
			
				logger.trace("Client ist installiert. Prüfen ob der Client bereits läuft");
				// Detection of a running client is keyed on localClientBasePath. If a client is
				// found, the request is forwarded over its socket and this process ends without
				// starting anything.
				SingleInstance si = new SingleInstance(localClientBasePath);
				if (si.isOtherInstanceRunning()) {
					logger.trace("Es läuft eine Instanz. Per Remote die Startparameter senden");
					// Es läuft bereits eine Instanz
					logger.debug("Es läuft bereits eine Instanz auf Port "+si.getRemotePort());
					invokeRunningClient(si);
				} else {
					// Es läuft noch keine Instanz
					logger.debug("Es läuft noch kein Client");
					// Only a plain launch checks for updates and spawns a child; a foreign child
					// or a forced start runs the client directly in this VM.
					if (!foreignProcessInvocation && !forceClientStart) {
						logger.trace("Versionsaktualität prüfen...");
						try {
							if (localInstance) { // Das ist die aus dem Programmverzeichnis aufgerufene Instanz
								logger.trace("Dies ist eine aus dem Profilpfad aufgerufene Instanz. Die Aktualisierung muss asynchron erfolgen.");
								// A launch from the profile copy updates asynchronously. A true
								// result means an installer was started with --startClient and
								// will launch the client itself, so start returns true and main
								// exits instead of also spawning a child.
								if (installOrUpdateClent(false)) {
									logger.trace("Der Client muss aktualisiert werden. Dafür wird sich der Starter nun beenden müssen");
									return true;
								}
								logger.trace("Der Client ist aktuell. Fortfahren...");
							} else { // Dies ist die nicht aus dem Profilpfad gestartete Instanz
								logger.trace("Dies ist eine fremde (nicht aus aus dem Profilpfad gestartete) Instanz. Die Aktualisierung kann synchron erfolgen.");
								// A launch from elsewhere waits for the installer to finish, then
								// spawns the child from the freshly installed copy. A false result
								// means the local build was already at least the installer's.
								if (installOrUpdateClent(true))
									logger.trace("Der Client wurde aktualisert. Fortfahren...");
								else logger.trace("Der Client ist aktuell. Fortfahren...");
								// Es muss gewartet werden, bis die Installation erfolgt ist
							}
						} catch (InstallerException e) {
							// Update failures, including a missing installer, are only logged, so
							// an installed but older client still starts.
							logger.error("Fehler während der Aktualisierung des lokalen Clients. Es wird ohne Aktualisierung fortgefahren. Die Meldung lautete: "+e.getLocalizedMessage(), e);
						}
						
						// Serialises the spawn step between concurrent starters on this machine,
						// using a file in the directory named by TMP. tryLock returns null when
						// another process holds the lock; this starter then just logs a warning,
						// and because start returns true, main exits with 0.
						File starterLock = new File(System.getenv("TMP"), "dmsclient_starter.lock");
						logger.trace("Starter-Lockfile: "+starterLock.getAbsolutePath());
						RandomAccessFile starterLockFileRandomAccess = new RandomAccessFile(starterLock, "rw");
						FileLock starterLockFileLock = starterLockFileRandomAccess.getChannel().tryLock();
						if (starterLockFileLock == null) {
							starterLockFileRandomAccess.close();
							logger.warn("Lock auf dmsclient_starter.lock kann nicht bezogen werden. Es muss schon eine andere Instanz laufen die den Client startet. Es wird stillschweigend beendet.");
						} else {
							logger.trace("Lock erhalten. Ab jetzt ist sicher gestellt, das sich keine zweite Starter-Instanz an dieser Stelle befinden kann");
							try {
								startNewProcessClient();
							} finally {
								// The lock is released, the file closed and deleted in finally,
								// even when startNewProcessClient throws, so a failed spawn does
								// not block later starters; the delete result is only logged.
								logger.trace("Lock lösen...");
								starterLockFileLock.release();
								starterLockFileRandomAccess.close();
								boolean deleteSuccess = starterLock.delete();
								logger.trace("Löschen des Lockfiles war "+(deleteSuccess ? "erfolgreich" : "NICHT ERFOLGREICH"));
							}
						}
					} else {
						if (foreignProcessInvocation) logger.debug("Dies ist ein foreignProzess");
						else logger.debug("Der Start des Clients wird aufgrund eines Parameters forciert. Es wird keine ForeignInstanz gestartet");
						// Runs ClientImpl inside this VM. localClientStarted then keeps main from
						// calling System.exit, so the client keeps running after main returns.
						startClient();
						localClientStarted = true;
					}
				}
			} else {
				logger.debug("Client ist noch nicht installiert. Installation durchführen.");
				// Client ist noch nicht installiert
				installOrUpdateClent(true);
				startNewProcessClient();
			}
		} catch (IOException e) {
			throw new StarterException("Fehler während der Installation oder des Updates", e);
		} catch (InstallerException e) {
			throw new StarterException("Fehler während der Installation oder des Updates: "+e.getLocalizedMessage(), e);
		}
		return !localClientStarted;
	}
	
	/**
	 * Appends the DMS base path, and for an IS Cobol environment also its bin path, to the child's
	 * PATH. The key is matched case-insensitively because it may be spelled Path or PATH. On
	 * Windows, for example, "A" becomes "A;X:\dms". Every matching key is extended, and
	 * IOException is thrown if there is none. dmsEnvironment must be set, which is why the caller
	 * skips this in team-only mode.
	 */
	private void appendDMSBasePathToEnvironment(Map<String, String> environment) throws IOException {
		boolean found = false;
		for (String key : environment.keySet()) {
			if ("path".equals(key.toLowerCase())) {
				String path = environment.get(key);
				path = path + File.pathSeparatorChar + dmsEnvironment.getBasePath().getAbsolutePath();
				if (dmsEnvironment.isISEnvironment()) {
					// BinPfad mit anhaengen
					path = path + File.pathSeparatorChar + dmsEnvironment.getBinPath().getAbsolutePath();
				}
				environment.put(key, path);
				found = true;
			}
		}
		if (!found) {
			throw new IOException("Es konnte kein PATH im Environment gefunden werden");
		}
	}
	
	// Startet den Client als ForeignProzess und wartet auf dessen Rückmeldung
	private void startNewProcessClient() throws StarterException {
		logger.trace("Der Starter einer ForeignInstanz wird vorbereitet");
		
		// A foreign child never spawns a further child; this guard stops a chain of processes
		// should a foreign process ever reach this path.
		if (foreignProcessInvocation) 
			throw new StarterException("Diese Instanz ist bereits ein ForeignProzess und kann keine weiteren Instanzen erzeugen. Abbruch!");

		List<String> cmd = new ArrayList<String>();		

		// The command is java.exe followed by getDMSClientStartParams; relative parts resolve
		// against the working directory set below.
		cmd.add("java.exe");
		cmd.addAll(getDMSClientStartParams());
		
		if (logger.isDebugEnabled()) {
			logger.debug("Starte neuen Prozess mit den folgenden Parametern:");
			// withoutPassword masks the autologin password argument in the debug log.
			for (String arg : cmd) logger.debug("\t" + withoutPassword(arg));
		}
		
		try {
			// The RecallThread is created first because its local port has to go into the child's
			// environment before the process starts.
			RecallThread recallThread = new RecallThread();
			int localPort = recallThread.getLocalPort();
			logger.trace("Der RecallThread wartet an Port "+localPort+" auf die Kontaktaufnahme der ForeignInstanz");

			if (!debugForeignProcess) {
				recallThread.setTimeout(RECALLTHREAD_TIMEOUT);
			}

			ProcessBuilder pb = new ProcessBuilder(cmd);
			Map<String, String> envs = pb.environment();
			// This variable is what turns the child into a foreign process in its constructor;
			// without it the child would behave as a new starter and spawn again.
			envs.put(ENV_FOREIGN_PROCESS_RECALLPORT, ""+localPort);
			// Team-only mode has no DMS environment, so PATH stays untouched.
			if (!teamOnly) appendDMSBasePathToEnvironment(envs);
			
			// Wenn es sich um eine ISCobol-Umgebung handelt, so muss diese in den ClassPath eingehaengt werden
			if (dmsEnvironment != null && dmsEnvironment.isISEnvironment()) {
				// For IS Cobol the child's CLASSPATH is every jar in the DMS lib directory (the
				// trailing * is a Java classpath wildcard), plus the program folder under the base
				// path.
				String classpath = dmsEnvironment.getLibPath().getAbsolutePath()+File.separatorChar+"*" + File.pathSeparatorChar + dmsEnvironment.getBasePath().getAbsolutePath()+File.separatorChar+"program";
				envs.put("CLASSPATH", classpath);
			}
			
			// Standardarbeitsverzeichnis festlegen
			pb.directory(localClientBinPath);

			if (debugForeignProcess) {
				// In debug mode the splash is closed and a dialog holds the launch, so a debugger
				// can be made ready for port 8000.
				SplashScreen splashScreen = SplashScreen.getSplashScreen();
				if (splashScreen != null) splashScreen.close();
				JOptionPane.showMessageDialog(null, "Nach Bestätigung wird der Foreign-Prozess zum Debuggen auf Port 8000 gestartet");
			}

			// Started before the child, so the wait is already under way by the time the child
			// reports.
			recallThread.start();
			logger.trace("RecallThread gestartet");
			
			Process p = pb.start();
			logger.trace("Process gestartet");
			
			// The child's stdout and stderr each get their own reader thread. A child whose output
			// pipes are never read can block once the pipe buffer fills.
			StreamReaderThread outStreamReader=null, errStreamReader=null;
			outStreamReader = new StreamReaderThread(p.getInputStream(), StreamReaderThread.Channel.out);
			errStreamReader = new StreamReaderThread(p.getErrorStream(), StreamReaderThread.Channel.err);
			outStreamReader.start();
			errStreamReader.start();
			
			try {
				logger.trace("Warten auf Rückmeldung der ForeignInstanz...");
				// Blocks until the child sends its line or the timeout set above runs out.
				String message = recallThread.getMessage();

				logger.trace("Folgende Nachricht der ForeignInstanz erhalten:"+message);				

				// Only the exact text "[OK]" counts as success. Otherwise startClient sends
				// "[ERROR] " plus the exception message, and that text ends up in this exception.
				if (!"[OK]".equals(message))
					throw new StarterException("Der Remoteclient meldete einen Fehler: "+message);
				
				logger.info("Client wurde erfolgreich gestartet");
			} catch (SocketTimeoutException e) {
				try {
					// exitValue throws IllegalThreadStateException while the process is still
					// alive. That separates a child that died early, whose exit code is reported,
					// from one that still runs but stayed silent.
					int exitCode=p.exitValue();
					throw new StarterException("Der neu gestartete Client meldete sich nach "+RECALLTHREAD_TIMEOUT+"ms nicht zurück. Der Process terminierte vorzeitig und lieferte den ExitCode: "+exitCode);
				} catch (IllegalThreadStateException e1) {
					throw new StarterException("Der neu gestartete Client meldete sich nach "+RECALLTHREAD_TIMEOUT+"ms nicht zurück. Der Process läuft aber noch");
				}
			}			
		} catch (IOException e) {
			// Covers a missing PATH entry as well as a failure of ProcessBuilder.start.
			throw new StarterException("Fehler beim Starten des DMSClients: "+e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Builds the JVM options, the jar and the program arguments for the child. It is used both for
	 * a direct spawn and, after "--", for the installer's --startClient step. The library path is
	 * "lib" relative to the working directory, plus the DMS base path outside team-only mode, plus
	 * the IS Cobol bin path when present. For example, an ACU environment at X:\dms gives
	 * lib;X:\dms, wrapped in literal double quotes.
	 */
	private List<String> getDMSClientStartParams () {
		List<String> cmd = new ArrayList<String>();		
		
		String libPaths = "lib";

		if (!teamOnly) libPaths += File.pathSeparatorChar+dmsEnvironment.getBasePath().getAbsolutePath();
		if (dmsEnvironment != null && dmsEnvironment.isISEnvironment()) libPaths += File.pathSeparatorChar+dmsEnvironment.getBinPath().getAbsolutePath();
		cmd.add("\"-Djava.library.path="+libPaths+"\"");

		cmd.add("-Dmyprocessname=DMSClient");

		if (debugForeignProcess) {
			cmd.add("-Xdebug");
			cmd.add("-Xrunjdwp:transport=dt_socket,address=8000,server=y");
			cmd.add("-splash:none");
			
		}
		cmd.add("-jar");
		cmd.add("DMSClient.jar");

		for (String arg : args) cmd.add(arg);
		// The child runs with the profile app folder as its working directory, so its own fallback
		// to user.dir would not find the DMS base. Passing the resolved base path and the config
		// file name (relative to that base) reproduces this starter's DMS environment, unless the
		// user already gave either one in args.
		if (!teamOnly) {
			if (params.getDMSBasePath() == null) {
				cmd.add("--dmsBasePath");
				cmd.add(dmsEnvironment.getBasePath().getAbsolutePath());
			}
			if (params.getDMSConfig() == null) {
				cmd.add("--dmsConfig");
				cmd.add(dmsEnvironment.getConfigFile().getName());
			}
		}
		
		return cmd;
	}
	
	@SuppressWarnings("unused")
	private List<String> getDMSClientStartParamsForEXE () {
		List<String> cmd = new ArrayList<String>();		
		
		cmd.add("DMSClient.exe");

		if (debugForeignProcess) {
			cmd.add("-Xdebug");
			cmd.add("-Xrunjdwp:transport=dt_socket,address=8000,server=y");
			cmd.add("-splash:none");
			
		}
		
		for (String arg : args) cmd.add(arg);
		if (!teamOnly) {
			if (params.getDMSBasePath() == null) {
				cmd.add("--dmsBasePath");
				cmd.add(dmsEnvironment.getBasePath().getAbsolutePath());
			}
			if (params.getDMSConfig() == null) {
				cmd.add("--dmsConfig");
				cmd.add(dmsEnvironment.getConfigFile().getName());
			}
		}
		
		return cmd;
	}

	/**
	 * Runs the client in this VM, either as the foreign child or under forceClientStart. The
	 * result of initialisation is first reported to the parent's recall socket. Only after that,
	 * and only if initialisation succeeded, is the client started and the autologin or normal
	 * login opened.
	 */
	private void startClient() throws StarterException {
		if (!foreignProcessInvocation && !forceClientStart)
			throw new StarterException("Diese Instanz ist kein ForeignProzess und kann daher keinen Client starten. Abbruch!");

		logger.debug("Beginne Startprozedur des Clients");
		ClientImpl client = null;
		ClientException clientException = null;
		try {
			// ClientImpl is a singleton; all of its configuration happens here, before start is
			// called below.
			client = ClientImpl.getInstance();
			client.initSystem(localClientBasePath,roamingClientBasePath);
			client.setStartParams(params);
			ClientImpl.setDebugging(params.isDebug());
			if (params.isACUDebugger()) client.getLocalUserConfig().setAcuDebugging(true);
			if (dmsEnvironment != null) client.setDmsEnvironment(dmsEnvironment);
			if (params.isPridaNexHost()) client.setPridaNexHost(params.getPridaNexHost());
		} catch (ClientException e) {
			logger.error(e, e);
			clientException = e;
		} finally {
			// The report is sent in finally so the waiting parent always gets an answer, "[OK]" or
			// "[ERROR] <message>". If sending fails after a successful init, the client still
			// starts. If sending fails after a failed init, the method ends with a
			// StarterException. If init failed and the report was sent, nothing below runs.
			String msgToClient = "[OK]";
			try {
				if (clientException != null)
					msgToClient = "[ERROR] "+clientException.getLocalizedMessage();
				sendMessageToRecallSocket(foreignProcessRecallPort, msgToClient);
			} catch (Exception e) {
				logger.warn("Recall an den Aufrufer schlug fehl: "+e.getLocalizedMessage(), e);
				// Es trotzdem fortfahren, wenn es sich um eine Clientverbindung handelt.
				// Ging es hingegen schon beim client in den Hosen, so muss abgebrochen werden.
				if (clientException != null)
					throw new StarterException(clientException);
			}
		}

		try {
			if (client != null && clientException == null) {
				try {
					// The lifecycle reference is raised before start and lowered in finally, so
					// this block leaves the count as it found it. The extra increment in the
					// team-only branch has no matching decrement, which leaves the count raised
					// when no DMS session exists.
					client.getLifecycleService().incrementLifecycleReference();
					client.start();
					if (client.getDMSEnvironment() != null) {
						// With autologin, the configured user opens the chosen program; without
						// it, the environment's default start is used.
						if (autologinBean != null)
							client.getDMSEnvironment().startApplication(autologinBean.getLoginUser(), autologinBean.getProgramToStart());
						else client.getDMSEnvironment().startApplication();
					} else if (teamOnly) { // ohne DMS hält keine Sitzung den Client: er läuft bis zum Beenden
						client.getLifecycleService().incrementLifecycleReference();
					} else {
						logger.error("Der Client soll gestartet werden, allerdings gibt es kein DMSEnvironment");						
					}
				} catch (DMSException e) {
					logger.error("Fehler bei der Anmeldung: "+e.getLocalizedMessage(), e);
					// A login failure is shown to the user but not rethrown, so start still counts
					// the client as started in this VM.
					UIUtils.showMessageDialog(null, "<html>Fehler bei der Anmeldung: <b>"+e.getLocalizedMessage()+"</b></html>", "Fehler bei der Anmeldung", JOptionPane.ERROR_MESSAGE);
				} finally {
					client.getLifecycleService().decrementLifecycleReference();
				}
			}
		} catch (ClientException e) {
			throw new StarterException(e);
		} finally {
			// The splash screen is closed whatever the outcome; getSplashScreen returns null when
			// the JVM showed none.
			if (SplashScreen.getSplashScreen() != null && SplashScreen.getSplashScreen().isVisible()) SplashScreen.getSplashScreen().close();
		}
		
	}
	
	/**
	 * Sends one newline-terminated line to the parent's RecallThread and closes the connection.
	 * Under forceClientStart nothing is sent at all. getByName(null) yields the loopback address.
	 */
	private void sendMessageToRecallSocket (int remoteSocketPort, String message) throws UnknownHostException, IOException {
		if (forceClientStart) return; // wenn der Start des Clients erzwungen wurde, so wird kein ForeignProzess erwartet
		InetAddress localhost = InetAddress.getByName (null); // Loopback-Adresse
		logger.trace("Rückmeldung beim Starter. Verbindungsversuch '"+localhost.toString()+":"+remoteSocketPort+"', Nachricht: "+message);
		Socket socket = new Socket(localhost, remoteSocketPort);
		OutputStreamWriter out = new OutputStreamWriter(socket.getOutputStream());
		out.write(message);
		out.write("\n");
		out.close();
		socket.close();
	}
	
	/**
	 * Meldet sich am RemoteSocket des laufenden Prozesses an und startet ein neues DMS
	 * @param si die laufende Instanz, deren RemotePort verwendet wird
	 * @throws StarterException
	 */
	private void invokeRunningClient(SingleInstance si) throws StarterException {
		// Protocol: the running client greets with "+OK", takes one command line, then replies
		// "+OK" on success. Without autologin the command is a bare NEWDMSSESSION. With autologin
		// it is followed by the user abbreviation, password, company and program name, separated
		// by spaces. A reply of "-ERR ClientEngine not running" is logged and the start ends
		// without an error; any other reply fails the start.
		logger.debug("Melde NEWDMSSESSION an laufenden Prozess über Port "+si.getRemotePort());
		Socket s = null;
		PrintWriter out = null;
		BufferedReader in = null;
		try {
			s = new Socket("localhost", si.getRemotePort());
			out = new PrintWriter(s.getOutputStream());
			in = new BufferedReader(new InputStreamReader(s.getInputStream()));

			// The first line read is the greeting; anything other than "+OK" stops here, before a
			// command is sent.
			String line = in.readLine();
			if (!"+OK".equals(line)) throw new StarterException("Server meldete: "+line);
			
			// The splash closes once the running client has answered, before the command goes out.
			if (SplashScreen.getSplashScreen() != null) {
				SplashScreen.getSplashScreen().close();
			}
			
			if (autologinBean == null) {
				out.println("NEWDMSSESSION");
			} else {
				
				// The company token is "f" for a FibuUser and the numeric company code otherwise.
				// The cast is sound here because KFZUser is the only other user type that
				// checkParams creates.
				String firma = "";
				
				if (autologinBean.getLoginUser() instanceof FibuUser) {
					firma = "f";
				} else {
					firma = ""+((KFZUser) autologinBean.getLoginUser()).getFirma().getCompanyCode();
				}
				
				String command = MessageFormat.format("NEWDMSSESSION {0} {1} {2} {3}", 
						autologinBean.getLoginUser().getKuerzel(), 
						autologinBean.getLoginUser().getPassword(), 
						firma, 
						autologinBean.getProgramToStart().getName());
				
				out.println(command);
			}
			
			// The PrintWriter has no auto-flush, so the command leaves the buffer only here;
			// without this flush, readLine would wait for a reply to a command that was never
			// sent.
			out.flush();
			line = in.readLine();
			if ("-ERR ClientEngine not running".equals(line)) {
				logger.warn("Startprozess wird abgebrochen, da der Client noch nicht bereit ist: "+line);
			} else if (!"+OK".equals(line)) {
				throw new StarterException("Server meldete: "+line);
			}			
		} catch (IOException e) {
			throw new StarterException(e);
		} finally {
			// Each resource is closed separately, and close errors are swallowed so they cannot
			// hide the start outcome.
			if (out != null) out.close();
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
			try {
				if (s != null) s.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * A local instance counts as installed by definition. Otherwise the app folder must exist and
	 * hold both version.dat and DMSClient.jar. checkParams creates the app folder itself, so its
	 * existence alone would not prove an install.
	 */
	private boolean isClientInstalled() {
		if (localInstance) return true;
		// Prüfen, ob der Client schon gepackt wurde
		if (!localClientBinPath.exists()) return false;

		if (!new File(localClientBinPath, "version.dat").exists()) return false;

		if (!new File(localClientBinPath, "DMSClient.jar").exists()) return false;
		
		return true;
	}
	
	/** Das Passwort des Autologins erscheint nicht im Log */
	private String withoutPassword(String arg) {
		// DMS autologin takes precedence, as in checkParams; element 1 is the password. Any
		// argument equal to it becomes ***, so an unrelated argument with the same text is masked
		// too.
		String[] login = params.getAutologinDMS() != null ? params.getAutologinDMS() : params.getAutologinFibu();
		return login != null && arg.equals(login[1]) ? "***" : arg;
	}
	
	/**
	 * Returns false when the installed build is not older than the installer's, and true after
	 * starting an installer. With synchron=true the installer runs silently and must exit with 0.
	 * With synchron=false the installer lock is taken, the installer is started with --waitForLock
	 * and --startClient plus the child command line, and the method returns without waiting.
	 * Example: local build 120 and installer build 121 installs; 121 against 121 returns false.
	 */
	private boolean installOrUpdateClent(boolean synchron) throws InstallerException {
		File installer = findInstaller();
		if (installer == null) throw new InstallerException("Der Installer konnte nicht gefunden werden!");
		
		boolean clientInstalled = isClientInstalled();
		if (clientInstalled) {
			// Es existiert bereits ein Client. Wenn der lokale Client die selbe Version hat, wie die aus dem RoamingPfad, so gibt es kein Update
			// Prüfen wir also, ob es eine neuere Version als die lokale Verüfgbar ist
			try {
				// The local number comes from version.dat in the app folder via
				// Utils.getBuildFromVersionFile; the installer's number comes from its embedded
				// res/version.dat.
				int localVersion = Utils.getBuildFromVersionFile(new File(localClientBinPath, "version.dat"));
				int installerVersion = getBuildFromInstaller(installer);
				if (installerVersion <= localVersion) {
					return false;
				}
			} catch (IOException e) {
				throw new InstallerException(e);
			}
		}
		
		logger.debug("Installation oder Update nach '"+localClientBinPath.getAbsolutePath()+"'. Modus: "+(synchron?"Synchron":"Asynchron"));
		try {
			List<String> command = new ArrayList<String>();
			command.add("java.exe");
			if (debugInstaller) {
				command.add("-Xdebug");
				command.add("-Xrunjdwp:transport=dt_socket,address=8000,server=y");
				command.add("-splash:none");
			}
			// The installer gets the destination and, when known, the DMS path. On an update it
			// also gets --ommitCreateShortcut, and it runs from its own directory.
			command.add("-jar");
			command.add("-Xmx512m");
			command.add(installer.getName());
			command.add("--destinationPath");
			command.add(localClientBinPath.getAbsolutePath());
			if (dmsEnvironment != null) {
				command.add("--dmsPath");
				command.add(dmsEnvironment.getBasePath().getAbsolutePath());
			}

			// Wenn es sich um eine asynchrone Installation handelt, so ist für die Installation das Warten auf einen Lock hilfreich,
			// damit nicht zwei Installer zur selben Zeit ackern
			if (!synchron) command.add("--waitForLock");
			else command.add("--silentInstall");

			if (clientInstalled) command.add("--ommitCreateShortcut"); // Bei einer Aktualisierung wird keine Verknüpfung angelegt

			// waitFor blocks until the installer exits, so the caller can spawn the client from
			// the updated files right afterwards.
			if (synchron) {

				ProcessBuilder pb = new ProcessBuilder(command);
				pb.directory(installer.getParentFile());
				
				if (logger.isDebugEnabled()) {
					logger.debug("Starte Installer mit den folgenden Parametern:");
					for (String arg : command) logger.debug("\t" + arg);
				}

				if (debugInstaller) {
					SplashScreen.getSplashScreen().close();
					JOptionPane.showMessageDialog(null, "Nach Bestätigung wird der Installer zum Debuggen auf Port 8000 gestartet");
				}

				Process p = pb.start();
				StreamReaderThread installerOutReader = new StreamReaderThread(p.getInputStream(), StreamReaderThread.Channel.out);
				StreamReaderThread installerErrReader = new StreamReaderThread(p.getErrorStream(), StreamReaderThread.Channel.err);
				installerOutReader.start();
				installerErrReader.start();
				int exitCode = p.waitFor();

				if (exitCode != 0)
					throw new InstallerException("Fehler während der Installation. ExitCode: "+exitCode);
				
			} else {
				// Die Asynchrone Installation wird im Installer-Lock ausgeführt und
				// nach der Installation wird erst der Client danach gestartet
				File installerLock = new File(System.getenv("TMP"), "dmsclient_installer.lock");
				RandomAccessFile installerLockFileRandomAccess = null;
				FileLock installerLockFileLock = null;
				boolean lockAquired = false;
				try {
					installerLockFileRandomAccess = new RandomAccessFile(installerLock, "rw");
					installerLockFileLock = installerLockFileRandomAccess.getChannel().tryLock();
					if (installerLockFileLock == null) {
						throw new InstallerException("Es konnte kein Installer-Lock erhalten werden. Vermutlich läuft bereits eine andere Installation. Dürfte an dieser Stelle eigentlich nicht passieren!");
					}
					lockAquired = true;
				} catch (Exception e) {
					throw new InstallerException(e);
				} finally {
					if (!lockAquired && installerLockFileRandomAccess != null) {
						try {
							installerLockFileRandomAccess.close();
						} catch (IOException e) {}
					}
				}
				// Everything after "--" is the child command from getDMSClientStartParams, meant
				// for the installer's --startClient step.
				command.add("--startClient");
				command.add("--");
				command.addAll(getDMSClientStartParams());
				
				if (logger.isDebugEnabled()) {
					logger.debug("Starte Installer mit den folgenden Parametern:");
					for (String arg : command) logger.debug("\t" + withoutPassword(arg));
				}

				if (debugInstaller) {
					SplashScreen.getSplashScreen().close();
					JOptionPane.showMessageDialog(null, "Nach Bestätigung wird der Installer zum Debuggen auf Port 8000 gestartet");
				}
				

				ProcessBuilder pb = new ProcessBuilder(command);
				pb.directory(installer.getParentFile());
				// The installer process is not awaited; its exit code is never checked.
				pb.start();
			}
		} catch (InterruptedException e) {
			throw new InstallerException(e);
		} catch (IOException e) {
			throw new InstallerException(e);
		}
		
		// Reached after either mode has started an installer, including a first install when no
		// client existed yet.
		return true;
	}
	
	/**
	 * Prüft, ob die aktuell gestartete Instanz aus dem im Client angegebenen LOCALEN ClientPfad gestartet wurde
	 * @param localAppPath der Vergleichspfad
	 * @return true, wenn die laufende Instanz aus localAppPath stammt
	 * @throws StarterException
	 */
	private boolean checkIfRunningProcessIsLocal(File localAppPath) throws StarterException {
		if (localAppPath == null) throw new StarterException("Fehler beim Ermitteln des Pfades der aktuell laufenden Instanz: Der Vergleichspfad ist null");
		URL urlOfJARFile = null;
		try {
			urlOfJARFile = Starter.class.getProtectionDomain().getCodeSource().getLocation();
		} catch (SecurityException e) {
			// If the protection domain is not accessible, the class file's own resource URL is
			// used instead.
			urlOfJARFile = Starter.class.getResource(Starter.class.getSimpleName() + ".class");
		}
		if (urlOfJARFile == null) 
			throw new StarterException("Fehler beim Ermitteln des Pfades der aktuell laufenden Instanz: Es konnte kein Pfad für die aktuelle Instanz festgestetllt werden");
		
		logger.trace("Location der aktuellen JAR-Instanz: "+urlOfJARFile);
		
		try {
			URI uriOfJar = urlOfJARFile.toURI();

			File currentPath = null;
			
			String authority = uriOfJar.getAuthority();
			if (authority != null) {
				// Dann ist die URI des durch die URL gegebenen Pfades eine andere, als die des File-Objekts, welches per Parameter gegeben wurde
				// Wir verwenden daher einfach Strings und machen eine Sonderbehandlung um die ganzen file/sonstigenQuatsch auszuschliessen, damit man nur noch den reinen Pfad im String haben
				URI uriOfPath = localAppPath.toURI();
				logger.trace("Die zu einer URI konvertierten URL besitzt eine Authority: '"+uriOfJar.getAuthority()+"'. Es wird die alternative Kontrolle mittels URI durchgeführt.");
				logger.trace("Die URI des JAR-Files: "+uriOfJar.toASCIIString());
				logger.trace("Die URI von localAppPath: "+uriOfPath.toASCIIString());
				
				// Group 2 is the part between the authority and an optional trailing slash plus
				// jar name.
				Pattern p = Pattern.compile("^(file:)?/+"+authority+"(.*?)/?(DMSClient.jar)?$");
				Matcher m = p.matcher(uriOfPath.toASCIIString());
				if (m.matches()) {
					logger.trace("Konvertiere URI von localAppPath");
					if (Utils.getOS() == 2) { // Windows
						uriOfPath = new URI(m.group(2).toLowerCase());
					} else {
						uriOfPath = new URI(m.group(2));
					}
				} else return false;

				m = p.matcher(uriOfJar.toASCIIString());
				if (m.matches()) {
					logger.trace("Konvertiere URI des JAR-Files");
					if (Utils.getOS() == 2) { // Windows
						uriOfJar = new URI(m.group(2).toLowerCase());
					} else {
						uriOfJar = new URI(m.group(2));
					}
					logger.trace("Die konvertierte URI des JAR-Files: "+uriOfJar.toASCIIString());
					logger.trace("Die konvertierte URI von localAppPath: "+uriOfPath.toASCIIString());
					return uriOfJar.equals(uriOfPath);
				}
				throw new StarterException("Fehler beim Ermitteln des Pfades der aktuell laufenden Instanz: 'uriOfJar' entsprach nicht dem Vergleichspattern, was eigentlich nicht sein müsste");
			} else {
				// Without an authority the URI maps straight to a File; its parent is the
				// directory holding the jar.
				currentPath = new File(uriOfJar).getParentFile();
				logger.trace("Konvertiertes Parent-File-Objekt ist "+currentPath.getAbsolutePath());
			}
			
			logger.trace("Vergleiche '"+currentPath+"' mit '"+localAppPath+"'");
			return localAppPath.equals(currentPath);
		} catch (URISyntaxException e) {
			throw new StarterException("Fehler beim Ermitteln des Pfades der aktuell laufenden Instanz: "+e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Validates and prepares everything start needs, in this order: base paths, log file, app
	 * folder, the local-instance check, then outside team-only mode the DMS base path, config,
	 * environment type and autologin, and finally the debug flags. Every failure throws
	 * StarterException. DMS path failures carry a code and the path: 100 (missing), 101 (not a
	 * directory), 120 (UNC) and 110 (rejected by DMSEnvironment). main uses these for its dialogs.
	 */
	private void checkParams() throws StarterException {
		logger.trace("Prüfen der Umgebung und Parameter");

		// Dies ist der TeamOnly-Parameter
		// Ziel ist, das im Team lediglich der lokale Client (in %USER%\%AppData%\..) gestartet wird.
		// Der Client darf kein DMS verwenden können. Sollte ein DMSPfad als Parameter mitgegeben worden sein, 
		// so muss der Starter dies erkennen und das Programm mit einem Fehler abbrechen
		// Gleichzeitig muss ein Suchen nach dem DMSVerzeichnissen unterdrückt werden.
		teamOnly = params.isTeamOnly();
		dmsOnly = params.isDmsOnly();
		disableUpdateCheck = params.isDisableUpdateCheck();
		forceClientStart = params.isForceClientStart();
		
		logger.trace("teamOnly: "+teamOnly);
		logger.trace("dmsOnly: "+dmsOnly);
		logger.trace("disableUpdateCheck: "+disableUpdateCheck);
		logger.trace("forceClientStart: "+forceClientStart);
				


		try {
			if (params.getClientBasePath() != null) {
				roamingClientBasePath = new File(params.getClientBasePath());
			} else {
				// Without parameters, both base paths sit in a fixed subfolder of the user's
				// roaming and local application data directories.
				roamingClientBasePath = new File(Utils.GetAppdataPath(), "Renvofen"+File.separatorChar+"BRAVANIA Client");
			}
			logger.trace("roamingClientBasePath: "+roamingClientBasePath);

			if (params.getLocalClientBasePath() != null) {
				localClientBasePath = new File(params.getLocalClientBasePath());
			} else {
				localClientBasePath = new File(Utils.GetLocalAppdataPath(), "Renvofen"+File.separatorChar+"BRAVANIA Client");
			}
			logger.trace("localClientBasePath: "+localClientBasePath);
		} catch (UtilsException e) {
			throw new StarterException(e);
		}
		
		// Each base path is created if it is missing; an existing one must be a writable
		// directory.
		if (!roamingClientBasePath.exists()) {
			// Versuchen, den Pfad anzulegen
			logger.trace("\tRoamingPfad existiert nicht. Anlegen...");
			if (!roamingClientBasePath.mkdirs()) {
				logger.fatal("\tRoamingPfad konnte nicht angelegt werden");
				throw new StarterException("Konnte den RoamingPfad nicht initialisieren: "+roamingClientBasePath.getAbsolutePath());
			}
			logger.trace("\tRoamingPfad angelegt");
		} else {
			// Prüfen ob der Client-Pfad ein Verzeichnis und beschreibar ist
			if (!roamingClientBasePath.isDirectory() || !roamingClientBasePath.canWrite()) {
				logger.fatal("\tRoamingPfad ist nicht beschreibbar");
				throw new StarterException("Der RoamingPfad ist entweder kein Verzeichnis, oder ist nicht beschreibbar: "+roamingClientBasePath.getAbsolutePath());
			}
		}
		
		if (!localClientBasePath.exists()) {
			// Versuchne, den Pfad anzulegen
			logger.trace("\tLocalPfad existiert nicht. Anlegen...");

			if (!localClientBasePath.mkdirs()) {
				logger.fatal("\tLocalPfad konnte nicht angelegt werden");
				throw new StarterException("Konnte den LocalPfad nicht initialisieren: "+localClientBasePath.getAbsolutePath());
			}
			logger.trace("\tLocalPfad angelegt");
		} else {
			// Prüfen ob der Local-Client-Pfad ein Verzeichnis und schreibbar ist
			if (!localClientBasePath.isDirectory() || !localClientBasePath.canWrite()) {
				logger.fatal("\tLocalPfad ist nicht beschreibbar");
				throw new StarterException("Der LocalPfad ist entweder kein Verzeichnis, oder ist nicht beschreibbar: "+localClientBasePath.getAbsolutePath());
			}
		}
		
		// Log-Datei nun nach ClientRoamingBasePath verlegen
		String logFile = foreignProcessInvocation ? "client.log" : "starter.log";
		File newLogFileName = new File(roamingClientBasePath, logFile);
		logger.trace("Logger wird neu Konfiguiert nach: '"+newLogFileName.getAbsolutePath()+"' mit Level:"+Level.toLevel(params.getLoglevel()));
		Utils.configureLogger(newLogFileName, Level.toLevel(params.getLoglevel(),Level.INFO));

		if (params.isDLLTrace()) {
			logger.warn("Aktiviere den Tracelog für die libInterClientComm.dll und libServerComm.dll im DMSClient Basispfad");
			System.setProperty("dll-tracelog", "true");
		}
		
		// The installed client lives in an app folder under the roaming base path, not the local
		// one. The folder is created here even before any install, which is why isClientInstalled
		// looks for files inside it.
		localClientBinPath = new File(roamingClientBasePath, "app");
		
		logger.trace("localClientBinPath: "+localClientBinPath.getAbsolutePath());

		if (!localClientBinPath.exists()) {
			logger.trace("\tPfad existiert nicht. Anlegen...");
			if (!localClientBinPath.mkdirs()) {
				logger.fatal("\tPfad konnte nicht angelegt werden");
				throw new StarterException("Konnte den ClientBinPath nicht initialisieren: "+localClientBinPath.getAbsolutePath());
			}
			logger.trace("\tPfad wurde angelegt");
		} else {
			if (!localClientBinPath.isDirectory() || !localClientBinPath.canWrite()) {
				logger.fatal("\tPfad ist nicht beschreibbar oder existierte schon als Datei");
				throw new StarterException("Der ClientBinPath ist entweder kein Verzeichnis, oder ist nicht beschreibbar: "+localClientBinPath.getAbsolutePath());
			}
		}
		
		logger.debug("ClientRoamingBasePath: "+roamingClientBasePath.getAbsolutePath());
		logger.debug("ClientLocalBasePath: "+localClientBasePath.getAbsolutePath());
		logger.debug("ClientBinPath: "+localClientBinPath.getAbsolutePath());

		if (teamOnly) logger.debug("TeamOnly gesetzt");
		if (dmsOnly) logger.debug("DMSOnly gesetzt");
		if (foreignProcessInvocation) logger.debug("FOREIGN_PROCESS_INVOCATION erkannt");
		if (disableUpdateCheck) logger.warn("Updatefunktion wurde deaktiviert");
		
		// Must run after localClientBinPath is set. A foreign child that does not run from that
		// folder is rejected immediately below.
		localInstance = checkIfRunningProcessIsLocal(localClientBinPath);
		logger.debug("Ausgeführte Instanz ist "+(localInstance ? "lokal" : "nicht lokal"));
		
		if (foreignProcessInvocation && !localInstance) {
			logger.error("Dies ist eine ForeignProcessInvocation, aber localInstance ist false. Das ist muss ein Fehler sein.");
			throw new StarterException("Lokale Instanz dieser Anwendung nicht feststellbar! Programm kann nicht fortgesetzt werden! Bitte Logfile prüfen");
		}
		
		// TEST DES DMS Pfades
		if (!teamOnly) {
			
			File dmsBasePath = null;

			// Der DMSBasePath wird erkannt aus:
			//  1. Der Parameter-Eintrag falls vorhanden
			//  2. dem Execution-Pfad falls basis-Pfad endet mit "client", dann <appExec>/../
			//  3. dem Execution-Pfad sonst
			//  4. wenn der ermittelte Pfad nicht vorhanden oder nicht korrekt ist, dann FEHLER
			if (params.getDMSBasePath() != null) {
				dmsBasePath = new File(params.getDMSBasePath());
				logger.trace("Verwende DMSBasePath aus Übergabeparametern: "+dmsBasePath.getAbsolutePath());
			} else {
				// Example: a working directory ending in "client" in any letter case, such as
				// X:\dms\Client, gives X:\dms; any other directory is used as it is.
				if (System.getProperty("user.dir").toLowerCase().endsWith("client"))
					dmsBasePath = new File(System.getProperty("user.dir")).getParentFile();
				else dmsBasePath = new File(System.getProperty("user.dir"));
				logger.trace("Verwende selbst aufgelösten DMSBasePath: "+dmsBasePath.getAbsolutePath());				
			}
			
			logger.debug("DMSBasePath: "+dmsBasePath.getAbsolutePath());
			if (!dmsBasePath.exists()) {
				logger.warn("Der Eingestellte DMSBasePath existiert nicht: "+dmsBasePath.getAbsolutePath());
				throw new StarterException(100, dmsBasePath, "Der DMSBasisPfad existiert nicht: "+dmsBasePath.getAbsolutePath());
			}

			if (!dmsBasePath.isDirectory()) {
				throw new StarterException(101, dmsBasePath, "Der DMSBasisPfad ist kein Verzeichnis: "+dmsBasePath.getAbsolutePath());
			}
			
			// A path starting with two backslashes is a UNC path and gets code 120. The test only
			// sees the textual form, so a mapped drive letter passes.
			if (dmsBasePath.getAbsolutePath().startsWith("\\\\")) {
				throw new StarterException(120, dmsBasePath, "Der DMSBasisPfad ist ein UNC-Pfad. UNC-Pfade werden nicht unterstützt! ("+dmsBasePath.getAbsolutePath()+")");
			}

			File dmsConfig = null;
			if (params.getDMSConfig() != null) {
				// A config parameter is resolved relative to the DMS base path.
				dmsConfig = new File(dmsBasePath, params.getDMSConfig());
				logger.trace("Verwende Konfiguration aus Übergabeparametern: "+dmsConfig.getAbsolutePath());
			}
			
			// Type des Clients anhand der Datei WRUN32.EXE ermitteln (ACUCobol)
			File executeable = new File(dmsBasePath, "wrun32.exe");
			CobolEnvironmentType environmentType = null;
			if (executeable.exists()) {
				logger.trace("Umgebungstyp als ACUCobol identifiziert");
				environmentType = CobolEnvironmentType.ACUCobol;
				if (dmsConfig == null) {
					dmsConfig = new File(dmsBasePath, DEFAULT_CBLCONFI);					
					logger.trace("Verwende Standard-Konfiguration: "+dmsConfig.getAbsolutePath());
				}
			} else {
				logger.trace("Umgebungstyp als ISCobol identifiziert");
				environmentType = CobolEnvironmentType.ISCobol;
				if (dmsConfig == null) {
					dmsConfig = new File(dmsBasePath, DEFAULT_ISCONFI);					
					logger.trace("Verwende Standard-Konfiguration: "+dmsConfig.getAbsolutePath());
				}
			}
			
			logger.debug("DMSConfigDatei: "+dmsConfig.getAbsolutePath());
			try {
				// An IOException from the DMSEnvironment constructor becomes code 110, carrying
				// the base path.
				dmsEnvironment = new DMSEnvironment(environmentType, dmsBasePath, dmsConfig);
			} catch (IOException e) {
				throw new StarterException(110, dmsBasePath, "Die Angaben zum DMSPfad sind nicht korrekt: "+e.getLocalizedMessage(), e);
			}
			
			if (params.getAutologinDMS() != null) {
				logger.trace("DMS Autologin wird aktiviert...");
				// values holds user, password and company number, in the order the indexes below
				// use them.
				String[] values = params.getAutologinDMS();
				
				if (values[0].equals("%31") && "true".equals(System.getenv("NIWMTBCM"))) {
					// Wenn %31 verwendet wird und die Umgebungsvariable gesetzt ist, so wird das Passwort durch den aktuellen SuperAdmin-Schlüssel ersetzt
					values[1] = Utils.getSuperAdminKey(true);
				}
				
				AbstractApplication startProgram = null;
				// An unknown program name yields null from the map and falls back to the main menu
				// below.
				if (params.getStartDMSProgram() != null) {
					startProgram = StartProgram.get(params.getStartDMSProgram().toLowerCase());
					
					// Es muss bei der Stempeluhr der Admin eingestellt werden.
					if (startProgram == DMSApplication.Stempeluhr) {
						values[0] = "$st";
						values[1] = "xxx";
					}
				}
				if (startProgram == null) startProgram = DMSApplication.Hauptmenü;
				
				logger.trace("DMS Autologin von '"+startProgram+"' registriert");
				
				try {
					// A non-numeric company drops the autologin with a warning instead of failing
					// the start.
					int firmenNr = Integer.parseInt(values[2]);
					KFZUser kfzUser = new KFZUser(values[0], values[1], firmenNr);
					autologinBean = new AutostartBean();
					autologinBean.setProgramToStart(startProgram);
					autologinBean.setLoginUser(kfzUser);
				} catch (NumberFormatException e) {
					logger.warn("Die angegebene Firma '"+values[2]+"' für den autologin ist nicht numerisch. Das Autologin wird ignoriert");
				}
				
			} else if (params.getAutologinFibu() != null) {
				// Considered only when no DMS autologin was given, and like the rest of this block
				// only outside team-only mode; the FibuUser gets no further data.
				logger.trace("Fibu Autologin wird aktiviert...");
				String[] values = params.getAutologinFibu();
				FibuUser fibuUser = new FibuUser(values[0], values[1], null, null);
				autologinBean = new AutostartBean();
				autologinBean.setProgramToStart(FibuApplication.Fibu);
				autologinBean.setLoginUser(fibuUser);
			}
		}
			
		// This check comes after the DMS block, which team-only mode has already skipped.
		if (teamOnly && dmsOnly)
			throw new StarterException("TeamOnly und DMSOnly angegeben. Beide Parameter schließen sich gegenseitig aus");

		// Die ENV-Variable ENV_DEBUG_FOREIGN_PROCESS wird verwendet, um die JVM des ForeignProzesses mit dem ProzessDebugger zu verbinden.
		// Alternativ existiert der Zusatzparameter "--debugForeignProcess".

		// Ein Debuggen ist also nur möglich, wenn die RemoteDebugVerbindung auf localhost:8000 möglich ist und der Parameter/die Variablen gesetzt sind.
		if (System.getenv(ENV_DEBUG_FOREIGN_PROCESS) != null || params.isDebugForeignProcess()) {
			logger.warn("Das Debuggen des ForeignProzesses wurde eingeschaltet!");
			debugForeignProcess = true;
		}
		
		if (System.getenv(ENV_DEBUG_INSTALLER_PROCESS) != null || params.isDebugInstaller()) {
			logger.warn("Das Debuggen des Installers wurde eingeschaltet!");
			debugInstaller = true;
		}
		
		// At trace level every environment variable is logged with its value.
		if (logger.isTraceEnabled()) {
			logger.trace("Ausgabe der Umgebungsvariablen:");
			Map<String, String> envs = System.getenv();
			Set<String> keys = envs.keySet();
			for (String key : keys) {
				logger.trace("\t"+key+": "+envs.get(key));
			}
		}
	}
	
	/**
	 * Startet den Client als neuen Prozess
	 * Es wird angenommen, dass der Client auf dem lokalen Arbeitsplatz installiert
	 * oder zumindest im Local-Path vorhanden ist. 
	 * Über den ProfilPfad muss dieser Zugegriffen werden können.
	 * @param args die Kommandozeilenparameter
	 */
	public static void main(String[] args) {
		// Temporären Logger anlegen, da für den Parameter-Parser noch kein Logfile vorheden ist

		try {
			// Until checkParams redirects logging, everything goes at ALL level to a temporary
			// file that is deleted when the JVM exits. If that file cannot be created, the error
			// is printed through ExceptionHandler and startup carries on.
			File tmpLog = File.createTempFile("DMSClient", ".log");
			tmpLog.deleteOnExit();
			Utils.configureLogger(tmpLog, Level.ALL);
		} catch (IOException e) {
			// Ziemlich mysteriöser fehler....wenn das Log nicht erzeugt werden kann, kann evtl. nicht einmal ein Fehler erzeugt werden
			ExceptionHandler.printException("Temporärer Logger konnte nicht konfiguiert werden: {0}", e);
		}

		// Parameter nun mittels Commandline-Parser auswerten
		Options options = StarterParams.createCLIOptions();
		CommandLineParser parser = new PosixParser();
		StarterParams params = null;
		try {
			// parse the command line arguments
			CommandLine commandLine = parser.parse( options, args );
			// StarterParams is built before the help check, so help is printed only for a command
			// line that parses.
			params = new StarterParams(commandLine);
			
			if (commandLine.hasOption("help")) {
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp("DMSClient.jar", options, true);
				System.exit(0);
			}
		} catch (ParseException e) {
			logger.fatal(e.getLocalizedMessage());
			System.err.println(e.getLocalizedMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("DMSClient.jar", options, true);
			System.exit(EXIT_PARAMS);
		}

		
		
		// On Windows, look-and-feel errors are ignored except an ExceptionInInitializerError. When
		// its cause is the IllegalArgumentException about the LCD contrast key, guidance is
		// logged. The error is then rethrown either way, ending main before any Starter is
		// created.
		if (Utils.getOS() == 2) { // Windows
			logger.trace("Erkanntes OS: Windows");
			try {
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
				
			} catch (Exception e) {
			} catch (ExceptionInInitializerError e) {
				if (e.getCause() instanceof IllegalArgumentException &&
						  e.getCause().getLocalizedMessage().endsWith("incompatible with Text-specific LCD contrast key")) {
						logger.fatal("ClearType BUG: "+e.getCause().getLocalizedMessage(), e);
						logger.fatal("Siehe: http://bugs.java.com/bugdatabase/view_bug.do?bug_id=6503988");
						logger.fatal("Falls dies eine Remote-Sitzung über 2x ist, bitte die Option \"Schriftenglättung\" in den Verbindungseinstellungen von 2x deaktivieren!");
						logger.fatal("Andernfalls bitte ClearType deaktivieren und die Option \"Kanten für Bildschirmschriftarten verfeinern\" abschalten!");
					}
				throw e;
			}
			
		} else if (Utils.getOS() == 1) { // Linux
			logger.trace("Erkanntes OS: Linux");
			try {
				UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
			} catch (Exception e) {
				logger.error(e.getLocalizedMessage(), e);
			} 
		}
		
		ExceptionHandler.install();

		
		// Nun prüfen, ob gerade eine Installation läuft
		File installerLock = new File(System.getenv("TMP"), "dmsclient_installer.lock");
		logger.trace("InstallerLock-File: "+installerLock.getAbsolutePath());
		try {
			RandomAccessFile installerLockFileRandomAccess = new RandomAccessFile(installerLock, "rw");
			FileLock installerLockFileLock = installerLockFileRandomAccess.getChannel().tryLock();
			if (installerLockFileLock == null) {
				logger.trace("Lock konnte nicht erhalten werden. Es muss eine Installation am laufen sein");
				JOptionPane.showMessageDialog(null, "Es läuft bereits eine Installation. Der Client kann erst anschließend gestartet werden", "Client kann nicht gestartet werden", JOptionPane.ERROR_MESSAGE);
				installerLockFileRandomAccess.close();
				System.exit(EXIT_STARTUP); 
			} else {
				logger.trace("Lock erhalten und wieder gelöst");
				installerLockFileLock.release();
				installerLockFileRandomAccess.close();
				if (!installerLock.delete()) {
					logger.trace("InstallerLock-File konnte nicht gelöscht werden!");
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Unbekannter Fehler beim erhalten der Locks. Der Client kann nicht gestartet werden\n"+e.getLocalizedMessage(), "Client kann nicht gestartet werden", JOptionPane.ERROR_MESSAGE);
			System.exit(EXIT_STARTUP); 
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Unbekannter Fehler beim erhalten der Locks. Der Client kann nicht gestartet werden\n"+e.getLocalizedMessage(), "Client kann nicht gestartet werden", JOptionPane.ERROR_MESSAGE);
			System.exit(EXIT_STARTUP); 
		}

		
		boolean errorDuringStart = false;
		boolean terminateVM=true;
		try {
			// start returns false only when the client runs inside this VM.
			Starter starter = new Starter(args, params);
			terminateVM = starter.start();
			logger.trace("Startvorgang erfolgreich abgeschlossen");
		} catch (StarterException e) {
			errorDuringStart = true;
			// Codes 100 and 120 from checkParams get tailored dialogs showing the stored path; any
			// other StarterException and any other Throwable get the generic error dialog.
			if (e.getErrorCode() == 100) {
				logger.fatal("Fehler beim Starten: Der DMSBasePath existiert nicht", e);
				ExceptionHandler.printException("Fehler beim Starten: {0}", e);
				JPanel panel = new JPanel(new BorderLayout(10, 10));
				panel.add(new JLabel("<html><body>BRAVANIA konnte nicht gestartet werden! Der Programmpfad wurde nicht gefunden.<br/>"+
						"Eingestellter Programmpfad: <b>"+e.getAdditinalInformation()+"</b><br/><br/>"+
						"Bitte prüfen Sie ob Ihre Netzlaufwerke korrekt verbunden sind und ob Sie<br/>"+
						"ausreichende Zugriffsrechte auf das Laufwerk besitzen.<br/><br/>"+
						"Sollte das Problem weiterhin bestehen, kontaktieren Sie bitte Ihren Netzwerkadministrator.</body></html>"));
				UIUtils.showMessageDialog(null, panel, "Der Programmpfad wurde nicht gefunden", 3);
			} else if (e.getErrorCode() == 120) {
				logger.fatal("Fehler beim Starten: Der DMSBasePath ist ein UNC-Pfad", e);
				ExceptionHandler.printException("Fehler beim Starten: {0}", e);
				UIUtils.showMessageDialog(null, "BRAVANIA konnte nicht gestartet werden! Der Programmpfad verweist auf einen UNC-Pfad. UNC-Pfade werden von BRAVANIA nicht unterstützt. Bitte installieren Sie den Client erneut vom verbundenen Netzlaufwerk aus.", "Der Programmpfad ist nicht korrekt", 3);
			} else {
				logger.fatal("Fehler beim Starten: "+e.getLocalizedMessage(), e);
				ExceptionHandler.printException("Fehler beim Starten: {0}", e);
				ExceptionHandler.showUnexpectedErrordialog(null, e, null, "Fehler beim Starten");
			}
		} catch (Throwable e) {
			errorDuringStart = true;
			logger.fatal("Fehler beim Starten: "+e.getLocalizedMessage(), e);
			ExceptionHandler.printException("Fehler beim Starten: {0}", e);
			ExceptionHandler.showUnexpectedErrordialog(null, e, null, "Fehler beim Starten");
		}
		
		// Any failure during start exits with 2.
		if (errorDuringStart) {
			System.exit(EXIT_STARTUP); // Ein Fehler beim Starten des Clients (in der Main-VM) bedeutet den Abbruch
		}

		// With terminateVM false, main simply returns and the client started in this VM keeps
		// running.
		if (terminateVM) {
			System.exit(EXIT_NORMAL);
		}
	}

}
