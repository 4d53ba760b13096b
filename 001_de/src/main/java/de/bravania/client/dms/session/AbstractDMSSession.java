/*
 * Manages one client session that launches external COBOL runtime processes for the logged-in user
 * and tracks them until they end. The two startDMSProcess overloads build a command line, an
 * environment and bookkeeping properties from the login session and client settings, then hand
 * them to startProcess, which wraps each process in an ApplicationSession thread and registers
 * this session as its listener. When a process ends, applicationStopped removes it from
 * runningProcesses and singleDMSProgramMap, reports the close to the server, and flags unexpected
 * exits. Once no process is left, it calls shutdown when auto shutdown is on. Shutdown stops and
 * joins the remaining threads and then notifies the registered DMSSessionListeners.
 */
package de.bravania.client.dms.session;

import com.sun.jna.platform.win32.Kernel32;

import de.pridanex.api.comm.endpoint.RemoteException;
import de.renvofen.commons.Utils;
import de.bravania.client.Client;
import de.bravania.client.beans.user.FibuUser;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.beans.user.User;
import de.bravania.client.dms.AbstractApplication;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.FibuApplication;
import de.bravania.client.dms.tools.DMSTools;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerConfig;
import de.bravania.client.tools.smsclient.SMSSender;
import de.bravania.share.Environment;
import de.bravania.share.ui.UnexpectedErrorDialog;
import de.bravania.shared.dto.EmployeeDto;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Acts as the ApplicationSessionListener of every process it starts, so the end of each process
 * comes back through applicationStopped.
 */
public abstract class AbstractDMSSession implements DMSSession, ApplicationSessionListener {

    /**
     * @return new session with unique UUID, or simple an UUID for Testing only
     * contains simple number like 2
     */
    public static UUID CreateNewSessionID() {
        // for testing only : use simple Session ID
        // for production use : always new
        if (Boolean.parseBoolean(System.getenv("DMSCLIENT_SESSION_TO_ZERO"))) {

            // Post-increment, so the first test ID is UUID(0, 0), then UUID(0, 1) and so on; the
            // counter is static and shared by all sessions in the JVM. Boolean.parseBoolean yields
            // false for an unset variable, so the random branch is the default.
            return new UUID(0, SessionNumber++);

        } else {
            // Used whenever the environment variable is missing or is anything other than "true",
            // ignoring case.
            return UUID.randomUUID();
        }
    }

    private Logger logger = Logger.getLogger(AbstractDMSSession.class);
    private final static String THREADPARAM_TYPE_OF_PROGRAM = "programType";
    private final static String THREADPARAM_START = "start";
    private final static String THREADPARAM_PROGRAM_NAME = "programName";
    /**
     * Static counter behind the thread numbers; it is pre-incremented on each start, so the first
     * process gets 1, and numbers are never reused within the JVM.
     */
    private static int ProcessNumber = 0;
    /**
     * Counter for the predictable test session IDs from CreateNewSessionID.
     */
    private static int SessionNumber = 0;
    protected DMSEnvironment dmsEnvironment;
    protected EmployeeDto mitarbeiter;
    private UUID sessionID;
    protected LoginSession loginSession;
    /**
     * Holds every ApplicationSession that was started and has not yet reported its stop. Entries
     * are added before the thread starts and removed in applicationStopped.
     */
    protected List<ApplicationSession> runningProcesses = new ArrayList<ApplicationSession>();
    /**
     * Kept free of duplicates by addDMSSessionListener, which compares listeners by identity.
     */
    private List<DMSSessionListener> dmsSessionListeners = new ArrayList<DMSSessionListener>();
    protected Client client;
    /**
     * Filled only by the startDMSProcess overloads and cleared per entry in applicationStopped.
     * Keyed by program, so a second start of the same program replaces the earlier mapping.
     */
    protected Map<AbstractApplication, ApplicationSession> singleDMSProgramMap = new HashMap<AbstractApplication, ApplicationSession>(); // Hält
    // alle
    // autarken
    // DMS-Prozesse
    protected DMSTools dmsTools;
    private String dmsSessionID;
    private ServerConfig serverConfig;
    /**
     * When true, the end of the last running process shuts the whole session down (see
     * applicationStopped).
     */
    private boolean autoShutdown = true;
    /**
     * Copied from the login session at construction and not refreshed by setLoginSession.
     */
    private int applicationSessionId = 0;

