/*
 * Installs or upgrades a client application from resources bundled in the installer jar. main
 * parses the command line, opens a temporary log and sets the look and feel, then builds an
 * Installer and calls startInstall. The constructor takes its settings from the parsed options
 * (checkParams) or, with no arguments at all, from an interactive dialog (configure), then moves
 * logging into the installation directory. startInstall runs _startInstall, which compares version
 * numbers, holds a file lock in TMP and calls _doInstall to empty the target, unpack the zip and
 * optionally create a desktop shortcut; afterwards a countdown can launch the client. Progress
 * goes to an InstallationProgress window unless silent, and exitCode is collected through
 * setExitCode and used on every System.exit.
 */
package de.bravania.installer;

import de.renvofen.commons.Utils;
import de.bravania.share.ExceptionHandler;
import de.bravania.share.InstallerException;
import de.bravania.share.SingleInstance;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * Extends WindowAdapter so the instance can register itself on the progress frame and end the JVM
 * with the collected exit code when that frame is closed.
 */
public class Installer extends WindowAdapter
{

	private static final Logger logger = Logger.getLogger(Installer.class);

	// TODO: Dokumentation der Exitcodes
	public static final int EXIT_ERROR_EXTRACTING = 40;

	/**
	 * Set by extractArchive when the target directory is missing and mkdirs fails.
	 */
	public static final int EXIT_INSTALL_PATH_CREATE = 31;

	/**
	 * Set by extractArchive when the target path exists but is not a directory.
	 */
	public static final int EXIT_INSTALL_PATH_DIRECTORY = 32;

	/**
	 * Es läuft bereits eine andere Installation
	 */
	public static final int EXIT_ANOTHER_INSTANCE_RUNNING = 20;

	/**
	 * Es ist ein nicht weiter spezifizierter Fehler aufgetreten
	 */
	public static final int EXIT_GENERAL = 10;

	/**
	 * Die Parameter konnten nicht geparsed werden oder sind nicht valide
	 */
	public static final int EXIT_PARAMS = 1;

	/**
	 * Normales Ende, alles ok
	 */
	public static final int EXIT_NORMAL = 0;

	/**
	 * These long option names are both registered in createCLIOptions and looked up in
	 * checkParams, so a rename must change both sides through these constants.
	 */
	private static final String PARAM_DESTINATION_PATH = "destinationPath";
	private static final String PARAM_DMS_PATH = "dmsPath";
	private static final String PARAM_WAIT_FOR_LOCK = "waitForLock";
	private static final String PARAM_SILENT_INSTALL = "silentInstall";
	private static final String PARAM_START_CLIENT = "startClient";
	private static final String PARAM_OMMIT_CREATE_SHORTCUT = "ommitCreateShortcut";
	private static final String PARAM_INSTALL_ONLY = "installOnly";

	/**
	 * Parsed command line; only checkParams reads it.
	 */
	private CommandLine params;
	/**
	 * Arguments found after "--"; non-null only when startClient is set and at least one such
	 * argument exists.
	 */
	private List<String> clientParams;

	/**
	 * Target directory; it is emptied by _doInstall before extraction and also receives
	 * installer.log from the constructor.
	 */
	private File installationPath;

	/**
	 * Pfad zum DMS. Wenn angegeben/vorhanden kann dadurch ein Shortcut angelegt werden.
	 */
	private File dmsPath;

	/**
	 * Chooses a blocking lock() over tryLock() in _startInstall.
	 */
	private boolean waitForLock;
	/**
	 * When true, updateProgress does nothing and the progress frame is never made visible.
	 */
	private boolean silentInstall;
	/**
	 * Makes _startInstall return early without touching files when a local version is already
	 * present.
	 */
	private boolean installOnly;
	/**
	 * True when installing to the APPDATA default path; only then is a running client instance
	 * checked for.
	 */
	private boolean isLocalInstall;

	/**
	 * Suppresses the shortcut even when dmsPath is known.
	 */
	private boolean ommitCreateShortcut;

	/**
	 * Created even for silent installs, because startInstall uses its finish button to trigger the
	 * client start and its visibility to decide when to exit.
	 */
	private InstallationProgress installationProgressFrame;

	/**
	 * Prueft auf vorhandensein der APPDATA Umgebungsvariable.
	 * 
	 * @throws IOException
	 */
	private static void check_APPDATA_ENV() throws IOException
	{
		// Only when Utils.getOS() returns 2 is APPDATA checked; for any other value the method
		// returns without checks.
		if (Utils.getOS() != 2)
		{
			return;
		}

		// Rejected when null or empty, since getLocalInstallPath concatenates this value and a
		// null would otherwise turn into a path starting with "null".
		String appdata = System.getenv("APPDATA");
		if (appdata == null || "".equals(appdata))
		{
			throw new IOException("Umgebungsvariable APPDATA nicht gesetzt!");
		}

		File appdataFile = new File(appdata);
		if (!appdataFile.exists())
		{
			throw new IOException("Der APPDATA-Pfad (" + appdataFile.getAbsolutePath() + ") existiert nicht");
		}
	}

	/**
	 * Prueft auf vorhandensein der TMP Umgebungsvariable.
	 * 
	 * @throws IOException
	 */
	private static void check_TMP_ENV() throws IOException
	{
		// Reads TMP when Utils.getOS() returns 2 and HOME otherwise; the error messages mention
		// TMP in both cases.
		String tmp = null;
		if (Utils.getOS() == 2)
		{
			tmp = System.getenv("TMP");
		}
		else
		{
			tmp = System.getenv("HOME");
		}

		if (tmp == null || "".equals(tmp))
		{
			throw new IOException("Umgebungsvariable TMP nicht gesetzt!");
		}

		File tmpFile = new File(tmp);

		// A missing directory is created, while an existing one must be writable; a freshly
		// created directory is not checked again.
		if (!tmpFile.exists())
		{
			logger.warn("Der mit %TMP% angegebene Pfad existiert nicht. Versuch diesen anzulegen: " + tmp);
			if (!tmpFile.mkdirs())
			{
				throw new IOException("Der TMP-Pfad (" + tmp + ") existierte nicht und konnte nicht erstellt werden!");
			}
		}
		else if (!tmpFile.canWrite())
		{
			throw new IOException("Der TMP-Pfad (" + tmp + ") ist nicht beschreibbar!");
		}
	}

