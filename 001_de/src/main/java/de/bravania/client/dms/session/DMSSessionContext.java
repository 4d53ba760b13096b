/*
 * Keeps the client's running DMS sessions in two maps, legacy and main, keyed by each session's ID
 * string, and starts, finds and retires them. startNewLegacySession and startNewMainSession create
 * and start a session, register this object as its stop listener, store it, take a client
 * lifecycle reference when the running count reaches one, and notify the context listeners.
 * dmsSessionStopped undoes each step: it removes the session, drops the reference at zero and logs
 * the session out on the server. All main sessions share one frame: the first puts its menu panel
 * there as the content, a second turns the content into tabs sorted by company code, and removing
 * down to one session restores the plain panel. Pre- and post-login checks, routing of generic
 * module messages, the frame's menus with a help tree read from a directory, and reactions to
 * client settings changes round out the class.
 */
package de.bravania.client.dms.session;

import de.pridanex.api.comm.endpoint.RemoteException;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.renvofen.commons.parameter.ParameterList;
import de.bravania.client.Client;
import de.bravania.client.ClientSettings;
import de.bravania.client.ClientSettingsListener;
import de.bravania.client.SettingsChangeEvent;
import de.bravania.client.TestSettingsResult;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.beans.user.UserRights;
import de.bravania.client.comm.socket.protocol.GenericDMSMessageReceiver;
import de.bravania.client.comm.socket.protocol.GenericDMSMessageReceiverException;
import de.bravania.client.dms.AbstractApplication;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.DMSException;
import de.bravania.client.dms.NachtroutineLockException;
import de.bravania.client.dms.session.module.DMSDialogs;
import de.bravania.client.dms.session.module.FordOWS;
import de.bravania.client.dms.session.ui.SettingsPanel;
import de.bravania.client.notification.NotificationEngine;
import de.bravania.client.server.LoginResults;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerException;
import de.bravania.client.server.settings.SettingsPane;
import de.bravania.client.tools.fileexplorer.FileExplorerException;
import de.bravania.client.tools.fileexplorer.FileExplorerPane;
import de.bravania.client.tools.filetransfer.FileTransferPane;
import de.bravania.client.tools.tests.LocalTests;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.client.ui.dialog.StandardFrame;
import de.bravania.share.ExceptionHandler;
import de.bravania.share.Utils;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.dto.LoginInfosDto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

/**
 * Registered with the client for settings changes in the constructor, and with each session it
 * starts for stop callbacks, so both kinds of events reach the same shared state.
 */
public class DMSSessionContext implements DMSSessionListener, ClientSettingsListener {

	/**
	 * Answer of preLoginCheck; Permit is returned whenever no running session of the same program
	 * matches the login or company.
	 */
	public static enum PreLoginCheckResult {
		Permit,						// Erlauben
		AlreadyLoggedIn,			// Anwender ist bereits angemeldet
		FirmaInTempUse,				// Firma wird gerade (für einen kurzen Moment) von der 
									// angegebene Anwender verwendet. Login sollte noch mal ausgeführt werden
		FirmaInUse,					// Firma wird aktuell von mindestens 1 anderen Anwender verwendet
	}
	
	
	// Logger
	private static Logger logger = Logger.getLogger(DMSSessionContext.class);
	/**
	 * Splits a file name at its last dot: group 1 is the base name, group 3 the extension without
	 * the dot, or null when there is none. For 'a.b.pdf' group 1 is 'a.b' and group 3 is 'pdf'.
	 * For 'readme' and for 'file.' group 3 is null and group 1 is the whole name.
	 */
	private final static Pattern FilenamePattern = Pattern.compile("^(.+?)(\\.([^\\.]+))?$");
	
	// Eigenschaften
	private Map<String, LegacyDMSSession> legacyDMSessions = new HashMap<String, LegacyDMSSession>();
	/**
	 * Main sessions, keyed like the legacy map by getSessionID().toString(). size() sums both
	 * maps; the lifecycle reference is taken when that sum first reaches 1 and released when it
	 * returns to 0.
	 */
	private Map<String, MainDMSSession> mainDMSSessions = new HashMap<String, MainDMSSession>();
	/**
	 * Source of settings, the server engine, the lifecycle service and user properties for
	 * everything in this class.
	 */
	private Client client;
	private DMSEnvironment dmsEnvironment;
	/**
	 * Single window shared by all main sessions. It is created by the first addMainSessionToUI,
	 * and disposed and set to null when the last main session is removed.
	 */
	private JFrame mainSessionFrame;
	/**
	 * Created when a main session is added while the frame already exists, and set back to null
	 * when a removal leaves one tab; while null, the frame shows one menu panel directly.
	 */
	private JTabbedPane tabbedPane;
	/**
	 * True only while the third branch of addMainSessionToUI inserts a tab, so the close-icon
	 * listener skips the intermediate selection changes.
	 */
	private boolean tabbedPaneIgnoreEvents = false;
	private JCheckBoxMenuItem anheften;
	/**
	 * Enabled only while the active session reports forms available;
	 * selectedMainDMSSessionSwitched keeps it current.
	 */
	private JMenuItem formulare;
	private JMenuItem einstellungen;
	/**
	 * Hidden until userLoggedIn sees a superadmin internal admin; userLoggedOut hides it again
	 * once no such session remains.
	 */
	private JMenuItem serverEinstellungen;
	private JMenuItem abmelden;
	private JMenuItem beenden;
	private JMenuItem filetransfer;
	/**
	 * Unlike the other admin items this one exists from construction, because buildHilfeMenu adds
	 * it to the help menu before any admin has logged in.
	 */
	private JSeparator adminSeparator = new JPopupMenu.Separator();
	private JMenuItem fileexplorer;
	private JMenuItem testprogramme;
	/**
	 * Main session whose menu panel is shown or selected; the forms, module release and test menu
	 * actions act on it. It stays null until the first main session is shown.
	 */
	private MainDMSSession activeSession;
	/**
	 * Read and written only inside the synchronized block of shutdown; it is never cleared in this
	 * class.
	 */
	private boolean shuttingDown;
	
	// Listener
	private List<DMSSessionContextListener> dmsSessionContextListeners = new ArrayList<DMSSessionContextListener>();
	
	// Helper
	private Map<String, GenericDMSMessageReceiver> genericMessageReciever;
	
	// UI
	private DMSDialogs dmsDialogs;

	/*
	 *******************************************************************************************************************
	 * Konstruktoren
	 ******************************************************************************************************************* 
	 */
	public DMSSessionContext(Client client, DMSEnvironment dmsEnvironment) {
		// No frame or session exists yet; all UI is built lazily when the first main session
		// starts.
		this.client = client;
		this.dmsEnvironment = dmsEnvironment;
		
		// An den ClientSettings registrieren
		client.addClientSettingsListener(this);
		
		// GenericMessageProcessing
		genericMessageReciever = Collections.synchronizedMap(new HashMap<String, GenericDMSMessageReceiver>());
		// Receivers are keyed by lower-cased module name and handleGenericMessage lower-cases the
		// incoming module, so module names match regardless of case. The synchronized wrapper
		// makes each get and put atomic.
		genericMessageReciever.put("FORD::OWS".toLowerCase(), new FordOWS(client));
		
		dmsDialogs = new DMSDialogs(client);
		
		// Der Admin-Separator wird vorerst ausgeblendet
		adminSeparator.setVisible(false);
	}
	
	
	/*
	 *******************************************************************************************************************
	 * Implementierung der abstrakten Klassen
	 ******************************************************************************************************************* 
	 */
	public String handleGenericMessage(DMSSession session, String module, String method, ParameterList parameterList) throws GenericDMSMessageReceiverException {
		
		// Routes a generic message to the receiver registered for its module and returns that
		// receiver's answer. A null session, or an empty module or method, is rejected before any
		// lookup.
		if (session == null) {
			throw new GenericDMSMessageReceiverException("Es wurde keine DMSSession angegben");
		}
		if (!Utils.ensureNotEmpty(module, method)) {
			throw new GenericDMSMessageReceiverException("Übergaben nicht vollständig");
		}
		// A null parameter list is passed on unchanged; only the receiver decides whether it needs
		// one.
		GenericDMSMessageReceiver receiver = genericMessageReciever.get(module.toLowerCase());
		if (receiver != null) {
			return receiver.messageReceived(session, method, parameterList);
		}
		else {
			// Unknown modules are reported with the module name as given, not lower-cased.
			throw new GenericDMSMessageReceiverException("Unbekanntes Modul: "+module);
		}
	}


	/*
	 *******************************************************************************************************************
	 * Implementierung Öffentlicher Methoden
	 ******************************************************************************************************************* 
	 */
	public void shutdown(int stopReason) {
		// Only the first call proceeds. Checking and setting the flag in one synchronized block
		// keeps two concurrent calls from both shutting sessions down.
		synchronized (this) {
			if (shuttingDown) { return; }
			shuttingDown = true;
		}
		
		// Alle DMS-Sessions beenden
		Collection<DMSSession> copyOfRunningSessions = new ArrayList<DMSSession>(legacyDMSessions.values());
		// Iterates over a copy because dmsSessionStopped removes entries from these maps;
		// iterating the live values while that happens would throw
		// ConcurrentModificationException.
		for (DMSSession session : copyOfRunningSessions) {
			session.shutdown(stopReason);
		}
		// Legacy sessions are shut down before main sessions, each with the same stop reason.
		copyOfRunningSessions = new ArrayList<DMSSession>(mainDMSSessions.values());
		for (DMSSession session : copyOfRunningSessions) {
			session.shutdown(stopReason);
		}
	}
	
