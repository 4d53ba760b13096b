/*
 * Runs one external application process for a login session and reports what that process does
 * with its data files to the server. run starts the process through ProcessBuilder, drains its
 * output, waits for it to end and then informs the registered ApplicationSessionListeners, while
 * callers block in waitUntilStart until run reports either success or an IOException. An
 * IOLogProtocol handler parses OPEN, OP, CLOSE and QUIT lines from the application, keeps open
 * file handles in a map shared with this session, and queues selected operations.
 * fileStatusHappened queues file status codes and, for status 99 after a READ, asks the server who
 * holds the record and shows a notification. A daemon SessionCommThread batches both queues and
 * sends them whenever the server is online.
 */
package de.bravania.client.dms.session;

import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import de.pridanex.api.comm.endpoint.RemoteException;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.renvofen.jna.RECT;
import de.renvofen.jna.User32;
import de.bravania.client.Client;
import de.bravania.client.LoggerUtils;
import de.bravania.client.comm.socket.ConnectionHandler;
import de.bravania.client.comm.socket.ProtocolException;
import de.bravania.client.comm.socket.ProtocolHandler;
import de.bravania.client.dms.AbstractApplication;
import de.bravania.client.notification.ClickListener;
import de.bravania.client.notification.Notification;
import de.bravania.client.notification.NotificationEngine;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerConnectionListener;
import de.bravania.client.server.ServerEngine;
import de.bravania.client.ui.UIUtils;
import de.bravania.share.Utils;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;
import de.bravania.shared.communication.generic.server.core.SendFileStatusCodesRequest;
import de.bravania.shared.communication.service.server.DMSServiceMessages;
import de.bravania.shared.dto.ApplicationSessionDto;
import de.bravania.shared.dto.ClientSessionDto;
import de.bravania.shared.dto.FileHandleDto;
import de.bravania.shared.dto.FileStatusCodeDto;
import de.bravania.shared.dto.LoginSessionDto;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Diese Klasse verwaltet eine Client-Session.
 * Zu einer Client-Session gehören:
 * <ul>
 * <li>Ein Betriebssystem-Prozess</li>
 * <li>Eine Thread-Nummer</li>
 * <li>eine Loginsession nur als Referenz</li>
 * <li>der Starttimestamp</li>
 * </ul>
 */
public class ApplicationSession extends Thread {

    private static final Logger logger = Logger.getLogger(ApplicationSession.class);

    /**
     * Program and arguments, handed unchanged to ProcessBuilder in run; trace logging masks any
     * argument equal to the user's password.
     */
    private String[] command;

    /**
     * Working directory for the started process; run also writes its absolute path to the trace
     * log, so it must not be null when tracing is on.
     */
    private File basePath;

    /**
     * Assigned only in run after pb.start succeeds, so it stays null before that and after a
     * failed start; stopThread and the listeners receive this reference.
     */
    private Process process;

    /**
     * Grund, warum der Prozess beendet wurde (0 = andere Beendigung)
     */
    private int stopReason = 0;

    /**
     * Copy-on-write, so run can walk the listeners after the process ends while other threads add
     * or remove listeners, without a ConcurrentModificationException.
     */
    private List<ApplicationSessionListener> applicationSessionListeners = 
            new CopyOnWriteArrayList<ApplicationSessionListener>();

    /**
     * Start-Zeitstempel des Clientprozesses
     */
    private Date start;

    /**
     * Gibt an, ob der Prozess der Client-Session beendet wurde.
     */
    private boolean terminated;

    /**
     * Monitor that guards startOk: waitUntilStart waits on it and notifyMonitoringThreads sets
     * startOk and wakes every waiter.
     */
    private Object waitStart = new Object();

    /**
     * Gibt an, ob der Cient Prozess Korrekt gestartet werden konnte.
     * Dieser Wert ist erst gesetzt, sobald die Wartefunktion zurück kehrt.
     */
    private Boolean startOk = null;

    /**
     * Exception, die auftrat, wenn der Client nicht gestartet werden konnte.
     * Dieser Wert ist erst gesetzt, sobald die Wartefunktion zurück kehrt.
     */
    private IOException exceptionDuringStart;

    /**
     * Properties, welche beim Starten des Prozesses herangezogen wurden, um
     * Verschiedene Parameter auszulesen
     */
    private Properties properties;

    /**
     * Thread-Nummer dieser Session
     */
    private int threadNumber;

    /**
     * Hier wird der Output gespeichert.
     */
    private StringBuffer processOutput;

    /**
     * Zusätzlich als ENV mitzuschickende Parameter
     */
    private Map<String, String> additionalENVs;

    /**
     * Referenz auf die Applikation, welche sich hinter dieser AppSession befindet.
     */
    private AbstractApplication application;

    /**
     * Referenz auf das Fenster der Anwendung, über welches z.B. das Fenster
     * versteckt oder in den Vordergrund geholt wird.
     */
    private WinDef.HWND windowHandle;

    /**
     * Compared in the status-99 path with the session id the server reports, and sent with each
     * batch of file operations; it is 0 until setApplicationSessionId is called.
     */
    private int applicationSessionId;

    /**
     * Keyed by FileHandleDto.getHandleString(); OPEN adds an entry, OP looks entries up, and CLOSE
     * looks up and then removes one, so an OP for a closed or unknown handle is rejected.
     */
    private Map<String, FileHandleDto> fileHandleMap = new HashMap<String, FileHandleDto>();

    /**
     * Referenz auf die Hauptklasse des Clients
     */
    private Client client;

    /**
     * Used to mask the password in logs and as the sender for every server request this session
     * makes.
     */
    private LoginSession loginSession;

    /**
     * Thread, der Operationen an den Server zurückmeldet
     */
    private SessionCommThread sessionCommThread;

    /**
     * The handle touched by the latest protocol command that found or created one;
     * fileStatusHappened matches a status-99 report against it.
     */
    private FileHandleDto lastFileHandle;

    /**
     * At most one lock notification is kept open; it is closed when a new status 99 arrives, when
     * the next file command is processed, or when the user clicks it.
     */
    private Notification lastCode99Notification;