	/**
	 * Konfiguriert log4j mit einem RollingFileAppender
	 * @param logFile Zu erstellende Logdatei
	 * @param logLevel Loglevel, das für die Loggerconfig verwendet werden soll
	 * @param append True, wenn an eine existierende Logdatei der Inhalt angehängt werden soll. False, wenn diese bei jedem Programmlauf erstellt wird.
	 */
	private static void configureLogger(File logFile, Level logLevel, boolean append)
	{

		// Configures the "de.bravania" logger rather than the root logger, so only classes below
		// that package reach the file.
		Logger rootLogger = Logger.getLogger("de.bravania");

		RollingFileAppender rollingFileAppender = null;

		// The appender is looked up by name so that a second call (main with a temp file, then the
		// constructor with installer.log) retargets the same appender instead of attaching a
		// second one.
		rollingFileAppender = (RollingFileAppender) rootLogger.getAppender("standardRollingFileAppender");
		if (rollingFileAppender == null)
		{
			rollingFileAppender = new RollingFileAppender();

			rollingFileAppender.setName("standardRollingFileAppender");
			rollingFileAppender.setFile(logFile.getAbsolutePath());
			rollingFileAppender.setLayout(new PatternLayout("%d [%t] %-5p %c %X - %m%n"));
			rollingFileAppender.setAppend(append);
			// Keeps at most five rolled-over backups of 5MB each beside the current file.
			rollingFileAppender.setMaxBackupIndex(5);
			rollingFileAppender.setMaxFileSize("5MB");
			// activateOptions is required after the setters so the appender actually opens the
			// configured file.
			rollingFileAppender.activateOptions();

			rootLogger.addAppender(rollingFileAppender);
			rootLogger.setLevel(logLevel);

			logger.info("Logger gestartet");
		}
		else
		{
			// Retargeting branch: setFile followed by activateOptions switches output to the new
			// file; the previous file is left as it was.
			rollingFileAppender.setFile(logFile.getAbsolutePath());
			rollingFileAppender.setLayout(new PatternLayout("%d [%t] %-5p %c %X - %m%n"));
			rollingFileAppender.setAppend(append);
			rollingFileAppender.setMaxBackupIndex(5);
			rollingFileAppender.setMaxFileSize("5MB");
			rollingFileAppender.activateOptions();
			rootLogger.setLevel(logLevel);

			logger.debug("Logger rekonfiguiert");
		}

		// Die Kommunikationsschicht wird höchstens auf DEBUG protokolliert
		Logger.getLogger("org.apache.http").setLevel(Level.INFO);
		// TRACE and ALL are capped at DEBUG for this logger, other levels pass through; every call
		// in this file passes Level.ALL, which yields DEBUG.
		if (logLevel == Level.TRACE || logLevel == Level.ALL)
		{
			Logger.getLogger("de.pridanex.api.comm").setLevel(Level.DEBUG);
		}
		else
		{
			Logger.getLogger("de.pridanex.api.comm").setLevel(logLevel);
		}
	}

	/**
	 * Holds the first non-zero code given to setExitCode; a few paths assign it directly and
	 * overwrite it.
	 */
	private int exitCode = 0;
	private boolean startClient = false;

	/**
	 * Set by checkValidDMSPath when the bin/iscrun.exe layout is found; nothing in this file sets
	 * it back to false.
	 */
	private boolean isISCobol = false;

	/**
	 * Order matters: checkParams or configure must set installationPath before configureLogger
	 * builds the log path from it, and check_TMP_ENV runs afterwards so its warning lands in
	 * installer.log.
	 */
	public Installer(CommandLine params, String[] args) throws InstallerException, IOException
	{
		this.params = params;
		installationProgressFrame = new InstallationProgress();
		// Lets windowClosed end the JVM when the user closes the progress window.
		installationProgressFrame.addWindowListener(this);

		// Any argument, even a single option, goes through checkParams; only an empty argument
		// array opens the interactive dialog.
		if (args.length > 0)
			checkParams(args);
		else
			configure();

		configureLogger(new File(installationPath, "installer.log"), Level.ALL, false);

		check_TMP_ENV();
	}

	/**
	 * A null message keeps the label text and a negative progress keeps the bar value, but the
	 * button state is always set, so intermediate calls disable the finish button and the final
	 * call enables it.
	 */
	private void updateProgress(String message, int progress, boolean activateButton)
	{
		if (silentInstall)
		{
			return;
		}

		if (message != null)
		{
			installationProgressFrame.getMessageLabel().setText(message);
		}
		if (progress >= 0)
		{
			installationProgressFrame.getProgressBar().setValue(progress);
		}
		installationProgressFrame.getFinishButton().setEnabled(activateButton);
	}

	/**
	 * Shorthand that keeps the finish button disabled while work is ongoing.
	 */
	private void updateProgress(String message, int progress)
	{
		updateProgress(message, progress, false);
	}

	@Override
	public void windowClosed(WindowEvent e)
	{
		// Exits with whatever exitCode has been collected up to the moment the window closes.
		System.exit(exitCode);
	}