    /**
     * Generates the session UUID itself, so it is random unless the test environment variable is
     * set.
     */
    public AbstractDMSSession(final Client client, final DMSEnvironment dmsEnvironment, final LoginSession loginSession) {
        super();
        this.client = client;
        this.dmsEnvironment = dmsEnvironment;
        this.loginSession = loginSession;
        this.applicationSessionId = loginSession.getApplicationSessionId();
        this.sessionID = AbstractDMSSession.CreateNewSessionID();
        this.mitarbeiter = loginSession.getMitarbeiter();
    }
    
    /**
     * Same as the other constructor, but takes the session UUID from the caller instead of
     * generating one.
     */
    public AbstractDMSSession(final Client client, final DMSEnvironment dmsEnvironment, final LoginSession loginSession,final UUID sessionID) {
        super();
        this.client = client;
        this.dmsEnvironment = dmsEnvironment;
        this.loginSession = loginSession;
        this.applicationSessionId = loginSession.getApplicationSessionId();
        this.sessionID = sessionID;
        this.mitarbeiter = loginSession.getMitarbeiter();
    }

    /**
     * Setzt, ob die DMSSession nach dem schließen des letzten Programmes
     * automatisch heruntergefahren oder ob sie am leben erhalten bleiben soll (z.B. für das Anzeigen des
     * Hauptmenüs/Administrators oder Dummys);
     *
     * @param autoShutdown der default ist <code>true</code>
     */
    protected void setAutoShutdown(final boolean autoShutdown) {
        this.autoShutdown = autoShutdown;
    }

    @Override
    public UUID getSessionID() {
        return this.sessionID;
    }

    @Override
    public LoginSession getLoginSession() {

        return this.loginSession;
    }

    @Override
    public User getUser() {
        return this.loginSession.getUser();
    }

    @Override
    public String getDmsSessionID() {
        return this.dmsSessionID;
    }

    @Override
    public int getApplicationSessionId() {
        return this.applicationSessionId;
    }

    @Override
    public DMSTools getDmsTools() {
        // Created lazily on first use, so shutdown only shuts the tools down if something actually
        // requested them.
        if (this.dmsTools == null) {
            this.dmsTools = new DMSTools(this);
        }
        return this.dmsTools;
    }

    @Override
    public SMSSender createSMSSender() {
        // Returns a new sender on each call, bound to the login session held at that moment.
        return new SMSSender(this.loginSession, this.client.getServerEngine());
    }

    public void setDmsSessionID(final String dmsSessionID) {
        this.dmsSessionID = dmsSessionID;
    }

    @Override
    public DMSEnvironment getDMSEnvironment() {
        return this.dmsEnvironment;
    }

    @Override
    public ApplicationSession getProcessForApplication(final AbstractApplication program) {

        // Returns null for a program that was never started through startDMSProcess or has already
        // stopped.
        return this.singleDMSProgramMap.get(program);
    }

    @Override
    public ServerConfig getServerConfig() throws DMSSessionException {
        // Fetched from the server once and cached. Later calls, even after setLoginSession, return
        // the same object.
        if (this.serverConfig == null) {
            if (this.loginSession == null) { throw new DMSSessionException("Es ist kein Benutzer eingeloggt"); }
            this.serverConfig = this.client.getServerEngine().getServerConfig(this.loginSession.getUser());
        }
        return this.serverConfig;
    }

    /**
     * Fügt einen Listener hinzu, um Änderungen an der momentanen Session
     * mitzubekommen
     */
    @Override
    public void addDMSSessionListener(final DMSSessionListener listener) {
        // Linear identity check, so the same instance is registered only once even if added
        // repeatedly; equal but distinct listeners are all kept.
        boolean isAlreadyRegistered = false;

        for (final DMSSessionListener l : this.dmsSessionListeners) {
            if (l == listener) {
                isAlreadyRegistered = true;
                break;
            }
        }

        if (!isAlreadyRegistered) {
            this.dmsSessionListeners.add(listener);
        }
    }