	public void addDMSSessionContextListener(DMSSessionContextListener listener) {
		
		// Bereits registriert?
		boolean isAlreadyRegistered = false;
		// Compares by identity, so one instance is registered at most once;
		// removeDMSSessionContextListener uses List.remove and therefore equals.
		for (DMSSessionContextListener l : dmsSessionContextListeners) {
			if (l == listener) {
				isAlreadyRegistered = true;
				break;
			}
		}
		
		if (!isAlreadyRegistered) {
			dmsSessionContextListeners.add(listener);
		}
	}
	
	public void removeDMSSessionContextListener(DMSSessionContextListener listener) {
		dmsSessionContextListeners.remove(listener);
	}
	
	/**
	 * Legacy sessions are looked up first; an unknown ID yields null.
	 */
	public synchronized DMSSession findDMSSessionBySessionID(String sessionID) {
		
		// Legacy ?
		DMSSession searchedSession = legacyDMSessions.get(sessionID);
		
		// MainDMSSession?
		if (searchedSession == null) {
			searchedSession = mainDMSSessions.get(sessionID);
		}
		
		return searchedSession;
	}
	
	public synchronized DMSSession findDMSSessionByEmployeeId(int employeeID, int companyCode) {
		
		// Matches on employee ID and company code together, searching main sessions before legacy
		// ones. Sessions whose login session has no employee are skipped; the first match in
		// HashMap order wins.
		for (DMSSession dmsSession : mainDMSSessions.values()) {
			
			EmployeeDto employee = dmsSession.getLoginSession().getMitarbeiter();
			
			if (employee != null && employee.getId() == employeeID && employee.getCompanyCode() == companyCode) {
				return dmsSession;
			}
		}

		for (DMSSession dmsSession : legacyDMSessions.values()) {
			
			EmployeeDto employee = dmsSession.getLoginSession().getMitarbeiter();
			
			if (employee != null && employee.getId() == employeeID && employee.getCompanyCode() == companyCode) {
				return dmsSession;
			}
		}
		
		return null;
	}
	
	/**
	 * Compares the numeric login-session ID, legacy sessions first. Unlike the employee search, no
	 * session is skipped, so every session must have a login session.
	 */
	public synchronized DMSSession findDMSSessionByLoginSessionID(int loginSessionId) {
		
		for (DMSSession dmsSession : legacyDMSessions.values()) {
			
			if (dmsSession.getLoginSession().getSessionId() == loginSessionId) {
				return dmsSession;
			}
		}

		for (DMSSession dmsSession : mainDMSSessions.values()) {
			
			if (dmsSession.getLoginSession().getSessionId() == loginSessionId) {
				return dmsSession;
			}
		}
		
		return null;
	}


	/*
	 *******************************************************************************************************************
	 * startLegacyDMSSession
	 ******************************************************************************************************************* 
	 */
	public synchronized LegacyDMSSession startNewLegacySession(LoginSession loginSession, AbstractApplication startProgram) throws DMSSessionException {

		// Wenn die noch nicht geschehen ist, werden im ersten Fall alle manuell gespeicherten Clienteinstellungen geladen
		if (!client.isClientSettingsLoaded() && startProgram != DMSApplication.Stempeluhr) {
			// Client settings are loaded once, by the first session that is not
			// DMSApplication.Stempeluhr; a Stempeluhr session leaves the load to a later session.
			client.loadClientSettingsForFirstLoginSession(loginSession);
		}
		
		// Neue LegacySession erzeugen
		LegacyDMSSession dmsSession = new LegacyDMSSession(dmsEnvironment, client, loginSession, startProgram);

		// Session starten
		dmsSession.start();

		// DMSSession-Context-Listener setzen
		dmsSession.addDMSSessionListener(this);

		// Session hinzufügen
		legacyDMSessions.put(dmsSession.getSessionID().toString(), dmsSession);
		
		// Client Lifecycle erhöhen
		if (size() == 1) {
			// The session is started before it is stored, so if start throws DMSSessionException
			// nothing is registered and no reference is taken. size() already counts the new
			// session, so 1 means it is the first running session of either kind.
			client.getLifecycleService().incrementLifecycleReference();
		}
		
		// DMSSession ist gestartet
		fireDMSSessionStarted(dmsSession);
		
		return dmsSession;
	}
	

	/*
	 *******************************************************************************************************************
	 * startMainDMSSession
	 ******************************************************************************************************************* 
	 */
	public synchronized MainDMSSession startNewMainSession(LoginResults loginResults) throws DMSSessionException {
		
		// Ist eine .lock Datei vorhanden?
		switch (dmsEnvironment.getLockStatus()) {
			// The lock status of the DMS path is checked before settings are loaded or any session
			// object exists, so every abort below leaves no trace.
			case NO_LOCK:
				break;
			
			// A night-routine lock prompts only when no session of either kind is running yet;
			// later sessions start without asking.
			case NACHTROUTINE:
				if (size() == 0) {
					logger.warn("Eine .lock Datei existiert im DMS-Pfad und deutet auf eine laufende Nachtroutine hin");
					// A dialog result of 1 continues the start; any other result aborts with
					// DMSSessionException, so no session is created.
					int result = UIUtils.showConfirmDialog(null, 
							"<html><b>Die Nachtroutine läuft noch!</b><br>Bitte kontrollieren Sie den Status der Nachtroutine!<br><br>Möchten Sie mit dem Start fortfahren?</html>", 
							"Nachtroutine läuft noch", "Nachtroutine wurde noch nicht beendet", 
							3,
							3);
					if (result == 1) {
						logger.warn("Der Start des Clients wird fortgesetzt");
					}
					else {
						logger.info("Der Start des Clients wird abgebrochen");
						throw new DMSSessionException("Der Start des Clients wurde vom Benutzer abgebrochen");
					}
				}
				break;
				
			// An update lock always aborts, whatever the session count.
			case UPDATE:
				logger.error("Eine .lock Datei existiert im DMS-Pfad und deutet auf ein laufendes Update hin");
				throw new DMSSessionException("Es findet gerade eine Updateinstallation statt");
			
			// Any other lock status aborts as well, with a generic message.
			default:
				logger.error("Eine .lock Datei existiert im DMS-Pfad, aber sie konnte keinem bekannten Prozess zugeordnet werden");
				throw new DMSSessionException("Der DMS-Pfad ist derzeit gesperrt");
		}
		
		// Wenn die noch nicht geschehen ist, werden im ersten Fall alle manuell gespeicherten Clienteinstellungen geladen
		if (!client.isClientSettingsLoaded()) {
			// Unlike the legacy path, no program is excluded from loading the settings here.
			client.loadClientSettingsForFirstLoginSession(loginResults.getLoginSession());
		}
		
		// Neue MainDMSSession erzeugen
		MainDMSSession dmsSession = new MainDMSSession(client, dmsEnvironment, loginResults);

		// Session starten
		dmsSession.start();
		
		// DMSSession-Context-Listener setzen
		dmsSession.addDMSSessionListener(this);
		
		// Session hinzufügen
		mainDMSSessions.put(dmsSession.getSessionID().toString(), dmsSession);
		
		// UI
		addMainSessionToUI(dmsSession);
		
		// Client Lifecycle erhöhen
		if (size() == 1) {
			// addMainSessionToUI has already run, so the frame shows the session before the
			// lifecycle reference is taken and the listeners hear of it.
			client.getLifecycleService().incrementLifecycleReference();
		}
		
		// DMSSession ist gestartet
		fireDMSSessionStarted(dmsSession);
		
		return dmsSession;
	}

	
	/*
	 *******************************************************************************************************************
	 * getRunningSessions
	 ******************************************************************************************************************* 
	 */
	public synchronized Collection<DMSSession> getRunningSessions() {
		
		// Builds a new list each time, legacy sessions first and then main ones, each in HashMap
		// order; callers may change it without touching the maps.
		Collection<DMSSession> collection = new ArrayList<DMSSession>();
		collection.addAll(legacyDMSessions.values());
		collection.addAll(mainDMSSessions.values());
		return collection;
	}
	
	/*
	 *******************************************************************************************************************
	 * getRunningApplications
	 ******************************************************************************************************************* 
	 */
	public synchronized Collection<AbstractApplication> getRunningApplications() {
		
		// Collects the applications of every running session into one new list, in the same
		// session order.
		List<AbstractApplication> list = new ArrayList<AbstractApplication>();
		
		for (DMSSession dmsSession : getRunningSessions()) {
			list.addAll(dmsSession.getRunningApplications());
		}
		
		return list;
	}
	