	public void startInstall()
	{
		// Records whether a countdown timer is running, so the final exit check does not end the
		// JVM before the client has been launched.
		boolean clientStartScheduled = false;
		try
		{
			final BuildInformations buildInformations = _startInstall();
			// checkParams throws when startClient is set without client parameters, so
			// clientParams is normally present here; the interactive path never sets startClient.
			if (startClient)
			{
				if (clientParams != null)
				{
					// The default Timer runs on a non-daemon thread, which keeps the JVM alive
					// until timer.cancel() even when no window is visible.
					final Timer timer = new Timer();
					installationProgressFrame.getFinishButton().setText("Client Starten (5)");
					installationProgressFrame.getFinishButton().setEnabled(true); // auch ohne Fortschrittsfenster (silentInstall)
					installationProgressFrame.getFinishButton().requestFocusInWindow();
					// This listener runs on a user click or on the doClick issued by the countdown
					// task, and launches the client process.
					installationProgressFrame.getFinishButton().addActionListener(new ActionListener()
					{

						@Override
						public void actionPerformed(ActionEvent e)
						{
							logger.trace("Starte den DMSClient");
							List<String> cmd = new ArrayList<String>();

							File starter = null;
							// Starter choice: the file named by DMSCLIENT_STARTER inside
							// installationPath, else DMSClient.exe there; if the chosen file is
							// missing, starter stays null and the java.exe fallback below is used.
							if (System.getenv("DMSCLIENT_STARTER") != null)
							{
								File _starter = new File(installationPath, System.getenv("DMSCLIENT_STARTER"));
								if (_starter.exists())
								{
									starter = _starter;
								}
								else
								{
									logger.error("Der Starter " + _starter.getName() + " wurde angegeben, konnte innerhalb von "
											+ installationPath.getAbsolutePath() + " jedoch nicht gefunden werden!");
								}
							}
							else
							{
								File _starter = new File(installationPath, "DMSClient.exe");
								if (_starter.exists())
								{
									starter = _starter;
								}
								else
								{
									logger.error("Der Starter DMSClient.exe konnte als Fallbacklösung nicht gefunden werden");
								}
							}

							if (starter != null)
							{
								cmd.add(starter.getAbsolutePath());
								// While forward is true arguments are skipped, up to and including
								// the jar name; e.g.
								// ["-Xmx512m","-jar","DMSClient.jar","--dmsBasePath","C:\a"]
								// becomes starter, "--dmsBasePath", "C:\a". Without the jar name
								// nothing is appended after the starter.
								boolean forward = true;
								for (String param : clientParams)
								{
									if (forward)
									{
										if ("DMSClient.jar".equals(param))
										{
											// Parameter bis einschließlich DMSClient.jar werden für den Start mit einem Starter nicht benoetigt
											forward = false;
										}
										continue;
									}
									else
									{
										cmd.add(param);
									}
								}
							}
							else
							{
								// The fallback passes every client parameter unchanged, so they
								// must form a complete java command line.
								cmd.add("java.exe");
								cmd.addAll(clientParams);
							}

							// Guarded by the trace level although the lines themselves are written
							// at debug.
							if (logger.isTraceEnabled())
							{
								logger.debug("Starte DMSClient mit den folgenden Parametern:");
								for (int i = 0; i < cmd.size(); i++)
								{
									// Das Passwort des Autologins (user pass ...) erscheint nicht im Log
									boolean password = i > 1 && cmd.get(i - 2).matches("--?(loginDMS|loginFibu|ld|lf)");
									logger.debug("\t" + (password ? "***" : cmd.get(i)));
								}
							}

							ProcessBuilder builder = new ProcessBuilder(cmd);
							// The client runs in the installation directory and learns through
							// these variables that it was just updated, with the old and new build
							// numbers from BuildInformations.
							builder.directory(installationPath);
							builder.environment().put("DMSCLIENT_UPDATED", "" + Boolean.TRUE.toString());
							builder.environment().put("DMSCLIENT_UPDATED_OLDBUILD", "" + buildInformations.getOldBuild());
							builder.environment().put("DMSCLIENT_UPDATED_NEWBUILD", "" + buildInformations.getNewBuild());

							try
							{
								builder.start();
							}
							catch (IOException e1)
							{
								logger.error("Fehler beim Start des DMSClient", e1);
								JOptionPane
										.showMessageDialog(
												installationProgressFrame,
												"Der Client konnte nicht gestartet werden. Bitte starten Sie den Client manuell über die Verknüpfung auf Ihrem Desktop. Bitte prüfen Sie das Protokoll zur Fehleranalyse.");
							}
							// Cancelling stops the countdown from clicking again; without a
							// visible frame (silent mode) the JVM exits here, otherwise it waits
							// for the window to close.
							timer.cancel();
							if (!installationProgressFrame.isVisible())
								System.exit(exitCode);
						}
					});

					TimerTask task = new TimerTask()
					{
						// Starts at 5 to match the initial "(5)" label: the runs at 1 to 4 seconds
						// show 4, 3, 2 and 1, and the run at 5 seconds finds countdown == 1 and
						// triggers the button.
						private int countdown = 5;

						@Override
						public void run()
						{
							if (countdown > 1)
							{
								countdown--;
								// The label is changed through invokeLater because TimerTask.run
								// executes on the timer thread rather than the Swing event thread.
								SwingUtilities.invokeLater(new Runnable()
								{
									public void run()
									{
										installationProgressFrame.getFinishButton().setText("Client Starten (" + countdown + ")");
									}
								});
							}
							else
							{
								// Simulate finish button click -> start client
								installationProgressFrame.getFinishButton().doClick();
							}
						}
					};

					// First run after 1000 ms, then every 1000 ms until cancelled.
					timer.schedule(task, 1000, 1000);
					clientStartScheduled = true;
				}
			}
		}
		catch (InstallerException e)
		{
			// The message is shown in the frame with the finish button enabled; the exit code was
			// already set where the exception was thrown, and other exception types propagate to
			// main.
			updateProgress("<html><b>Fehler:</b> " + e.getLocalizedMessage(), -1, true);
		}

		// Ohne sichtbares Fortschrittsfenster wird direkt beendet (nach dem Start des Clients), ansonsten beim Schliessen des Fensters
		if (!installationProgressFrame.isVisible() && !clientStartScheduled)
			System.exit(exitCode);
	}