    @Override
    public void applicationStopped(final ApplicationSession applicationSession, final Date start, final int stopReason, final int exitCode, final Process process, final IOException e) {

        // Called when an ApplicationSession ends. Order matters: the session is dropped from the
        // running list first, so the auto-shutdown check at the end sees the updated count.
        this.logger.trace("Prozess #" + applicationSession.getThreadNumber() + " beendet");

        this.runningProcesses.remove(applicationSession);

        // DMSProgram ermitteln, dass geschlossen wurde
        AbstractApplication dmsProgram = null;
        // Reverse lookup by identity over the map values. dmsProgram stays null for processes
        // started through startProcess directly, which are never put into the map.
        for (final AbstractApplication prog : this.singleDMSProgramMap.keySet()) {
            if (this.singleDMSProgramMap.get(prog) == applicationSession) {
                dmsProgram = prog;
                break;
            }
        }

        // Exitcode ungleich 0 im Normalfall ein Fehler
        // außer bei ISCobol, da ist -1 == ExitNormal

        boolean terminatedUnexpected = false;
        // An exit only counts as unexpected when stopReason is 0. In the ACU environment any exit
        // code other than 0 is a crash, e.g. exitCode 1 gives true. In the IS environment -1 is
        // the normal exit, so exitCode 0 gives true. In any other environment it stays false.
        if (this.dmsEnvironment.isACUEnvironment() && exitCode != 0 && stopReason == 0) {
            terminatedUnexpected = true;

        } else if (this.dmsEnvironment.isISEnvironment() && exitCode != -1 && stopReason == 0) {

            terminatedUnexpected = true;
        }

        // Applikation aus Liste der offenen Connections entfernen
        if (dmsProgram != null) {
            this.singleDMSProgramMap.remove(dmsProgram);

            // A failing server call is only logged, so the local cleanup and crash handling below
            // still run.
            try {
                // An ID of 0 means the process was never registered with the server, so no close
                // is sent.
                if (applicationSession.getApplicationSessionId() != 0) {
                    if (terminatedUnexpected) {
                        // Unexpected ends are reported with the fixed reason 9 instead of the
                        // caller's stopReason.
                        this.client.getServerEngine().callApplicationClose(this.loginSession, applicationSession.getApplicationSessionId(), 9);
                    } else {
                        this.client.getServerEngine().callApplicationClose(this.loginSession, applicationSession.getApplicationSessionId(), stopReason);
                    }
                } else {
                    this.logger.debug("Der Prozess zur Applikation " + applicationSession.getApplication() + " wurde geschlossen, aber enthielt keine ApplicationSessionID. Meldung an Server wird daher nicht durchgeführt");

                }
            } catch (final RemoteException e1) {
                this.logger.warn("Der Server meldete einen Fehler als wir den Close einer Anwendung mitteilen wollten", e1);
            }
        }

        // Prozess unerwartet beendet
        if ((terminatedUnexpected)) {

            // Bestimme Programmnamen für bessere Analysierbarkeit des Problems
            final Properties prop = applicationSession.getProperties();
            // Example: with the property set to "Kasse" the message reads Das Programm "Kasse"
            // wurde unerwartet beendet; without it, just Das Programm.
            String programName = "Programm";
            if (prop != null && prop.getProperty(THREADPARAM_PROGRAM_NAME) != null) {
                programName += " \"" + prop.getProperty(THREADPARAM_PROGRAM_NAME) + "\"";
            }

            // Empty output becomes null, so the dialog and the second log line are left out
            // instead of showing blank details.
            String details = applicationSession.getOutput();
            if ("".equals(details)) {
                details = null;
            }

            this.logger.error("Das " + programName + " wurde unerwartet beendet. Der ExitCode war: " + exitCode);
            if (details != null) {
                this.logger.error("Es gab weitere Informationen: " + details);
            }

            // Shown before the crash statistic is recorded. The statistic is only counted when the
            // program was found in the map.
            UnexpectedErrorDialog.showDialog(null, null, "Das " + programName + " wurde unerwartet beendet", details, null, null);

            // Füge Absturz in die globalen Statistiken ein
            if (dmsProgram != null) {
                this.client.getStatisticEngine().addProgram_crashes(dmsProgram.getUid());
            }
        }

        // Runs after every stop, so the stop of the last process both removes it and triggers
        // shutdown(0) in the same call.
        if (this.autoShutdown && this.runningProcesses.size() == 0) {
            // Die komplette DMSSession stoppen, da kein DMS-Prozess mehr Laeuft
            shutdown(0);
        }
    }

