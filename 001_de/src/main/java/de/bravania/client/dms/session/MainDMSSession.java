/*
 * Runs the client's main menu session. It builds a column of program buttons and a matching
 * submenu in the shared tray popup, and it starts external DMS programs from them. Each button and
 * tray entry carries a program UID as its action command. A click turns that UID into a
 * DMSApplication, then raises the session already kept in singleDMSProgramMap or starts a new
 * process, tells the server, and shows the active icon until the stop listener restores the
 * default one. Server connection events disable and later re-enable the buttons. Native Windows
 * calls place each program window beside the main frame or at its saved spot, and save that spot
 * when the window closes. start must run first, because initUI creates the panel and buttons that
 * every other method reads.
 */
package de.bravania.client.dms.session;

import com.sun.jna.platform.win32.WinDef;

import de.pridanex.api.comm.endpoint.RemoteException;
import de.renvofen.jna.RECT;
import de.renvofen.jna.User32;
import de.bravania.client.Client;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.dms.AbstractApplication;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.server.LoginResults;
import de.bravania.client.server.ServerConnectionListener;
import de.bravania.client.tools.screenshot.ScreenshotPane;
import de.bravania.client.tools.support.SupportPane;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.share.ExceptionHandler;
import de.bravania.share.Utils;
import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.dto.LoginInfosDto;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

/**
 * Programm: Hauptmenü (kfz3000+ Client)<br>
 * <br>
 * Mögliche Aufträge an andere Programmteile:<br>
 * <ul>
 * 	<li>DMSApplication.LoginMeldung</li>
 * 	<li>DMSApplication.FormulareLeer (Leere Formulare: Blankoformulare)</li>
 * </ul>
 */
public class MainDMSSession extends AbstractDMSSession implements ServerConnectionListener {
	private static Logger logger = Logger.getLogger(MainDMSSession.class);

	/**
	 * Created in initUI and null until start runs. It serves as the parent for every error and
	 * message dialog of this session.
	 */
	private JPanel menuPanel;

	/**
	 * Taken from the login results. It supplies the module states that decide which buttons and
	 * tray items are enabled, and the state of the blank forms.
	 */
	private LoginInfosDto loginInfos;
	/**
	 * The submenu inserted into the tray popup. Its action command "PF" plus the company code is
	 * what later sessions search for to find their own insertion point, and requestClose removes
	 * it again.
	 */
	private Menu trayIconProgramme;

	/**
	 * The company of the logged-in user, read once in the constructor and only handed out by
	 * getCompany.
	 */
	private CompanyDto company;

	// Listener, welcher wartet, dass ein vom Hauptprogramm gestartetes Programm seine Ausführung abschließt, und
	// dann das Icon des entsprechenden Buttons zurücksetzt
	private ApplicationSessionListener processTerminatesListener;

	// Buttons
	private JButton buttonStammdaten;
	private JButton buttonLagerabwicklung;
	private JButton buttonWerkstatt;
	private JButton buttonTerminbuch;
	private JButton buttonAuswertungen;
	private JButton buttonZahlungsverkehr;
	private JButton buttonSchnittstellen;
	private JButton buttonGarantie;
	private JButton buttonZeiterfassung;
	private JButton buttonKundenkontakt;
	private JButton buttonNGW;
	private JButton buttonShopKasse;
	private JButton buttonMietwagen;
	private JButton buttonSupport;
	private JButton buttonBildschirmdruck;
	private JButton buttonAdministrator;

	// Menuitems im Traymenü
	private MenuItem trayMenuStammdaten;
	private MenuItem trayMenuLagerabwicklung;
	private MenuItem trayMenuWerkstatt;
	private MenuItem trayMenuTerminbuch;
	private MenuItem trayMenuAuswertungen;
	private MenuItem trayMenuZahlungsverkehr;
	private MenuItem trayMenuSchnittstellen;
	private MenuItem trayMenuGarantie;
	private MenuItem trayMenuZeiterfassung;
	private MenuItem trayMenuKundenkontakt;
	private MenuItem trayMenuNGW;
	private MenuItem trayMenuShopKasse;
	private MenuItem trayMenuMietwagen;
	private MenuItem trayMenuSupport;
	private MenuItem trayMenuAdministrator;

	/**
	 * Holds the buttons that the last pause disabled, so that resume re-enables only those. It
	 * stays null until pauseSession has run for the first time.
	 */
	private Set<JButton> lastConnectedActivatedButtons = null;
	/**
	 * Set only when pauseSession hid the program windows, so resumeSession shows them again only
	 * in that case.
	 */
	private boolean windowsHidden = false;