	public synchronized Collection<MainDMSSession> getRunningMainDMSSessions() {
		// Returns the map's live values view, not a copy: it changes as sessions start and stop.
		return mainDMSSessions.values();
	}
	
	public synchronized Collection<LegacyDMSSession> getRunningLegacyDMSSessions() {
		// Also a live view, of the legacy map.
		return legacyDMSessions.values();
	}
	
	/*
	 *******************************************************************************************************************
	 * size
	 ******************************************************************************************************************* 
	 */
	public synchronized int size() {
		return (legacyDMSessions.size() + mainDMSSessions.size());
	}

	
	/*
	 *******************************************************************************************************************
	 * DMSSessionListener-Implementierung (Callback-Funktionen)
	 ******************************************************************************************************************* 
	 */
	@Override
	public synchronized void dmsSessionStopped(DMSSession session) {
		
		// Removes the session from the map for its type; a main session additionally loses its tab
		// or the frame, and userLoggedOut runs.
		AbstractDMSSession dmsSession = null;
		
		if (session instanceof MainDMSSession) {
			dmsSession = mainDMSSessions.remove(session.getSessionID().toString());
			removeMainSessionFromUI((MainDMSSession)session);
		}
		else if (session instanceof LegacyDMSSession) {
			dmsSession = legacyDMSessions.remove(session.getSessionID().toString());
		}
		
		// Listeners are told only when the session was actually in a map, so a repeated callback
		// for the same session does not fire twice.
		if (dmsSession != null) {
			// Listeners informieren 
			fireDMSSessionStopped(dmsSession);
		}
		
		// Client Lifecycle verringern
		if (size() == 0) {
			// Releases the reference taken by the start that made size() 1.
			client.getLifecycleService().decrementLifecycleReference();
		}
		
		// Abmeldung am Server ausführen
		try {
			// Server logout runs after the local removal, and a RemoteException is only logged, so
			// the session is gone locally either way.
			client.getServerEngine().callLogout(session.getLoginSession());
		} catch (RemoteException e) {
			logger.error(e, e);
		}
	}

	/*
	 *******************************************************************************************************************
	 * preLoginCheck
	 ******************************************************************************************************************* 
	 */
	public PreLoginCheckResult preLoginCheck(AbstractApplication application, String login, int firma) {
		
		// Counts other users of the same program in the requested company. Examples: none gives
		// Permit, one gives FirmaInTempUse, a second one stops the scan with FirmaInUse.
		int useCount = 0;
		
		// Gibt es bereits eine laufende Session dieser Anwendung?
		for (DMSSession dmsSession : getRunningSessions()) {
			// Only sessions running the same program are considered; every other session is
			// ignored.
			if (dmsSession.getProgram().equals(application)) {
				// A company code of 0 or below checks only whether this login already runs the
				// program, in any company.
				if (firma <= 0) {
					if (dmsSession.getUser().getKuerzel().equals(login)) {
						return PreLoginCheckResult.AlreadyLoggedIn;
					}
				}
				else {
					// With a company given, only KFZUser sessions of that company count.
					if (dmsSession.getUser() instanceof KFZUser && ((KFZUser)dmsSession.getUser()).getFirma().getCompanyCode() == firma) {
						// The same login in the same company returns AlreadyLoggedIn at once, even
						// if another user was already counted.
						if (dmsSession.getUser().getKuerzel().equals(login)) {
							return PreLoginCheckResult.AlreadyLoggedIn;
						}
						else {
							// No user is counted when the running user is an internal admin or
							// when the requested login equals one of two fixed strings.
							if (!dmsSession.getUser().isInternalAdmin() && !"$wF".equals(login) && !"%31".equals(login)) {
								useCount++;
								if (useCount > 1) {
									return PreLoginCheckResult.FirmaInUse;
								}
							}
						}
					}
				}
			}
		}
		
		// Exactly one other user found in the company.
		if (useCount == 1) {
			return PreLoginCheckResult.FirmaInTempUse;
		}
		return PreLoginCheckResult.Permit;
	}
	