    @Override
    public AbstractApplication findApplicationByThreadID(final int threadID) {
        ApplicationSession processExecutionThread = findApplicationSession(threadID);
        if (processExecutionThread != null) { return processExecutionThread.getApplication(); }
        return null;
    }

    @Override
    public ApplicationSession findApplicationSession(final int threadID) {
        // Searches only running processes, so a thread number of a stopped process returns null.
        for (final ApplicationSession processExecutionThread : this.runningProcesses) {
            if (processExecutionThread.getThreadNumber() == threadID) { return processExecutionThread; }
        }

        return null;
    }

    public void setLoginSession(final LoginSession loginSession) {
        this.loginSession = loginSession;
    }

    @Override
    public List<AbstractApplication> getRunningApplications() {
        // Builds a new list on each call. Programs appear once per running process, so duplicates
        // are possible.
        final List<AbstractApplication> list = new ArrayList<AbstractApplication>();

        for (final ApplicationSession process : this.runningProcesses) {
            list.add(process.getApplication());
        }

        return list;
    }

    /**
     * Zentrale Startmöglichkeit von Prozessen
     */
    protected ApplicationSession startProcess(final AbstractApplication program, final String[] command, final File basePath, final Properties properties,
                                              final Map<String, String> additionalENVs) throws IOException {

        // Single entry point for starting processes; both startDMSProcess overloads go through
        // here.
        final ApplicationSession newThread = _createAndStartNewProcessExecutionThread(program, command, basePath, properties, additionalENVs);
        return newThread;
    }