	/**
	 * Reads login infos and the user's company from the login results. It routes stop
	 * notifications of started programs to _applicationStopped and registers for server connection
	 * events, a registration undone only in requestClose.
	 */
	public MainDMSSession(Client client, DMSEnvironment dmsEnvironment, LoginResults loginResults) {
		super(client, dmsEnvironment, loginResults.getLoginSession(), loginResults.getDmsSessionId());
		loginInfos = loginResults.getLoginInfos();

		// The cast requires the logged-in user to be a KFZUser; any other user type makes the
		// constructor throw a ClassCastException.
		company = ((KFZUser) loginSession.getUser()).getFirma();

		processTerminatesListener = new ApplicationSessionListener() {
			@Override
			public void applicationStopped(ApplicationSession applicationSession, Date start, int stopReason, int exitCode, Process process, IOException e) {
				MainDMSSession.this._applicationStopped(applicationSession, start, stopReason, exitCode, process, e);
			}
		};

		client.getServerEngine().addServerConnectionListener(this);
		this.setDmsSessionID(loginInfos.getDmsSessionId());
		this.setAutoShutdown(false);
	}

	/**
	 * initUI must come first, because the error dialog below and every later handler use menuPanel
	 * and the buttons it builds. The login message program is started only when the system is not
	 * Linux. Any failure to start it is shown in a dialog, and the menu stays usable.
	 */
	public void start() {
		this.initUI();

		try {
			if (Utils.isLinuxOS() == false) {
				this.startDMSProcess(DMSApplication.LoginMeldung);
			}
		}
		catch (Exception e) {
			ExceptionHandler.showUnexpectedErrordialog(this.menuPanel, e);
		}
	}

	@Override
	public void inheritShutdown() {

	}

	@Override
	public AbstractApplication getProgram() {
		return DMSApplication.Hauptmenü;
	}

	/**
	 * A restored connection re-enables exactly the buttons that the last pause disabled.
	 */
	@Override
	public void serverConnected(String remoteHost) {
		this.resumeSession();
	}

	/**
	 * Passing false disables the buttons but keeps the program windows visible while the server is
	 * unreachable.
	 */
	@Override
	public void serverDisconnected(String remoteHost) {
		this.pauseSession(false);
	}

	/**
	 * Called once a started program reports its native window. The method stores the handle in the
	 * program's session and then moves the window. A program without a running session only
	 * produces a warning and is not touched.
	 */
	@Override
	public void setWindowHandleForApplication(DMSApplication application, WinDef.HWND windowHandle) {
		ApplicationSession pet = this.getProcessForApplication(application);
		if (pet == null) {
			logger.warn("Kann Handle nicht setzen. Programm " + application + " läuft nicht");
		}
		else {
			// Window handle der Anwendung speichern
			pet.setWindowHandle(windowHandle);

			// Dem Fenster eine vernünftige Position zuweisen (neben dem Hauptfenster oder letzte Fensterposition)
			Frame frame = JOptionPane.getFrameForComponent(this.menuPanel);
			User32 user32 = User32.INSTANCE;
			// SWP_ASYNCWINDOWPOS | SWP_NOSIZE
			long uFlags = 16385L;

			// The current window rectangle supplies the width and height that the placement checks
			// need. If that call fails, the window stays where it opened.
			RECT rect = new RECT();
			WinDef.BOOL result = user32.GetWindowRect(pet.getWindowHandle(), rect);
			if (result.booleanValue() == false)
				logger.warn("Das beziehen der Fensterposition schlug fehl. Das Positionieren ist nicht möglich");
			else {
				Dimension windowSize = new Dimension(rect.right.intValue() - rect.left.intValue(), rect.bottom.intValue() - rect.top.intValue());
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

				Point point = null;
				// The client setting chooses between "docked" placement beside the main frame and
				// the last saved position; any other value, including no value, uses the saved
				// position.
				String pos = client.getClientSettings().getString("program.open.position");
				if ("docked".equals(pos)) {
					// Example of docked placement on a 1024 pixel wide screen with a 700 pixel
					// wide window. With the frame at x=800, the right side overflows, and
					// 800-700=100 leaves room on the left, so x becomes 100. With the frame at
					// x=100 and width 300, x is 400; the left check fails and 1024-400=624 is at
					// least 100, so the window stays at 400 and reaches past the right edge.
					point = new Point(frame.getLocation().x + frame.getWidth(), frame.getLocation().y);

					// Rechten Bildschirmrand prüfen
					if (point.x + windowSize.width > screenSize.width) {
						// Prüfen ob links mehr Platz ist
						if (frame.getLocation().x - windowSize.width < 0) {
							// Immer noch nicht genug: bei weniger als 100 Pixel Restbreite links oben positionieren
							if (screenSize.width - point.x < 100) {
								// Reached only when neither side fits and fewer than 100 pixels
								// remain right of the frame. For example, a frame ending at x=1000
								// on a 1024 wide screen leaves 24 pixels, so the window goes to
								// the top left corner.
								point = new Point(0, 0);
							}
						}
						else {
							// There is room on the left, so the window's right edge meets the
							// frame's left edge while keeping the frame's y.
							point.x = frame.getLocation().x - windowSize.width;
						}
					}
				}
				else {
					// The key holds the program UID, so uid 8 reads "program[8].last-position",
					// which windowClosingForApplication writes. With no saved value the point is
					// (0,0). The clamping below keeps the window fully on the primary screen size.
					// For example, a saved x of -20 becomes 0, and x=900 for a 300 wide window on
					// a 1024 wide screen becomes 724.
					point = client.getUserProperties().getPoint("program[{uid}].last-position".replace("{uid}", "" + application.getUid()), new Point(0, 0));

					// Position auf den Bildschirm begrenzen
					if (point.x < 0)
						point.x = 0;
					else if (point.x + windowSize.width > screenSize.width)
						point.x = screenSize.width - windowSize.width;

					if (point.y < 0)
						point.y = 0;
					else if (point.y + windowSize.height > screenSize.height)
						point.y = screenSize.height - windowSize.height;
				}

				// Jetzt positionieren
				result = user32.SetWindowPos(windowHandle, null, point.x, point.y, 0, 0, new WinDef.UINT(uFlags));
				// A failed move is only logged; the window keeps its current place.
				if (result.booleanValue() == false)
					logger.warn("Das verschieben des Fensters schlug fehl");
			}
		}
	}