	/**
	 * Shows a modal dialog when the login results report the night routine in Warning or Error
	 * state and returns once it closes; any other state returns at once. Warning never throws.
	 * Error throws NachtroutineLockException unless the unlock button was pressed and the release
	 * request succeeded.
	 */
	public void postLoginCheck(final LoginResults loginResults) throws NachtroutineLockException {

		// Nachtroutine ist nicht korrekt gelaufen
		if (loginResults.getLoginInfos().getNachtroutineState() == LoginInfosDto.NachtroutineState.Warning) {
			// Warning case: the dialog informs the user and login continues whichever button
			// closes it.
			final StandardDialog dialog = new StandardDialog();
			dialog.setTitle("Nachtroutine nicht gelaufen");
			dialog.setHeaderTitle("Nachtroutine nicht gelaufen");
			final ButtonPanel buttons = new ButtonPanel();
			
			buttons.getButton1().setVisible(true);
			buttons.getButton1().setText("Fortfahren");
			buttons.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok.png"));
			// Button 1 only closes the dialog; the server is not told anything.
			buttons.getButton1().addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dialog.dispose();
				}
			});
			
			buttons.getButton2().setText("Bestätigen und fortfahren");
			buttons.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok-apply.png"));
			// Button 2 sends the release request in the new login session. Failures are only
			// logged and the dialog closes anyway, so login continues.
			buttons.getButton2().addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					GenericRequest request = new GenericRequest("dms");
					request.setMethod("releaseNachtroutine");
			
					try {
						client.getServerEngine().getGenericService().sendMessageWithVoidReturn(loginResults.getLoginSession(), request);
					} catch (ServiceException e1) {
						logger.error("Status der Nachtroutine konnte nicht zurückgesetzt werden", e1);
					} catch (GenericException e1) {
						logger.error("Status der Nachtroutine konnte nicht zurückgesetzt werden", e1);
					}
					
					dialog.dispose();
				}
			});
					
			JPanel messagePanel = new JPanel(new BorderLayout());
			// Superadmins get button 2 enabled at once, other admins only after ticking the
			// checkbox, and for everyone else this method never makes button 2 visible.
			if (loginResults.getLoginSession().getUser().getUserRights() == UserRights.superadmin) {
				JLabel message = new JLabel("<html><body>Die Nachtroutine konnte bei ihrem letzten Durchlauf nicht erfolgreich ausgeführt werden. Bitte prüfen Sie die Logfiles und beheben Sie die Ursache.</body></html>");
				messagePanel.add(message, BorderLayout.CENTER);
				buttons.getButton2().setVisible(true);
			}
			else if (loginResults.getLoginSession().getUser().isAdmin()) {
				JLabel message = new JLabel("<html><body>Die Nachtroutine konnte bei ihrem letzten Durchlauf nicht erfolgreich ausgeführt werden.<br>Bitte prüfen Sie die Logfiles und beheben Sie die Ursache.</body></html>");
				final JCheckBox box = new JCheckBox("Ich habe die Mitteilung gelesen und verstanden.");
				messagePanel.add(message, BorderLayout.CENTER);
				messagePanel.add(box, BorderLayout.SOUTH);
				
				// Re-reads the checkbox on every state change, so button 2 is enabled exactly
				// while it is ticked.
				box.addChangeListener(new ChangeListener() {
					@Override
					public void stateChanged(ChangeEvent e) {
						buttons.getButton2().setEnabled(box.isSelected());
					}
				});
				
				buttons.getButton2().setVisible(true);
				buttons.getButton2().setEnabled(false);
			}
			else {
				JLabel message = new JLabel("<html><body>Die Nachtroutine konnte bei ihrem letzten Durchlauf nicht erfolgreich ausgeführt werden.<br>Bitte prüfen Sie die Logfiles und beheben Sie die Ursache.</body></html>");
				messagePanel.add(message, BorderLayout.CENTER);
			}
			
			dialog.setButtonPanel(buttons);
			dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			dialog.setMainComponent(messagePanel);
			dialog.setMainIcon(IconUtils.loadIcon("/icons/48x48/status/dialog-warning.png"));
			dialog.pack();
			dialog.setLocationRelativeTo(null);
			// The dialog is application-modal, so setVisible blocks until a button disposes it and
			// the method returns only after the user answered.
			dialog.setVisible(true);
		}
		
		// Nachtroutine ergab Fehler --> Anmeldung nicht mehr erlaubt!
		else if (loginResults.getLoginInfos().getNachtroutineState() == LoginInfosDto.NachtroutineState.Error) {
			
			// Error case: login is refused unless this dialog ends with a requested unlock.
			final StandardDialog dialog = new StandardDialog();
			// Holder that carries the button outcome out of the anonymous listeners, which can
			// only use final locals; it is read after the modal dialog returns.
			final NachtroutineUnlockResult unlockResult = new NachtroutineUnlockResult();
			dialog.setTitle("Nachtroutine ergab Fehler");
			dialog.setHeaderTitle("Nachtroutine ergab Fehler");
			final ButtonPanel buttons = new ButtonPanel();
			
			buttons.getButton1().setVisible(true);
			buttons.getButton1().setText("Schließen");
			buttons.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
			// Closing without unlocking leaves unlockRequested false, which aborts the login
			// below.
			buttons.getButton1().addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dialog.dispose();
				}
			});
			
			buttons.getButton2().setText("Nachtroutine entsperren");
			buttons.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok-apply.png"));
			
			buttons.getButton2().addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Set before the request, so a failed request still counts as requested; the
					// failure is wrapped in unlockResult.exception and thrown after the dialog.
					unlockResult.unlockRequested = true;
					
					GenericRequest request = new GenericRequest("dms");
					request.setMethod("releaseNachtroutine");
					
					try {
						client.getServerEngine().getGenericService().sendMessageWithVoidReturn(loginResults.getLoginSession(), request);
					} catch (ServiceException e1) {
						unlockResult.exception = new NachtroutineLockException(e1);
					} catch (GenericException e1) {
						unlockResult.exception = new NachtroutineLockException(e1);
					}
					
					dialog.dispose();
				}
			});
			
			buttons.getButton3().setText("Support");
			buttons.getButton3().setIcon(IconUtils.loadIcon("/icons/16x16/devices/video-display.png"));
			// Opens the support dialog on top of this one and leaves this dialog open.
			buttons.getButton3().addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					UIUtils.showSupportDialog(dialog);
				}
			});
			
			JComponent component = null;
			// Superadmins may unlock directly and admins only after ticking the checkbox; other
			// users cannot unlock and get the support button instead.
			if (loginResults.getLoginSession().getUser().getUserRights() == UserRights.superadmin) {
				JLabel message = new JLabel("<html><body>Die Nachtroutine ergab bei ihrem letzten Durchlauf einen Fehler!</body></html>");
				component = message;
				buttons.getButton2().setVisible(true);
			}
			else if (loginResults.getLoginSession().getUser().isAdmin()) {
				JPanel messagePanel = new JPanel(new BorderLayout());
				JLabel message = new JLabel("<html><body>Die Nachtroutine ergab bei ihrem letzten Durchlauf einen Fehler!<br>Eine Anmeldung ist nur nach Ihrer Freigabe oder durch eine Freigabe unseres Supports möglich!</body></html>");
				final JCheckBox box = new JCheckBox("Ich habe die Mitteilung gelesen und verstanden. Nachtroutine freigeben");
				messagePanel.add(message, BorderLayout.CENTER);
				messagePanel.add(box, BorderLayout.SOUTH);
				
				box.addChangeListener(new ChangeListener() {
					@Override
					public void stateChanged(ChangeEvent e) {
						buttons.getButton2().setEnabled(box.isSelected());
					}
				});
				
				component = messagePanel;
				buttons.getButton2().setVisible(true);
				buttons.getButton2().setEnabled(false);
			}
			else {
				// Holds the company's admins so the message can offer a link that lists them.
				final List<EmployeeDto> admins = new ArrayList<EmployeeDto>();
				
				
				// Styles the HTML body with the label font and background, so the editor pane
				// shows the text like the JLabel messages in the other branches.
				Font font = UIManager.getFont("Label.font");
				Color c = UIManager.getColor("Label.background");
				String str = "<html>"
						+ "<head><style>body { margin:0px; background-color: " + Utils.getRGBHex(c) + "; font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "; }</style></head>"
						+ "<body>"
						+ "<div>Die Nachtroutine ergab bei ihrem letzten Durchlauf einen Fehler!<br>"
						+ "Eine Anmeldung ist erst nach Freischaltung durch Ihren KFZ-Administrator, "
						+ "oder durch unseren Support möglich!";
				
				// Admins are fetched only when the login has an employee. A ServerException is
				// logged and leaves the list empty, which only hides the link.
				if (loginResults.getLoginSession().getMitarbeiter() != null) {
					try {
						List<EmployeeDto> mitarbeiter = client.getServerEngine().getCompanyEmployee(loginResults.getLoginSession().getMitarbeiter().getCompanyCode());
						for (EmployeeDto employeeDto : mitarbeiter) {
							if (employeeDto.isLoginIsAdmin()) {
								admins.add(employeeDto);
							}
						}
					} catch (ServerException e) {
						logger.error("Fehler bei der Abfrage der Mitarbeiter vom Server", e);
					}
				}
				// The link is added only when at least one admin was found.
				if (!admins.isEmpty()) {
					str = str + "<br><br><a href='admins'>Wer sind meine KFZ-Administratoren?</a>";
				}
				str += "</div></body></html>";
				JEditorPane message = new JEditorPane("text/html", str);
				message.setEditable(false);
				message.setBorder(null);
				// Any activated hyperlink opens the admin list; the href value is not checked.
				message.addHyperlinkListener(new HyperlinkListener() {
					public void hyperlinkUpdate(HyperlinkEvent e) {
						if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
							String adminList = "<html><body>Die folgenden Anwender haben Admin-Rechte und können die Nachtroutine freischalten:" +
									"<ul>";
							for (EmployeeDto admin : admins) {
								adminList += "<li>" + admin.getFullName() + "</li>";
							}
							adminList += "</ul>" +
									"</body></html>";
							UIUtils.showMessageDialog(dialog, adminList, "KFZ-Administratoren", 2);
						}
					}
				});
				// Pins the preferred size computed from the current HTML, so later layout passes
				// reuse it.
				message.setPreferredSize(message.getPreferredSize());
				component = message;
				buttons.getButton3().setVisible(true);
				buttons.getButton3().setEnabled(true);
			}
			
			dialog.setButtonPanel(buttons);
			dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			dialog.setMainComponent(component);
			dialog.setMainIcon(IconUtils.loadIcon("/icons/48x48/status/dialog-error.png"));
			dialog.pack();
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
			
			// Bearbeitung abbrechen
			if (!unlockResult.unlockRequested) {
				// No unlock was requested, so the login is aborted.
				throw new NachtroutineLockException("Abbruch wegen Nachtroutine");
			}
			// Fehler wurde vom Server gemeldet
			else if (unlockResult.exception != null) {
				// Unlock was requested but the server call failed; that wrapped failure aborts the
				// login. Without a failure the method returns normally.
				throw unlockResult.exception;
			}
		}
	}


	@Override
	public TestSettingsResult testSettings(SettingsChangeEvent event) {
		// Returns null for every event; no settings are checked here.
		return null;
	}


	@Override
	public void settingsChange(SettingsChangeEvent event) {
		
		// Moves the frame for the new menu.open.position: left puts it at the top-left corner,
		// right at the top edge flush with the right screen border, and any other value leaves it
		// where it is. Example: screen 1920 wide, frame 300 wide gives x = 1620.
		String pos = event.getNewSettings().getString("menu.open.position");
		if ("left".equals(pos)) {
			mainSessionFrame.setLocation(0, 0);
		}
		else if ("right".equals(pos)) {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			mainSessionFrame.setLocation(screenSize.width - mainSessionFrame.getWidth(), 0);
		}
	}


	/*
	 *******************************************************************************************************************
	 * Öffentliche Ereignisse
	 ******************************************************************************************************************* 
	 */
	private void fireDMSSessionStarted(AbstractDMSSession session) {
		
		// Listeners run in registration order on the calling thread; the start methods call this
		// while holding this object's monitor.
		for (DMSSessionContextListener dmsSessionContextListener : dmsSessionContextListeners) {
			dmsSessionContextListener.dmsSessionStarted(session);
		}
	}
	
	private void fireDMSSessionStopped(AbstractDMSSession session) {

		for (DMSSessionContextListener dmsSessionContextListener : dmsSessionContextListeners) {
			// Called from dmsSessionStopped, also under this object's monitor.
			dmsSessionContextListener.dmsSessionClosed(session);
		}
	}
	
	
	/*
	 *******************************************************************************************************************
	 * private Methoden
	 ******************************************************************************************************************* 
	 */
	private synchronized void addMainSessionToUI(final MainDMSSession session) {

		// Three cases. Without a frame, build it around this session's menu panel. With a frame
		// but no tabs, this is the second main session, so replace the content with tabs for every
		// main session. With tabs, insert one tab at its sorted place.
		if (mainSessionFrame == null) {
			mainSessionFrame = new JFrame("KFZ3000");
			// Closing the window goes through requestCloseMainFrame, so each session can refuse;
			// Swing itself never closes the frame.
			mainSessionFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			mainSessionFrame.setResizable(false);
			mainSessionFrame.setIconImage(IconUtils.loadImage("/icons/cps-fernau.png"));
			
			mainSessionFrame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					requestCloseMainFrame();
				}
			});
			
			// The menu items are kept in fields because userLoggedIn, userLoggedOut and
			// selectedMainDMSSessionSwitched show, hide or enable them later.
			JMenuBar bar = new JMenuBar();
			JMenu datei = new JMenu("Datei");
			
			anheften = new JCheckBoxMenuItem("Anheften");
			anheften.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					mainSessionFrame.setAlwaysOnTop(e.getStateChange() == ItemEvent.SELECTED);
				}
			});

			formulare = new JMenuItem("Formulare ohne Datenfelder");
			formulare.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					startFormulareOhneDatenfelder();
				}
			});
			
			einstellungen = new JMenuItem("Einstellungen");
			einstellungen.setIcon(IconUtils.loadIcon("/icons/16x16/categories/preferences-system.png"));
			einstellungen.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					startSystemSettings();
				}
			});
			
			serverEinstellungen = new JMenuItem("Servereinstellungen");
			// Hidden until userLoggedIn sees a superadmin internal admin.
			serverEinstellungen.setVisible(false);
			serverEinstellungen.setIcon(IconUtils.loadIcon("/icons/16x16/categories/preferences-system.png"));
			serverEinstellungen.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					startServerSettings();
				}
			});
			
			abmelden = new JMenuItem("Abmelden");
			abmelden.setToolTipText("Meldet Sie ab und startet einen erneuten Login-Dialog");
			abmelden.setIcon(IconUtils.loadIcon("/icons/16x16/action/system-log-out.png"));
			abmelden.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					requestLogoutAll();
				}
			});
			
			beenden = new JMenuItem("Beenden");
			beenden.setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
			beenden.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					requestCloseMainFrame();
				}
			});
			
			datei.add(anheften);
			datei.add(formulare);
			datei.add(einstellungen);
			datei.add(serverEinstellungen);
			datei.add(abmelden);
			datei.add(beenden);
			bar.add(datei);
			
			JMenu ansicht = new JMenu("Ansicht");
			JMenuItem showContactList = new JMenuItem("Kontaktliste anzeigen");
			showContactList.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					client.getMessageEngine().restoreContactList();
				}
			});
			ansicht.add(showContactList);
			bar.add(ansicht);
			
			// buildHilfeMenu also creates the filetransfer, fileexplorer and testprogramme fields,
			// which userLoggedIn uses at the end of this method.
			JMenu hilfe = buildHilfeMenu();
			bar.add(hilfe);
			
			mainSessionFrame.setJMenuBar(bar);
			// With a single main session its menu panel is the frame's direct content.
			mainSessionFrame.add(session.getMenuPanel());
			
			// Abmelden aus der aktuellen Firma mit ESC
			UIUtils.installEscapeOperation(mainSessionFrame, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					int answer = UIUtils.showConfirmDialog(mainSessionFrame, "Möchten Sie sich aus der aktuellen Firma wirklich abmelden?", "Bitte bestätigen", "Abmeldung aus aktueller Firma", 3, 4);
					if (answer == 1) {
						requestLogoutCurrent();
					}
				}
			});
			
			mainSessionFrame.pack();
			
			// Position festlegen
			String pos = client.getClientSettings().getString("menu.open.position");
			// Same left and right rule as settingsChange. Any other value reuses the last saved
			// position, falling back to (0,0) when that point is outside every screen.
			if ("left".equals(pos)) {
				mainSessionFrame.setLocation(0, 0);
			}
			else if ("right".equals(pos)) {
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				mainSessionFrame.setLocation(screenSize.width - mainSessionFrame.getWidth(), 0);
			}
			else {
				Point point = client.getUserProperties().getPoint("mainmenu.last-position", new Point(0,0));
				
				if (!UIUtils.isLocationInScreenBounds(point)) {
					point = new Point(0,0);
				}
				mainSessionFrame.setLocation(point);
			}

			mainSessionFrame.setVisible(true);
		}
		else if (tabbedPane == null) {
			
			// Second session: the tab pane replaces the single menu panel as content, and every
			// main session, the new one included, gets a tab.
			tabbedPane = new JTabbedPane();
			tabbedPane.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 5));
			tabbedPane.setTabPlacement(JTabbedPane.LEFT);
			// First listener: maps the selected tab back to its session by menu panel identity and
			// makes it active. A selection of -1 is ignored. This listener does not check
			// tabbedPaneIgnoreEvents.
			tabbedPane.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					
					int index = tabbedPane.getSelectedIndex();
					if (index < 0) { return; }
					
					List<MainDMSSession> sessions = new ArrayList<MainDMSSession>(mainDMSSessions.values());
					
					for (MainDMSSession mainDMSSession : sessions) {
						if (tabbedPane.getComponentAt(index) == mainDMSSession.getMenuPanel()) {
							selectedMainDMSSessionSwitched(mainDMSSession);
							return;
						}
					}
				}
			});
			
			mainSessionFrame.setContentPane(tabbedPane);

			// Sortieren nach Firma
			List<MainDMSSession> sessions = new ArrayList<MainDMSSession>(mainDMSSessions.values());
			// Tabs are ordered by company code ascending; the cast requires every main session's
			// user to be a KFZUser.
			Collections.sort(sessions, new Comparator<MainDMSSession>() {
				@Override
				public int compare(MainDMSSession o1, MainDMSSession o2) {
					int firma1 = ((KFZUser)o1.getLoginSession().getUser()).getFirma().getCompanyCode();
					int firma2 = ((KFZUser)o2.getLoginSession().getUser()).getFirma().getCompanyCode();
					return Integer.compare(firma1, firma2);
				}
			});

			// Position of the new session in the sorted list, selected once all tabs exist.
			// Example: sessions for companies 3 and 1, new one in company 3, sorted [1, 3], index
			// 1.
			int index = 0;
			for (index=0; index<sessions.size(); index++) {
				if (sessions.get(index) == session)
					break;
			}
			
			for (MainDMSSession s : sessions) {
				JPanel tabPanel = new JPanel(new BorderLayout(5, 5));
				tabPanel.setOpaque(false);
				tabPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
				
				// Each tab shows "Firma" and the company code as a vertical label. Internal admins
				// get a rotated warning icon below it, wrapped in an extra panel.
				JLabel tabLabel = new JLabel("Firma " + ((KFZUser)s.getLoginSession().getUser()).getFirma().getCompanyCode());
				tabLabel.setUI(new VerticalLabelUI(false));
				
				if (s.getLoginSession().getUser().isInternalAdmin()) {
					JPanel warningPanel = new JPanel(new BorderLayout(5,5));
					warningPanel.setOpaque(false);
					warningPanel.add(tabLabel, BorderLayout.CENTER);
					
					JLabel warningIcon = new JLabel(new RotatedIcon(IconUtils.loadIcon("/icons/8x8/dialog-warning.png"), 270.0));
					warningIcon.setToolTipText("Interner Admin eingeloggt!");
					
					warningPanel.add(warningIcon, BorderLayout.SOUTH);
					tabPanel.add(warningPanel, BorderLayout.CENTER);
				}
				else {
					tabPanel.add(tabLabel, BorderLayout.CENTER);
				}
				
				JPanel panel = s.getMenuPanel();
				tabbedPane.addTab("", panel);
				// addTab appends, so the tab just added is at getTabCount()-1.
				tabbedPane.setTabComponentAt(tabbedPane.getTabCount()-1, tabPanel);
			}
			// addTab on an empty pane selects tab 0. Clearing the selection before the second
			// listener is attached makes setSelectedIndex(index) below a real change that fires
			// both listeners.
			tabbedPane.setSelectedIndex(-1);
			
			// Second listener: keeps a close icon only on the selected tab. Unselected tab panels
			// with two children lose the second one, and the selected panel gets a fresh icon at
			// NORTH that logs out the current session.
			tabbedPane.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent event) {
					
					// Skipped while a tab is inserted; see the third branch.
					if (tabbedPaneIgnoreEvents) { return; }
					
					for (int i=0; i<tabbedPane.getTabCount(); i++) {
						JPanel tabPanel = (JPanel)tabbedPane.getTabComponentAt(i);
						
						if (tabPanel != null) {
							if (i != tabbedPane.getSelectedIndex()) {
								// A tab panel has one child, the label or warning panel, plus the
								// close icon at index 1 while selected, so a count of 2 means an
								// icon is present.
								if (tabPanel.getComponentCount() == 2) {
									tabPanel.remove(1);
									tabPanel.validate();
								}
							}
							else {
								JLabel closeIcon = new JLabel(IconUtils.loadIcon("/icons/8x8/close-window.png"));
								closeIcon.setToolTipText("Aus dieser Firma abmelden");
								closeIcon.addMouseListener(new MouseAdapter() {
									public void mouseClicked(MouseEvent mouseEvent) {
										requestLogoutCurrent();
									}
								});
								tabPanel.add(closeIcon, BorderLayout.NORTH);
								tabPanel.validate();
							}
						}
					}
				}
			});
			// Selecting the new session's tab fires both listeners: the session becomes active and
			// gets the close icon.
			tabbedPane.setSelectedIndex(index);
			mainSessionFrame.validate();
			mainSessionFrame.pack();
		}
		else {
			// Third branch: the same sort as above. The new session is already in the map, so its
			// sorted index is where the tab is inserted among the existing tabs. Example: tabs for
			// companies 1 and 5, new company 3, index 1, between them.
			List<MainDMSSession> sessions = new ArrayList<MainDMSSession>(mainDMSSessions.values());
			Collections.sort(sessions, new Comparator<MainDMSSession>() {
				@Override
				public int compare(MainDMSSession o1, MainDMSSession o2) {
					int firma1 = ((KFZUser)o1.getLoginSession().getUser()).getFirma().getCompanyCode();
					int firma2 = ((KFZUser)o2.getLoginSession().getUser()).getFirma().getCompanyCode();
					return Integer.compare(firma1, firma2);
				}
			});

			int index = 0;
			for (index=0; index<sessions.size(); index++) {
				if (sessions.get(index) == session)
					break;
			}
			
			JPanel tabPanel = new JPanel(new BorderLayout(5, 5));
			tabPanel.setOpaque(false);
			tabPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
			
			JLabel tabLabel = new JLabel("Firma " + ((KFZUser)session.getLoginSession().getUser()).getFirma().getCompanyCode());
			tabLabel.setUI(new VerticalLabelUI(false));
			
			if (session.getLoginSession().getUser().isInternalAdmin()) {
				JPanel warningPanel = new JPanel(new BorderLayout(5,5));
				warningPanel.setOpaque(false);
				warningPanel.add(tabLabel, BorderLayout.CENTER);
				
				JLabel warningIcon = new JLabel(new RotatedIcon(IconUtils.loadIcon("/icons/8x8/dialog-warning.png"), 270.0));
				warningIcon.setToolTipText("Interner Admin eingeloggt!");
				
				warningPanel.add(warningIcon, BorderLayout.SOUTH);
				tabPanel.add(warningPanel, BorderLayout.CENTER);
			}
			else {
				tabPanel.add(tabLabel, BorderLayout.CENTER);
			}
			// Suppresses the close-icon listener while inserting and clearing the selection, so it
			// runs only once, for the final selection.
			tabbedPaneIgnoreEvents = true;
			tabbedPane.insertTab("", null, session.getMenuPanel(), null, index);
			tabbedPane.setTabComponentAt(index, tabPanel);
			// Clearing to -1 first makes setSelectedIndex(index) a change even if index was
			// already selected, so the listeners fire for the new tab.
			tabbedPane.setSelectedIndex(-1);
			tabbedPaneIgnoreEvents = false;
			tabbedPane.setSelectedIndex(index);
		}
		
		// Runs for every added main session: admin menu items, pausing other sessions of the same
		// company, and the dirty-shutdown notice.
		userLoggedIn(session.getLoginSession(), session);
		UIUtils.bringToFront(mainSessionFrame);
		// Repeats what the change listener may already have done; the identity check in
		// selectedMainDMSSessionSwitched turns the repeat into a no-op.
		selectedMainDMSSessionSwitched(session);
	}
	
	/**
	 * Applies the effects of a newly shown main session: admin menu items, pausing of sessions of
	 * the same company, and a one-time warning after a shutdown flagged as dirty.
	 */
	private void userLoggedIn(LoginSession loginSession, MainDMSSession session) {
		
		// Nur für InternalAdmins
		if (loginSession.getUser().isInternalAdmin()) {
			
			// Admin items are only shown here; userLoggedOut hides them after checking all
			// remaining sessions.
			adminSeparator.setVisible(true);
			filetransfer.setVisible(true);
			fileexplorer.setVisible(true);
			
			// Superadmins also get server settings and tests, and the tests start at once when the
			// start parameters ask for it.
			if (loginSession.getUser().getUserRights() == UserRights.superadmin) {
				serverEinstellungen.setVisible(true);
				testprogramme.setVisible(true);
				
				// Testprogramme öffnen?
				if (client.getStartParams().isOpenTests()) {
					LocalTests localTests = new LocalTests(client, session);
					localTests.startTests();
				}
			} 
		}

		// Tabs deaktivieren?
		if (!loginSession.getUser().isInternalAdmin() && loginSession.getUser() instanceof KFZUser) {
			
			// Company of the new non-admin user. Other non-admin KFZUser sessions of the same
			// company are paused and their tabs disabled. Example: company 2 open in tab A, a new
			// login to company 2 pauses A and greys out its tab.
			int myFirma = ((KFZUser)loginSession.getUser()).getFirma().getCompanyCode();
			
			for (MainDMSSession mainDMSSession : mainDMSSessions.values()) {
				// The new session itself, internal admins and users that are not KFZUser are never
				// paused.
				if (mainDMSSession == session) { continue; }
				if (mainDMSSession.getLoginSession().getUser().isInternalAdmin()) { continue; }
				if (!(mainDMSSession.getLoginSession().getUser() instanceof KFZUser)) { continue; }
				
				int theirFirma = ((KFZUser)mainDMSSession.getLoginSession().getUser()).getFirma().getCompanyCode();
				
				if (myFirma == theirFirma) {
					// Anwendungen anhalten
					mainDMSSession.pauseSession(true);
					int index = 0;
					for (index=0; index<tabbedPane.getTabCount(); index++) {
						if (tabbedPane.getComponentAt(index) == mainDMSSession.getMenuPanel()) {
							tabbedPane.setEnabledAt(index, false);
							break;
						}
					}
				}
			}
		}
		
		// Letzte Sitzung wurde nicht richtig abgemeldet?
		if (client.getLocalUserConfig().getBoolean("client.dirty-shutdown-flag")) {
			// The flag is deleted right after, so the warning appears only at the first main login
			// that finds it.
			client.getNotificationEngine().addNotification(NotificationEngine.NotificationType.Warning, "Letzte Sitzung wurde abgebrochen", "KFZ3000 wurde bei seiner letzten Verwendung nicht sauber beendet.\nDamit gewährleistet ist, dass alle verwendete Daten ordnungsgemäß zurückgespeichert wurden, stellen Sie beim Verlassen Ihres Arbeitsplatzs bitte sicher, dass KFZ3000 korrekt beendet wurde.", -1L, true);
			client.getLocalUserConfig().delete("client.dirty-shutdown-flag");
		}
	}
	
	/**
	 * Reverses userLoggedIn for a main session that has just been removed.
	 */
	private void userLoggedOut(LoginSession loginSession, MainDMSSession session) {
		
		// Admin-Funktionen anpassen
		boolean isInternalAdmin = false;
		boolean isSuperAdmin = false;
		// Recomputes admin status from all remaining sessions of both kinds. The removed session
		// is already out of its map, so it does not count.
		for (DMSSession s : getRunningSessions()) {
			if (s.getLoginSession().getUser().isInternalAdmin()) {
				isInternalAdmin = true;
				if (s.getLoginSession().getUser().getUserRights() == UserRights.superadmin) {
					isSuperAdmin = true;
				}
			}
		}
		
		// Superadmin items are hidden when no superadmin internal admin remains; the other admin
		// items and the separator are hidden only when no internal admin remains at all.
		if (!isSuperAdmin) {
			serverEinstellungen.setVisible(false);
			testprogramme.setVisible(false);
		
			if (!isInternalAdmin) {
				filetransfer.setVisible(false);
				fileexplorer.setVisible(false);
				adminSeparator.setVisible(false);
			}
		}

		// Tabs (wieder) aktivieren?
		if (!loginSession.getUser().isInternalAdmin() && loginSession.getUser() instanceof KFZUser) {
			
			// Sessions of the same company that were paused at login are resumed and their tabs
			// re-enabled.
			int myFirma = ((KFZUser)loginSession.getUser()).getFirma().getCompanyCode();
			
			for (MainDMSSession mainDMSSession : mainDMSSessions.values()) {
				if (mainDMSSession == session) { continue; }
				if (mainDMSSession.getLoginSession().getUser().isInternalAdmin()) { continue; }
				if (!(mainDMSSession.getLoginSession().getUser() instanceof KFZUser)) { continue; }
				
				int theirFirma = ((KFZUser)mainDMSSession.getLoginSession().getUser()).getFirma().getCompanyCode();
				
				if (myFirma == theirFirma) {
					// Anwendungen ggf wieder starten
					mainDMSSession.resumeSession();
					// removeMainSessionFromUI may just have set tabbedPane to null when collapsing
					// to one session.
					if (tabbedPane != null) {
						int index = 0;
						for (index=0; index<tabbedPane.getTabCount(); index++) {
							if (tabbedPane.getComponentAt(index) == mainDMSSession.getMenuPanel()) {
								tabbedPane.setEnabledAt(index, true);
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Called from dmsSessionStopped after the session has left mainDMSSessions, so the map already
	 * holds only the remaining sessions.
	 */
	private synchronized void removeMainSessionFromUI(MainDMSSession mainDMSSession) {
		
		if (tabbedPane != null) {
			
			// Two tabs means one session remains after this removal. The tab pane is dropped, the
			// remaining menu panel becomes the frame content again, and that session becomes
			// active.
			if (tabbedPane.getTabCount() == 2) {
				MainDMSSession lastMainDMSSession = null;
				
				// The removed session is no longer in the map, so the first other entry is the
				// remaining one.
				for (MainDMSSession mainDMSSesion : mainDMSSessions.values()) {
					if (mainDMSSession != mainDMSSesion) {
						lastMainDMSSession = mainDMSSesion;
						break;
					}
				}
				if (lastMainDMSSession != null) {
					mainSessionFrame.setContentPane(lastMainDMSSession.getMenuPanel());
					mainSessionFrame.validate();
					mainSessionFrame.pack();
					tabbedPane = null;
				}
				// Also called when no remaining session was found; the null check in
				// selectedMainDMSSessionSwitched makes that a no-op.
				selectedMainDMSSessionSwitched(lastMainDMSSession);
			}
			else {
				// More than two tabs: only the removed session's tab goes, found by menu panel
				// identity.
				for (int i=0; i<tabbedPane.getTabCount(); i++) {
					if (tabbedPane.getComponentAt(i) == mainDMSSession.getMenuPanel()) {
						tabbedPane.removeTabAt(i);
						break;
					}
				}
			}
		}
		else {
			// No tab pane means this was the only main session. Its position is saved only in
			// NORMAL state, then the frame is disposed and forgotten, so the next main session
			// builds a new one.
			if (mainSessionFrame.getState() == JFrame.NORMAL) {
				client.getUserProperties().setPoint("mainmenu.last-position", mainSessionFrame.getLocationOnScreen());
			}
			mainSessionFrame.dispose();
			mainSessionFrame = null;
		}


		// Runs in all three cases, after the UI has changed.
		userLoggedOut(mainDMSSession.getLoginSession(), mainDMSSession);
	}
	
	private void startFormulareOhneDatenfelder() {
		// Opens the empty forms of the active session; the menu item is disabled while that
		// session has none.
		activeSession.requestStartLeereFormulare();
	}
	
	/**
	 * Opens a settings window prefilled from the current client settings. Ok writes a changed
	 * clone back with setClientSettings; Cancel only closes.
	 */
	private void startSystemSettings() {
		final StandardFrame settingsFrame = new StandardFrame();
		final SettingsPanel settingsPanel = new SettingsPanel();
		final ButtonPanel buttonPanel = new ButtonPanel();
		
		// One listener serves both buttons; only button 1 writes settings, and both close the
		// window.
		ActionListener l = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == buttonPanel.getButton1()) {
					
					// Changes go to a clone, so the current settings stay as they are until
					// setClientSettings replaces them as a whole.
					ClientSettings newClientSettings = client.getClientSettings().clone();

					if (settingsPanel.getMenuDockLeft().isSelected()) {
						newClientSettings.setString("menu.open.position", "left");
					}
					else if (settingsPanel.getMenuDockRight().isSelected()) {
						newClientSettings.setString("menu.open.position", "right");
					}
					else {
						// Neither dock option selected means the menu floats.
						newClientSettings.setString("menu.open.position", "float");
					}
					
					if (settingsPanel.getProgramDock().isSelected()) {
						newClientSettings.setString("program.open.position", "docked");
					}
					else {
						newClientSettings.setString("program.open.position", "float");
					}
					
					client.setClientSettings(newClientSettings);
				}
				
				settingsFrame.dispose();
			}
		};
		
		ClientSettings clientSettings = client.getClientSettings();
		String menuOpenPosition = clientSettings.getString("menu.open.position");
		String programOpenPosition = clientSettings.getString("program.open.position");
		
		// Missing or unknown values are shown as the defaults: menu docked left, programs docked.
		if ("right".equals(menuOpenPosition)) {
			settingsPanel.getMenuDockRight().setSelected(true);
		}
		else if ("float".equals(menuOpenPosition)) {
			settingsPanel.getMenuFloat().setSelected(true);
		}
		else {
			settingsPanel.getMenuDockLeft().setSelected(true);
		}
		
		if ("float".equals(programOpenPosition)) {
			settingsPanel.getProgramFloat().setSelected(true);
		}
		else {
			settingsPanel.getProgramDock().setSelected(true);
		}
		
		buttonPanel.getButton1().setVisible(true);
		buttonPanel.getButton1().setText("Ok");
		buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok-apply.png"));
		buttonPanel.getButton1().addActionListener(l);
		buttonPanel.getButton2().setVisible(true);
		buttonPanel.getButton2().setText("Abbrechen");
		buttonPanel.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-cancel.png"));
		buttonPanel.getButton2().addActionListener(l);
		
		settingsFrame.setTitle("Einstellungen");
		settingsFrame.setHeaderTitle("Einstellungen");
		settingsFrame.setIconImage(IconUtils.loadImage("/icons/16x16/categories/preferences-system.png"));
		settingsFrame.setMainComponent(settingsPanel);
		settingsFrame.setButtonPanel(buttonPanel);
		settingsFrame.pack();
		settingsFrame.setLocationRelativeTo(null);
		settingsFrame.setVisible(true);
	}


	private void startServerSettings() {

		// Zunächst einen Superadmin suchen
		LoginSession loginSession = null;
		// Takes the first running session of either kind whose user is superadmin; with none, the
		// menu item does nothing.
		for (DMSSession dmsSession : getRunningSessions()) {
			if (dmsSession.getLoginSession().getUser().getUserRights() == UserRights.superadmin) {
				loginSession = dmsSession.getLoginSession();
				break;
			}
		}
		
		// Session gefunden?
		if (loginSession != null) {
			try {
				// Any exception from the settings pane is shown in the generic error dialog.
				SettingsPane.editSettings(client, loginSession);
			} catch (Exception e) {
				ExceptionHandler.showUnexpectedErrordialog(null, e);
			}
		}
	}

	private void selectedMainDMSSessionSwitched(MainDMSSession newActiveSession) {
		
		// Null or the current session returns at once, so repeated calls from both change
		// listeners and from addMainSessionToUI do nothing.
		if (newActiveSession == null || activeSession == newActiveSession) { return; }

		activeSession = newActiveSession;
		logger.trace("Selektierte Session änderte sich auf: " + activeSession.getSessionID());
		
		// The forms item follows the newly active session.
		if (activeSession.isLeerFormularAvailable()) {
			formulare.setEnabled(true);
			formulare.setToolTipText(null);
		}
		else {
			formulare.setEnabled(false);
			formulare.setToolTipText("Keine Formulare in der aktuellen Firma definiert");
		}
	}

	private void requestLogoutCurrent() {
		
		// With tabs, the session whose menu panel is selected is asked to close.
		if (tabbedPane != null) {
			MainDMSSession searchedSession = null;
			synchronized (this) {
				for (MainDMSSession session : mainDMSSessions.values()) {
					if (session.getMenuPanel() == tabbedPane.getSelectedComponent()) {
						searchedSession = session;
						break;
					}
				}
			}
			searchedSession.requestClose();
		}
		else {				
			// Single session: a lifecycle reference is held while closing so the client keeps
			// running until a new application start is under way. It is released in the thread's
			// finally, or at once when the session refuses.
			client.getLifecycleService().incrementLifecycleReference();
			
			// requestClose returning false means the session declined, and then nothing restarts.
			if (mainDMSSessions.values().iterator().next().requestClose()) {
				// The new start runs in its own thread, so the menu or key handler that called
				// this returns at once.
				new Thread() {
					public void run() {
						try {
							dmsEnvironment.startApplication();
						} catch (DMSException e) {
							logger.error("Fehler beim Starten einer weiteren Applikation", e);
						}
						finally {
							client.getLifecycleService().decrementLifecycleReference();
						}
					}
				}.start();
			}
			else {
				client.getLifecycleService().decrementLifecycleReference();
			}
		}
	}

	private void requestLogoutAll() {
		
		// Closes main sessions in copy order, and the first refusal stops the loop. Only closing
		// the last one restarts the application, with the same lifecycle-reference pattern as
		// requestLogoutCurrent. Legacy sessions are not closed here.
		ArrayList<MainDMSSession> copyOfRunningSessions = null;
		synchronized (this) {
			copyOfRunningSessions = new ArrayList<MainDMSSession>(mainDMSSessions.values());
		}
			
		for (int i=0; i<copyOfRunningSessions.size(); i++) {
			
			// Example with three sessions: indices 0 and 1 are closed plainly, and index 2 takes
			// the reference, closes and starts a new application.
			if (i == copyOfRunningSessions.size() - 1) {
				// Nach dem Schließen der letzten Session wird die Anwendung erneut gestartet
				client.getLifecycleService().incrementLifecycleReference();
				
				if (copyOfRunningSessions.get(i).requestClose()) {
					new Thread() {
						public void run() {
							try {
								dmsEnvironment.startApplication();
							} catch (DMSException e) {
								logger.error("Fehler beim Starten einer weiteren Applikation", e);
							}
							finally {
								client.getLifecycleService().decrementLifecycleReference();
							}
						}
					}.start();
				}
				else {
					client.getLifecycleService().decrementLifecycleReference();
				}
			}
			else {
				if (!copyOfRunningSessions.get(i).requestClose()) {
					return;
				}
			}
		}
	}
	
	private void requestCloseMainFrame() {
		
		// Asks every main session to close and stops at the first refusal; sessions closed before
		// it stay closed. No restart follows.
		Collection<MainDMSSession> copyOfRunningSessions = null;
		synchronized (this) {
			copyOfRunningSessions = new ArrayList<MainDMSSession>(mainDMSSessions.values());
		}
			
		for (MainDMSSession session : copyOfRunningSessions) {
			if (!session.requestClose()) {
				return;
			}
		}
	}
	

	private JMenu buildHilfeMenu() {
		
		// Builds the help menu. As a side effect it creates the filetransfer, fileexplorer and
		// testprogramme fields, hidden until userLoggedIn shows them.
		JMenu hilfe = new JMenu("Hilfe");
		JMenuItem fernwartung = new JMenuItem("Fernwartung");
		fernwartung.setIcon(IconUtils.loadIcon("/icons/WebEmail/16x16/visitor_man-internet.png"));
		JMenuItem showConnectedUsers = new JMenuItem("Angemeldete Benutzer anzeigen");
		showConnectedUsers.setIcon(IconUtils.loadIcon("/icons/UserManagement/16x16/user_symbol_blue-logs.png"));
		JMenuItem showOpenedFiles = new JMenuItem("Anzeige geöffneter Dateien");
		showOpenedFiles.setIcon(IconUtils.loadIcon("/icons/Basic/16x16/folder_open.png"));
		JMenuItem changelogs = new JMenuItem("Letzte Änderungen anzeigen");
		changelogs.setIcon(IconUtils.loadIcon("/icons/Development/16x16/results.png"));
		JMenuItem module = new JMenuItem("Modulfreigaben");
		module.setIcon(IconUtils.loadIcon("/icons/Development/16x16/module.png"));
		filetransfer = new JMenuItem("Daten zu Muster-Software senden");
		filetransfer.setIcon(IconUtils.loadIcon("/icons/Basic/16x16/cloud.png"));
		filetransfer.setVisible(false);
		fileexplorer = new JMenuItem("Dateiexplorer");
		fileexplorer.setIcon(IconUtils.loadIcon("/icons/Multimedia/16x16/media_file-find.png"));
		fileexplorer.setVisible(false);
		testprogramme = new JMenuItem("Testprogramme");
		testprogramme.setIcon(IconUtils.loadIcon("/icons/Development/16x16/test.png"));
		testprogramme.setVisible(false);
		
		showConnectedUsers.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Uses the login session of the first session from getRunningSessions, where
					// legacy sessions come before main ones.
					ConnectedUserInfosPane.showConnectedUsers(client, getRunningSessions().iterator().next().getLoginSession(), mainSessionFrame);
				} catch (ServiceException e1) {
					ExceptionHandler.showUnexpectedErrordialog(null, e1);
				} catch (GenericException e1) {
					ExceptionHandler.showUnexpectedErrordialog(null, e1);
				}
			}
		});
		
		showOpenedFiles.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					OpenedFilesInfosPane.showConnectedUsers(client);
				} catch (ServiceException e1) {
					ExceptionHandler.showUnexpectedErrordialog(null, e1);
				} catch (GenericException e1) {
					ExceptionHandler.showUnexpectedErrordialog(null, e1);
				}
			}
		});
		
		fernwartung.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Opens a fixed executable in the DMS base path with the desktop's default
				// handler. When the file is absent, the error is logged and a message is shown
				// instead.
				File fernwartung = new File(dmsEnvironment.getBasePath(), "TeamViewerQS_de-idc2dhprbx.exe");
				
				if (fernwartung.exists()) {
					try {
						Desktop.getDesktop().open(fernwartung);
					} catch (IOException e1) {
						logger.error("Fehler beim Starten der Fernwartung", e1);
						ExceptionHandler.showUnexpectedErrordialog(mainSessionFrame, e1, null, "Fehler beim Starten der Fernwartung");
					}
				}
				else {
					logger.error("Fehler beim Starten der Fernwartung: Die Datei '" + fernwartung.getAbsolutePath() + "' wurde nicht gefunden");
					UIUtils.showMessageDialog(mainSessionFrame, "Der TeamViewer QuickSupport wurde nicht gefunden!", "Fehler", 1);
				}
			}
		});
		
		changelogs.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The change log file is read from the DMS base path, and a JAXBException is shown
				// as an error dialog.
				File changelog = new File(client.getDMSEnvironment().getBasePath(), "changelog.dat"); 
				
				try {
					client.displayChangelogs(changelog);
				} catch (JAXBException e1) {
					logger.error("Fehler beim Starten der Changelogs", e1);
					ExceptionHandler.showUnexpectedErrordialog(mainSessionFrame, e1, null, "Fehler beim Öffnen der Changelogs");
				}
			}
		});
		
		filetransfer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				FileTransferPane.ShowFileTransferPane(client);
			}
		});
		fileexplorer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					FileExplorerPane.showFilesExplorerPane(client);
				} catch (FileExplorerException e1) {
					ExceptionHandler.showUnexpectedErrordialog(mainSessionFrame, e1, null, "Fehler beim Öffnen des Dialog");
				}
			}
		});
		
		module.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Acts on whichever main session is active at click time.
				activeSession.requestStartModulfreigaben();
			}
		});
		
		testprogramme.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Starts the tests for the active session, like the automatic start in
				// userLoggedIn.
				LocalTests localTests = new LocalTests(client, activeSession);
				localTests.startTests();
			}
		});
		
		hilfe.add(fernwartung);
		hilfe.add(showConnectedUsers);
		hilfe.add(showOpenedFiles);
		hilfe.add(changelogs);
		hilfe.add(module);
		// The admin separator and items follow the general entries and stay hidden until an
		// internal admin logs in.
		hilfe.add(adminSeparator);
		hilfe.add(filetransfer);
		hilfe.add(fileexplorer);
		hilfe.add(testprogramme);
		
		// Help entries come from the "beschreibungen" directory under the base path. Without it
		// the menu keeps only the fixed items and a warning is logged.
		File beschreibungen = new File(dmsEnvironment.getBasePath(), "beschreibungen");
		if (beschreibungen.exists()) {
			hilfe.addSeparator();
			buildBeschreibungenRecursive(beschreibungen, hilfe);
		}
		else {
			logger.warn("Das Verzeichnis '" + beschreibungen.getAbsolutePath() + "' wurde nicht gefunden. Der Hilfebaum kann nicht aufgebaut werden");
		}
		
		return hilfe;
	}


	/**
	 * Mirrors a directory tree into menus. Each subdirectory becomes a submenu and each file an
	 * item that opens it.
	 */
	private void buildBeschreibungenRecursive(File file, JMenu menu) {

		if (file.isDirectory()) {
			// Entries appear in listFiles order, which File does not guarantee to be sorted.
			for (File listFile : file.listFiles()) {
				
				if (listFile.isDirectory()) {
					
					JMenu submenu = new JMenu(listFile.getName());
					buildBeschreibungenRecursive(listFile, submenu);
					// Subdirectories that end up with no entries, for example ones holding only
					// .db files, add no submenu.
					if (submenu.getMenuComponentCount() > 0) {
						submenu.setIcon(IconUtils.loadIcon("/icons/16x16/mimetypes/inode-directory.png"));
						menu.add(submenu);
					}
				}
				else {
					// Files are handled by the recursive call's file branch and are added to the
					// current menu.
					buildBeschreibungenRecursive(listFile, menu);
				}
			}
		}
		else {
			// Example: 'Kasse.pdf' becomes item 'Kasse' with the icon for its type, 'index.db' is
			// skipped, and 'liesmich' without an extension gets an item without an icon.
			Matcher m = FilenamePattern.matcher(file.getName());
			if (m.matches()) {
				String name = m.group(1);
				String suffix = m.group(3);
				
				// .db-Dateien werden nicht ins Menü aufgenommen
				if (suffix != null && suffix.equalsIgnoreCase("db")) {
					// The extension is compared ignoring case, so '.DB' files are skipped too.
					return;
				}
				
				JMenuItem item = new JMenuItem(name);
				
				if (suffix != null) {
					try {
						// A failed icon lookup is logged, and the item stays without an icon.
						item.setIcon(UIUtils.getMimetypeIconForFile(file));
					} catch (IOException e) {
						logger.error("Mimetype für Datei " + file.getAbsolutePath() + " konnte nicht ermittelt werden", e);
					}
				}
				
				item.addActionListener(new BeschreibungenActionListener(file));
				menu.add(item);
			}
			else {
				logger.warn("Die Datei '" + file.getAbsolutePath() + "' entsprach nicht den Dateinamenskonventionen und wird ignoriert");
			}
		}
	}


	/**
	 * Opens its captured file with the desktop's default application; failures are logged and
	 * shown against the main frame.
	 */
	class BeschreibungenActionListener implements ActionListener {

		private File file;
		
		public BeschreibungenActionListener(File file) {
			this.file = file;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			logger.debug("Öffnen von " + file.getAbsolutePath());
			try {
				// Called on the event thread when the menu item is chosen; the file is not checked
				// for existence first, so a vanished file ends up in the IOException branch.
				Desktop.getDesktop().open(file);
			} catch (IOException e1) {
				logger.error("Fehler beim Starten der Beschreibung '" + file.getAbsolutePath() + "'", e1);
				ExceptionHandler.showUnexpectedErrordialog(mainSessionFrame, e1, null, "Fehler beim Starten der Beschreibung");
			}
		}
	}
}