    protected ApplicationSession startDMSProcess(final FibuApplication program) throws IOException, DMSSessionException {

        // Both checks run before anything is built, so a wrong user type fails without starting a
        // process or touching the map.
        if (program == null) { throw new DMSSessionException("Das angegebene Program ist nicht definiert"); }
        if (!(this.loginSession.getUser() instanceof FibuUser)) { throw new DMSSessionException(
                "Es soll ein Fibu Programm gestartet werden, aber der angemeldete Benutzer ist kein FibuUser"); }

        final List<String> cmd = new ArrayList<String>();
        // On a development Linux machine a dummy jar is launched instead of the runtime; the
        // config and trace options are then skipped entirely.
        if (Environment.DEVELOPMENT && Utils.isLinuxOS()) {
            // DEBUG
            cmd.add("java");
            cmd.add("-jar");
            cmd.add("DMSDummy.jar");
        } else {

            // Default config file name; it is replaced below only when a trace config could be
            // written.
            String configFile = this.dmsEnvironment.getConfigFile().getName();

            cmd.add("wrun32.exe");
            if (this.client.getLocalUserConfig().isAcuDebugging()) {
                cmd.add("-d");
            }
            // A global trace forces level 3 regardless of the start parameter.
            String acuTrace = this.client.getStartParams().getACUTrace();
            String acuTracePath = this.client.getStartParams().getACUTracePath();
            if (this.client.isGlobalTrace()) {
                acuTrace = "3";
            }
            // A missing path falls back to the relative "tmp", resolved against the process base
            // path. The marker value CLIENTBASEPATH is swapped for the client's roaming directory.
            if (acuTracePath == null) {
                acuTracePath = "tmp";
            } else if ("CLIENTBASEPATH".equals(acuTracePath)) {
                acuTracePath = this.client.getRoamingBasePath().getAbsolutePath();
            }
            if (acuTrace != null) {
                try {
                    // "abc" lands in the NumberFormatException handler and the program starts
                    // without a trace. Values such as 0 or 10 parse but are outside 1..9, so
                    // tracing is silently skipped.
                    final int fileTrace = Integer.parseInt(acuTrace);
                    if (0 < fileTrace && fileTrace < 10) {

                        String firma = "f"; // DMSAdministration wird nicht in
                        // Firma gestartet
                        if (this.loginSession.getUser() instanceof KFZUser) {
                            final KFZUser kfzUser = (KFZUser) this.loginSession.getUser();
                            firma = "" + kfzUser.getFirma().getCompanyCode();
                        }

                        // If createTraceConfig throws, configFile keeps its default and -lxe is
                        // never added, because the exception skips the two lines below.
                        configFile = createTraceConfig(fileTrace).getName();
                        cmd.add("-lxe");
                        // Example: path tmp, company code 12, program name X gives tmp/<client
                        // uuid>_12_X.log; non-KFZ users get "f" in place of the company code.
                        cmd.add(acuTracePath + File.separatorChar + this.client.getUuid().toString() + "_" + firma + "_" + program.getName() + ".log"); // Trace-Datei
                        this.logger.warn("Das ACU-Trace wurde mit Level " + fileTrace + " aktiviert. Erhöhte I/O Operationen sind wahrscheinlich!");
                    }
                } catch (final NumberFormatException e) {
                    this.logger.error("Der Parameter 'acutrace' muss einen numerischen Wert zwischen 0-9 aufweisen");
                } catch (final IOException e) {
                    this.logger.error("Fehler beim erstellen der dynamischen CBLCONFI für das ACU-Trace. Tracelog wird nicht aktiviert", e);

                }

            }

            // The config option is always the last runtime option, followed by the program and its
            // arguments.
            cmd.add("-c");
            cmd.add(configFile);
        }

        // Programmname
        cmd.add(program.getCobFile());

        // Parameter für FibuProgramm
        // Parameter 1: Benutzername
        cmd.add(this.loginSession.getUser().getKuerzel());
        // Parameter 2: Passwort
        cmd.add(this.loginSession.getUser().getPassword());
        // Parameter 3: Modul, was angezeigt werden soll (nur wenn
        // Administrator gestartet wird)
        if (program == FibuApplication.Administrator) {
            // The port is zero-padded to five digits, e.g. 8080 becomes "08080" and 443 becomes
            // "00443".
            final DecimalFormat port = new DecimalFormat("00000");
            cmd.add("F"); // <- Steht für "SelectedMenu = 'Firma'"
            cmd.add(this.sessionID.toString());
            cmd.add(port.format(this.client.getControllerEngine().getLocalPort()));
        } else {
            final DecimalFormat port = new DecimalFormat("00000");
            cmd.add(this.sessionID.toString());
            cmd.add(port.format(this.client.getControllerEngine().getLocalPort()));
        }

        // Erzeuge daraus einen neuen Prozess
        final Properties prop = new Properties();
        // These properties travel with the ApplicationSession; applicationStopped reads the
        // program name back for its crash message.
        prop.setProperty(THREADPARAM_START, "" + System.currentTimeMillis());
        prop.setProperty(THREADPARAM_TYPE_OF_PROGRAM, "DMSFibuProgram");
        prop.setProperty(THREADPARAM_PROGRAM_NAME, program.getName());

        // -> Setze PRIDANEX_HOST
        final Map<String, String> envs = new HashMap<String, String>(this.dmsEnvironment.getSessionEnvs());
        // The host variable is added only when the server address is an IPv4 address; with IPv6 or
        // no connection it is left out.
        final InetSocketAddress inetSocketAddress = this.client.getServerEngine().getRemoteSocketAddress();
        if (inetSocketAddress != null) {
            if (inetSocketAddress.getAddress() instanceof Inet4Address) {
                envs.put("PRIDANEX_HOST", inetSocketAddress.getAddress().getHostAddress());
            }
        }

        // The new thread is only recorded in the map after startProcess returns, so a start that
        // throws IOException leaves the map unchanged.
        final ApplicationSession newThread = startProcess(program, cmd.toArray(new String[0]), this.dmsEnvironment.getBasePath(), prop, envs);

        // Merke die neue DMSSession
        this.singleDMSProgramMap.put(program, newThread);

        // Speichere Prozessstart global für die Fibu
        if (program.isStatistics()) {
            // Start statistics are counted only for programs that have statistics enabled, while
            // crashes are counted for every mapped program.
            this.client.getStatisticEngine().addProgram_starts(program.getUid());
        }

        return newThread;
    }