	/**
	 * Saves the window's top-left corner under the per-UID key that the non-docked branch of
	 * setWindowHandleForApplication reads. Nothing is saved when the program has no session or the
	 * rectangle call fails.
	 */
	@Override
	public void windowClosingForApplication(DMSApplication application) {
		ApplicationSession pet = this.getProcessForApplication(application);

		// Die letzte Fensterposition merken
		if (pet != null) {
			User32 user32 = User32.INSTANCE;

			RECT rect = new RECT();
			WinDef.BOOL result = user32.GetWindowRect(pet.getWindowHandle(), rect);
			if (result.booleanValue()) {
				Point point = new Point(rect.left.intValue(), rect.top.intValue());
				client.getUserProperties().setPoint("program[{uid}].last-position".replace("{uid}", "" + application.getUid()), point);
			}
			else
				logger.warn("Das beziehen der letzten Fensterposition schlug fehl");
		}
	}

	/**
	 * The button changes run later on the Swing event thread. The optional hiding of program
	 * windows runs right away on the caller's thread.
	 */
	public void pauseSession(boolean hideFrames) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// A new set is created on each pause, so only buttons enabled at this moment are
				// recorded. Buttons already disabled by their module state are never added, so
				// resume leaves them off.
				MainDMSSession.this.lastConnectedActivatedButtons = new HashSet<JButton>();