	/**
	 * Returns old and new version numbers for the client launch; throws InstallerException with
	 * exitCode already set on failure.
	 */
	private BuildInformations _startInstall() throws InstallerException
	{
		// Die Lockdatei verhindert, dass mehrere Installer gleichzeitig installieren

		File installerLock = new File(System.getenv("TMP"), "dmsclient_installer.lock");
		// Both lock handles are released in the finally block on every path, including the
		// installOnly early return.
		RandomAccessFile installerLockFileRandomAccess = null;
		FileLock installerLockFileLock = null;

		BuildInformations buildInformations = null;
		try
		{
			// 0 means no local installation; the header text and the installOnly check both rely
			// on that value.
			int localVersion = 0;

			// The bundled version is the first four bytes of /res/version.dat read as a big-endian
			// int; a missing resource yields 0.
			int installerVersion = getVersionInformationFromInputStream(Utils.getResourceAsStream("/res/version.dat"));

			// The local version.dat is only read when both version.dat and DMSClient.jar exist in
			// installationPath.
			if (isClientInstalled())
			{
				File localVersionFile = new File(installationPath, "version.dat");
				localVersion = getVersionInformationFromInputStream(new FileInputStream(localVersionFile));
			}

			buildInformations = new BuildInformations(localVersion, installerVersion);

			if (!silentInstall)
			{
				installationProgressFrame.setLocationRelativeTo(null);

				// Any positive local version counts as an upgrade; e.g. local 0 and bundled 57
				// shows "Installation" with "nicht installiert".
				boolean upgrade = localVersion > 0;

				String header = "<html><b>" + (upgrade ? "Upgrade" : "Installation") + " DMSClient</b><br>Lokale Version: "
						+ (upgrade ? ("" + localVersion) : "nicht installiert") + "<br>" + (upgrade ? "Aktualisiere" : "Installiere")
						+ " auf: " + installerVersion + "</html>";

				installationProgressFrame.getHeaderTitle().setText(header);
				installationProgressFrame.setSize(450, 180);
				installationProgressFrame.setVisible(true);
				updateProgress(null, 10);
			}

			// Only the APPDATA default location is checked for a running client, using
			// SingleInstance on the parent of the app directory.
			if (isLocalInstall)
			{
				// Bei einer Installation nach %APPDATA% wird abgebrochen, solange der Client noch laeuft
				try
				{
					SingleInstance si = new SingleInstance(installationPath.getParentFile());
					if (si.isOtherInstanceRunning())
					{
						logger.trace("Es läuft eine Instanz. Die Installation wird abgebrochen");
						setExitCode(EXIT_GENERAL);
						throw new InstallerException("Der DMSClient läuft noch. Die Installation wird abgebrochen");
					}
				}
				catch (IOException e)
				{
					throw new InstallerException(e);
				}
			}

			// Leaves before the lock is taken and before any file is touched; startInstall may
			// still launch the client afterwards.
			if (localVersion != 0 && installOnly)
			{
				logger.debug("Der Client ist bereits installiert. Wegen Schalter installOnly wird kein Upgrade/Neuinstallation durchgeführt");
				updateProgress("Der Client ist bereits installiert", 100, true);
				return buildInformations;
			}

			// Opening in "rw" mode creates the lock file in TMP if it does not exist yet.
			installerLockFileRandomAccess = new RandomAccessFile(installerLock, "rw");

			if (waitForLock)
			{
				updateProgress("Lock beziehen und warten auf Installationsstart...", 20);
				// lock() blocks until the lock is free, while tryLock() below returns null at once
				// if another process holds it.
				installerLockFileLock = installerLockFileRandomAccess.getChannel().lock(); // blocks until lock is available
				updateProgress("Lock erhalten, Starte Installation...", 30);
				try
				{
					// Simulate some wait
					Thread.sleep(1000);

				}
				catch (InterruptedException e1)
				{
					// Ignore
				}
			}
			else
			{
				installerLockFileLock = installerLockFileRandomAccess.getChannel().tryLock();
			}

			// Only the tryLock branch can leave the lock null.
			if (installerLockFileLock == null)
			{
				// Konnte keinen Lock erhalten
				installerLockFileRandomAccess.close();
				// Assigned directly, so this code replaces any code set before.
				exitCode = EXIT_ANOTHER_INSTANCE_RUNNING;
				throw new InstallerException("Es läuft bereits eine Installation");
			}

			// Files are deleted and extracted only while the lock is held.
			_doInstall();

		}
		catch (FileNotFoundException e)
		{
			setExitCode(EXIT_GENERAL);
			throw new InstallerException(e);
		}
		catch (IOException e)
		{
			setExitCode(EXIT_GENERAL);
			throw new InstallerException(e);
		}
		finally
		{
			// Release and close errors are ignored so that the lock file is still deleted on every
			// path.
			if (installerLockFileLock != null)
			{
				try
				{
					installerLockFileLock.release();
				}
				catch (IOException e)
				{
				}
			}
			if (installerLockFileRandomAccess != null)
			{
				try
				{
					installerLockFileRandomAccess.close();
				}
				catch (IOException e)
				{
				}
			}
			installerLock.delete();
		}

		// Only reached when no exception left the try block and the installOnly early return was
		// not taken.
		updateProgress("Installation/Upgrade abgeschlossen", 100, true);

		return buildInformations;
	}

	/**
	 * The first error wins: starting from 0, setExitCode(40) sets 40 and a later setExitCode(10)
	 * leaves it at 40.
	 */
	private void setExitCode(int exitCode)
	{
		if (this.exitCode == EXIT_NORMAL)
			this.exitCode = exitCode;
	}