    protected ApplicationSession startDMSProcess(final DMSApplication program) throws IOException, DMSSessionException {

        // Mirrors the Fibu overload but requires a KFZUser, which is later cast without another
        // check for the company code.
        if (program == null) { throw new DMSSessionException("Das angegebene Program ist nicht definiert"); }
        if (!(this.loginSession.getUser() instanceof KFZUser)) { throw new DMSSessionException(
                "Es soll ein KFZ Programm gestartet werden, aber der angemeldete Benutzer ist kein KFZUser"); }

        final List<String> cmd = new ArrayList<String>();
        // Shared by all branches; only the non-subprogram arguments below use it.
        final DecimalFormat port = new DecimalFormat("00000");
        // Unlike the Fibu overload, each branch appends the program itself, because the IS branch
        // passes a derived class name instead of the file.
        if (Environment.DEVELOPMENT && Utils.isLinuxOS()) {
            cmd.add("java");
            cmd.add("-jar");
            cmd.add("DMSDummy.jar");
            cmd.add(program.getCobFile());
        } else if (this.dmsEnvironment.isACUEnvironment()) {
            // Same trace handling as in the Fibu overload: an invalid value or a failed config
            // write only logs and starts without tracing.
            String configFile = this.dmsEnvironment.getConfigFile().getName();

            cmd.add("wrun32.exe");
            if (this.client.getLocalUserConfig().isAcuDebugging()) {
                cmd.add("-d");
            }
            String acuTrace = this.client.getStartParams().getACUTrace();
            String acuTracePath = this.client.getStartParams().getACUTracePath();
            if (this.client.isGlobalTrace()) {
                acuTrace = "3";
            }
            if (acuTracePath == null) {
                acuTracePath = "tmp";
            } else if ("CLIENTBASEPATH".equals(acuTracePath)) {
                acuTracePath = this.client.getRoamingBasePath().getAbsolutePath();
            }
            if (acuTrace != null) {
                try {
                    // The firma check below always takes the KFZUser path here, since the user
                    // type was verified at the top of the method.
                    final int fileTrace = Integer.parseInt(acuTrace);
                    if (0 < fileTrace && fileTrace < 10) {

                        String firma = "f"; // DMSAdministration wird nicht in
                        // Firma gestartet
                        if (this.loginSession.getUser() instanceof KFZUser) {
                            final KFZUser kfzUser = (KFZUser) this.loginSession.getUser();
                            firma = "" + kfzUser.getFirma().getCompanyCode();
                        }

                        configFile = createTraceConfig(fileTrace).getName();
                        cmd.add("-lxe");
                        cmd.add(acuTracePath + File.separatorChar + this.client.getUuid().toString() + "_" + firma + "_" + program.getName() + ".log"); // Trace-Datei
                        this.logger.warn("Das ACU-Trace wurde mit Level " + fileTrace + " aktiviert. Erhöhte I/O Operationen sind wahrscheinlich!");
                    }
                } catch (final NumberFormatException e) {
                    this.logger.error("Der Parameter 'acutrace' muss einen numerischen Wert zwischen 0-9 aufweisen");
                } catch (final IOException e) {
                    this.logger.error("Fehler beim erstellen der dynamischen CBLCONFI für das ACU-Trace. Tracelog wird nicht aktiviert", e);

                }

            }

            cmd.add("-c");
            cmd.add(configFile);

            cmd.add(program.getCobFile());
        } else {
            // The IS runtime runs in a new JVM taken from the client's own Java installation, with
            // the given main class.
            cmd.add(System.getProperty("java.home") + File.separatorChar + "bin" + File.separatorChar + "java");
            cmd.add("com.iscobol.invoke.Isrun");

            // Debug option
            if (this.client.getLocalUserConfig().isAcuDebugging()) {
                cmd.add("-d");
            }

            // ISCobol spezifische Parameter
            // -c iscobol.config
            cmd.add("-c");
            // The IS branch never uses the trace config; it always passes the environment's
            // regular config file.
            cmd.add(this.dmsEnvironment.getConfigFile().getName());

            // Progname
            String progName = "P" + program.getCobFile().substring(0, program.getCobFile().length() - 6);
            // The name is "P" plus the cob file name without its last six characters, upper-cased;
            // e.g. "abcdefghijkl" becomes "PABCDEF". The file name must be at least six characters
            // long, or substring throws.
            progName = progName.toUpperCase();
            cmd.add(progName);
        }

        // Main-menu subprograms get only the DMS session ID, which must be set beforehand through
        // setDmsSessionID; all other programs get user, password, company code, session UUID and
        // port.
        if (program.isMainmenuSubprogram()) {
            if (this.dmsSessionID == null) { throw new DMSSessionException(
                    "Es soll ein Unterprogramm vom Hauptmenü gestartet werden, allerdings wurde keine DMSSessionID gesetzt"); }
            // No other arguments follow, so these subprograms receive neither credentials nor the
            // callback port.
            cmd.add(this.dmsSessionID);
        } else {
            // This cast cannot fail, because the user type was checked at the start.
            final KFZUser kfzUser = (KFZUser) this.loginSession.getUser();
            // Benutzername
            cmd.add(this.loginSession.getUser().getKuerzel());
            // Passwort
            cmd.add(this.loginSession.getUser().getPassword());
            // Firmennummer
            cmd.add("" + kfzUser.getFirma().getCompanyCode());

            // Sessionparameter
            cmd.add(this.sessionID.toString());
            cmd.add(port.format(this.client.getControllerEngine().getLocalPort()));
        }

        // Erzeuge daraus einen neuen Prozess
        final Properties prop = new Properties();
        // Same bookkeeping as the Fibu overload, tagged with a different program type.
        prop.setProperty(THREADPARAM_START, "" + System.currentTimeMillis());
        prop.setProperty(THREADPARAM_TYPE_OF_PROGRAM, "DMSKFZProgram");
        prop.setProperty(THREADPARAM_PROGRAM_NAME, program.getName());

        // Outgoing connections for Server Coms der DLL
        // ( wenn die ENV Var gesetzt ist, wird die DLL geloggt )
        final Map<String, String> envs = new HashMap<String, String>(this.dmsEnvironment.getSessionEnvs());
        // Every started process learns the login session ID through its environment.
        envs.put("DMSCLIENT_LOGINSESSIONID", "" + this.loginSession.getSessionId());
        // Enabled by the JVM system property being present at all, whatever its value.
        if (System.getProperty("dll-tracelog") != null) {
            String firma = "f";
            if (this.loginSession.getUser() instanceof KFZUser) {
                final KFZUser kfzUser = (KFZUser) this.loginSession.getUser();
                firma = "" + kfzUser.getFirma().getCompanyCode();
            }
            final File logfile_client = new File(this.client.getRoamingBasePath().getAbsolutePath() + File.separatorChar + "clientcomm_tracelog_" + firma + "_" + program.getName() + ".log");
            final File logfile_server = new File(this.client.getRoamingBasePath().getAbsolutePath() + File.separatorChar + "servercomm_tracelog_" + firma + "_" + program.getName() + ".log");
            // Old logs for the same company and program are deleted, so each start writes a fresh
            // trace.
            if (logfile_client.exists()) {
                logfile_client.delete();
            }
            if (logfile_server.exists()) {
                logfile_server.delete();
            }
            // Both communication directions are logged at the same fixed level into the two files
            // prepared above.
            envs.put("CLIENTCOMM_LOGLEVEL", "DEBUG4");
            envs.put("CLIENTCOMM_LOGFILE", logfile_client.getAbsolutePath());
            envs.put("SERVERCOMM_LOGLEVEL", "DEBUG4");
            envs.put("SERVERCOMM_LOGFILE", logfile_server.getAbsolutePath());
        }

        // -> Setze PRIDANEX_HOST
        final InetSocketAddress inetSocketAddress = this.client.getServerEngine().getRemoteSocketAddress();
        // As in the Fibu overload, only an IPv4 server address is passed on.
        if (inetSocketAddress != null) {
            if (inetSocketAddress.getAddress() instanceof Inet4Address) {
                envs.put("PRIDANEX_HOST", inetSocketAddress.getAddress().getHostAddress());
            }
        }

        // The client's own process ID is exported only on Windows, where it is read through JNA.
        if (Utils.isWindowsOS()) {
            // -> Setze DMSClient PID
            final int pid = Kernel32.INSTANCE.GetCurrentProcessId();
            envs.put("DMSCLIENT_PID", "" + pid);
        }

        // The map entry is replaced if the same program was started before; the older process
        // stays in runningProcesses until it stops.
        final ApplicationSession newThread = startProcess(program, cmd.toArray(new String[0]), this.dmsEnvironment.getBasePath(), prop, envs);

        // Merke die neue DMSSession
        this.singleDMSProgramMap.put(program, newThread);

        // Speichere Prozessstart global
        if (program.isStatistics()) {
            this.client.getStatisticEngine().addProgram_starts(program.getUid());
        }

        return newThread;
    }