    /**
     * 
     * @param client Referenz auf den Client
     * @param loginSession zugehörige LoginSession
     * @param application Referenz auf die Applikation selbst
     * @param threadNumber die ThreadID
     * @param command der auszuführende Befehl
     * @param basePath Verzeichnis, wo der Befehl ausgeführt werden soll
     */
    public ApplicationSession(Client client,
            LoginSession loginSession,
            AbstractApplication application,
            int threadNumber, String[] command, File basePath) {
        // The thread number goes into the thread name, e.g. threadNumber 3 gives
        // "ProcessExecutionThread #3".
        super("ProcessExecutionThread #" + threadNumber);

        this.client = client;
        this.loginSession = loginSession;
        this.application = application;
        this.threadNumber = threadNumber;
        this.command = command;
        this.basePath = basePath;
        processOutput = new StringBuffer();

        // The comm thread starts here, before run, so operations queued before the process starts
        // are already collected; it stops only through the shutdown call at the end of run.
        this.sessionCommThread = new SessionCommThread(client.getServerEngine());
        sessionCommThread.start();
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public WinDef.HWND getWindowHandle() {
        return windowHandle;
    }

    public AbstractApplication getApplication() {
        return application;
    }

    public void setWindowHandle(WinDef.HWND windowHandle) {
        this.windowHandle = windowHandle;

        logger.debug("Das Handle " + windowHandle + " wurde für das Programm " + application.getName() + " gesetzt");

        User32 user32 = User32.INSTANCE;
        RECT rect = new RECT();

        // The window rectangle only feeds the debug log; a failed GetWindowRect is not treated as
        // an error.
        WinDef.BOOL result = user32.GetWindowRect(windowHandle, rect);
        if (result.booleanValue()) {
            logger.debug(MessageFormat.format("bottom:{0}, top:{1}, left:{2}, right:{3}",
                    Integer.valueOf(rect.bottom.intValue()), Integer.valueOf(rect.top.intValue()),
                    Integer.valueOf(rect.left.intValue()), Integer.valueOf(rect.right.intValue())));
        }
    }

    public void setApplicationSessionId(int applicationSessionId) {
        this.applicationSessionId = applicationSessionId;
    }

    public int getApplicationSessionId() {
        return applicationSessionId;
    }

    public void bringToFront() {
        // Does nothing on a non-Windows system or before setWindowHandle has been called.
        if (Utils.isWindowsOS() && windowHandle != null) {
            logger.debug("Das Programm " + application + " wird über die Windows-API in den Vordergrund geholt");

            User32 user32 = User32.INSTANCE;

            WinUser.WINDOWPLACEMENT lpwndpl = new WinUser.WINDOWPLACEMENT();
            // The placement is read first, to learn whether the window is currently minimized.
            WinDef.BOOL result = user32.GetWindowPlacement(windowHandle, lpwndpl);

            if (!result.booleanValue()) {
                logger.warn("Es gab einen Fehler beim reaktivieren des Fensters für " + application);
            } else {

	            /*
	             * ShowWindow(Hwnd, SW_RESTORE) ist für den Rest zuständig
	             * (wenn das Fenster maximiert war, wird es wieder Maximiert)
	             * setForegroundWindow() aktiviert das Fenster und holt es in den Vordergrund
	             */
	
                if (lpwndpl.showCmd == WinUser.SW_SHOWMINIMIZED) {
                    // A minimized window is restored with SW_RESTORE, which brings back a
                    // maximized size as well; any other window is only activated through
                    // SetForegroundWindow.
                    result = user32.ShowWindow(windowHandle, WinUser.SW_RESTORE);
                } else {
                    result = user32.SetForegroundWindow(windowHandle);
                }

                if (!result.booleanValue()) {
                    logger.warn("Es gab einen Fehler beim reaktivieren des Fensters für " + application);
                }
            }
        }

    }

    public void setVisible(boolean visible) {
        if (Utils.isWindowsOS() && windowHandle != null) {
            if (visible) {
                logger.debug("Das Programm " + application + " wird über die Windows-API wieder angezeigt");

                User32 user32 = User32.INSTANCE;
                // SW_SHOW makes a window hidden by setVisible(false) visible again without
                // starting anything new.
                WinDef.BOOL result = user32.ShowWindow(windowHandle, WinUser.SW_SHOW);

                if (result.booleanValue()) {
                    logger.warn("Es gab einen Fehler beim ausführen von ShowWindow für " + application);
                }
            } else {
                logger.debug("Das Programm " + application + " wird über die Windows-API versteckt");

                User32 user32 = User32.INSTANCE;
                // SW_HIDE only hides the window, and the process keeps running; setVisible(true)
                // shows it again.
                WinDef.BOOL result = user32.ShowWindow(windowHandle, WinUser.SW_HIDE);

                if (!result.booleanValue()) {
                    logger.warn("Es gab einen Fehler beim ausführen von ShowWindow für " + application);
                }
            }
        }

    }

    public Map<String, String> getAdditionalENVs() {
        return additionalENVs;
    }

    /**
     * Called before start if extra variables are wanted; run adds DMSCLIENT_THREAD_ID to this same
     * map, creating it if it is null.
     */
    public void setAdditionalENVs(Map<String, String> additinalENVs) {
        this.additionalENVs = additinalENVs;
    }

    public void stopThread(int stopReason) {
        // Ignored once run has marked the process as ended. Because process is set only inside
        // run, this relies on run having started the process already.
        if (!terminated) {
            // The reason is stored before the process is killed, so that run passes it to the
            // listeners once waitFor returns.
            this.stopReason = stopReason;

            // Bei Java 7 oder unbekannter Version wird destroy() verwendet
            de.renvofen.commons.Utils.JavaVersion jv = Utils.getJavaVersion();
            // destroyForcibly is a Java 8 API, so destroy is used when the runtime is Java 7 or
            // its version is not known.
            if (de.renvofen.commons.Utils.JavaVersion.VERSION_7 == jv
                    || de.renvofen.commons.Utils.JavaVersion.UNKNOWN == jv) {
                logger.warn("Breche " + application.getName() + " mittels destroy() ab");
                process.destroy();
            } else {
                process.destroyForcibly();
                logger.warn("Breche " + application.getName() + " mittels destroyForcibly() ab");
            }
        }
    }

    /**
     * Wartet bis der Client gestartet wurde.
     * 
     * @throws IOException 
     */
    public void waitUntilStart() throws IOException {
        // The loop repeats the wait after a spurious wakeup, and an interrupt is swallowed, so
        // this returns only after run has reported a result through notifyMonitoringThreads.
        synchronized (waitStart) {
            while (startOk == null) {
                try {
                    waitStart.wait();
                } catch (InterruptedException e) {
                    // ignorieren hier
                }
            }
        }

        // run stores the exception before it calls notifyMonitoringThreads, so the synchronized
        // hand-off makes the value visible here and the caller receives the IOException of the
        // failed start.
        if (exceptionDuringStart != null) {
            throw exceptionDuringStart;
        }
    }

    /**
     * Called exactly once per run: with true after the process and its output readers are started,
     * or with false after an IOException.
     */
    private void notifyMonitoringThreads(boolean startOkay) {
        synchronized (waitStart) {
            startOk = startOkay;
            waitStart.notifyAll();
        }
    }

    public void addApplicationSessionListener(ApplicationSessionListener listener) {
        boolean isAlreadyRegistered = false;

        // The comparison is by identity, so the same listener object is added only once, while
        // removeApplicationSessionListener relies on List.remove and therefore on equals.
        for (ApplicationSessionListener l : applicationSessionListeners) {
            if (l == listener) {
                isAlreadyRegistered = true;
                break;
            }
        }

        if (!isAlreadyRegistered) {
            applicationSessionListeners.add(listener);
        }
    }

    public void removeApplicationSessionListener(ApplicationSessionListener listener) {
        applicationSessionListeners.remove(listener);
    }

    /**
     * Liefert die ThreadNumber zurück.
     * 
     * @return
     */
    public int getThreadNumber() {
        return threadNumber;
    }

    public String getOutput() {
        return processOutput.toString();
    }

    /**
     * Every status code is queued for the server at the end of this method. Only status A "99"
     * also tries to find who holds the record, and only when the last handle refers to the same
     * file and its last recorded operation is 6, which processInput sets for a READ at step 1.
     */
    public void fileStatusHappened(FileStatusCodeDto fileStatusCode) {
        LoggerUtils.warn(logger, "Dateistatus: {0} in Datei {1} aus Programm {2}",
                fileStatusCode.getStatusA()
                        + (fileStatusCode.getStatusB() != null ? "," + fileStatusCode.getStatusB() : ""),
                fileStatusCode.getDatei(), fileStatusCode.getProgrammName());

        // geworfenen Fehler hier übersetzen in HTML und NotificationEngine und Server-Lastfile-Info

        if ("99".equals(fileStatusCode.getStatusA())) {
            // A notification from an earlier status 99 is closed, so at most one is shown.
            if (lastCode99Notification != null) {
                lastCode99Notification.close();
                lastCode99Notification = null;
            }

            // checken, ob wirklich ein gültiges Lastfile da ist, und falls ja, ob auch derselbe
            // Dateiname gegangen ist
            if (lastFileHandle != null) {

                // Copied into a final local so that the background thread keeps working on this
                // handle even if newer commands replace lastFileHandle in the meantime.
                final FileHandleDto fileHandle = lastFileHandle;

                // File names are compared case-insensitively, e.g. a handle for "KUNDEN.DAT"
                // matches a status report for "kunden.dat".
                if (fileHandle.getFile().toLowerCase().equals(fileStatusCode.getDatei().toLowerCase())) {

                    // Prüfen ob es sich um READ-Operationen gehandelt hat
                    if (fileHandle.getOperation() == 6) {

                        // Die Serverabfrage blockiert, daher läuft sie in einem eigenen Thread
                        new Thread() {

                            // Runs apart from the caller because the server request below blocks
                            // until the server answers.
                            public void run() {
                                JSONObject request;

                                try {
                                    // Abfrage an Server
                                    request = new JSONObject();
                                    // The filter asks the server for open files with this name,
                                    // primary key and open-mode 2.
                                    request.put("primaryKey", fileHandle.getPrimaryKey());
                                    request.put("open-mode", 2);
                                    request.put("name", fileHandle.getFile());

                                    GenericRequest genericRequest = new GenericRequest("core");
                                    genericRequest.setMethod("getOpenFiles");
                                    genericRequest.put("filter", request);

                                    // Blocking call; any failure here or in parsing the response
                                    // ends in the catch block below, and then no notification is
                                    // shown.
                                    GenericResponse genericResponse =
                                            client.getServerEngine().getGenericService()
                                                    .sendMessageWithReturn(loginSession, genericRequest);
                                    JSONObject response = genericResponse.getResponse();

                                    // A response without a clientSessions key is treated like an
                                    // empty result and only logged as a warning.
                                    if (response.has("clientSessions")) {
                                        JSONArray clientSessions = response.getJSONArray("clientSessions");

                                        // Checken wie viele CL-Sessions es gibt, weil, wenn
                                        // es mehrere sind, haben wir hier ein komplexes Problem! (Deadlock)
                                        if (clientSessions.length() == 0) {
                                            // An empty array is logged as a warning; more than one
                                            // client session ends in the error branch further
                                            // down.
                                            logger.warn("Der Server meldete keinen Treffer für Datei " +
                                                    fileHandle.getFile() + " und dem Key '" +
                                                    fileHandle.getPrimaryKey() + "'");
                                        } else if (clientSessions.length() == 1) {
                                            // Only the case of exactly one client, one login
                                            // session and one application session leads to a
                                            // notification; showDetailedCode99Infos relies on this
                                            // and reads index 0 of each list.
                                            final ClientSessionDto clientSessionInfo =
                                                    ClientSessionDto.parseClientSessionInfo(clientSessions
                                                            .getJSONObject(0));

                                            // Prüfen, ob ich das selbet bin, oder ein anderer
                                            boolean myself =
                                                    client.getUuid().toString().equals(
                                                            clientSessionInfo.getClientUUID());

                                            // Login-Sessions
                                            if (clientSessionInfo.getLoginSessions().size() == 1) {
                                                LoginSessionDto loginSessionInfo =
                                                        clientSessionInfo.getLoginSessions().get(0);
                                                // More than one application session is logged as an
                                                // error, and no notification follows.
                                                if (loginSessionInfo.getApplicationSessions().size() == 1) {
                                                    ApplicationSessionDto applicationSessionInfo =
                                                            loginSessionInfo.getApplicationSessions().get(0);

                                                    // Prüfen, ob die sperrende ApplicationSession diese
                                                    // ApplicationSession selbst ist
                                                    boolean deadlock = (applicationSessionInfo.getSessionId() == applicationSessionId);

                                                    // When the session holding the record is this one,
                                                    // the case is logged as an error, but the user
                                                    // notification is still built in the same way.
                                                    if (deadlock) {
                                                        logger.error("Erkannter Fehler 99 Deadlock in Datei "
                                                                + fileHandle.getFile().toLowerCase()
                                                                + ". Verursachende und betroffene Anwendung sind identisch: "
                                                                + AbstractApplication
                                                                        .getNameForUID(applicationSessionInfo
                                                                                .getApplicationId()));
                                                        logger.error(fileHandle);
                                                    }

                                                    // logMessage is plain text for the log, while
                                                    // message carries HTML tags for the notification;
                                                    // both are built in parallel from the same pieces.
                                                    String logMessage =
                                                            "Der Datensatz in '" + fileHandle.getFile().toLowerCase()
                                                                    + "' mit dem Key '" + fileHandle.getPrimaryKey()
                                                                    + "' wird derzeit ";
                                                    String message =
                                                            "Der angeforderte Satz aus <b>"
                                                                    + fileHandle.getFile().toLowerCase()
                                                                    + "</b> wird derzeit ";

                                                    // myself compares the server's client UUID with this
                                                    // client's UUID, so another application session on
                                                    // this same client counts as "yourself".
                                                    if (myself) {
                                                        logMessage += "vom aktuellen Anwedner selbst";
                                                        message +=
                                                                " <span style='color:red'><b>von Ihnen selbst</b></span> ";
                                                    } else {
                                                        logMessage += "vom Anwender ";
                                                        message += "vom Anwender <b>";
                                                        // The employee's full name is preferred, and the
                                                        // login name is used when the login session has no
                                                        // employee.
                                                        if (loginSessionInfo.getEmployee() != null) {
                                                            logMessage += loginSessionInfo.getEmployee().getFullName();
                                                            message += loginSessionInfo.getEmployee().getFullName();
                                                        } else {
                                                            logMessage += loginSessionInfo.getName();
                                                            message += loginSessionInfo.getName();
                                                        }
                                                        logMessage += " am Arbeitsplatz ";
                                                        message += "</b> am Arbeitsplatz <b>";
                                                        // The configured client name is preferred, and the
                                                        // host name is used when it is null.
                                                        if (clientSessionInfo.getClientName() != null) {
                                                            logMessage += clientSessionInfo.getClientName();
                                                            message += clientSessionInfo.getClientName();
                                                        } else {
                                                            logMessage += clientSessionInfo.getHostName();
                                                            message += clientSessionInfo.getHostName();
                                                        }
                                                        message += "</b> ";
                                                    }

                                                    logMessage +=
                                                            " in der Anwendung "
                                                                    + AbstractApplication
                                                                            .getNameForUID(applicationSessionInfo
                                                                                    .getApplicationId())
                                                                    + " verwendet";
                                                    // The trailing sentence asks the user to click; the
                                                    // click listener below opens the detailed dialog.
                                                    message +=
                                                            "in der Anwendung <b>"
                                                                    + AbstractApplication
                                                                            .getNameForUID(applicationSessionInfo
                                                                                    .getApplicationId())
                                                                    + "</b> verwendet.<br>Klicken Sie hier für "
                                                                    + "weitere Informationen.";

                                                    logger.info(logMessage);

                                                    // Notification generieren
                                                    lastCode99Notification =
                                                            client.getNotificationEngine().addNotification(
                                                                    NotificationEngine.NotificationType.Information,
                                                                    "Satzsperre identifiziert", message, -1L, true,
                                                                    false);

                                                    // Clicklistener hinzufügen, welches ein modales
                                                    // Popup mit den Infos öffnet
                                                    lastCode99Notification.addClickListener(new ClickListener() {

                                                        // Clicking closes the notification, clears the field
                                                        // so that no later code closes it twice, and opens
                                                        // the modal dialog with the full explanation.
                                                        @Override
                                                        public void mouseClicked(Notification notification,
                                                                MouseEvent e) {
                                                            notification.close();
                                                            lastCode99Notification = null;

                                                            // clientSessionInfo and fileStatusCode were captured
                                                            // as final values, so the dialog shows the data of
                                                            // this status report even if newer ones have arrived
                                                            // since.
                                                            showDetailedCode99Infos(clientSessionInfo,
                                                                    fileStatusCode);
                                                        }
                                                    });
                                                } else {
                                                    // Reached when the single login session lists zero
                                                    // or several application sessions; no notification
                                                    // is shown.
                                                    logger.error("Der Server meldete mehrere "
                                                            + "applicationSessions für Datei " + fileHandle.getFile()
                                                            + " und dem Key '" + fileHandle.getPrimaryKey() + "'");
                                                }
                                            } else {
                                                // Reached when the single client session lists zero
                                                // or several login sessions; no notification is
                                                // shown.
                                                logger.error("Der Server meldete mehrere "
                                                        + "loginSessions für Datei " + fileHandle.getFile()
                                                        + " und dem Key '" + fileHandle.getPrimaryKey() + "'");
                                            }
                                        } else {
                                            // Reached when the server lists more than one client
                                            // session for the file and key.
                                            logger.error("Der Server meldete mehrere "
                                                    + "clientSessions für Datei " + fileHandle.getFile()
                                                    + " und dem Key '" + fileHandle.getPrimaryKey() + "'");
                                        }
                                    } else {
                                        logger.warn("Der Server meldete keinen Treffer für Datei "
                                                + fileHandle.getFile() + " und dem Key '" + fileHandle.getPrimaryKey()
                                                + "'");
                                    }
                                } catch (Exception e) {
                                    // Catches every exception of the background query, so a
                                    // failing server or an unexpected response leaves only a log
                                    // entry.
                                    logger.error("Fehler bei der Abfrage des Servers nach der"
                                            + " Fehler-99 verursachenden Person", e);
                                }

                            }
                        }.start();
                    } else {
                        // The last recorded operation was not a READ at step 1, so no owner lookup
                        // is made.
                        logger.info("Die Ursache für den Fehler 99 war keine "
                                + "READ-Operation: " + fileHandle);
                    }
                } else {
                    // The last handle belongs to a different file than the status report, so the
                    // lock owner cannot be matched.
                    logger.info("Das lastFileHandle Objekt bezieht sich auf "
                            + "eine andere Datei (" + fileHandle.getFile() + "), daher kann ich hier nicht unterstützen");
                }
            } else {
                logger.info("lastFileHandle ist null, daher kann ich hier nicht unterstützen");
            }

        }

        // Statuscode der SessionCommThread Warteschlange hinzufügen
        sessionCommThread.append(fileStatusCode);
    }

    /**
     * Builds the German explanation for a record lock and shows it in a modal warning dialog. It
     * must only be called with a ClientSessionDto whose first login and application session lists
     * are not empty.
     */
    private void showDetailedCode99Infos(ClientSessionDto clientSessionInfo, FileStatusCodeDto fileStatusCode) {
        // Index 0 is safe only because the calling path checked that each of these lists holds
        // exactly one entry.
        LoginSessionDto loginSessionInfo = clientSessionInfo.getLoginSessions().get(0);
        ApplicationSessionDto applicationSessionInfo =
                loginSessionInfo.getApplicationSessions().get(0);
        // Prüfen, ob ich das selbet bin, oder ein anderer
        boolean myself =
                client.getUuid().toString().equals(
                        clientSessionInfo.getClientUUID());

        boolean deadlock = (applicationSessionInfo.getSessionId() == applicationSessionId);

        String message = null;
        // The text differs depending on whether the lock is held by this client or by another
        // workstation; both variants end in a line that names the fix.
        if (myself) {

            // This is a MessageFormat pattern, so a single quote added to the text would have to
            // be doubled, or it would hide the placeholders that follow it.
            message =
                    "Sie haben einen Vorgang aus dem Programm {0} heraus angewählt. "
                            + "Bei diesem Vorgang wird versucht ein Datensatz in der "
                            + "Datei {1} zu verändern, oder für eine Veränderung zu "
                            + "sperren. Dieser Datensatz wird derzeit jedoch von Ihnen "
                            + "selbst im Programm {2} verwendet, so dass dieser Vorgang "
                            + "nicht durchgeführt werden konnte. Daher erhalten Sie diese "
                            + "Mitteilung.\n"
                            + "\n<b>Blockierte Datei</b>: {1}"
                            + "\n<b>Ursprung bei Ihnen</b>: Programm {0}"
                            + "\n<b>Verursacher</b>: Sie selbst im Programm {2}"
                            + "\n<b>Lösung</b>: Beenden Sie die Arbeiten im Programm {2} "
                            + "bevor Sie fortfahren.";
            // {0} is the program that got the error, {1} the lower-cased file, and {2} the program
            // that holds the record.
            message =
                    MessageFormat.format(message, AbstractApplication.getNameForUID(fileStatusCode.getApplicationID()),
                            fileStatusCode.getDatei().toLowerCase(),
                            AbstractApplication.getNameForUID(applicationSessionInfo.getApplicationId()));
        } else {

            message =
                    "Sie haben einen Vorgang aus dem Programm {0} heraus angewählt. "
                            + "Bei diesem Vorgang wird versucht ein Datensatz in der "
                            + "Datei {1} zu verändern, oder für eine Veränderung zu "
                            + "sperren. Dieser Datensatz wird derzeit jedoch von {2} "
                            + "im Programm {3} verwendet, so dass dieser Vorgang "
                            + "nicht durchgeführt werden konnte. Daher erhalten Sie diese "
                            + "Mitteilung.\n"
                            + "\n{2} ist am Arbeitsplatz {4} "
                            + "angemeldet und muss die dortige Arbeit zuerst beenden "
                            + "bevor Sie den Vorgang wiederholen können. "
                            + "Bitte Informieren Sie diesen Mitarbeiter, damit Sie mit "
                            + "Ihrer Arbeit fortfahren können.\n"
                            + "\n<b>Hinweis</b>: Sollten Sie in einem Betrieb mit mehreren Filialen arbeiten, "
                            + "denken Sie bitte daran, dass sich {2} "
                            + "möglicherweise in einem anderen Gebäude, oder an einem anderen Standort befindet.\n"
                            + "\n<b>Blockierte Datei</b>: {1}"
                            + "\n<b>Ursprung bei Ihnen</b>: Programm {0}"
                            + "\n<b>Verursacher</b>: {2} im Programm {3} am Arbeitsplatz {4}"
                            + "\n<b>Lösung</b>: {2} muss die Arbeiten im Programm {3} "
                            + "beenden bevor Sie fortfahren können.";

            // The employee's full name is preferred, and the login name is used when no employee
            // is attached.
            String anwender = "";

            if (loginSessionInfo.getEmployee() != null) {
                anwender = loginSessionInfo.getEmployee().getFullName();
            } else {
                anwender = loginSessionInfo.getName();
            }

            // Argument order: {0} the program that got the error, {1} the file, {2} the user, {3}
            // the program holding the record, and {4} the client name, or the host name when the
            // client name is null.
            message =
                    MessageFormat.format(message, AbstractApplication.getNameForUID(fileStatusCode.getApplicationID()),
                            fileStatusCode.getDatei().toLowerCase(), anwender,
                            AbstractApplication.getNameForUID(applicationSessionInfo.getApplicationId()),
                            clientSessionInfo.getClientName() != null ? clientSessionInfo.getClientName()
                                    : clientSessionInfo.getHostName());
        }
        // modales Popup zeigen
        UIUtils.showMessageDialog(null,
                message,
                "Satzsperre Detailinfos", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Liefert ein IOLOG Protokoll Handler, welcher sämtliche DMS-Operationen zum Server propagiert.
     * @param connectionHandler
     * @return
     */
    public ProtocolHandler getIOLogProtocolHandler(ConnectionHandler connectionHandler) {
        // A new handler is made for each connection, but every handler shares this session's file
        // handle map, lastFileHandle and comm thread.
        return new IOLogProtocol(connectionHandler);
    }

    public FileHandleDto getLastFileHandle() {
        return lastFileHandle;
    }

    public LoginSession getLoginSession() {
        return loginSession;
    }

    /** Das Passwort des Benutzers der LoginSession erscheint nicht im Log */
    static String withoutPassword(String arg, LoginSession loginSession) {
        // Only an argument that equals the password exactly is masked, e.g. "prog -p secret" with
        // password "secret" is logged as "prog -p ********", while "-psecret" stays visible.
        String password = loginSession != null && loginSession.getUser() != null ? loginSession.getUser().getPassword() : null;
        return password != null && password.equals(arg) ? "********" : arg;
    }

    /**
     * Erzeugt im Hintergrund einen neuen Prozess, in welchem der Client
     * per Kommandozeile gestartet wird. Die Ausgabe-Streams werden
     * abgefangen, um das vollschreiben zu verhindern
     */
    public void run() {
        // Stays -1 when the start fails or waitFor is interrupted, and that value is passed to the
        // listeners as the exit code.
        int exitCode = -1;
        try {

            if (logger.isTraceEnabled()) {
                StringBuilder b = new StringBuilder();
                for (String arg : command) {
                    b.append(withoutPassword(arg, loginSession)).append(' ');
                }
                logger.trace("Starte einen neuen Prozess");
                logger.trace("\tThreadID: " + this);
                logger.trace("\tCommand: " + b.toString());
                logger.trace("\tBasePath: " + basePath.getAbsolutePath());
            }

            // The map is created on demand so that the thread id can always be passed, even when
            // setAdditionalENVs was never called.
            if (additionalENVs == null) {
                additionalENVs = new HashMap<String, String>();
            }
            // Gives the started program its thread number, e.g. threadNumber 3 gives
            // DMSCLIENT_THREAD_ID=3.
            additionalENVs.put("DMSCLIENT_THREAD_ID", "" + threadNumber);

            // Taken before the start attempt, so the listeners also receive a timestamp when the
            // start fails.
            start = new Date();

            ProcessBuilder pb = new ProcessBuilder(command);
            pb.directory(basePath);

            if (additionalENVs != null && additionalENVs.size() > 0) {
                logger.trace("Hinzufügen zusätzlicher Umgebungsvariablen");

                Map<String, String> env = pb.environment();
                String value = null;
                for (String key : additionalENVs.keySet()) {
                    // Variables already inherited from this JVM's environment are not overwritten;
                    // if the parent already has DMSCLIENT_THREAD_ID, the child sees that value and
                    // not the thread number.
                    if (!env.containsKey(key)) {
                        value = additionalENVs.get(key);
                        logger.trace("\t" + key + "=" + value);
                        env.put(key, value);
                    }
                }
            }

            // An IOException here, e.g. a missing executable or working directory, goes to the
            // catch block, which stores it for waitUntilStart.
            process = pb.start();

            /*
             * Die StreamGobbler lesen die Ausgabe-Pipes des Prozesses aus, damit dieser
             * nicht durch volle Pipes blockiert.
             */
            StreamGobbler outputGobbler =
                    new StreamGobbler(process.getInputStream(), processOutput);
            // Both readers append to the same StringBuffer, so getOutput returns stdout and stderr
            // interleaved in arrival order.
            StreamGobbler errorGobbler =
                    new StreamGobbler(process.getErrorStream(), processOutput);
            outputGobbler.start();
            errorGobbler.start();

            // Benachrichtigen der wartenden MonitorThreads, da der Start erfolgreich war
            notifyMonitoringThreads(true);

            // Blocks this thread until the process ends, either on its own or through stopThread.
            exitCode = process.waitFor();

        } catch (IOException e) {
            // Stored before the waiters are woken, so waitUntilStart can throw it.
            exceptionDuringStart = e;

            notifyMonitoringThreads(false);

        } catch (InterruptedException e) {
        }

        // Set after both the normal and the failed path, so stopThread ignores any later calls.
        terminated = true;

        if (logger.isTraceEnabled()) {
            StringBuilder b = new StringBuilder();
            for (String arg : command) {
                b.append(withoutPassword(arg, loginSession)).append(' ');
            }
            logger.trace("Prozess terminierte");
            logger.trace("\tThreadID: " + this);
            logger.trace("\tCommand: " + b.toString());
            logger.trace("\tBasePath: " + basePath.getAbsolutePath());
            logger.trace("\tStart: " + start);
            logger.trace("\tExit-Code: " + exitCode);
            logger.trace("\tStop-Reason: " + stopReason);
        }

        // Beenden des SessionCommThreads
        sessionCommThread.shutdown();

        // Every listener is called even when the start failed; process is null then and the start
        // exception is not null.
        for (ApplicationSessionListener listener : applicationSessionListeners) {
            listener.applicationStopped(this, start, stopReason, exitCode, process, exceptionDuringStart);
        }
    }

    private FileHandleDto getFileHandle(String handle) {
        return fileHandleMap.get(handle);
    }

    /**
     * Erzeugt ein FileHandle-Objekt und speichert es in der HashMap ab
     * @param fileName
     * @param openModus
     * @param withLock
     * @return
     */
    private FileHandleDto createFileHandle(String fileName, int openModus, boolean withLock) {
        // The DTO produces its own handle string, which is the key used later by OP and CLOSE
        // commands.
        FileHandleDto file = new FileHandleDto(fileName, openModus, withLock);
        fileHandleMap.put(file.getHandleString(), file);
        return file;
    }

    /**
     * Entfernt ein FileHandle-Objekt aus der HashMap
     * @param handle
     */
    private void removeFileHandle(String handle) {
        // A later OP or CLOSE for the same handle string is then rejected with "-ERR Handle not
        // found".
        fileHandleMap.remove(handle);
    }

    /**
     * Line protocol through which the running application reports its file operations. Each
     * processInput call answers with a "+OK" or "-ERR" line and then passes the handle it touched
     * to handleAfterExecutionTask.
     */
    class IOLogProtocol implements ProtocolHandler {

        /**
         * Shadows the outer logger, so messages from this protocol appear under the IOLogProtocol
         * category.
         */
        private Logger logger = Logger.getLogger(IOLogProtocol.class);

        /**
         * Befehl für eine Datei-Operation
         * <pre>OP {handle} {dmsOperation} {step} {status} [{primaryKey}]</pre>
         */
        private Pattern operation =
                Pattern.compile("OP (\\w{8}) (\\d) (\\d) (\\w{2}) (.*)?");

        private ConnectionHandler connectionHandler;

        public IOLogProtocol(ConnectionHandler connectionHandler) {
            this.connectionHandler = connectionHandler;
        }

        /**
         * Wird bei einer neuen Verbindung ausgeführt
         */
        @Override
        public String processConnection() throws ProtocolException {
            // Entspricht unsupported Message, daher wird hier abgebrochen
            connectionHandler.closeConnection();
            // Any attempt to open a session through processConnection is refused: the connection
            // is closed and an error line is returned.
            logger.error("Unsupported use");
            return "-ERR Unsupported use";
        }

        /**
         * Wird für jede eingehende Befehlszeile ausgeführt.
         */
        @Override
        public String processInput(String input) throws ProtocolException {

            // Declared outside the try, so the finally block sees the handle set by whichever
            // branch ran; it stays null for QUIT and for every rejected command.
            FileHandleDto fileHandle = null;

            try {
	            // Commands are tested in the order OPEN, CLOSE, QUIT, OP; a line that matches none
	            // of them closes the connection below.
	            if (input.matches("OPEN (.+) (\\d)")) {
                    // Cuts off "OPEN " and the trailing " d", e.g. "OPEN C:\data\KUNDEN.DAT 3"
                    // gives "C:\data\KUNDEN.DAT", and the next step reduces it to "KUNDEN.DAT".
                    String fileName = input.substring(5, input.length() - 2);
                    if (fileName.contains("\\")) {
	                    // Only the part after the last backslash is kept, so handles store bare
	                    // file names, and status-99 reports are compared against those names.
	                    fileName = fileName.substring(fileName.lastIndexOf("\\")+1);
	                }
	                // The regex guarantees a single trailing digit, so this parse cannot fail.
	                int modus = Integer.parseInt(input.substring(input.length() - 1));

	                int openMode = 0;
	                boolean withLock = false;
	                // Mapping of modes to values: 0 and 4 give 1, 1 and 5 give 2, 2 gives 3, and 3
	                // gives 2 with a lock. The digits 6 to 9 are rejected.
	                switch (modus) {
	                    case 0:
	                    case 4: {
		                    openMode = 1;
		                    break;
	                    }
	                    case 1:
	                    case 5: {
		                    openMode = 2;
		                    break;
	                    }
	                    case 2: {
		                    openMode = 3;
		                    break;
	                    }
	                    case 3: {
		                    openMode = 2;
		                    withLock = true;
		                    break;
	                    }
	                    default: {
	                        logger.error("Unbekannter openMode: " + modus);
	                        // Rejected without creating a handle, so the finally block does
	                        // nothing.
	                        return "-ERR Unbekannter openMode " + modus;
	                    }
	                }

	                
	                // The new handle is registered in the map before it is returned, so the
	                // application can use it at once in OP and CLOSE commands.
	                fileHandle = createFileHandle(fileName, openMode, withLock);
	                // Operation 1 makes handleAfterExecutionTask send an open record with file
	                // name, open mode and lock flag to the server.
	                fileHandle.setOperation(1);
	                return "+OK " + fileHandle.getHandleString();
	            } else if (input.matches("CLOSE (\\w+)")) {
                    // Everything after "CLOSE " is the handle string, e.g. "CLOSE AB12CD34" gives
                    // "AB12CD34".
                    String handle = input.substring(6);
                    fileHandle = getFileHandle(handle);

	                if (fileHandle == null) {
	                    logger.error("Handle not found: " + handle);
	                    return "-ERR Handle not found";
	                }
	                // Operation 99 is set before the entry is removed; the finally block still
	                // holds the object and sends a close record with its handle number.
	                fileHandle.setOperation(99);
	                removeFileHandle(handle);
	                return "+OK";
	            } else if (input.startsWith("QUIT")) {
                    // Matched by prefix, so any line starting with QUIT ends the connection; no
                    // handle is touched.
                    connectionHandler.closeConnection();
                    return "+OK";
	            }
	
	            // An OP line needs an 8-character handle, two single digits, a 2-character status
	            // and a space before the optional key, e.g. "OP AB12CD34 4 2 00 4711".
	            Matcher m = operation.matcher(input);
	
	            if (m.matches()) {
	                // For "OP AB12CD34 4 2 00 4711": handle AB12CD34, operation 4 (READ), step 2,
	                // status "00", key "4711", which gives internal operation 7 with the key kept.
	                String handle = m.group(1);
	                int dmsOperation = Integer.parseInt(m.group(2));
	                int step = Integer.parseInt(m.group(3));

	                int internalOperation = 0;
	                String status = m.group(4);
	
	                String pk = m.group(5);
	
	                // Each operation maps to two internal codes, one for step 1 and one for any
	                // other step. Only 3, 5, 7 and 11 among these are later sent to the server.
	                switch (dmsOperation) {
	                    case 2: {	// Suchen/Lesen
		                    if (step == 1) {
	                            internalOperation = 2;
	                            // At step 1 of a search the key is discarded.
	                            pk = null;
	                        } else {
	                            internalOperation = 3;
                            }
	                        break;
                        }
	                    case 3: {	// Weitersuchen/Weiterlesen
		                    if (step == 1) {
	                            internalOperation = 4;
	                            pk = null;
	                        } else {
	                            internalOperation = 5;
                            }
	                        break;
                        }
	                    case 4: {	// READ
		                    if (step == 1) {
	                            internalOperation = 6;
	                        } else {
	                            internalOperation = 7;
	
		                        // Bei einem Fehlerstatus wird der Satzverweis gelöscht
		                        if (!status.startsWith("0")) {
	                                // A READ result whose status does not start with "0" loses its
	                                // key, so no record reference is reported.
	                                pk = null;
                                }
	                        }
	                        break;
                        }
	                    case 5: {	// REWRITE
		                    if (step == 1) {
	                            internalOperation = 8;
	                        } else {
	                            internalOperation = 9;
	                        }
	                        break;
                        }
	                    case 6:	{// WRITE
		                    if (step == 1) {
	                            internalOperation = 10;
	                        } else {
	                            internalOperation = 11;
	
		                        if (status.startsWith("0")) {
	                                // At step 2 of a WRITE the key is discarded when the status
	                                // starts with "0"; other statuses keep it.
	                                pk = null;
                                }
	                        }
	                        break;
                        }
	                    case 9: {	// DELETE
		                    // DELETE gives 20 for step 1 and 21 otherwise; neither code is sent to
		                    // the server.
		                    internalOperation =
	                                (step == 1) ? 20
	                                        : 21;
	                        break;
                        }
	                    default:
	                        // Rejected before the handle is looked up, so lastFileHandle is not
	                        // changed.
	                        logger.error("Unbekannte Operation: " + dmsOperation);
	                        return "-ERR unbekannte Operation: " + dmsOperation;
	                }
	
	                // The lookup comes after the mapping, so an unknown operation is reported even
	                // for an unknown handle.
	                fileHandle = getFileHandle(handle);
	
	                if (fileHandle == null) {
	                    logger.error("Handle not found: " + handle);
	                    return "-ERR Handle not found";
	                }
	
	                // Operation, key and status are overwritten in the shared handle object;
	                // lastFileHandle points to that same object.
	                fileHandle.setOperation(internalOperation);
	                fileHandle.setPrimaryKey(pk);
	                fileHandle.setStatusCodeA(status);
	
	                return "+OK";
	            }
            } finally {
                // Runs on every exit from the try block, including the early returns, and queues
                // the server record for any handle that was found or created.
                handleAfterExecutionTask(fileHandle);
            }

            // Beende die Verbindung
            connectionHandler.closeConnection();
            // Reached only when the line matches none of the command forms; the connection was
            // already closed just above.
            logger.error("Command not unterstood");
            return "-ERR Command not unterstood";
        }

        /**
         * Mit dieser Meldung wird der DMS Dateihandle-Dienst selbst beendet
         */
        @Override
        public String processDisconnection() throws ProtocolException {
            // Only logs; no handle or queue is cleaned up on disconnection.
            logger.trace("IOLOG wurde beendet");

            return "+GOODBYE";
        }

        /**
         * Wird nach jeder Operation auf einen FileHandle ausgeführt
         * 
         * @param fileHandle
         */
        private void handleAfterExecutionTask(FileHandleDto fileHandle) {

            // Commands that found or created no handle leave lastFileHandle unchanged and queue
            // nothing.
            if (fileHandle == null) {
                return;
            }

            // File tracing needs both trace level on this logger and either the file-trace start
            // parameter or global trace.
            if (logger.isTraceEnabled() &&
                    (client.getStartParams().isFileTrace() || client.isGlobalTrace())) {
                logger.trace("[" + application.getName() + "] " + fileHandle.toString());
            }

            // Im Fehlerfall die Notification schließen, falls sie beim neuen Request noch
            // immer vorhanden ist.
            if (lastCode99Notification != null) {
                // Any new file command closes an open lock notification, on the view that the
                // situation it described has moved on.
                lastCode99Notification.close();
                lastCode99Notification = null;
            }

            /*
             * Last-File-handle hier setzen, damit es bei der 99 dann bereits gesetzt ist
             */
            lastFileHandle = fileHandle;

            // op stays null for operations that are not forwarded, such as 2, 4, 6, 8, 9, 10, 20
            // and 21; those are still kept as lastFileHandle.
            DMSServiceMessages.FileHandleOperation op = null;
            // Open records carry file, open mode and lock flag, while result records 3, 5 and 7
            // carry key and status codes; 11 carries only the status codes and 99 only the handle
            // number.
            switch (fileHandle.getOperation()) {
	            case 1: {
		            op =
	                        DMSServiceMessages.FileHandleOperation.newBuilder().setOperation(1)
	                                .setHandleNumber(fileHandle.getHandleNumber()).setFile(fileHandle.getFile())
	                                .setOpenMode(fileHandle.getOpenMode()).setWithLock(fileHandle.withLock()).build();
	                    break;
	                }
	                case 3: {
	                    op =
	                        DMSServiceMessages.FileHandleOperation.newBuilder().setOperation(3)
	                                .setHandleNumber(fileHandle.getHandleNumber())
	                                .setPrimaryKey(fileHandle.getPrimaryKey())
	                                .setStatusCodeA(fileHandle.getStatusCodeA())
	                                .setStatusCodeB(fileHandle.getStatusCodeB()).build();
	            	break;
                	}
	                case 5: {
	                    op =
	                        DMSServiceMessages.FileHandleOperation.newBuilder().setOperation(5)
	                                .setHandleNumber(fileHandle.getHandleNumber())
	                                .setPrimaryKey(fileHandle.getPrimaryKey())
	                                .setStatusCodeA(fileHandle.getStatusCodeA())
	                                .setStatusCodeB(fileHandle.getStatusCodeB()).build();
	            	break;
                	}
	            case 7: {
		            op =
	                        DMSServiceMessages.FileHandleOperation.newBuilder().setOperation(7)
	                                .setHandleNumber(fileHandle.getHandleNumber())
	                                .setPrimaryKey(fileHandle.getPrimaryKey())
	                                .setStatusCodeA(fileHandle.getStatusCodeA())
	                                .setStatusCodeB(fileHandle.getStatusCodeB()).build();
	                    break;
	                }
	                case 11: {
	                	op =
	                	DMSServiceMessages.FileHandleOperation.newBuilder().setOperation(11)
	                    .setHandleNumber(fileHandle.getHandleNumber()).setStatusCodeA(fileHandle.getStatusCodeA())
	                    .setStatusCodeB(fileHandle.getStatusCodeB()).build();
	                	break;
                	}
	            case 99: {
		            op =
	                        DMSServiceMessages.FileHandleOperation.newBuilder().setOperation(99)
	                                .setHandleNumber(fileHandle.getHandleNumber()).build();
	                    break;
	                }
	                default:
	                    break;
            }

            // Queued instead of sent directly, so the protocol reply never waits on the server.
            if (op != null) {
                sessionCommThread.append(op);
            }
        }

    }

    /**
     * Innere Klasse für die Kommunikation mit dem Server
     *
     */
    class SessionCommThread extends Thread implements ServerConnectionListener {

        /**
         * Pending file operations and status codes each have their own FIFO queue, guarded by this
         * thread's monitor; append, shutdown and the run loop synchronize on it.
         */
        private List<DMSServiceMessages.FileHandleOperation> operations;

        private List<FileStatusCodeDto> statusCodes;

        /**
         * Set by shutdown; the run loop returns at its next check, so entries still queued at that
         * moment are not sent.
         */
        private boolean shutdown;

        private ServerEngine serverEngine;

        public SessionCommThread(ServerEngine serverEngine) {
            super("AppSession::CommThread");
            this.operations = new LinkedList<DMSServiceMessages.FileHandleOperation>();
            this.statusCodes = new LinkedList<FileStatusCodeDto>();

            // Daemon, so a thread left waiting for the server does not keep the JVM alive.
            setDaemon(true);

            this.serverEngine = serverEngine;
            // Registered so that a reconnect wakes the loop; the registration is never removed in
            // the code shown.
            serverEngine.addServerConnectionListener(this);
        }

        /**
         * The run loop also waits while the server is offline, and this notify lets it re-check
         * isOnline after a reconnect without waiting for a new append.
         */
        @Override
        public synchronized void serverConnected(String remoteHost) {
            // Wenn die Verbindung wieder aufgebaut ist, dann kann ich hier notify() machen
            notify();
        }

        /**
         * Nothing to do on disconnect; the loop checks isOnline itself before each send.
         */
        @Override
        public void serverDisconnected(String remoteHost) {}

        /**
         * Each pass waits for data and a connection, pauses, takes both queues as one batch, and
         * sends operations and status codes separately. A failed send puts its batch back at the
         * front, so the next pass retries about a second later while online.
         */
        public void run() {
            while (true) {
                List<DMSServiceMessages.FileHandleOperation> operationsToSend = null;
                List<FileStatusCodeDto> statusCodesToSend = null;

                // Warten bis Daten vorliegen und die Verbindung zum Server aufgebaut ist
                synchronized (this) {
                    // Waits while both queues are empty or the server is offline; shutdown breaks
                    // out of this wait.
                    while ((operations.size() == 0 && statusCodes.size() == 0)
                            || !serverEngine.isOnline()) {
                        if (shutdown) {
                            break;
                        }

                        try {
                            wait();
                        } catch (InterruptedException ie) {
                            // ignorieren
                        }
                    }
                }

                // Checked again outside the wait, because the loop may also end with data present
                // and the server online.
                if (shutdown) {
                    return;
                }

                // Nur kurz warten
                try {
                    // Entries appended during this one-second pause go into the same request.
                    sleep(1000);
                } catch (InterruptedException ie) {
                    // ignorieren
                }

                // The queues are copied and cleared under the lock, so append can keep adding
                // while the batch is sent without it.
                synchronized (this) {
                    operationsToSend = new LinkedList<DMSServiceMessages.FileHandleOperation>(operations);
                    statusCodesToSend = new LinkedList<FileStatusCodeDto>(statusCodes);
                    operations.clear();
                    statusCodes.clear();
                }

                // Operationen senden
                boolean success = false;
                // An empty list sends no request, so success stays false, but with nothing to put
                // back.
                if (operationsToSend.size() > 0) {
                    try {
                        DMSServiceMessages.FileHandleOperationsRequest request =
                                DMSServiceMessages.FileHandleOperationsRequest
                                        .newBuilder().setApplicationSessionId(applicationSessionId)
                                        .setLoginSessionId(loginSession.getSessionId())
                                        .addAllFileHandleOperations(operationsToSend)
                                        .build();

                        // Sends the whole batch as one protobuf request to method 16 of
                        // DMSService, tagged with the application and login session ids.
                        serverEngine.getCommEngine().callRemoteMethod("DMSService",
                                (short) 16, request.toByteArray());
                        success = true;
                    } catch (ServiceException e) {
                        logger.error("Fehler beim Senden der File-Operationen an den Server", e);
                    } catch (RemoteException e) {
                        logger.error("Fehler beim Senden der File-Operationen an den Server", e);
                    } catch (InterruptedException e) {
                        logger.error("Fehler beim Senden der File-Operationen an den Server", e);
                    } catch (RuntimeException e) {
                        logger.error("Fehler beim Senden der File-Operationen an den Server", e);
                    } finally {
                        if (!success) {
                            // Füge die fehlgeschlagenen Operationen zurück in die Warteschlange ein,
                            // damit sie beim nächsten Mal versucht werden
                            synchronized (this) {
                                // Put back at index 0, so a failed batch [A, B] followed by a
                                // newly appended C gives [A, B, C] and the order is kept.
                                operations.addAll(0, operationsToSend);
                            }
                        }
                    }
                }

                // Reset so that the status-code send decides its own retry, independent of the
                // result of the operations send.
                success = false;
                // Statuscodes senden
                if (statusCodesToSend.size() > 0) {
                    try {
                        // All queued status codes go into one request to the core service's
                        // sendFileStatusCodes method.
                        SendFileStatusCodesRequest request = new SendFileStatusCodesRequest();
                        for (FileStatusCodeDto statusCodeToSend : statusCodesToSend) {
                            request.add(statusCodeToSend);
                        }

                        client.getServerEngine().getGenericService().sendMessageWithVoidReturn(loginSession,
                                GenericRequest.build("core", "sendFileStatusCodes", request.toJSON()));
                        success = true;
                    } catch (ServiceException e) {
                        logger.error("Fehler beim Senden der FileStatus-Nachricht an den Server", e);
                    } catch (GenericException e) {
                        logger.error("Fehler beim Senden der FileStatus-Nachricht an den Server", e);
                    } catch (RuntimeException e) {
                        logger.error("Fehler beim Senden der FileStatus-Nachricht an den Server", e);
                    } finally {
                        if (!success) {
                            // Füge die fehlgeschlagenen Statuscodes zurück in die Warteschlange ein,
                            // damit sie beim nächsten Mal versucht werden
                            synchronized (this) {
                                // Failed status codes return to the front of their queue for the
                                // next pass, just like the operations.
                                statusCodes.addAll(0, statusCodesToSend);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Appends and wakes the run loop; the loop still sends nothing while the server is
         * offline.
         */
        public synchronized void append(DMSServiceMessages.FileHandleOperation operation) {
            operations.add(operation);
            notify();
        }

        public synchronized void append(FileStatusCodeDto fileStatusCode) {
            statusCodes.add(fileStatusCode);
            notify();
        }

        /**
         * Called by the outer run after the process ends; it wakes the loop so the thread returns
         * even when it is idle or the server is offline.
         */
        public synchronized void shutdown() {
            shutdown = true;
            notify();
        }
    }
}