	/**
	 * Prueft, ob der uebergebene Pfad ein valider Pfad zum KFZ3000 DMS ist
	 * @param dmsPath
	 * @return true, wenn der Pfad gueltig ist
	 */
	private boolean checkValidDMSPath(File dmsPath)
	{
		// Also covers the interactive guess, which is null when the working directory has no
		// grandparent.
		if (dmsPath == null)
			return false;

		// Paths beginning with two backslashes are always rejected.
		if (dmsPath.getAbsolutePath().startsWith("\\\\"))
			return false;

		// FIXME Windows-spezifisch
		if (dmsPath.exists())
		{
			// A directory counts as valid with wrun32.exe directly inside it, or else with
			// bin/iscrun.exe, which also sets isISCobol.
			if (!(new File(dmsPath, "wrun32.exe").exists()))
			{
				// Falls es der ISCobol Pfad ist.

				if (new File(dmsPath, "bin" + File.separatorChar + "iscrun.exe").exists())
				{
					isISCobol = true;
				}
				else
					return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Wird aufgerufen wenn der Installer interaktiv ausgefuehrt wird
	 * @throws InstallerException 
	 */
	private void configure() throws InstallerException, IOException
	{
		ConditionValues conditionValues;

		// The guessed DMS directory is two levels above the working directory, e.g. C:\a\b\c gives
		// C:\a.
		File currentdir = new File(System.getProperty("user.dir"));

		File guessDmsPath = currentdir.getParentFile();
		if (guessDmsPath != null)
		{
			guessDmsPath = guessDmsPath.getParentFile();
		}

		// Umgebungsvariablen checken
		check_APPDATA_ENV();
		installationPath = getLocalInstallPath();
		isLocalInstall = true;

		// With a valid guess no dialog appears and the default install path is used.
		if (checkValidDMSPath(guessDmsPath))
		{
			dmsPath = guessDmsPath;
			return;
		}

		conditionValues = new ConditionValues();

		// The dialog is modal, so setVisible(true) below blocks until a button listener disposes
		// it.
		final InstallerDialog dialog = new InstallerDialog((Frame) null);
		// A holder object is used because the anonymous listener cannot assign a local variable.
		final ReturnValue returnValue = new ReturnValue();

		ActionListener buttonListener = new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Stores which button was pressed; only the command "Installation" continues the
				// install.
				returnValue.actionCommand = e.getActionCommand();
				dialog.dispose();
			}
		};

		// Revalidates the path on every edit so the install button is enabled only while the
		// entered directory passes checkValidDMSPath.
		DocumentListener dl = new DocumentListener()
		{

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				checkPath();
			}

			@Override
			public void insertUpdate(DocumentEvent e)
			{
				checkPath();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				checkPath();
			}

			public void checkPath()
			{
				boolean pathCorrect = false;
				try
				{
					// The finally block updates the status even if validation throws, treating
					// that as a wrong path.
					String dmsPathStr = dialog.getTextFieldDMSPath().getText();
					File dmsPath = new File(dmsPathStr);

					pathCorrect = checkValidDMSPath(dmsPath);
				}
				finally
				{
					if (pathCorrect)
						setPathCorrect();
					else
						setPathWrong();
				}
			}

			private void setPathWrong()
			{
				try
				{
					conditionValues.pathOk = false;
					// pathOk is set before the icon is loaded, so checkCondition sees the right
					// value even when reading the icon fails and skips the label text.
					dialog.getLabelDMSPathStatusIcon().setIcon(
							new ImageIcon(ImageIO.read(Utils.getResourceAsStream("/icons/32x32/actions/dialog-warning.png"))));
					dialog.getLabelDMSPathStatusInfo().setText(
							"Bitte überprüfen Sie den Pfad zum DMS. Dieser scheint nicht korrekt zu sein.");
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				checkCondition();
			}

			private void setPathCorrect()
			{
				try
				{
					conditionValues.pathOk = true;
					dialog.getLabelDMSPathStatusIcon().setIcon(
							new ImageIcon(ImageIO.read(Utils.getResourceAsStream("/icons/32x32/actions/dialog-ok.png"))));
					dialog.getLabelDMSPathStatusInfo().setText("Pfad zum DMS korrekt.");
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				checkCondition();
			}

			private void checkCondition()
			{
				dialog.getButtonInstall().setEnabled(conditionValues.pathOk);
			}
		};

		ActionListener changePath = new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The chosen directory is written into the text field, which fires the document
				// listener and revalidates.
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

				chooser.showOpenDialog(dialog);
				File selectedPath = chooser.getSelectedFile();
				if (selectedPath != null)
				{
					dialog.getTextFieldDMSPath().setText(selectedPath.getAbsolutePath());
				}
			}

		};

		dialog.getButtonCancel().addActionListener(buttonListener);
		dialog.getButtonInstall().addActionListener(buttonListener);
		dialog.getTextFieldDMSPath().getDocument().addDocumentListener(dl);
		dialog.getButtonDMSPathChange().addActionListener(changePath);

		// The listener is attached before this setText, so the initial text is validated and the
		// button state starts out correct.
		dialog.getTextFieldDMSPath().setText(currentdir.getAbsolutePath());

		dialog.setSize(760, 280);
		dialog.setModal(true);
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);