    protected void fireSessionStopped() {
        // Called only from shutdown, after all processes have been joined.
        for (final DMSSessionListener listener : this.dmsSessionListeners) {
            listener.dmsSessionStopped(this);
        }
    }

    /**
     * Die Abgeleitete Klasse kann hier nötige Shutdownschritte vornehmen.
     */
    protected abstract void inheritShutdown();

    @Override
    public final void shutdown(final int stopReason) {
        // Final so subclasses cannot skip stopping and joining the processes.
        this.logger.trace("Shutdown");

        // Iterates a copy because applicationStopped removes entries from runningProcesses while
        // threads end.
        final List<ApplicationSession> stopAndJoinList = new ArrayList<ApplicationSession>(this.runningProcesses);

        for (final ApplicationSession thread : stopAndJoinList) {
            thread.stopThread(stopReason);

            // Each thread is joined before the next is stopped, so processes end one after
            // another. An interrupt only ends the wait for that thread.
            try {
                thread.join();
            } catch (final InterruptedException e) {
            }
        }

        // Tools are shut down only after all processes are gone and only if they were ever
        // created.
        if (this.dmsTools != null) {
            this.dmsTools.shutdown();
        }

        // Listeners are notified last, when no process of this session is left running.
        fireSessionStopped();
    }



