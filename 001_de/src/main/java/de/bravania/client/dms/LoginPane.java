/*
 * Shows the login window, checks the typed credentials against the server and hands the outcome to
 * a caller that waits for it. A caller thread enters doLogin, which holds loginLock, shows the
 * form on the Swing event thread and waits on that lock. Button presses run actionPerformed, which
 * picks the target program and performs the server login. Window closing, the idle timer, shutdown
 * and the hidden click sequence each end the dialog the same way: they store a LoginResult and a
 * return code, and prepareForReturn wakes the waiting caller. Server connect and disconnect events
 * reload the company list and switch the controls between enabled and disabled.
 */
package de.bravania.client.dms;

import de.pridanex.api.comm.endpoint.RemoteException;
import de.bravania.client.AuthenticationException;
import de.bravania.client.Client;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.beans.user.User;
import de.bravania.client.dms.session.AbstractDMSSession;
import de.bravania.client.dms.session.ConnectedUserInfosPane;
import de.bravania.client.dms.session.DMSSessionContext;
import de.bravania.client.dms.ui.ComboboxFirma;
import de.bravania.client.dms.ui.LoginFrame;
import de.bravania.client.server.LoginResults;
import de.bravania.client.server.ServerConnectionListener;
import de.bravania.client.server.ServerEngine;
import de.bravania.client.tools.tests.LocalTests;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.share.ExceptionHandler;
import de.bravania.share.Utils;
import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.license.LicenseV1;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;
import java.util.List;
import java.util.TimerTask;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.log4j.Logger;

/**
 * Uses its own server connection events to keep the form in step with the server, and is itself
 * the ActionListener for all four login buttons.
 */
public class LoginPane extends LoginFrame implements ServerConnectionListener, ActionListener {

    private static Logger logger = Logger.getLogger(LoginPane.class);
    /**
     * Idle timeout in milliseconds: 5 * 60 * 1000 = 300000, which is five minutes.
     */
    private static final long AutoCloseTimer = 5 * 60 * 1000l;
    
    /**
     * Die Client-Instanz
     */
    private Client client;
    /**
     * Die DMSEnvironment-Instanz für die Sicht des entsprechenden Programms
     */
    private DMSEnvironment dmsEnvironment;
    /**
     * Die ServerEngine zur Kommunikation mit dem Server
     */
    private ServerEngine serverEngine;
    /**
     * Erwartete FibuType
     */
    private FibuType fibuType;
    /**
     * Liste der verfügbaren Firmen (wird lazy geladen)
     */
    private List<CompanyDto> firmen = null;
    /**
     * Synchronisationsobjekt für Kommunikationsoperationen
     */
    private Object commlock = new Object();
    /**
     * Anzahl der fehlgeschlagenen Versuche
     */
    private int loginTry = 0;
    /**
     * Das Ergebnis des Login-Dialogs wird hier temporär zwischengespeichert 
     */
    private LoginResult loginResult;
    /**
     * Synchronisationsobjekt für den Loginvorgang
     */
    private Object loginLock = new Object();
    /**
     * Wenn die Sperre aktiv ist, dann ist der Loginvorgang noch in Progress
     */
    private boolean loginActive = false;
    /**
     * Timertask, der den Login-Dialog nach 5 Minuten ohne Eingabe schließt
     */
    private TimerTask autoCloseTask = null;
    /**
     * Das Programm wird ggf. beendet, dann wird shuttingDown auf true gesetzt
     */
    private boolean shuttingDown = false;
    /**
     * Das resultat der mit loginLock synchronisierten Methode doLogin 
     */
    private int returnResult = 8;
    