		// Closing the dialog without a button leaves actionCommand null, which is treated like a
		// cancel.
		if ("Installation".equals(returnValue.actionCommand))
		{
			dmsPath = new File(dialog.getTextFieldDMSPath().getText());

		}
		else
		{
			throw new InstallerException("Abbruch durch den Benutzer");
		}
	}

	private void _doInstall() throws InstallerException
	{

		updateProgress("Beginne Installation/Upgrade. Lösche alte Daten...", 40);
		// Vor der Installation wird ein wenig aufgeräumt:
		if (installationPath.exists())
		{
			// The existing installation directory is emptied before extraction.
			Utils.deleteDirectoryRecursive(installationPath, false);
		}

		try
		{
			// Extrahiere die Installationsdaten.
			updateProgress("Entpacke Installationsdaten...", 50);
			// Both bundled files are first copied into TMP; the zip is unpacked from there and the
			// copies are deleted only when all steps succeed.
			File dmsClientPackage = new File(System.getenv("TMP"), "dmsclient.zip");
			_extractIncludedFile("/res/dmsclient.zip", dmsClientPackage);
			File shortcutFile = new File(System.getenv("TMP"), "shortcut.exe");
			_extractIncludedFile("/res/shortcut.exe", shortcutFile);

			extractArchive(dmsClientPackage, installationPath);
			// The same icon resource is copied under two names; _doCreateShortcut points the
			// shortcut icon at the second one.
			_extractIncludedFile("/res/cps-fernau.ico", new File(installationPath, "kfz.ico"));
			_extractIncludedFile("/res/cps-fernau.ico", new File(installationPath, "cps-fernau.ico"));

			// Erstelle einen Shortcut
			if (ommitCreateShortcut)
			{
				logger.trace("Die Erstellung einer Programmverknüpfung wurde abgewählt (ommitCreateShortcut)");
			}
			else if (dmsPath != null)
			{
				logger.trace("Programmverknüpfung anlegen lassen");
				FileSystemView filesys = FileSystemView.getFileSystemView();
				// The shortcut target directory is the user's home folder as reported by
				// FileSystemView.
				File dstPath = filesys.getHomeDirectory();
				_doCreateShortcut(shortcutFile, dstPath, installationPath, dmsPath);
			}
			else
			{
				logger.trace("Es kann keine Programmverknüpfung erstellt werden, da der Pfad zum DMS nicht bekannt ist");
			}

			dmsClientPackage.delete();
			shortcutFile.delete();
		}
		catch (FileNotFoundException e)
		{
			setExitCode(EXIT_GENERAL);
			throw new InstallerException(e);
		}
		catch (IOException e)
		{
			setExitCode(EXIT_GENERAL);
			throw new InstallerException(e);
		}

	}

	/**
	 * Runs the extracted helper with switches for target, shortcut file, icon and parameters and
	 * waits for it; a non-zero exit code becomes an InstallerException.
	 */
	private void _doCreateShortcut(File shortcutexe, File dstPath, File clientBinPath, File dmsPath) throws InstallerException
	{
		try
		{
			logger.debug("Erstelle Shortcut in " + dstPath.getAbsolutePath());
			logger.debug("Client BinPath ist " + clientBinPath.getAbsolutePath());
			logger.debug("Eingestellert DMSPath ist " + dmsPath.getAbsolutePath());

			List<String> command = null;
			command = new ArrayList<String>();
			command.add(shortcutexe.getAbsolutePath());
			command.add("/A:C");
			command.add("/T:" + clientBinPath.getAbsolutePath() + "\\DMSClient.exe");

			String iconFileName = null;
			String shortcutFileName = null;
			// The backslash-quote pairs put the DMS path in quotes inside the /P switch, e.g.
			// /P:--dmsBasePath \"C:\a b\", so paths with spaces stay one argument.
			String params = "/P:--dmsBasePath \\\"" + dmsPath.getAbsolutePath() + "\\\"";

			shortcutFileName = "KFZ3000.lnk";
			iconFileName = "cps-fernau.ico,0";

			command.add("/F:" + dstPath.getAbsolutePath() + "\\" + shortcutFileName);
			command.add("/I:" + clientBinPath.getAbsolutePath() + "\\" + iconFileName);
			command.add(params);

			ProcessBuilder processBuilder = new ProcessBuilder(command);
			Process process = processBuilder.start();
			// waitFor blocks until the helper ends; an interrupt is rethrown as
			// InstallerException.
			int exitCode = process.waitFor();
			// TODO Sinnigerweise kontrollieren, ob die Datei existiert.
			if (exitCode != 0)
			{
				throw new InstallerException("Erstellen der Shortcuts schlug fehl. ExitCode: " + exitCode);
			}

			// Räume alte Verknüpfungen auf
			File previousShortcut = new File(dstPath, "Renvofen BRAVANIA.lnk");
			if (previousShortcut.exists())
			{
				logger.debug("Lösche alten Shortcut mit dem Namen " + previousShortcut.getName());
				previousShortcut.delete();
			}
		}
		catch (IOException e)
		{
			throw new InstallerException(e);
		}
		catch (InterruptedException e)
		{
			throw new InstallerException(e);
		}
	}

	/**
	 * Copies a classpath resource into externalFile in 8 KiB blocks, overwriting any existing
	 * file.
	 */
	private void _extractIncludedFile(String internalFilename, File externalFile) throws FileNotFoundException, IOException
	{
		BufferedOutputStream bOut = new BufferedOutputStream(new FileOutputStream(externalFile));
		BufferedInputStream bIn = new BufferedInputStream(Installer.class.getResourceAsStream(internalFilename));

		byte[] buf = new byte[8 * 1024];
		int len = 0;
		while ((len = bIn.read(buf)) != -1)
		{
			bOut.write(buf, 0, len);
		}

		bOut.flush();
		bOut.close();
	}

	private void extractArchive(File archive, File destDir) throws InstallerException
	{

		// The target is validated first so each failure gets its own exit code before any entry is
		// written.
		if (!destDir.exists())
		{
			if (!destDir.mkdirs())
			{
				setExitCode(EXIT_INSTALL_PATH_CREATE);
				throw new InstallerException("Ausgabepfad konnte nicht erstellt werden");
			}
		}
		else if (!destDir.isDirectory())
		{
			setExitCode(EXIT_INSTALL_PATH_DIRECTORY);
			throw new InstallerException("Ausgabepfad existiert, ist aber kein Verzeichnis");
		}

		try
		{

			byte[] buffer = new byte[16384];

			ZipFile zipFile = new ZipFile(archive);
			Enumeration<? extends ZipEntry> entriesEnumeration = zipFile.entries();

			// Entries are collected into a list first so their total count is known for the
			// progress calculation.
			List<ZipEntry> entries = new ArrayList<ZipEntry>();
			while (entriesEnumeration.hasMoreElements())
			{
				entries.add(entriesEnumeration.nextElement());
			}

			for (int i = 0; i < entries.size(); i++)
			{
				ZipEntry entry = entries.get(i);

				String entryFileName = entry.getName();

				// Progress runs from 50 up to below 100, e.g. 200 entries at index 100 gives 50 +
				// 25 = 75; 100 is reported only when _startInstall finishes.
				double progress = (double) (i * 50) / (double) entries.size();
				updateProgress("Entpacke " + entryFileName, 50 + (int) progress);

				// Relativen Verzeichnispfad des Eintrags ermitteln und anlegen
				int lastIndex = entryFileName.lastIndexOf('/');
				String internalPathToEntry;
				internalPathToEntry = entryFileName.substring(0, lastIndex + 1);

				File dir = new File(destDir, internalPathToEntry);

				if (!dir.exists())
				{
					dir.mkdirs();
				}

				// Directory entries only cause their folders to be created; files are streamed and
				// get the entry's modification time.
				if (!entry.isDirectory())
				{
					File dstFile = new File(destDir, entryFileName);

					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dstFile));
					BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
					int len;
					while ((len = bis.read(buffer)) > 0)
					{
						bos.write(buffer, 0, len);
					}
					bos.close();
					bis.close();
					dstFile.setLastModified(entry.getTime());
				}
			}

			zipFile.close();
		}
		catch (ZipException e)
		{
			setExitCode(EXIT_ERROR_EXTRACTING);
			throw new InstallerException(e);
		}
		catch (FileNotFoundException e)
		{
			setExitCode(EXIT_ERROR_EXTRACTING);
			throw new InstallerException(e);
		}
		catch (IOException e)
		{
			setExitCode(EXIT_ERROR_EXTRACTING);
			throw new InstallerException(e);
		}
	}

	private void checkParams(String[] args) throws InstallerException, IOException
	{

		// An explicit destination counts as a local install only when it equals the APPDATA
		// default path.
		if (params.hasOption(PARAM_DESTINATION_PATH))
		{
			installationPath = new File(params.getOptionValue(PARAM_DESTINATION_PATH));
			if (installationPath.equals(getLocalInstallPath()))
				isLocalInstall = true;
		}
		else
		{
			// Umgebungsvariablen checken
			check_APPDATA_ENV();
			installationPath = getLocalInstallPath();

			isLocalInstall = true;
		}

		// A missing target is allowed because extractArchive creates it; an existing one must be a
		// writable directory.
		if (installationPath.exists())
		{
			if (installationPath.isDirectory() && !installationPath.canWrite())
				throw new InstallerException("Der Zielpfad ist nicht beschreibbar");
			else if (!installationPath.isDirectory())
				throw new InstallerException("Der Zielpfad ist kein Verzeichnis");
		}

		// An invalid DMS path is dropped without an error, which only means no shortcut is
		// created.
		if (params.hasOption(PARAM_DMS_PATH))
		{
			File dmsPath = new File(params.getOptionValue(PARAM_DMS_PATH));
			if (checkValidDMSPath(dmsPath))
				this.dmsPath = dmsPath;
		}

		waitForLock = params.hasOption(PARAM_WAIT_FOR_LOCK);
		silentInstall = params.hasOption(PARAM_SILENT_INSTALL);
		startClient = params.hasOption(PARAM_START_CLIENT);
		ommitCreateShortcut = params.hasOption(PARAM_OMMIT_CREATE_SHORTCUT);
		installOnly = params.hasOption(PARAM_INSTALL_ONLY);

		// Parameter fuer den Start des Clients, nachdem der Installer seine Arbeit beendet hat
		if (startClient)
		{
			// With startClient set, at least one argument after "--" is required.
			clientParams = readClientParams(args);
			if (clientParams == null)
				throw new InstallerException("Es wurden keine Startparameter für den Client angegeben");
		}

	}

	/**
	 * @return the installationPath
	 */
	public File getInstallationPath()
	{
		return installationPath;
	}

	/**
	 * @param destinationPath the installationPath to set
	 */
	public void setInstallationPath(File destinationPath)
	{
		this.installationPath = destinationPath;
	}

	/**
	 * @return the waitForLock
	 */
	public boolean isWaitForLock()
	{
		return waitForLock;
	}

	/**
	 * @param waitForLock the waitForLock to set
	 */
	public void setWaitForLock(boolean waitForLock)
	{
		this.waitForLock = waitForLock;
	}

	/**
	 * @return the silentInstall
	 */
	public boolean isSilentInstall()
	{
		return silentInstall;
	}

	/**
	 * @param silentInstall the silentInstall to set
	 */
	public void setSilentInstall(boolean silentInstall)
	{
		this.silentInstall = silentInstall;
	}

	/**
	 * Collects everything after the first "--"; the inner loop moves i to the end so the outer
	 * loop stops too, e.g. ["--startClient","--","-jar","x.jar"] gives ["-jar","x.jar"], and a
	 * trailing "--" gives null.
	 */
	private List<String> readClientParams(String[] args)
	{
		List<String> clientParams = null;
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals("--"))
			{
				clientParams = new ArrayList<String>();
				// Alle weiteren Parameter sind Parameter fuer den Client
				for (i++; i < args.length; i++)
				{
					clientParams.add(args[i]);
				}
			}
		}

		if (clientParams == null || clientParams.size() <= 0)
			return null;

		return clientParams;
	}

	/**
	 * Treats the client as installed only when the directory contains both version.dat and
	 * DMSClient.jar.
	 */
	private boolean isClientInstalled()
	{
		// Eine Installation setzt voraus, dass folgende Dateien vorhanden sind:

		// FIXME Windows-spezifisch
		if (!installationPath.exists())
			return false;

		if (!(new File(installationPath, "version.dat").exists()))
			return false;

		if (!(new File(installationPath, "DMSClient.jar").exists()))
			return false;

		return true;
	}

	/**
	 * Returns 0 for a null stream, otherwise the first four bytes as a big-endian int; a shorter
	 * file raises EOFException, and closing the wrapper closes the given stream.
	 */
	private int getVersionInformationFromInputStream(InputStream versionFileIS) throws IOException
	{
		if (versionFileIS == null)
			return 0;

		DataInputStream in = new DataInputStream(versionFileIS);
		int version = in.readInt();

		in.close();

		return version;
	}

	/**
	 * Builds the default target from APPDATA and fixed subfolders; callers check APPDATA
	 * beforehand except when comparing with an explicit destination.
	 */
	private static File getLocalInstallPath()
	{
		return new File(System.getenv("APPDATA") + File.separatorChar + "Renvofen" + File.separatorChar + "BRAVANIA Client"
				+ File.separatorChar + "app");
	}

	/**
	 * Creates the options required for the CLI
	 */
	@SuppressWarnings("static-access")
	public static Options createCLIOptions()
	{
		Options options = new Options();

		OptionBuilder.withArgName("pfad");
		OptionBuilder.withLongOpt(PARAM_DESTINATION_PATH);
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Installationspfad. Existiert dieses Verzeichnis nicht, wird es angelegt");
		options.addOption(OptionBuilder.create());

		OptionBuilder.withArgName("pfad");
		OptionBuilder.withLongOpt(PARAM_DMS_PATH);
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Pfad zum DMS-Stammverzeichnis. Z.b. K:\\kfz3000");
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt(PARAM_WAIT_FOR_LOCK);
		OptionBuilder
				.withDescription("Wenn angegeben, wartet der Installer auf einen exklusiven Lock. Ansonsten wird er auch installieren, wenn er diesen nicht erhält");
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt(PARAM_SILENT_INSTALL);
		OptionBuilder.withDescription("Unterdrückt die Anzeige des Installations-/Upgradefortschritts während des Vorgangs");
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt(PARAM_OMMIT_CREATE_SHORTCUT);
		OptionBuilder
				.withDescription("Unterdrückt das erstellen eines Shortcuts auf dem Desktop nach erfolgreicher Installation/Upgrade. Hinweis: Das Erstellen eines Shortcuts ist nur dann möglich, wenn der Pfad zum DMS angegeben wurde (--"
						+ PARAM_DMS_PATH + ")");
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt(PARAM_INSTALL_ONLY);
		OptionBuilder
				.withDescription("Veranlasst den Installer ausschließlich Neuinstallationen durchzuführen. Bei einem Upgrade beendet er sich ohne Aktion");
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt(PARAM_START_CLIENT);
		OptionBuilder
				.withDescription("Lässt den Client nach dem Upgrade automatisch starten. Hierfür müssen weitere Client-Parameter angegeben werden. Die Syntax ist Client-Spezifisch und wird mit einem -- nach allen Parametern für den Installer eingeleitet");
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("help");
		OptionBuilder.withDescription("Zeigt diese Ausgabe");
		// Registered as long option "help" with short form "h"; main checks the long name.
		options.addOption(OptionBuilder.create("h"));

		return options;
	}

	public static void main(String[] args)
	{
		ExceptionHandler.install();
		CommandLine commandLine;
		Options options = createCLIOptions();
		CommandLineParser parser = new PosixParser();
		try
		{
			// Help prints usage and exits with 0; a parse error prints the message and usage and
			// exits with EXIT_PARAMS.
			commandLine = parser.parse(options, args);

			if (commandLine.hasOption("help"))
			{
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp("DMSClientInstaller.jar", options, true);
				System.exit(0);
			}

		}
		catch (ParseException e)
		{
			System.err.println(e.getLocalizedMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("DMSClientInstaller.jar", options, true);
			System.exit(1);
			return; // Damit commandLine im weiteren Verlauf sicher zugewiesen ist
		}

		// Temporäre Logdatei, die nach erfolgreichem Programmende geloescht wird.
		// Lediglich die Classes im eigenen Hauptpaket werden protokolliert
		File tmpLog = null;
		try
		{
			// The temporary log receives all output until the constructor retargets the same
			// appender to installer.log.
			tmpLog = File.createTempFile("DMSClientInstaller", ".log");
			configureLogger(tmpLog, Level.ALL, false);
		}
		catch (IOException e)
		{
			ExceptionHandler.printException("Temporärer Logger konnte nicht konfiguiert werden: {0}", e);
		}

		// Windows look and feel when Utils.getOS() returns 2, GTK when it returns 1; failures
		// leave the default look in place.
		if (Utils.getOS() == 2)
		{
			try
			{
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
			}
			catch (Exception e)
			{
				// Ignore
			}
		}
		else if (Utils.getOS() == 1)
		{
			try
			{
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
			}
			catch (Exception e)
			{
			}
		}

		boolean error = false;
		Installer installer = null;
		try
		{
			// Any exception, including a cancelled dialog from the constructor, is logged and ends
			// with exit code 99; the error dialog needs a constructed, non-silent installer.
			installer = new Installer(commandLine, args);
			installer.startInstall();
		}
		catch (Exception e)
		{
			error = true;
			logger.fatal("Fehler während der Ausführung des Installers:" + e.getLocalizedMessage(), e);
			e.printStackTrace();
			if (installer != null && !installer.isSilentInstall())
			{
				ExceptionHandler.showUnexpectedErrordialog(null, e, null, "Fehler während der Installation");
			}

			System.exit(99);
		}
		finally
		{
			// Deletion of the temp log is registered only when no exception occurred, since
			// System.exit(99) above never returns to this block.
			if (!error && tmpLog != null)
			{
				tmpLog.deleteOnExit();
			}
		}

	}

}