    private ApplicationSession _createAndStartNewProcessExecutionThread(final AbstractApplication program, final String[] command, final File basePath, final Properties properties,
                                                                        final Map<String, String> additionalENVs) throws IOException {

        // The command is logged through withoutPassword so the password argument does not appear
        // in the trace.
        this.logger.trace("Starte neuen Prozess");
        this.logger.trace("Command:");
        for (final String string : command) {
            this.logger.trace("\t" + ApplicationSession.withoutPassword(string, this.loginSession));
        }
        this.logger.trace("basePath: " + basePath.getAbsolutePath());

        // Pre-increment gives the first process thread number 1; this number is what
        // findApplicationSession searches by.
        final ApplicationSession thread = new ApplicationSession(this.client, this.loginSession, program, ++AbstractDMSSession.ProcessNumber, command, basePath);
        // The environment map and properties are attached before start, so the thread has them
        // when it launches the process.
        thread.setAdditionalENVs(additionalENVs);
        thread.setProperties(properties);
        // Registered before start so a process that ends immediately still reports back through
        // applicationStopped.
        thread.addApplicationSessionListener(this);

        // Listed before start, so the thread is already in runningProcesses when it begins
        // running.
        this.runningProcesses.add(thread);
        // The caller then blocks in waitUntilStart until the process has started.
        thread.start();

        // Warte bis der Prozess erfolgreich gestartet ist
        thread.waitUntilStart();

        this.logger.trace("Prozess #" + thread.getThreadNumber() + " gestartet");

        return thread;
    }

    private File createTraceConfig(final int traceLevel) throws IOException {
        // Locks on the class so that concurrent sessions in the same JVM do not write the shared
        // file at the same time.
        synchronized (AbstractDMSSession.class) {
            // One file per client UUID, placed next to the environment's config file.
            final File config = new File(this.client.getDMSEnvironment().getConfigFile().getParentFile(), "cblconfi-" + this.client.getUuid().toString());
            // An existing file is reused as is, so the trace level written first applies for the
            // rest of the JVM's life even if a later call asks for another level.
            if (config.exists()) {
                return config;
            }
            // The new file is a copy of the base config with three trace settings appended.
            final String configContent = Utils.readFileContentAsString(this.client.getDMSEnvironment().getConfigFile());
            // Written in ISO 8859-15; try-with-resources closes the writer even if a write fails.
            try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(config), "ISO8859-15"));) {
                out.write(configContent);
                out.write(System.lineSeparator());
                out.write("FILE_TRACE " + traceLevel);
                out.write(System.lineSeparator());
                out.write("FILE_TRACE_FLUSH 1");
                out.write(System.lineSeparator());
                out.write("FILE_TRACE_TIMESTAMP 1");
                out.write(System.lineSeparator());
            }
            // The file is removed when the JVM exits, so the next client run writes it anew with
            // the current level.
            config.deleteOnExit();
            return config;
        }

    }
}