    /**
     * Erzeugt einen neuen LoginPane-Dalog
     * @param client Die Client-Instanz
     * @param dmsEnvironment Die DMSEnvironment-Instanz für die Sicht des Programms
     * @param fibuType Erwartete FibuType
     */
    LoginPane(Client client, DMSEnvironment dmsEnvironment, FibuType fibuType) {
        // Registers for connection events before the UI is built. init is deferred to the event
        // thread so that the Swing components are set up there.
        this.client = client;
        this.dmsEnvironment = dmsEnvironment;
        this.serverEngine = client.getServerEngine();
        this.fibuType = fibuType;
        this.serverEngine.addServerConnectionListener(this);
        
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                init();
            }
        });
    }
    
    /**
     * @see ServerConnectionListener#serverConnected(String)
     */
    @Override
    public void serverConnected(String remoteHost) {
        // Connection events arrive on the server engine's thread, so the work is posted to the
        // event thread. loadFirmen does nothing once a company list exists.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                loadFirmen();
                adjustUIToConnectionState();
            }
        });
    }

    /**
     * @see ServerConnectionListener#serverDisconnected(String)
     */
    @Override
    public void serverDisconnected(String remoteHost) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                adjustUIToConnectionState();
            }
        });
    }
    
    /**
     * Setzt oder entfernt eine Lizenzwarnung
     * @param message Nachricht oder null
     */
    private void setLicenseWarning(String message) {
        // Rows of the form's TableLayout are hidden by setting their height to 0 and shown with
        // PREFERRED. Both the first and the third license info rows are switched together.
        TableLayout layout = (TableLayout)getLoginFormPanel().getLayout();
        if (message == null) {
            TableLayoutConstraints constraints = layout.getConstraints(getLicenseExpireInfo1());
            layout.setRow(constraints.row1, 0);
            constraints = layout.getConstraints(getLicenseExpireInfo3());
            layout.setRow(constraints.row1, 0);
        } else {
            // Only the second license label gets the text; the first and third rows are merely
            // made visible or hidden around it.
            getLicenseExpireInfo2().setText(message);
            TableLayoutConstraints constraints = layout.getConstraints(getLicenseExpireInfo1());
            layout.setRow(constraints.row1, TableLayout.PREFERRED);
            constraints = layout.getConstraints(getLicenseExpireInfo3());
            layout.setRow(constraints.row1, TableLayout.PREFERRED);
        }
    }
    
    /**
     * Setzt oder entfernt eine Fehlermeldung über dem Loginformular
     * @param message Nachricht oder null
     */
    private void setErrorMessage(String message) {
        // Same row-height technique as setLicenseWarning, applied to the single row that holds the
        // error label.
        TableLayout layout = (TableLayout)getLoginFormPanel().getLayout();
        if (message == null) {
            TableLayoutConstraints constraints = layout.getConstraints(getErrorLabel());
            layout.setRow(constraints.row1, 0);
        } else {
            getErrorMessage().setText(message);
            TableLayoutConstraints constraints = layout.getConstraints(getErrorLabel());
            layout.setRow(constraints.row1, TableLayout.PREFERRED);
        }
    }
    
    /**
     * Initialisiert die GUI-Elemente des Dialogs
     */
    private void init() {
        // Starts with both warning rows collapsed; the license check below may show them again.
        setLicenseWarning(null);
        setErrorMessage(null);
        
        try {
            LicenseV1 license = dmsEnvironment.getLicense();
            // The expiry warning applies only to contract type 2 and only within 30 days of
            // expiry. For example, 12 days left gives "12 Tage". A value of 1, 0 or less falls
            // into the "heute" text.
            if (license.getContractType() == 2) {
                int daysValid = license.getDaysUntilExpiration();
                if (daysValid <= 30) {
                    getLicenseExpireInfo1().setVisible(true);
                    getLicenseExpireInfo2().setVisible(true);
                    String msg = "";
                    if (daysValid > 1) {
                        msg = "<html><body>Ihre Programmlizenz ist nur noch <b>" + daysValid + (daysValid == 1 ? " Tag" : " Tage") + "</b> gültig</body></html>";
                    } else {
                        msg = "<html><body>Ihre Programmlizenz ist nur noch <b>heute</b> gültig</body></html>";
                    }
                    getLicenseExpireInfo2().setText(msg);
                    // Überprüfen, ob das letzte mal seit mehr als ~2 Monaten aktualisierte Daten da sind
                    Calendar endCalendar = Calendar.getInstance();
                    endCalendar.setTime(license.getExpiresOn());
                    Calendar startCalendar = Calendar.getInstance();
                    startCalendar.setTime(license.getGeneratedOn());
                    // Month distance between generation and expiry, computed from year and
                    // zero-based month fields only. For example, generated in November (10) and
                    // expiring in February (1) of the next year gives 1*12 + 1 - 10 = 3, which is
                    // over 2, so the explanation link is shown.
                    int diffYear = endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR);
                    int diffMonth = diffYear * 12 + endCalendar.get(Calendar.MONTH) - startCalendar.get(Calendar.MONTH);
                    if (diffMonth > 2) { // mehr als zwei Monate alt
                        getLicenseExpireInfo3().setVisible(true);
                        // The link text copies the family and size of the second info label's
                        // font, so the HTML matches the label next to it.
                        getLicenseExpireInfo3().setText("<html><body><span style='font-family:"+getLicenseExpireInfo2().getFont().getFamily()+";font-size:"+getLicenseExpireInfo2().getFont().getSize()+"'><a href='expireInfo'>Warum erhalte ich diese Information?</a></span></body></html>");
                        getLicenseExpireInfo3().addHyperlinkListener(new HyperlinkListener() {
                            @Override
                            public void hyperlinkUpdate(HyperlinkEvent e) {
                                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                                    UIUtils.showMessageDialog(
                                            LoginPane.this, 
                                            "Ihre Lizenz wurde das letzte mal vor über zwei Monaten aktualisiert, was auf ein Verbindungsproblem hinweisen kann.\n"+
                                            "Wurde Ihr Vertrag mit uns nicht beendet, erhalten Sie diese Meldung möglicherweise wegen technischen Problemen. In diesem Fall melden Sie sich "+
                                            "bitte bei unserer Hotline um das Problem möglichst zeitnah beheben zu lassen.", "Lizenz veraltet", 3);
                                }
                            }
                        });
                    }
                }
            }
        } catch (de.bravania.shared.license.LicenseException e) {
            // A license exception does not stop the dialog. Its message is shown in the license
            // warning rows and setup continues.
            logger.error("Fehler bei der Lizenzprüfung", e);
            setLicenseWarning(e.getLocalizedMessage());
        }
        
        // MouseListener für Serverdaten
        getConnectionState().addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                serverEngine.showCurrentState();
            }
            
        });
        
        
        // Autoclose und "Nichts tun"-Autoclose
        KeyListener kl = new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {
                restartTimer();
            }

            @Override
            public void keyReleased(KeyEvent e) {
                restartTimer();
            }

            @Override
            public void keyPressed(KeyEvent e) {
                restartTimer();
            }
            
            // Each key event in the user or password field cancels the pending close task and
            // schedules a fresh one. The five-minute countdown therefore measures time since the
            // last keystroke.
            private void restartTimer() {
                if (autoCloseTask != null)
                    autoCloseTask.cancel();
                
                autoCloseTask = new AutoCloseTask();
                
                // The task runs on the shared Utils timer thread, not on the event thread.
                Utils.getTimer().schedule(autoCloseTask, AutoCloseTimer);
            }
        };
        // Only these two fields restart the idle timer. Mouse clicks on buttons or the company box
        // do not reset it.
        getBenutzer().addKeyListener(kl);
        getPasswort().addKeyListener(kl);
        
        // Längeneinschränkungen
        UIUtils.limitTextComponentLength(getBenutzer(), 3);
        
        // versteckte Spielfunktion
        MouseListener testFunctionListener = new GameMouseListener();
        // One listener instance is attached to both the right picture and the icon, so its state
        // machine sees clicks from both components in sequence.
        getPicRight().addMouseListener(testFunctionListener);
        getIcon().addMouseListener(testFunctionListener);
        
        // ActionListener
        getButtonBravaNia().addActionListener(this);
        // All four buttons share actionPerformed, which tells them apart by event source.
        getButtonFibu().addActionListener(this);
        getButtonStempeluhr().addActionListener(this);
        getButtonAdministratorFibu().addActionListener(this);
        
        // Focusbehaviour
        UIUtils.installMarkAllOnFocus(getBenutzer());
        UIUtils.installMarkAllOnFocus(getPasswort());
        
        // Listener für den X-Rahmenbutton
        addWindowListener(new WindowCloseListener());
        
        // Fehlerseitenfunktion
        getIcon().addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // A Ctrl triple-click on the icon deliberately throws so that the unexpected-error
                // display can be seen. This icon also feeds the hidden click sequence.
                if (e.isControlDown() && e.getClickCount() == 3 && e.getClickCount() == 3) {
                    throw new RuntimeException("Dies ist eine Dummy-Fehlermeldung die der User unerwartet zu sehen bekommt");
                }
            }
            
        });
        
        // ESC bedeutet Hinausgehen
        UIUtils.installEscapeCloseOperation(this);
        
        getClientVersion().setText("v" + client.getVersion());
        getDmsVersionLabel().setVisible(true); 
        getDmsVersion().setVisible(true);
        // A build number of 0 is shown as "-" instead of a version string.
        if (dmsEnvironment.getVersion().getBuild() != 0) {
            getDmsVersion().setText("v" + dmsEnvironment.getVersion());
        } else {
            getDmsVersion().setText("-");
        }
        // Also called from serverConnected. Whichever call comes first while online fills the
        // company box; later calls return at once.
        loadFirmen();
        adjustUIToConnectionState();
    }
    
    /**
     * Called when one of the login buttons was pressed
     * @param e the occurred ActionEvent
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Routing for the main button: with one of the two special user names, Ctrl alone picks
        // UpdaterClient, Ctrl plus Shift picks Administrator and no Ctrl picks Hauptmenü. Any
        // other user name always gets Hauptmenü.
        AbstractApplication targetProgram = null;
        if (e.getSource() == getButtonBravaNia()) {
            String user = getBenutzer().getText();
            if ("$wF".equals(user) || "%31".equals(user)) {
                if ((e.getModifiers() & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK) {
                    if ((e.getModifiers() & InputEvent.SHIFT_MASK) != InputEvent.SHIFT_MASK)
                        targetProgram = DMSApplication.UpdaterClient;
                    else
                        targetProgram = DMSApplication.Administrator;
                } else
                    targetProgram = DMSApplication.Hauptmenü;
            } else {
                targetProgram = DMSApplication.Hauptmenü;
            }
        } else if (e.getSource() == getButtonFibu()) {
            targetProgram = FibuApplication.Fibu;
        } else if (e.getSource() == getButtonStempeluhr()) {
            targetProgram = DMSApplication.Stempeluhr;
        } else if (e.getSource() == getButtonAdministratorFibu()) {
            targetProgram = FibuApplication.Administrator;
        } else {
            // Only reachable if the listener is attached to some other component; the dialog stays
            // open.
            UIUtils.showMessageDialog(this, "Unbekannter Einwahlbereich", "Fehler beim Einloggen", 1);
            return;
        }
        
        // A BrachtFibuApplication target needs no server login here. A successful result is stored
        // at once with saving of the login turned off, and the caller is released with code 4.
        if (targetProgram instanceof BrachtFibuApplication) {
            loginResult = new LoginResult();
            loginResult.setSuccess(true);
            loginResult.setProgramToStart(targetProgram);
            loginResult.setSaveLogin(false);
            prepareForReturn(4);
        } else {
            // Eingabefelder überprüfen
            String user = getBenutzer().getText();
            String passwort = new String(getPasswort().getPassword());
            
            // The Stempeluhr button ignores the typed fields and logs in with fixed built-in
            // credentials. Every other target requires both fields to be non-empty.
            if (targetProgram == DMSApplication.Stempeluhr) {
                user = "$st";
                passwort = "xxx";
            } else if (user.length() == 0 || passwort.length() == 0) {
                UIUtils.showMessageDialog(this, "Bitte Benutzernamen und Passwort eingeben", "Fehler beim Einloggen", 1);
                return;
            }
            
            DMSSessionContext.PreLoginCheckResult preLoginCheck = null;
            // Fibu targets are checked with company code -1. DMS targets use the code of the
            // company currently selected in the combobox.
            if (targetProgram instanceof FibuApplication) {
                preLoginCheck = dmsEnvironment.getDmsSessionContext().preLoginCheck(targetProgram, user, -1);
            } else {
                preLoginCheck = dmsEnvironment.getDmsSessionContext().preLoginCheck(targetProgram, user, ((ComboboxFirma)getFirmen().getSelectedItem()).getFirma().getCompanyCode());
            }
            // AlreadyLoggedIn and FirmaInUse stop here, before any server call, and leave the
            // dialog open. FirmaInTempUse is only acted on after a successful login, further
            // below.
            if (preLoginCheck == DMSSessionContext.PreLoginCheckResult.AlreadyLoggedIn) {
                JPanel panel = new JPanel(new BorderLayout(10, 10));
                panel.add(new JLabel("<html><body>Dieser Benutzer ist im angegebenen Programmteil bereits angemeldet.<br/><br/>Bitte prüfen Sie Ihre Taskleiste, wie in der nachfolgenden Abbildung dargestellt,<br/>auf eine bereits laufende BRAVANIA Sitzung.<br/></body></html>"));
                panel.add(new JLabel(IconUtils.loadIcon("/pics/benutzer_angemeldet.png")), BorderLayout.SOUTH);
                UIUtils.showMessageDialog(null, panel, "Benutzer bereits angemeldet", 3);
                return;
            } else if (preLoginCheck == DMSSessionContext.PreLoginCheckResult.FirmaInUse) {
                UIUtils.showMessageDialog(null, "In der angegebenen Firma sind bereits zwei Benutzer eingeloggt. Ein weiterer Login ist nicht möglich!", "Firma bereits in Verwendung", 1);
                return;
            }
            
            boolean success = false;
            LoginResults loginResults = null;
            try {
                CompanyDto firma = ((ComboboxFirma)getFirmen().getSelectedItem()).getFirma();
                if (targetProgram instanceof DMSApplication) {
                    // Only the new-style Hauptmenü gets a freshly created session ID and the
                    // follow-up postLoginCheck. The old menu and the other DMS programs pass no
                    // session ID.
                    if (targetProgram == DMSApplication.Hauptmenü && !client.getStartParams().isOldMenu()) {
                        loginResults = serverEngine.callLogin(user, passwort, firma, targetProgram.getUid(), AbstractDMSSession.CreateNewSessionID());
                        dmsEnvironment.getDmsSessionContext().postLoginCheck(loginResults);
                    } else {
                        loginResults = serverEngine.callLogin(user, passwort, firma, targetProgram.getUid(), null);
                    }
                } else if (targetProgram instanceof FibuApplication) {
                    // Fibu logins send no company.
                    loginResults = serverEngine.callLogin(user, passwort, null, targetProgram.getUid(), null);
                } else {
                    UIUtils.showMessageDialog(this, "Unbekannter Programmtyp: "+targetProgram.getClass(), "Fehler beim Einloggen", 1);
                    return;
                }
                
                // The admin check needs a completed login, so a non-admin is logged out again
                // before the refusal is shown.
                if (targetProgram.isAdminNeeded() && !loginResults.getLoginSession().getUser().isAdmin()) {
                    serverEngine.callLogout(loginResults.getLoginSession());
                    UIUtils.showMessageDialog(this, "Sie verfügen nicht über die ausreichenden Zugriffsrechte für dieses Programm", "Unzureichende Rechte", 1);
                    return;
                }
                
                if (preLoginCheck == DMSSessionContext.PreLoginCheckResult.FirmaInTempUse) {
                    int answer = UIUtils.showConfirmDialog(this, "In der angegebenen Firma ist bereits ein anderer Anwender angemeldet. " +
                            "Wenn Sie mit der Anmeldung nun fortfahren, wird die aktive Sitzung gesperrt und alle gestarteten Anwendungen ausgeblendet. " +
                            "Es kann erst wieder zu dieser Sitzung zurück gekehrt werden, wenn Sie sich abgemeldet haben!\n" +
                            "Es ist besonders darauf zu achten, dass blockierte Datensätze durch den ausgeblendeten Anwender erst dann wieder aufgelöst werden können, " +
                            "wenn dieser durch Ihren Logout reaktiviert wurde!\n\n" +
                            "Möchten Sie mit dem Loginvorgang fortfahren?", "Wichtiger Hinweis", "Ein anderer Anwender ist angmeldet", 11, 3);
                    
                    // Any answer other than 1 abandons the login and releases the server session
                    // that was just created.
                    if (answer != 1) {
                        serverEngine.callLogout(loginResults.getLoginSession());
                        return;
                    }
                }
                
                client.getStatisticEngine().addClient_logins_success();
                
                loginResult = new LoginResult();
                loginResult.setSuccess(true);
                loginResult.setLoginResults(loginResults);
                loginResult.setProgramToStart(targetProgram);
                // It counts as a first login when no session is running yet. The save-login choice
                // is taken from the checkbox here, after the login has succeeded.
                loginResult.setFirstLogin(dmsEnvironment.getRunningSessions().size() == 0);
                loginResult.setSaveLogin(getSaveLogin().isSelected());
                
                prepareForReturn(4);
                
                // success is set only after prepareForReturn. Every earlier exit that already
                // holds loginResults therefore reaches the logout in the finally block.
                success = true;
                return;
                
            } catch (AuthenticationException e1) {
                client.getStatisticEngine().addClient_logins_error();
                UIUtils.showMessageDialog(this, e1.getLocalizedMessage(), "Authentifizierungsfehler", 1);
                // loginTry is reset to 0 by each doLogin call. Failures one and two only show the
                // message. The third ends the dialog with a failed result carrying a DMSException,
                // and with return code 4 rather than 8.
                loginTry++;
                if (loginTry == 3) {
                    loginResult = new LoginResult();
                    loginResult.setProgramToStart(null);
                    loginResult.setSuccess(false);
                    loginResult.setException(new DMSException("Nach drei fehlgeschlagenen Versuchen wurde der Vorgang abgebrochen"));
                    
                    prepareForReturn(4);
                    return;
                }
            } catch (RemoteException e1) {
                logger.error("Fehler beim einloggen", e1);
                UIUtils.showMessageDialog(this, "Bein Loginvorgang trat ein Fehler auf\nDetails: "+e1.getLocalizedMessage(), "Fehler beim Einloggen", 1);
            } catch (NachtroutineLockException e1) {
                // A night-routine lock is only logged; no message is shown and the dialog stays
                // open for another attempt.
                logger.error("Nachtroutine gesperrt, Login abgebrochen", e1);
            } catch (LicenseException e1) {
                logger.error("Lizenzfehler beim einloggen", e1);
                // This one error code gets an HTML message styled with the current label font and
                // background. Its link opens the list of connected users, with the message pane as
                // parent.
                if (e1.getErrorCode() == 1565) {
                    Font font = UIManager.getFont("Label.font");
                    Color c = UIManager.getColor("Label.background");
                    final JEditorPane message = new JEditorPane("text/html", "<html><head>"+
                                "<style>"+
                                    "body { margin:0px; background-color: "+Utils.getRGBHex(c)+"; font-family: "+font.getFamily()+"; font-size: "+font.getSize()+"; }"+
                                "</style>"+
                                "</head>"+
                                "<body><div>Das Limit der in der Lizenz vereinbarten Arbeitsplätze wurde erreicht.<br>Bitte beenden Sie das "+
                                "Progamm an einem anderen Arbeitsplatz, bevor Sie sich an diesem Arbeitsplatz erneut anmelden.<br><br>"+
                                "<a href='blubb'>Anzeige der angemeldeten Benutzer</a></div></body></html>");
                    message.setEditable(false);
                    message.setBorder(null);
                    message.addHyperlinkListener(new HyperlinkListener() {
                        @Override
                        public void hyperlinkUpdate(HyperlinkEvent e) {
                            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                                try {
                                    ConnectedUserInfosPane.showConnectedUsers(client, null, message);
                                } catch (Exception e1) {
                                    ExceptionHandler.showUnexpectedErrordialog(message, e1);
                                }
                            }
                        }
                    });
                    UIUtils.showMessageDialog(LoginPane.this, message, "Maximale Anzahl Arbeitsplätze erreicht", 1, IconUtils.loadIcon("/icons/64x64/places/certificate-server.png"));
                } else {
                    UIUtils.showMessageDialog(this, "Bein Loginvorgang trat ein Lizenzproblem auf\nDetails: "+e1.getLocalizedMessage(), "Lizenzproblem", 1);
                }
            } finally {
                // Cleans up any server session obtained on a path that did not finish
                // successfully. A failing logout is ignored so that it cannot replace the original
                // exception.
                if (loginResults != null && !success) {
                    try {
                        serverEngine.callLogout(loginResults.getLoginSession());
                    } catch (RemoteException e2) {
                        // egal
                    }
                }
            }
        }
    }
    
    /**
     * Fährt einen laufenden Login-Dialog herunter
     */
    void shutdown() {
        // The flag is set under loginLock, so a waiting doLogin sees it when it wakes and does not
        // call setVisible on the disposed frame.
        synchronized (loginLock) {
            shuttingDown = true;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    dispose();
                    // Disposal and release both run later on the event thread; shutdown itself
                    // returns without waiting for them.
                    prepareForReturn(8);
                }
            });
        }
    }
    
    /**
     * Gibt das Ergebnis des Login-Dialogs zurück.
     * Das Ergebnis kann nach dem doLogin() erfragt werden. Wenn dieses nun null oder success == false hat, dann wurde der Dialog
     * abgebrochen.
     * @return das Ergebnis des Loginvorgangs oder null
     */
    LoginResult getLoginResult() {
        return loginResult;
    }
    
    /**
     * Blendet den Login-Dialog ein und führt die Loginaktion durch
     * @param user Ggf. ein vorbelegtes User wie beim Neu-Anmelden einer laufenden Sitzung
     * @param autoLoginException im Falle eines automatischen Logins, soll eine evtl. vom Server mitgegebene
     * Exceptionmeldung in diesem Dialog angezeigt werden
     * @return der interne Rückgabecode
     */
    int doLogin(final User user, final AuthenticationException autoLoginException) {
        // Holds loginLock for the whole dialog. wait releases the monitor, which lets
        // prepareForReturn take it from the event or timer thread and call notifyAll. The usual
        // triggers for that call are button presses and window events, which run on the event
        // thread.
        synchronized (loginLock) {
            loginActive = true;
            
            // Arms the idle timeout right away, so an untouched dialog closes with code 8 after
            // five minutes.
            autoCloseTask = new AutoCloseTask();
            Utils.getTimer().schedule(autoCloseTask, AutoCloseTimer);
            
            loginTry = 0;
            // Clears the previous outcome; a null result after return means the dialog was
            // cancelled.
            loginResult = null;
            
            doShowDialog(user, autoLoginException);
            
            try {
                // An interrupt ends the wait like a notify, and returnResult keeps whatever value
                // it had last.
                loginLock.wait();
            } catch (InterruptedException e) {
                // ggf. fehlt der loginresults...
            }
            
            if (!shuttingDown)
                setVisible(false);
            loginActive = false;
            return returnResult;
        }
    }
    
    /**
     * Zeigt dern Loginformular an
     * @param user Ggf. ein vorbelegtes User wie beim Neu-Anmelden einer laufenden Sitzung
     * @param autoLoginException im Falle eines automatischen Logins, soll eine evtl. vom Server mitgegebene
     * Exceptionmeldung in diesem Dialog angezeigt werden
     */
    private void doShowDialog(final User user, final AuthenticationException autoLoginException) {
        // Callers from other threads, such as doLogin, are redirected to the event thread. The
        // method then runs again there and does the real work.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    doShowDialog(user, autoLoginException);
                }
                
            });
            return;
        }
        
        boolean firstLogin = dmsEnvironment.getRunningSessions().size() == 0;
        boolean isLoginSaved = client.getLocalUserConfig().getBoolean("login.save");
        // The save-login option can only be changed while no session is running yet.
        getSaveLogin().setEnabled(firstLogin);
        if (!firstLogin) {
            getSaveLogin().setToolTipText("Die Veränderung dieser Option ist nur beim ersten Login in das Programm möglich");
        }
        
        // Prefill order: an explicitly passed user comes first, then the saved login from the
        // local configuration, and otherwise both fields are cleared.
        if (user != null) {
            getBenutzer().setText(user.getKuerzel());
            getPasswort().setText(user.getPassword());
            if (user instanceof KFZUser) {
                // Selects the combobox entry whose company code matches the user's company. If
                // several match, the last one wins. With no company list loaded, the current
                // selection is kept and only a warning is logged.
                int firma = ((KFZUser) user).getFirma().getCompanyCode();
                if (firmen != null) {
                    JComboBox<ComboboxFirma> box = getFirmen();
                    for (int i = 0; i < box.getItemCount(); i++) {
                        if (box.getItemAt(i).getFirma().getCompanyCode() == firma) {
                            box.setSelectedIndex(i);
                        }
                    }
                } else {
                    logger.warn("Konnte die Firma nicht vorselektieren, da noch keine Firmenliste geladen war");
                }
            }
        } else if (isLoginSaved) {
            getSaveLogin().setSelected(isLoginSaved);
            getBenutzer().setText(client.getLocalUserConfig().getString("login.last.user"));
            // The stored password goes through Utils.basicDecrypt before it is placed in the
            // field.
            getPasswort().setText(Utils.basicDecrypt(client.getLocalUserConfig().getString("login.last.password")));
        } else {
            getBenutzer().setText(null);
            getPasswort().setText(null);
        }
        
        // A message from a failed automatic login is shown in the error row above the form;
        // otherwise that row is hidden.
        if (autoLoginException != null) {
            setErrorMessage(autoLoginException.getLocalizedMessage());
        } else {
            setErrorMessage(null);
        }
        
        // Cursor in das Benutzerfeld
        getBenutzer().requestFocusInWindow();
        
        // Dialogmittig setzen
        pack();
        setLocationRelativeTo(null);
        
        setVisible(true);
        toFront();
    }
    
    /**
     * Rückgabeinformation vorbereiten und doLogin() entblocken
     * @param returnResult the exit code
     */
    private void prepareForReturn(int returnResult) {
        // Synchronizing on loginLock is required for notifyAll. The code is stored before the
        // notify, so the woken doLogin reads it.
        synchronized (loginLock) {
            this.returnResult = returnResult;
            // Cancelling the idle task stops it from firing later and overwriting the result of a
            // dialog that has already ended.
            if (autoCloseTask != null) {
                autoCloseTask.cancel();
                autoCloseTask = null;
            }
            loginLock.notifyAll();
        }
    }

    /**
     * Gibt zurück, ob der Loginvorgang noch in Bearbeitung ist
     * @return {@code true}, wenn ein Loginvorgang ausgeführt wird
     */
    public boolean isLoginActive() {
        // Plain field read without synchronization; the value is written by doLogin.
        return loginActive;
    }
    
    /**
     * Bringt die Login-Frame in den Vordergrund
     */
    void bringToFront() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    bringToFront();
                }
                
            });
            return;
        }
        // A window that is already normal is iconified and restored at once. Many window managers
        // bring a window forward only this way. An iconified window only needs restoring.
        switch (getState()) {
            case JFrame.NORMAL:
                setState(JFrame.ICONIFIED);
                setState(JFrame.NORMAL);
                break;
            case JFrame.ICONIFIED:
                setState(JFrame.NORMAL);
                break;
        }
        toFront();
        repaint();
    }
    
    /**
     * Passt die Oberfläche an den Verbindungsstatus an
     */
    private void adjustUIToConnectionState() {
        // Shares commlock with loadFirmen, so the enabled states are never computed while the
        // company list is being filled.
        synchronized (commlock) {
            boolean online = serverEngine.isOnline();
            
            getBenutzer().setEnabled(online);
            getPasswort().setEnabled(online);
            getSaveLogin().setEnabled(online);
            
            getButtonBravaNia().setEnabled(online);
            getButtonStempeluhr().setEnabled(online);
            // The Fibu button is available for both Fibu types, the Fibu administrator only for
            // BRAVANIA. Any other type disables both.
            if (fibuType == FibuType.BRAVANIA) {
                getButtonFibu().setEnabled(online);
                getButtonAdministratorFibu().setEnabled(online);
            } else if (fibuType == FibuType.BRACHT) {
                getButtonFibu().setEnabled(online);
                getButtonAdministratorFibu().setEnabled(false);
            } else {
                getButtonFibu().setEnabled(false);
                getButtonAdministratorFibu().setEnabled(false);
            }
            if (online) {
                // Online with one entry or none, the company box keeps whatever enabled state it
                // already had. Offline always disables it.
                if (getFirmen().getItemCount() > 1)
                    getFirmen().setEnabled(true);
            } else {
                getFirmen().setEnabled(false);
            }
            
            if (online) {
                getConnectionState().setIcon(IconUtils.loadIcon("/icons/32x32/actions/network-connect.png"));
                getConnectionState().setToolTipText("Sie sind mit dem PridaNex verbunden ("+serverEngine.getRemoteSocketAddress()+")");
                getBenutzer().requestFocusInWindow();
            } else {
                getConnectionState().setIcon(IconUtils.loadIcon("/icons/32x32/actions/network-disconnect.png"));
                getConnectionState().setToolTipText("Es besteht keine Verbindung zum PridaNex");
            }
        }
    }
    
    /**
     * Lädt die List der verfügbaren Firmen wenn noch nicht passiert und online geschaltet.
     * Anschließend wird die Combobox der Firmen geleert und neu befüllt.
     */
    private void loadFirmen() {
        synchronized (commlock) {
            // Loads at most once: a list that is already set, or an offline server, returns at
            // once. If getCompanies throws, firmen stays null and the next connect event tries
            // again.
            if (firmen != null || !serverEngine.isOnline()) {
                return;
            }
            try {
                firmen = dmsEnvironment.getCompanies();
                DefaultComboBoxModel<ComboboxFirma> firmenComboboxModel = new DefaultComboBoxModel<ComboboxFirma>();
                // The last used company comes from the local configuration, with "-1" as the
                // default. A value that cannot be parsed leaves -1.
                String loginLastFirmaStr = client.getLocalUserConfig().getProperty("login.last.firma", "-1");
                int loginLastFirma = -1;
                if (!"f".equals(loginLastFirmaStr)) {
                    try {
                        loginLastFirma = Integer.parseInt(loginLastFirmaStr);
                    } catch (NumberFormatException e) {
                        // ignorieren
                    }
                }
                // Falls back to the first entry when no company code matches. For example, a
                // stored code 7 that is not in the list selects index 0.
                int preselectIndex = 0;
                for (int i = 0; i < firmen.size(); i++) {
                    CompanyDto firma = firmen.get(i);
                    firmenComboboxModel.addElement(new ComboboxFirma(firma));
                    if (firma.getCompanyCode() == loginLastFirma)
                        preselectIndex = i;
                }
                // A whole new model replaces the old one, so the combobox items always match
                // firmen one to one.
                getFirmen().setModel(firmenComboboxModel);
                getFirmen().setSelectedIndex(preselectIndex);
            } catch (DMSException e) {
                logger.error("DMSException beim Bezug der Firmen", e);
            }
        }
    }
    
    /**
     * Schließt den Login-Dialog, wenn das Timeout abgelaufen ist
     * @see LoginPane#AutoCloseTimer
     */
    class AutoCloseTask extends TimerTask {

        /**
         * Runs on the timer thread and ends the dialog as a cancel: null result, code 8.
         */
        @Override
        public void run() {
            logger.warn("Timout beim Warten auf Interaktion. Schließe den Login-Dialog");
            loginResult = null;
            prepareForReturn(8);
        }
        
    }
    
    /**
     * Bei einem Klick auf das X des Frames wird das Login abgebrochen
     */
    class WindowCloseListener extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent e) {
            // Closing with the frame's X button counts as a cancel, the same as the idle timeout.
            loginResult = null;
            prepareForReturn(8);
        }
        
    }
    
    /**
     * Versteckte Klickfolge, die bei Erfolg die lokalen Tests startet
     */
    class GameMouseListener extends MouseAdapter {

        /**
         * running, state and timer track progress through the hidden click sequence. state 0 waits
         * for the opening click on the right picture, 1 for the double right-click on the icon,
         * and 2 for the final left click.
         */
        private boolean running = false;
        private int state = 0;
        private TimerTask timer = null;
        
        /**
         * @see #state
         * @see MouseListener#mouseClicked(MouseEvent)
         */
        @Override
        public void mouseClicked(MouseEvent e) {
            switch (state) {
                case 0:
                    // Step 0 needs a Ctrl left triple-click on the right picture. Single and
                    // double clicks leave the state unchanged because a triple click is first
                    // delivered with counts 1 and 2. Four or more clicks, or any other click, go
                    // to breakGame. breakGame does nothing while no sequence is running.
                    if (e.getSource() == getPicRight() && e.getButton() == MouseEvent.BUTTON1 && (e.getModifiers() & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK && !isGameRunning()) {
                            if (e.getClickCount() < 3) {
                                // Bleibt im selben state, wartet auf weitere Zwei- oder Dreifachklick
                            } else if (e.getClickCount() == 3) {
                                startTimer();
                                state = 1;
                            } else {
                                breakGame();
                            }
                    } else {
                        breakGame();
                    }
                    break;
                case 1:
                    // Step 1 needs a right double-click on the icon. The count 1 event that comes
                    // before it is tolerated; three or more clicks end the sequence.
                    if (e.getSource() == getIcon() && e.getButton() == MouseEvent.BUTTON3) {
                        if (e.getClickCount() == 1) {
                            // Bleibt auf gleichem State
                        } else if (e.getClickCount() == 2) {
                            state = 2;
                        } else {
                            breakGame();
                        }
                    } else {
                        breakGame();
                    }
                    break;
                case 2:
                    // Step 2 completes with a single left click on the icon, but only while the
                    // three-second timer has not yet reset running.
                    if (e.getSource() == getIcon() && e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1) {
                        if (isGameRunning())
                            startGame();
                    } else {
                        breakGame();
                    }
                    break;
                default:
                    breakGame();
            }
        }
        
        /**
         * Bricht das Spiel ab
         */
        private synchronized void breakGame() {
            // Synchronized because the timer thread may call this at the same moment as the event
            // thread.
            if (!running)
                return;
            logger.info("Looser!");
            if (timer != null)
                timer.cancel();
            running = false;
            timer = null;
            state = 0;
        }
        
        /**
         * Gibt zurück, ob das Spiel gerade läuft
         * @return {@code true}, wenn das Spiel läuft
         */
        private synchronized boolean isGameRunning() {
            return running;
        }
        
        /**
         * Geschafft! Die lokalen Tests werden gestartet
         */
        private synchronized void startGame() {
            if (!running)
                return;
            logger.info("Geschafft!");
            if (timer != null)
                timer.cancel();
            running = false;
            timer = null;
            state = 0;
            // A completed sequence starts the local tests and then ends the login dialog with code
            // 8.
            LocalTests localTests = new LocalTests(client);
            localTests.startTests();
            prepareForReturn(8);
        }
        
        /**
         * Startet das Spiel und bricht es nach drei Sekunden ab, wenn es bis dahin nicht geschafft wurde
         */
        private synchronized void startTimer() {
            // Arms a one-shot three-second limit. When it fires, breakGame resets state to 0, so
            // the remaining clicks must finish within 3000 ms of the opening triple-click.
            if (running)
                return;
            logger.info("Möge das Spiel beginnen!");
            running = true;
            timer = new TimerTask() {
                @Override
                public void run() {
                    breakGame();
                }
            };
            Utils.getTimer().schedule(timer, 3 * 1000l);
        }
    }
    
}