				// The same check, record and disable step repeats for every program button except
				// Support and Bildschirmdruck, which keep their state.
				if (MainDMSSession.this.buttonStammdaten.isEnabled()) {
					MainDMSSession.this.lastConnectedActivatedButtons.add(MainDMSSession.this.buttonStammdaten);
					MainDMSSession.this.buttonStammdaten.setEnabled(false);
				}
				if (MainDMSSession.this.buttonLagerabwicklung.isEnabled()) {
					MainDMSSession.this.lastConnectedActivatedButtons.add(MainDMSSession.this.buttonLagerabwicklung);
					MainDMSSession.this.buttonLagerabwicklung.setEnabled(false);
				}
				if (MainDMSSession.this.buttonWerkstatt.isEnabled()) {
					MainDMSSession.this.lastConnectedActivatedButtons.add(MainDMSSession.this.buttonWerkstatt);
					MainDMSSession.this.buttonWerkstatt.setEnabled(false);
				}
				if (MainDMSSession.this.buttonTerminbuch.isEnabled()) {
					MainDMSSession.this.lastConnectedActivatedButtons.add(MainDMSSession.this.buttonTerminbuch);
					MainDMSSession.this.buttonTerminbuch.setEnabled(false);
				}
				if (MainDMSSession.this.buttonAuswertungen.isEnabled()) {
					MainDMSSession.this.lastConnectedActivatedButtons.add(MainDMSSession.this.buttonAuswertungen);
					MainDMSSession.this.buttonAuswertungen.setEnabled(false);
				}
				if (MainDMSSession.this.buttonZahlungsverkehr.isEnabled()) {
					MainDMSSession.this.lastConnectedActivatedButtons.add(MainDMSSession.this.buttonZahlungsverkehr);
					MainDMSSession.this.buttonZahlungsverkehr.setEnabled(false);
				}
				if (MainDMSSession.this.buttonSchnittstellen.isEnabled()) {
					MainDMSSession.this.lastConnectedActivatedButtons.add(MainDMSSession.this.buttonSchnittstellen);
					MainDMSSession.this.buttonSchnittstellen.setEnabled(false);
				}
				if (MainDMSSession.this.buttonGarantie.isEnabled()) {
					MainDMSSession.this.lastConnectedActivatedButtons.add(MainDMSSession.this.buttonGarantie);
					MainDMSSession.this.buttonGarantie.setEnabled(false);
				}
				if (MainDMSSession.this.buttonZeiterfassung.isEnabled()) {
					MainDMSSession.this.lastConnectedActivatedButtons.add(MainDMSSession.this.buttonZeiterfassung);
					MainDMSSession.this.buttonZeiterfassung.setEnabled(false);
				}
				if (MainDMSSession.this.buttonKundenkontakt.isEnabled()) {
					MainDMSSession.this.lastConnectedActivatedButtons.add(MainDMSSession.this.buttonKundenkontakt);
					MainDMSSession.this.buttonKundenkontakt.setEnabled(false);
				}
				if (MainDMSSession.this.buttonNGW.isEnabled()) {
					MainDMSSession.this.lastConnectedActivatedButtons.add(MainDMSSession.this.buttonNGW);
					MainDMSSession.this.buttonNGW.setEnabled(false);
				}
				if (MainDMSSession.this.buttonShopKasse.isEnabled()) {
					MainDMSSession.this.lastConnectedActivatedButtons.add(MainDMSSession.this.buttonShopKasse);
					MainDMSSession.this.buttonShopKasse.setEnabled(false);
				}
				if (MainDMSSession.this.buttonMietwagen.isEnabled()) {
					MainDMSSession.this.lastConnectedActivatedButtons.add(MainDMSSession.this.buttonMietwagen);
					MainDMSSession.this.buttonMietwagen.setEnabled(false);
				}
				if (MainDMSSession.this.buttonAdministrator.isEnabled()) {
					MainDMSSession.this.lastConnectedActivatedButtons.add(MainDMSSession.this.buttonAdministrator);
					MainDMSSession.this.buttonAdministrator.setEnabled(false);
				}
			}
		});

		// Hides every running program window and records that, so that resumeSession shows them
		// again.
		if (hideFrames) {
			for (ApplicationSession applicationSession : this.runningProcesses) {
				applicationSession.setVisible(false);
			}

			this.windowsHidden = true;
		}
	}

	/**
	 * Like pauseSession, the button work is queued on the Swing event thread while the windows are
	 * shown again at once.
	 */
	public void resumeSession() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Only buttons recorded by the last pause are enabled again. The set is then
				// cleared, so a second resume without a pause changes nothing.
				for (JButton lastConnectedActivatedButton : MainDMSSession.this.lastConnectedActivatedButtons) {
					lastConnectedActivatedButton.setEnabled(true);
				}

				MainDMSSession.this.lastConnectedActivatedButtons.clear();
			}
		});

		if (this.windowsHidden) {
			for (ApplicationSession applicationSession : this.runningProcesses) {
				applicationSession.setVisible(true);
			}

			this.windowsHidden = false;
		}
	}

	public JPanel getMenuPanel() {
		return this.menuPanel;
	}

	/**
	 * True only when the login infos report the blank forms as Available.
	 */
	public boolean isLeerFormularAvailable() {
		return this.loginInfos.getFormulareState() == LoginInfosDto.FormulareState.Available;
	}

	/**
	 * Does nothing when blank forms are not available. Otherwise it follows the same
	 * raise-or-start path as a menu button, but no button icon is changed.
	 */
	public void requestStartLeereFormulare() {
		if (this.isLeerFormularAvailable()) {
			DMSApplication program = DMSApplication.FormulareLeer;
			try {
				ApplicationSession pet = this.singleDMSProgramMap.get(program);
				// An existing session means the program already runs, so its window is raised
				// instead of starting a second process.
				if (pet != null) {
					// Programm / Fenster existiert schon, also nach vorne bringen
					pet.bringToFront();
				}
				else {
					// Programm / Fenster wurde noch nicht gestartet
					pet = this.startDMSProcess(program);
					// The listener lets _applicationStopped clean up once the process ends.
					pet.addApplicationSessionListener(this.processTerminatesListener);

					// Dem Server mitteilen, das ein neues Programm gestartet wurde
					try {
						// Failure to report the start to the server is only logged. The process
						// keeps running without a server application session ID.
						int applicationSessionId = client.getServerEngine().callApplicationStart(this.loginSession, program.getUid());
						pet.setApplicationSessionId(applicationSessionId);
					}
					catch (RemoteException e1) {
						logger.warn("Der Server meldete einen Fehler als wir den Start der neuen Anwendung mitteilen wollten", e1);
					}
				}
			}
			catch (IOException e) {
				ExceptionHandler.showUnexpectedErrordialog(this.menuPanel, e, null, "Fehler beim Starten von " + program);
			}
			catch (DMSSessionException e) {
				ExceptionHandler.showUnexpectedErrordialog(this.menuPanel, e, null, "Fehler beim Starten von " + program);
			}
		}
	}

	/**
	 * Starts the module release program, or raises it if it already runs, and reports a new start
	 * to the server. It has no button or tray entry in this menu.
	 */
	public void requestStartModulfreigaben() {
		DMSApplication program = DMSApplication.Modulfreigaben;

		try {
			ApplicationSession pet = this.singleDMSProgramMap.get(program);
			if (pet != null) {
				// Programm / Fenster existiert schon, also nach vorne bringen
				pet.bringToFront();
			}
			else {
				// Programm / Fenster wurde noch nicht gestartet
				pet = this.startDMSProcess(program);
				pet.addApplicationSessionListener(this.processTerminatesListener);

				// Dem Server mitteilen, das ein neues Programm gestartet wurde
				try {
					int applicationSessionId = client.getServerEngine().callApplicationStart(this.loginSession, program.getUid());
					pet.setApplicationSessionId(applicationSessionId);
				}
				catch (RemoteException e1) {
					logger.warn("Der Server meldete einen Fehler als wir den Start der neuen Anwendung mitteilen wollten", e1);
				}
			}
		}
		catch (IOException e) {
			ExceptionHandler.showUnexpectedErrordialog(this.menuPanel, e, null, "Fehler beim Starten von " + program);
		}
		catch (DMSSessionException e) {
			ExceptionHandler.showUnexpectedErrordialog(this.menuPanel, e, null, "Fehler beim Starten von " + program);
		}
	}

	public CompanyDto getCompany() {
		return this.company;
	}

	/**
	 * Reverses the UID-to-button mapping made in initUI and resets that button to its default
	 * icon. For example, uid 14 selects buttonNGW and loads "default_14.png". A UID without a case
	 * leaves the button null, so no icon changes. The listener is removed in every case, which
	 * ends stop notifications for this session.
	 */
	private void _applicationStopped(ApplicationSession applicationSession, Date start, int stopReason, int exitCode, Process process, IOException e) {
		int uid = applicationSession.getApplication().getUid();
		JButton button = null;
		switch (uid) {
		case 4:
			button = this.buttonAdministrator;
			break;
		case 6:
			button = this.buttonStammdaten;
			break;
		case 7:
			button = this.buttonLagerabwicklung;
			break;
		case 8:
			button = this.buttonWerkstatt;
			break;
		case 9:
			button = this.buttonAuswertungen;
			break;
		case 10:
			button = this.buttonSchnittstellen;
			break;
		case 11:
			button = this.buttonGarantie;
			break;
		case 12:
			button = this.buttonZeiterfassung;
			break;
		case 13:
			button = this.buttonKundenkontakt;
			break;
		case 14:
			button = this.buttonNGW;
			break;
		case 15:
			button = this.buttonShopKasse;
			break;
		case 16:
			button = this.buttonMietwagen;
			break;
		case 17:
			button = this.buttonZahlungsverkehr;
			break;
		case 18:
			button = this.buttonTerminbuch;
			break;
		case 22:
			button = this.buttonSupport;
			break;
		}

		if (button != null)
			button.setIcon(IconUtils.loadIcon(String.format("/icons/various/mainmenu/default_%1$02d.png", uid)));

		applicationSession.removeApplicationSessionListener(this.processTerminatesListener);
	}

	/**
	 * Builds the button column and then the tray submenu, and inserts that submenu into the tray
	 * popup that all sessions share. It must run once per session, because each call inserts
	 * another submenu.
	 */
	private void initUI() {
		ActionListener listener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				MainDMSSession.this.applicationButtonClicked(e);
			}
		};

		this.menuPanel = new JPanel();
		// Zero rows with one column gives a single column that grows with each button, with a 1
		// pixel gap between buttons.
		GridLayout layout = new GridLayout(0, 1);
		layout.setVgap(1);
		this.menuPanel.setLayout(layout);

		this.buttonStammdaten = this.createButton(6, "Stammdaten", "stammdaten.png", listener);
		this.buttonLagerabwicklung = this.createButton(7, "Lagerabwicklung", "lager.png", listener);
		this.buttonWerkstatt = this.createButton(8, "Werkstatt", "werkstatt.png", listener);
		this.buttonTerminbuch = this.createButton(18, "Terminbuch", "terminbuch.png", listener);
		this.buttonAuswertungen = this.createButton(9, "Auswertungen", "auswertung.png", listener);
		this.buttonZahlungsverkehr = this.createButton(17, "Zahlungsverkehr", "zahlungsverkehr.png", listener);
		this.buttonSchnittstellen = this.createButton(10, "Schnittstellen", "schnittstellen.png", listener);
		this.buttonGarantie = this.createButton(11, "Garantie", "garantie.png", listener);
		this.buttonZeiterfassung = this.createButton(12, "Zeiterfassung", "zeiterfassung.png", listener);
		this.buttonKundenkontakt = this.createButton(13, "Kundenkontakt", "kundenkontakt.png", listener);
		this.buttonNGW = this.createButton(14, "Abwicklung NGW", "abwicklung_ngw.png", listener);
		this.buttonShopKasse = this.createButton(15, "Shop / Kasse", "shop_kasse.png", listener);
		this.buttonMietwagen = this.createButton(16, "Mietwagen", "mietwagen.png", listener);
		this.buttonSupport = this.createButton(22, "Support", "support.png", listener);
		this.buttonBildschirmdruck = this.createButton(23, "Bildschirmdruck", "bildschirmausdruck.png", listener);
		this.buttonAdministrator = this.createButton(4, "Administrator", "administrator.png", listener);

		this.menuPanel.add(this.buttonStammdaten);
		this.menuPanel.add(this.buttonLagerabwicklung);
		this.menuPanel.add(this.buttonWerkstatt);
		this.menuPanel.add(this.buttonTerminbuch);
		this.menuPanel.add(this.buttonAuswertungen);
		this.menuPanel.add(this.buttonZahlungsverkehr);
		this.menuPanel.add(this.buttonSchnittstellen);
		this.menuPanel.add(this.buttonGarantie);
		this.menuPanel.add(this.buttonZeiterfassung);
		this.menuPanel.add(this.buttonKundenkontakt);
		this.menuPanel.add(this.buttonNGW);
		this.menuPanel.add(this.buttonShopKasse);
		this.menuPanel.add(this.buttonMietwagen);
		this.menuPanel.add(this.buttonSupport);
		this.menuPanel.add(this.buttonBildschirmdruck);
		// The Administrator button is created for every user, but only admins get it in the panel.
		if (this.loginSession.getUser().isAdmin())
			this.menuPanel.add(this.buttonAdministrator);

		// ===================================================================================================================
		// Duplizieren der Menüeinträge in das Trayiconmenu
		// ===================================================================================================================
		this.trayMenuStammdaten = this.createTrayMenuItem(6, "Stammdaten", "stammdaten.png", this.buttonStammdaten);
		this.trayMenuLagerabwicklung = this.createTrayMenuItem(7, "Lagerabwicklung", "lager.png", this.buttonLagerabwicklung);
		this.trayMenuWerkstatt = this.createTrayMenuItem(8, "Werkstatt", "werkstatt.png", this.buttonWerkstatt);
		this.trayMenuTerminbuch = this.createTrayMenuItem(18, "Terminbuch", "terminbuch.png", this.buttonTerminbuch);
		this.trayMenuAuswertungen = this.createTrayMenuItem(9, "Auswertungen", "auswertung.png", this.buttonAuswertungen);
		this.trayMenuZahlungsverkehr = this.createTrayMenuItem(17, "Zahlungsverkehr", "zahlungsverkehr.png", this.buttonZahlungsverkehr);
		this.trayMenuSchnittstellen = this.createTrayMenuItem(10, "Schnittstellen", "schnittstellen.png", this.buttonSchnittstellen);
		this.trayMenuGarantie = this.createTrayMenuItem(11, "Garantie", "garantie.png", this.buttonGarantie);
		this.trayMenuZeiterfassung = this.createTrayMenuItem(12, "Zeiterfassung", "zeiterfassung.png", this.buttonZeiterfassung);
		this.trayMenuKundenkontakt = this.createTrayMenuItem(13, "Kundenkontakt", "kundenkontakt.png", this.buttonKundenkontakt);
		this.trayMenuNGW = this.createTrayMenuItem(14, "Abwicklung NGW", "abwicklung_ngw.png", this.buttonNGW);
		this.trayMenuShopKasse = this.createTrayMenuItem(15, "Shop / Kasse", "shop_kasse.png", this.buttonShopKasse);
		this.trayMenuMietwagen = this.createTrayMenuItem(16, "Mietwagen", "mietwagen.png", this.buttonMietwagen);
		this.trayMenuSupport = this.createTrayMenuItem(22, "Support", "support.png", this.buttonSupport);
		if (this.buttonAdministrator != null) {
			this.trayMenuAdministrator = this.createTrayMenuItem(4, "Administrator", "administrator.png", this.buttonAdministrator);
		}

		// The label and the "PF" action command both carry the employee's company code; the
		// command is what the position search below looks for.
		this.trayIconProgramme = new Menu("Programme (Firma " + loginSession.getMitarbeiter().getCompanyCode() + ")");
		this.trayIconProgramme.setActionCommand("PF" + loginSession.getMitarbeiter().getCompanyCode());
		this.trayIconProgramme.add(this.trayMenuStammdaten);
		this.trayIconProgramme.add(this.trayMenuLagerabwicklung);
		this.trayIconProgramme.add(this.trayMenuWerkstatt);
		this.trayIconProgramme.add(this.trayMenuTerminbuch);
		this.trayIconProgramme.add(this.trayMenuAuswertungen);
		this.trayIconProgramme.add(this.trayMenuZahlungsverkehr);
		this.trayIconProgramme.add(this.trayMenuSchnittstellen);
		this.trayIconProgramme.add(this.trayMenuGarantie);
		this.trayIconProgramme.add(this.trayMenuZeiterfassung);
		this.trayIconProgramme.add(this.trayMenuKundenkontakt);
		this.trayIconProgramme.add(this.trayMenuNGW);
		this.trayIconProgramme.add(this.trayMenuShopKasse);
		this.trayIconProgramme.add(this.trayMenuMietwagen);
		this.trayIconProgramme.add(this.trayMenuSupport);
		if (this.loginSession.getUser().isAdmin()) {
			this.trayIconProgramme.add(this.trayMenuAdministrator);
		}

		// Einfügeposition des Programme-Menüs berechnen
		int count = client.getTrayIcon().getPopupMenu().getItemCount();
		// The pattern matches exactly one digit after "PF", so only single-digit company codes are
		// recognised in other entries.
		Pattern pattern = Pattern.compile("PF(\\d)");
		Matcher m = null;
		int pos = 0;
		boolean positionGefunden = false;

		for (int i = 0; i < count; i++) {
			MenuItem item = client.getTrayIcon().getPopupMenu().getItem(i);
			m = pattern.matcher(item.getActionCommand());
			if (m.matches()) {
				positionGefunden = true;
				int cc = Integer.parseInt(m.group(1));
				if (cc < loginSession.getMitarbeiter().getCompanyCode()) {
					pos = i + 1;
				}
			}
		}

		// When no other session's submenu exists, a separator goes to the top. pos is still 0
		// then, so the submenu is inserted above that separator.
		if (positionGefunden == false) {
			client.getTrayIcon().getPopupMenu().insertSeparator(0);
		}

		client.getTrayIcon().getPopupMenu().insert(this.trayIconProgramme, pos);
	}

	/**
	 * Handles clicks from buttons and, through doClick, from tray items, so the event source is
	 * always one of this session's JButtons. The action command is the UID string set in
	 * createButton.
	 */
	private void applicationButtonClicked(ActionEvent e) {
		int uid = Integer.parseInt(e.getActionCommand());

		DMSApplication program = null;

		switch (uid) {
		case 4:
			program = DMSApplication.Administrator;
			break;
		case 6:
			program = DMSApplication.Stammdaten;
			break;
		case 7:
			program = DMSApplication.Lager;
			break;
		case 8:
			program = DMSApplication.Werkstatt;
			break;
		case 9:
			program = DMSApplication.Auswertungen;
			break;
		case 10:
			program = DMSApplication.Schnittstellen;
			break;
		case 11:
			program = DMSApplication.Garantie;
			break;
		case 12:
			program = DMSApplication.Zeiterfassung;
			break;
		case 13:
			program = DMSApplication.Kundenkontakt;
			break;
		case 14:
			program = DMSApplication.NGWA;
			break;
		case 15:
			program = DMSApplication.ShopKasse;
			break;
		case 16:
			program = DMSApplication.Mietwagen;
			break;
		case 17:
			program = DMSApplication.Zahlungsverkehr;
			break;
		case 18:
			program = DMSApplication.Terminbuch;
			break;
		case 22:
			program = DMSApplication.SupportClient;
			break;
		case 23:
			program = DMSApplication.BildschirmDruck;
			break;
		default:
			// Unknown UIDs only show an information dialog; nothing is started.
			UIUtils.showMessageDialog(this.menuPanel, "Unbekannte Anwendung mit der ID: " + uid, "Unbekannte Anwendung", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		try {
			// Support and Bildschirmdruck open dialogs inside this client. They start no process,
			// register no listener and keep their button icon.
			if (program == DMSApplication.SupportClient)
				SupportPane.showSupportPane(client, loginSession, 0, null, null);
			else if (program == DMSApplication.BildschirmDruck)
				ScreenshotPane.showScreenshotPane();
			else {
				ApplicationSession pet = this.singleDMSProgramMap.get(program);
				if (pet != null) {
					// Programm / Fenster existiert schon, also nach vorne bringen
					pet.bringToFront();
				}
				else {
					// Programm / Fenster wurde noch nicht gestartet
					pet = this.startDMSProcess(program);
					pet.addApplicationSessionListener(this.processTerminatesListener);

					// Dem Server mitteilen, das ein neues Programm gestartet wurde
					try {
						int aplicationSessionId = client.getServerEngine().callApplicationStart(this.loginSession, program.getUid());
						pet.setApplicationSessionId(aplicationSessionId);
					}
					catch (RemoteException e1) {
						logger.warn("Der Server meldete einen Fehler als wir den Start der neuen Anwendung mitteilen wollten", e1);
					}

					// The new process is marked by the active icon; _applicationStopped puts the
					// default icon back.
					JButton button = (JButton) e.getSource();
					button.setIcon(IconUtils.loadIcon(String.format("/icons/various/mainmenu/active_%1$02d.png", program.getUid())));
				}
			}
		}
		catch (IOException e1) {
			ExceptionHandler.showUnexpectedErrordialog(this.menuPanel, e1, null, "Fehler beim Starten von " + program);
		}
		catch (DMSSessionException e1) {
			ExceptionHandler.showUnexpectedErrordialog(this.menuPanel, e1, null, "Fehler beim Starten von " + program);
		}
	}

	/**
	 * Refuses to close while any program is still kept in singleDMSProgramMap. In that case it
	 * raises all of their windows and returns false. Otherwise it shuts the session down, stops
	 * listening for server events and removes its tray submenu, then returns true.
	 */
	public boolean requestClose() {
		if (this.singleDMSProgramMap.size() != 0) {
			UIUtils.showMessageDialog(this.menuPanel, "Es sind noch andere Programmteile offen. Bitte schließen Sie vor dem Beenden alle offenen Programme", "Beenden", JOptionPane.QUESTION_MESSAGE);
			for (ApplicationSession processExecutionThread : this.singleDMSProgramMap.values())
				processExecutionThread.bringToFront();

			return false;
		}

		this.shutdown(0);
		client.getServerEngine().removeServerConnectionListener(this);
		client.getTrayIcon().getPopupMenu().remove(this.trayIconProgramme);
		return true;
	}

	/**
	 * The UID sets both the icon names and the action command. For example, uid 6 loads
	 * "default_06.png" and, on rollover, "active_06.png", with action command "6", which
	 * applicationButtonClicked parses.
	 */
	private JButton createButton(int programUID, String name, String iconName, ActionListener actionListener) {
		JButton button = new JButton(name);
		button.setIcon(IconUtils.loadIcon(String.format("/icons/various/mainmenu/default_%1$02d.png", programUID)));
		button.setRolloverIcon(IconUtils.loadIcon(String.format("/icons/various/mainmenu/active_%1$02d.png", programUID)));
		button.setActionCommand(programUID + "");
		button.addActionListener(actionListener);
		button.setHorizontalAlignment(SwingConstants.LEFT);
		button.setBorder(new EmptyBorder(8, 8, 8, 18));
		button.setFont(button.getFont().deriveFont(Font.BOLD));
		button.setIconTextGap(8);

		// Translates the menu UID to the module ID used by the login infos. A UID with no entry
		// looks up key -1.
		int dmsProgrammID = -1;
		if (AbstractApplication.Uid2DMSID.containsKey(programUID))
			dmsProgrammID = AbstractApplication.Uid2DMSID.get(programUID);

		// A button is disabled only when a module state exists and is not ALLOWED; a missing state
		// leaves it enabled.
		LoginInfosDto.ModulState modulState = (LoginInfosDto.ModulState) this.loginInfos.getModuleStates().get(dmsProgrammID);
		if (modulState != null) {
			if (modulState == LoginInfosDto.ModulState.ALLOWED)
				button.setEnabled(true);
			else
				button.setEnabled(false);
		}
		else
			button.setEnabled(true);

		return button;
	}

	/**
	 * Each item forwards its action to the matching button's doClick, so tray and panel run one
	 * handler. The same module state rule sets its enabled state on its own. pauseSession and
	 * resumeSession touch only the buttons, not these items.
	 */
	private MenuItem createTrayMenuItem(int programUID, String name, String iconName, JButton button) {
		MenuItem menuItem = new MenuItem(name);
		menuItem.setActionCommand(programUID + "");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				button.doClick();
			}
		});

		int dmsProgrammID = -1;
		if (AbstractApplication.Uid2DMSID.containsKey(programUID))
			dmsProgrammID = AbstractApplication.Uid2DMSID.get(programUID);

		LoginInfosDto.ModulState modulState = (LoginInfosDto.ModulState) this.loginInfos.getModuleStates().get(dmsProgrammID);
		if (modulState != null) {
			if (modulState == LoginInfosDto.ModulState.ALLOWED)
				menuItem.setEnabled(true);
			else
				menuItem.setEnabled(false);
		}
		else
			menuItem.setEnabled(true);

		return menuItem;
	}
}
