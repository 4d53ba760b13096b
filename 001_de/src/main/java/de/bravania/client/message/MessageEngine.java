/*
 * Runs the client side of the messaging feature: the class is both the Swing contact-list panel
 * shown in its own window and an engine with a start/stop lifecycle. Requests pushed by the server
 * arrive through genericMessageReceived and are dispatched to handlers that update Contact objects
 * in the ContactListModel. User actions from the list, menus and popups open panes or send
 * requests over the generic service. Each running main DMS session is registered with the message
 * service and tracked in messageClientsForDMSSessions; session close, server disconnect or
 * choosing offline sends "disconnect" and drops it. The own presence in currentPresenceState is
 * driven by the combo box, the status menu and the idle listener, all through
 * setOnlinePresenceState. startEngine must follow construction before any of these events reach
 * the engine.
 */
package de.bravania.client.message;

import de.pridanex.api.comm.endpoint.ServiceException;
import de.renvofen.commons.config.Config;
import de.bravania.client.Client;
import de.bravania.client.Engine;
import de.bravania.client.EngineException;
import de.bravania.client.EngineListener;
import de.bravania.client.GenericMessageReceiver;
import de.bravania.client.dms.DMSException;
import de.bravania.client.dms.session.AbstractDMSSession;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.dms.session.DMSSessionContextListener;
import de.bravania.client.dms.session.MainDMSSession;
import de.bravania.client.message.ui.ContactListPanel;
import de.bravania.client.message.ui.SettingsPanel;
import de.bravania.client.notification.Notification;
import de.bravania.client.notification.NotificationEngine;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerConnectionListener;
import de.bravania.client.server.ServerException;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardFrame;
import de.bravania.share.ExceptionHandler;
import de.bravania.share.IdleState;
import de.bravania.share.UserIdleListener;
import de.bravania.share.Utils;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;
import de.bravania.shared.communication.generic.client.message.ClientMessageServiceConstants;
import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.dto.message.MessageDto;
import de.bravania.shared.dto.message.PresenceStateDto;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class MessageEngine extends ContactListPanel implements Engine, GenericMessageReceiver,
		ClientMessageServiceConstants, ServerConnectionListener, DMSSessionContextListener, ContactListener, UserIdleListener {

	private static Logger logger = Logger.getLogger(MessageEngine.class);

	private static Pattern httpUrlPattern = Pattern.compile("https?:\\/\\/(www\\.)?[-a-zA-Z0-9@:%._\\+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%_\\+.~#?&//=]*)");
	/**
	 * Same host and path shape without a scheme, but the match must begin and end with a space. A
	 * bare domain at the very start or end of the text is therefore not linked, and the matched
	 * spaces are part of m.group() and are removed by trim().
	 */
	private static Pattern urlPattern = Pattern.compile(" [-a-zA-Z0-9@:%._\\+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%_\\+.~#?&//=]*) ");

	/**
	 * Turns plain message text into HTML for display. Angle brackets and quotes are escaped first,
	 * so the <br>, emoticon markup and anchors added afterwards are not escaped themselves.
	 * Newlines become <br> before the emoticon pass.
	 */
	protected static String replaceSpecialCodesToHTML(String message) {
		// HTML-Sonderzeichen
		message = message.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");

		// <br>
		message = message.replaceAll("\n", "<br>");

		// Emoticons
		message = Emoticon.replaceEmoticonsToHTML(message);

		// Urls mit http
		Matcher m = httpUrlPattern.matcher(message);
		// Rebuilds the text by copying what lies between matches unchanged and putting an anchor
		// in place of each match. lastOffset marks where the previous match ended, so after the
		// loop the tail from the last match to the end is appended. With no match the result
		// equals the input.
		String tmpString = "";
		int lastOffset = 0;
		while (m.find()) {
			tmpString += message.substring(lastOffset, m.start());
			// A space is written before each anchor, so a link that already followed a space ends
			// up with two spaces in front of it.
			tmpString += " <a href=\"" + m.group().trim() + "\">" + m.group().trim() + "</a>";
			lastOffset = m.end();
		}
		tmpString += message.substring(lastOffset);
		message = tmpString;

		// Urls ohne http
		m = urlPattern.matcher(message);
		tmpString = "";
		lastOffset = 0;
		while (m.find()) {
			tmpString += message.substring(lastOffset, m.start());
			tmpString += " <a href=\"http://" + m.group().trim() + "\">" + m.group().trim() + "</a>";
			lastOffset = m.end();
		}
		tmpString += message.substring(lastOffset);
		message = tmpString;

		return message;
	}

	/**
	 * Model behind contactList, holding contacts grouped per company. registerForDMSSession fills
	 * it; it is emptied on disconnect, on going offline or on session close.
	 */
	private ContactListModel contactListModel = new ContactListModel();

	private Client client;

	private JFrame frame;

	/**
	 * True until the contact list is first minimized. minimizeContactList shows its tray hint only
	 * while this is true, so the hint appears once per engine instance.
	 */
	private boolean firstMinimize = true;

	private Config config;

	/**
	 * Notification shown for the latest new message. It is closed before a new one is shown and
	 * when a contact is double-clicked, so at most one such notification from this engine is open.
	 */
	private Notification lastNotification = null;

	/**
	 * Notified of each state change by setEngineState; addEngineListener keeps each listener
	 * object at most once.
	 */
	private List<EngineListener> engineListeners = new ArrayList<EngineListener>();

	private Engine.EngineState currentEngineState = Engine.EngineState.CREATED;

	/**
	 * Main DMS sessions whose "register" request the message service accepted. sendMessage,
	 * sendGlobalMessage and findLoginSessionForCompany only accept companies found here. The
	 * copy-on-write list lets loops remove entries while iterating, since each iterator reads a
	 * snapshot, and lets callbacks and the UI use it from different threads.
	 */
	private List<MainDMSSession> messageClientsForDMSSessions = new CopyOnWriteArrayList<MainDMSSession>();

	/**
	 * Own presence: 0 is offline, and 1 to 4 follow the status menu (Online, Abwesend, Nicht
	 * verfügbar, Beschäftigt). It starts at 0; registerForDMSSession sets it to 1 when the first
	 * session registers, and serverConnected re-registers sessions only when it is not 0.
	 */
	private int currentPresenceState = 0;
	/**
	 * The state last set by idleStateChanged. While it is 1, automatic changes apply only if the
	 * current state is also 1.
	 */
	private int autoPresenceState = 1;
	/**
	 * Set while setOnlinePresenceState moves the combo box itself, so the combo's item listener
	 * does not feed that change back in.
	 */
	private boolean ignorePresenceStateEvents = false;

	/**
	 * Serializes registration (the register request, adding the session and filling contacts) with
	 * pushRosterPresence and pushMessages. Pushed data for a company is therefore handled either
	 * before or after its contacts are added, not in the middle.
	 */
	private Object registerLock = new Object();

	/**
	 * Built in initUI; statusMenu is enabled again in serverConnected.
	 */
	private JMenu statusMenu;
	private JMenu generalMenu;
	private JMenu viewMenu;

	/**
	 * Builds the whole window through initUI but registers no listeners. startEngine must be
	 * called before server pushes, session events, tray clicks and idle detection reach this
	 * engine.
	 */
	public MessageEngine(Client client) {
		this.client = client;
		config = client.getLocalUserConfig();
		initUI();
	}

	@Override
	public void startEngine() throws EngineException {

		// Listeners see STARTING first and STARTED only after all hooks are in place. An exception
		// from a hook leaves the state at STARTING.
		setEngineState(EngineState.STARTING);

		// Routes every generic request addressed to "message" into genericMessageReceived.
		client.addGenericMessageReceiver("message", this);
		client.getServerEngine().addServerConnectionListener(this);
		// Without a DMS environment no session events arrive here, so dmsSessionStarted never
		// registers a session.
		if (client.getDMSEnvironment() != null) // --teamOnly: ohne DMS
			client.getDMSEnvironment().getDmsSessionContext().addDMSSessionContextListener(this);

		client.getTrayIcon().addMouseListener(new TryIconMouseListener());

		// Idle thresholds from config are multiplied by 60 before use; a setting of 5, for
		// example, gives 300. startSettings repeats the same conversion when the values change.
		Utils.addUserIdleListener(this, config.getInteger("message.auto-idle.after") * 60, config.getInteger("message.auto-na.after") * 60);

		setEngineState(EngineState.STARTED);
	}

	@Override
	public void shutdownEngine(boolean wait) throws EngineException {
		// Only the window is disposed; the listeners registered in startEngine stay in place.
		frame.dispose();
		setEngineState(EngineState.STOPPED);
	}

	@Override
	public EngineState getEngineState() {
		return currentEngineState;
	}

	@Override
	public void addEngineListener(EngineListener listener) {
		// Compares by identity (==), not equals, so two equal but distinct listener objects are
		// both kept.
		boolean isAlreadyRegistered = false;
		for (EngineListener l : engineListeners) {
			if (l == listener) {
				isAlreadyRegistered = true;
				break;
			}
		}
		if (!isAlreadyRegistered) {
			engineListeners.add(listener);
		}
	}

	@Override
	public void removeEngineListener(EngineListener listener) {
		engineListeners.remove(listener);
	}

	/**
	 * Entry point for requests pushed by the server. It dispatches on the method name, and every
	 * handler returns null. A RuntimeException from a handler, such as a JSONException for a
	 * missing key, is logged and rethrown as GenericException; an unknown method throws
	 * GenericException directly.
	 */
	@Override
	public GenericResponse genericMessageReceived(DMSSession dmsSession, GenericRequest request) throws GenericException {

		try {

			GenericResponse response;

			switch (request.getMethod()) {
			case "pushRosterPresence":
				return pushRosterPresence(request);
			case "pushMessages":
				return pushMessages(request);
			case "sendMessage":
				return receiveMessage(request);
			case "setMessageUserPresenceState":
				response = setMessageUserPresenceState(request);
				break;
			default:
				throw new GenericException("Unbekannte Methode " + request.getMethod());
			}

			return response;

		} catch (RuntimeException e) {
			logger.error("RuntimeException während dem Empfang einer Nachricht", e);
			throw new GenericException(e);
		}

	}

	// ----- ServerConnectionListener Implementation --------------------------------------------------------------------------------------

	@Override
	public void serverConnected(String remoteHost) {
		// After a reconnect, sessions are re-registered only if the user was not offline. With
		// state 0 they stay unregistered until the user picks another state.
		if (currentPresenceState != 0 && client.getDMSEnvironment() != null) {
			for (MainDMSSession dmsSession : client.getDMSEnvironment().getDmsSessionContext().getRunningMainDMSSessions()) {
				registerForDMSSession(dmsSession);
			}
		}
		// Invokes the component changes on the event dispatch thread, whatever thread this
		// callback runs on.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				presenceState.setEnabled(true);
				statusMenu.setEnabled(true);
			}

		});

	}

	@Override
	public void serverDisconnected(String remoteHost) {

		// Removing while iterating works because the copy-on-write iterator walks a snapshot; the
		// loop leaves the list empty. No disconnect request is sent here.
		for (MainDMSSession dmsSession : messageClientsForDMSSessions) {
			messageClientsForDMSSessions.remove(dmsSession);
		}

		// Clears all contacts and hides the window. After a reconnect, serverConnected registers
		// the sessions again and refills the list.
		contactListModel.removeAllCompanies();
		hideContactList();

	}

	// ----- DMSSessionContextListener Implementation -------------------------------------------------------------------------------------

	@Override
	public void dmsSessionStarted(AbstractDMSSession dmsSession) {
		// Only main sessions are registered; other session kinds are ignored.
		if (dmsSession instanceof MainDMSSession) {
			registerForDMSSession(dmsSession);
		}
	}

	/**
	 * Unregisters the closed session's company. The company is found through the employee's
	 * company code; if the employee or the company is unknown, nothing is removed. A disconnect
	 * with state 0 is sent only if the session was registered, but the company's contacts are
	 * dropped either way. The window hides once no registered session remains.
	 */
	@Override
	public synchronized void dmsSessionClosed(AbstractDMSSession dmsSession) {
		try {

			EmployeeDto mitarbeiter = dmsSession.getLoginSession().getMitarbeiter();
			if (mitarbeiter == null) {
				return;
			}
			List<CompanyDto> firmen = client.getDMSEnvironment().getCompanies();
			CompanyDto firma = null;
			for (CompanyDto firma_ : firmen) {
				if (firma_.getCompanyCode() == mitarbeiter.getCompanyCode()) {
					firma = firma_;
					break;
				}
			}
			if (firma == null) {
				logger.error("Die Session gehört einer unbekannten Firma an (Firma " + mitarbeiter.getCompanyCode()
						+ "). Kann das Nachrichtensystem nicht entladen");
				return;
			}

			// The server is told about the disconnect only when this session had been registered.
			// A failed send is only logged, and the session is removed regardless.
			if (messageClientsForDMSSessions.contains(dmsSession)) {

				PresenceStateDto presenceState = new PresenceStateDto();
				presenceState.setFirma(mitarbeiter.getCompanyCode());
				presenceState.setMitarbeiterId(mitarbeiter.getId());
				presenceState.setState(0);

				JSONObject params = new JSONObject();
				params.put("messageUserPresenceState", presenceState.toJSON());

				try {
					client.getServerEngine().getGenericService()
							.sendMessageWithVoidReturn(dmsSession.getLoginSession(), GenericRequest.build("message", "disconnect", params));
				} catch (ServiceException e) {
					logger.error("Fehler beim Senden der Disconnect-Nachricht an den Server", e);
				} catch (GenericException e) {
					logger.error("Fehler beim Senden der Disconnect-Nachricht an den Server", e);
				}
				messageClientsForDMSSessions.remove(dmsSession);
			}

			contactListModel.removeCompany(firma.getCompanyCode());

			if (messageClientsForDMSSessions.size() == 0) {
				hideContactList();
			}

		} catch (DMSException e) {
			logger.error("Fehler beim Beziehen der Firmendaten. Kann das Nachrichtensystem nicht entladen", e);
		}
	}

	// ----- ContactListener Implementation -----------------------------------------------------------------------------------------------

	@Override
	public void presenceStateChanged(Contact contact, PresenceStateDto oldState, PresenceStateDto newState) {
	}

	/**
	 * Reacts to a contact receiving an unread message. Type 1 is a normal message and type 2 a
	 * chat message, matching the values used in pushMessages and receiveMessage.
	 */
	@Override
	public void newUnreadMessage(Contact contact, int type) {

		// Messages from internal users are always opened straight away, even in state 4 or with
		// auto-open off. Unread normal messages win over chat messages.
		if (contact.getMitarbeiter().isInternalUser()) {

			if (contact.getUnreadNormalMessageCount() > 0) {
				ReceiveNormalMessagePane.showPane(this, contact);
			} else if (contact.getUnreadChatMessageCount() > 0) {
				ChatPane.openPane(client, contact);
			}
			return;
		}

		// State 4 (Beschäftigt) suppresses both auto-open and notification for all other senders.
		if (currentPresenceState == 4) {
			return;
		}

		// Auto-open takes precedence; the notify setting is read only when auto-open is off.
		if (config.getBoolean("message.events.new-message.auto-open")) {
			if (contact.getUnreadNormalMessageCount() > 0) {
				ReceiveNormalMessagePane.showPane(this, contact);
			} else if (contact.getUnreadChatMessageCount() > 0) {
				ChatPane.openPane(client, contact);
			}
		} else if (config.getBoolean("message.events.new-message.notify")) {
			boolean showNotification = false;

			// A notification appears only if the pane for that message type is not already showing
			// this contact. Any type other than 1 or 2 leaves showNotification false.
			if (type == 1) {
				showNotification = !ReceiveNormalMessagePane.isPaneVisible(contact);
			} else if (type == 2) {
				showNotification = !ChatPane.isPaneVisible(contact);
			}
			if (showNotification) {

				// Closes the previous notification, so a burst of messages leaves only the newest
				// one visible.
				if (lastNotification != null)
					lastNotification.close();
				lastNotification = client.getNotificationEngine().addNotification(NotificationEngine.NotificationType.Information, "Neue Nachricht",
						"Es ist eine neue Nachricht von " + contact.getMitarbeiter().getFullName() + " eingetroffen", -1L, true);
			}
		}
	}

	@Override
	public void unreadMessagesFlushed(Contact contact, int type) {
	}

	// ----- UserIdle Listener implement ----------------------------------------------------------------------------

	@Override
	public void idleStateChanged(IdleState newState, long lastInputTime) {

		// Idle changes are ignored while no session is registered.
		if (messageClientsForDMSSessions.size() > 0) {

			// While the automatic state is 1, a current state other than 1 was chosen by the user,
			// and it is kept. For example, the user picks 4 and IDLE fires: the method returns and
			// the state stays 4. Once the engine itself has set 2, a later ONLINE event passes
			// this check and sets 1 again.
			if (autoPresenceState == 1 && currentPresenceState != 1) {
				return;
			}

			logger.info("Auto UserIdeState: " + newState);

			switch (newState) {
			case ONLINE:
				setOnlinePresenceState(1, null);
				autoPresenceState = 1;
				break;
			case IDLE:
				setOnlinePresenceState(2, "(Automatisch) Untätig");
				autoPresenceState = 2;
				break;
			case AWAY:
				setOnlinePresenceState(3, "(Automatisch) Nicht verfügbar");
				autoPresenceState = 3;
				break;
			}
		}

	}

	// ----- Message (and Chat) Management --------------------------------------------------------------------------------------------------

	public int getCurrentPresenceState() {
		return currentPresenceState;
	}

	/**
	 * Opens the compose pane for a contact after two checks: the server must be online, and a
	 * registered session must exist for the contact's company. The session found only decides the
	 * check. messageType 1 opens the normal message pane; any other value opens the chat pane.
	 */
	public void sendMessage(Contact contact, int messageType) {
		if (!client.getServerEngine().isOnline()) {
			UIUtils.showMessageDialog(contactList, "Sie sind derzeit vom Server getrennt und können daher keine Nachrichten versenden", "Offline",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		LoginSession loginSession = null;
		for (MainDMSSession dmsSession : messageClientsForDMSSessions) {
			if (dmsSession.getCompany().getCompanyCode() == contact.getCompanyCode()) {
				loginSession = dmsSession.getLoginSession();
				break;
			}
		}
		if (loginSession != null) {
			if (messageType == 1) {
				SendNormalMessagePane.showPane(this, contact);
			} else {
				ChatPane.showPane(client, contact);
			}
		} else {
			UIUtils.showMessageDialog(contactList,
					"Für diese Firma können Sie keine Nachrichten senden, da Sie in der angegebenen Firma nicht angemeldet sind.", "Fehler",
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Runs the same two checks as sendMessage, but per company, then opens the global message
	 * pane. messageType is not read.
	 */
	public void sendGlobalMessage(CompanyDto company, int messageType) {
		if (!client.getServerEngine().isOnline()) {
			UIUtils.showMessageDialog(contactList, "Sie sind derzeit vom Server getrennt und können daher keine Nachrichten versenden", "Offline",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		LoginSession loginSession = null;
		for (MainDMSSession dmsSession : messageClientsForDMSSessions) {
			if (dmsSession.getCompany().getCompanyCode() == company.getCompanyCode()) {
				loginSession = dmsSession.getLoginSession();
				break;
			}
		}
		if (loginSession != null) {
			SendGlobalMessagePane.showPane(this, company);
		} else {
			UIUtils.showMessageDialog(contactList,
					"Für diese Firma können Sie keine Nachrichten senden, da Sie in der angegebenen Firma nicht angemeldet sind.", "Fehler",
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Sends one normal message through the contact's own login session and stamps the send time
	 * here. The message is appended to the contact's sent history only when the call returns
	 * without exception. On failure an error dialog is shown and nothing is appended.
	 */
	protected void sendNormalMessage(Contact contact, MessageDto message) {

		message.setSendTime(new Date());

		GenericRequest request = new GenericRequest("message");
		request.setMethod("sendMessage");
		request.put("message", message.toJSON());

		try {
			client.getServerEngine().getGenericService().sendMessageWithReturn(contact.getLoginSession(), request);
			contact.appendSendMessage(message);
		} catch (ServiceException e1) {
			ExceptionHandler.showUnexpectedErrordialog(frame, e1, null, "Fehler beim Senden der Nachricht an den Empfänger.\nDer Fehler lautet: "
					+ e1.getLocalizedMessage());
		} catch (GenericException e1) {
			ExceptionHandler.showUnexpectedErrordialog(frame, e1, null, "Fehler beim Senden der Nachricht an den Empfänger.\nDer Fehler lautet: "
					+ e1.getLocalizedMessage());
		}
	}

	/**
	 * Sends one message to a whole company; withOfflineContacts travels as "offlineContacts". No
	 * local history is updated, unlike in sendNormalMessage.
	 */
	protected void sendGlobalMessage(CompanyDto companyDto, LoginSession loginSession, MessageDto message, boolean withOfflineContacts) {

		message.setSendTime(new Date());

		GenericRequest request = new GenericRequest("message");
		request.setMethod("sendGlobalMessage");
		request.put("message", message.toJSON());
		request.put("companyCode", companyDto.getCompanyCode());
		request.put("offlineContacts", withOfflineContacts);

		try {
			client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
		} catch (ServiceException e1) {
			ExceptionHandler.showUnexpectedErrordialog(frame, e1, null, "Fehler beim Senden der Nachricht an den Empfänger.\nDer Fehler lautet: "
					+ e1.getLocalizedMessage());
		} catch (GenericException e1) {
			ExceptionHandler.showUnexpectedErrordialog(frame, e1, null, "Fehler beim Senden der Nachricht an den Empfänger.\nDer Fehler lautet: "
					+ e1.getLocalizedMessage());
		}

	}

	/**
	 * Returns the live list rather than a copy, so callers share it with this engine.
	 */
	protected List<MainDMSSession> getMessageClientsForDMSSessions() {
		return messageClientsForDMSSessions;
	}

	protected List<Contact> getContactsForCompany(CompanyDto company) {
		return contactListModel.getContactedForCompany(company);
	}

	/**
	 * Compares companies by reference, so only the very CompanyDto instance held by a registered
	 * session matches. An equal but distinct object, like no match at all, yields null.
	 */
	protected LoginSession findLoginSessionForCompany(CompanyDto company) {
		for (MainDMSSession mainDMSSession : messageClientsForDMSSessions) {
			if (mainDMSSession.getCompany() == company) {
				return mainDMSSession.getLoginSession();
			}

		}
		return null;
	}

	// ----- Internal Stuff ---------------------------------------------------------------------------------------------------------------

	private synchronized void setEngineState(EngineState engineState) {
		currentEngineState = engineState;
		for (EngineListener engineListener : engineListeners) {
			engineListener.engineStateChanged(this, engineState);
		}
	}

	/**
	 * Builds the window with this panel as content, along with the list model and renderers, the
	 * presence combo and the menus. It then restores the saved size and position. Called once,
	 * from the constructor.
	 */
	private void initUI() {

		frame = new JFrame("Kontaktliste");
		frame.setIconImage(IconUtils.loadImage("/icons/cps-fernau.png"));
		// The close button neither closes nor disposes the window; the listener below hides it to
		// the tray through minimizeContactList.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				minimizeContactList();
			}

		});

		// Size and position are saved on every resize and move. saveParameters skips the save
		// while the window is hidden.
		frame.addComponentListener(new ComponentListener() {

			@Override
			public void componentShown(ComponentEvent e) {
			}

			@Override
			public void componentResized(ComponentEvent e) {
				saveParameters();
			}

			@Override
			public void componentMoved(ComponentEvent e) {
				saveParameters();
			}

			@Override
			public void componentHidden(ComponentEvent e) {
			}

		});

		contactList.setModel(contactListModel);
		contactList.setCellRenderer(new ContactListCellRenderer());
		contactListModel.setShowOfflineContacts(config.getBoolean("message.contactlist.show-offline-contacts"));

		// Setting a fixed height and then -1 makes the list drop its cached cell sizes and measure
		// every cell again, so rows adapt after the list changes width.
		ComponentListener l = new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				contactList.setFixedCellHeight(10);
				contactList.setFixedCellHeight(-1);
			}
		};
		contactList.addComponentListener(l);

		// The combo order sets the index mapping: indexes 0 to 4 hold states 1, 2, 3, 4 and 0.
		// statusListener and setOnlinePresenceState both rely on this order, so reordering here
		// requires changing both.
		DefaultComboBoxModel<Integer> states = new DefaultComboBoxModel<Integer>();
		states.addElement(1);
		states.addElement(2);
		states.addElement(3);
		states.addElement(4);
		states.addElement(0);
		presenceState.setModel(states);
		presenceState.setRenderer(new PresenceStateListCellRenderer());

		// itemStateChanged also fires for the deselected item. That item normally equals
		// currentPresenceState, so setOnlinePresenceState returns at once for it.
		presenceState.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if (ignorePresenceStateEvents)
					return;
				setOnlinePresenceState((Integer) e.getItem(), null);
			}

		});

		contactList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {

				// Right-click first selects the row under the pointer, so the popup acts on that
				// row. locationToIndex gives -1 only when the list is empty.
				if (e.getButton() == MouseEvent.BUTTON3) {
					// Selektiere den Eintrag wo die Maus zuerst gedrückt wurde
					int index = contactList.locationToIndex(e.getPoint());
					if (index != -1) {
						contactList.setSelectedIndex(index);
					}
				}

				ContactListItem selectedItem = (ContactListItem) contactList.getSelectedValue();

				// The placeholder entry added when registration fails has no actions.
				if (selectedItem instanceof ContactOfflineDummy) {
					return;
				}

				if (e.getButton() == MouseEvent.BUTTON1) {
					if (selectedItem != null) {
						// Only a double left-click on a person acts. Unread normal messages are
						// shown first, then unread chat. Otherwise the default action applies:
						// config value 1 opens a chat (type 2), and any other value opens a normal
						// message (type 1).
						if (selectedItem instanceof Contact && e.getClickCount() == 2) {

							Contact contact = (Contact) selectedItem;

							if (lastNotification != null) {
								lastNotification.close();
							}

							if (contact.getUnreadNormalMessageCount() != 0) {
								ReceiveNormalMessagePane.showPane(MessageEngine.this, contact);
							} else if (contact.getUnreadChatMessageCount() != 0) {
								ChatPane.openPane(client, contact);
							} else if (config.getInteger("message.default-action") == 1) {
								sendMessage(contact, 2);
							} else {
								sendMessage(contact, 1);
							}
						}
					}
				} else if (e.getButton() == MouseEvent.BUTTON3) {
					if (selectedItem != null) {
						if (selectedItem instanceof Contact) {
							Contact contact = (Contact) selectedItem;
							showContactListPopup(e, contact);
						} else if (selectedItem instanceof CompanyContact) {
							CompanyContact companyContact = (CompanyContact) selectedItem;
							showCompanyContactListPopup(e, companyContact);
						}
					}
				}

			}
		});

		statusMenu = new JMenu("Status");

		// Maps menu labels to combo indexes, which then pass through the combo's item listener
		// into setOnlinePresenceState. For example, "Beschäftigt" selects index 3, which is state
		// 4.
		ActionListener statusListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if ("Online".equals(e.getActionCommand())) {
					presenceState.setSelectedIndex(0);
				} else if ("Abwesend".equals(e.getActionCommand())) {
					presenceState.setSelectedIndex(1);
				} else if ("Nicht verfügbar".equals(e.getActionCommand())) {
					presenceState.setSelectedIndex(2);
				} else if ("Beschäftigt".equals(e.getActionCommand())) {
					presenceState.setSelectedIndex(3);
				} else if ("Offline".equals(e.getActionCommand())) {
					presenceState.setSelectedIndex(4);
				}

			}

		};

		JMenuItem statusItem = new JMenuItem("Online", IconUtils.loadIcon("/icons/16x16/roster/online.png"));
		statusItem.addActionListener(statusListener);
		statusMenu.add(statusItem);
		statusItem = new JMenuItem("Abwesend", IconUtils.loadIcon("/icons/16x16/roster/away.png"));
		statusItem.addActionListener(statusListener);
		statusMenu.add(statusItem);
		statusItem = new JMenuItem("Nicht verfügbar", IconUtils.loadIcon("/icons/16x16/roster/xa.png"));
		statusItem.addActionListener(statusListener);
		statusMenu.add(statusItem);
		statusItem = new JMenuItem("Beschäftigt", IconUtils.loadIcon("/icons/16x16/roster/dnd.png"));
		statusItem.addActionListener(statusListener);
		statusMenu.add(statusItem);
		statusItem = new JMenuItem("Offline", IconUtils.loadIcon("/icons/16x16/roster/offline.png"));
		statusItem.addActionListener(statusListener);
		statusMenu.add(statusItem);

		generalMenu = new JMenu("Allgemein");

		JMenuItem settings = new JMenuItem("Einstellungen", IconUtils.loadIcon("/icons/16x16/categories/preferences-system.png"));
		settings.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				startSettings();

			}

		});
		generalMenu.add(settings);

		viewMenu = new JMenu("Ansicht");

		// The toggle filters the model and stores the choice, so the next start uses the same
		// setting.
		JCheckBoxMenuItem showOfflineContacts = new JCheckBoxMenuItem("Zeige Offline-Kontakte");
		showOfflineContacts.setSelected(config.getBoolean("message.contactlist.show-offline-contacts"));
		showOfflineContacts.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				boolean b = ((JCheckBoxMenuItem) e.getSource()).isSelected();
				contactListModel.setShowOfflineContacts(b);
				config.setBoolean("message.contactlist.show-offline-contacts", b);
			}

		});

		viewMenu.add(showOfflineContacts);

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(generalMenu);
		menuBar.add(statusMenu);
		menuBar.add(viewMenu);

		frame.setJMenuBar(menuBar);

		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		frame.setContentPane(MessageEngine.this);

		// Falls back to 250 by 550 when no size is stored.
		Dimension size = config.getDimension("message.contactlist.size", new Dimension(250, 550));
		frame.setSize(size);

		Rectangle rect = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();

		// A stored position is used only if its top-left corner lies within the default screen's
		// bounds (0 to width, 0 to height). Otherwise, or when nothing is stored, the window is
		// centered.
		Point p = config.getPoint("message.contactlist.position", null);
		if (p == null) {
			frame.setLocationRelativeTo(null);
		} else if (p.x <= rect.width && p.x >= 0 && p.y <= rect.height && p.y >= 0) {
			frame.setLocation(p);
		} else {
			logger.warn("Die Kontaktliste ist Offscreen und wird zurück auf den Bildschrimmittelpunkt gesetzt");
			frame.setLocationRelativeTo(null);
		}

	}

	/**
	 * Opens a settings dialog prefilled from config. Both buttons share one listener. Button 1
	 * ("Ok") writes every value back and restarts idle detection with the new thresholds. Both
	 * buttons then dispose the dialog, so "Abbrechen" only discards the changes.
	 */
	private void startSettings() {

		final StandardFrame settingsFrame = new StandardFrame();
		final SettingsPanel settingsPanel = new SettingsPanel();
		final ButtonPanel buttonPanel = new ButtonPanel();

		ActionListener l = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				if (e.getSource() == buttonPanel.getButton1()) {

					config.setBoolean("message.events.new-message.auto-open", settingsPanel.getActionAutoOpen().isSelected());
					config.setBoolean("message.events.new-message.notify", settingsPanel.getActionNotifyOnNewMessage().isSelected());
					config.setBoolean("message.events.new-message.raise", settingsPanel.getActionRaiseOnNewMessage().isSelected());

					// Stores 1 for "open chat" and 2 otherwise; readers treat any value other than
					// 1 as "new message".
					if (settingsPanel.getDefaultActionOpenChat().isSelected()) {
						config.setInteger("message.default-action", 1);
					} else {
						config.setInteger("message.default-action", 2);
					}

					config.setBoolean("message.docklet.start.minimized", settingsPanel.getDockletStartMinimized().isSelected());
					config.setBoolean("message.docklet.doublecklickstyle", settingsPanel.getDockletUseDoubleklick().isSelected());

					config.setInteger("message.auto-idle.after", (Integer) settingsPanel.getAutoIdleSpinner().getValue());
					config.setInteger("message.auto-na.after", (Integer) settingsPanel.getAutoNASpinner().getValue());

					// The listener is removed and added again so the new thresholds take the place
					// of the old ones.
					Utils.removeUserIdleListener(MessageEngine.this);
					Utils.addUserIdleListener(MessageEngine.this, config.getInteger("message.auto-idle.after") * 60,
							config.getInteger("message.auto-na.after") * 60);

				}

				settingsFrame.dispose();
			}
		};

		settingsPanel.getActionAutoOpen().setSelected(config.getBoolean("message.events.new-message.auto-open"));
		settingsPanel.getActionNotifyOnNewMessage().setSelected(config.getBoolean("message.events.new-message.notify"));
		settingsPanel.getActionRaiseOnNewMessage().setSelected(config.getBoolean("message.events.new-message.raise"));

		if (config.getInteger("message.default-action") == 1) {
			settingsPanel.getDefaultActionOpenChat().setSelected(true);
		} else {
			settingsPanel.getDefaultActionNewMessage().setSelected(true);
		}

		settingsPanel.getDockletStartMinimized().setSelected(config.getBoolean("message.docklet.start.minimized"));
		settingsPanel.getDockletUseDoubleklick().setSelected(config.getBoolean("message.docklet.doublecklickstyle"));

		settingsPanel.getAutoIdleSpinner().setValue(config.getInteger("message.auto-idle.after"));
		settingsPanel.getAutoNASpinner().setValue(config.getInteger("message.auto-na.after"));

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

	/**
	 * Context menu for a person; the item that matches message.default-action is shown in bold.
	 * Both send items go through sendMessage, so its online and session checks apply.
	 */
	private void showContactListPopup(MouseEvent e, Contact contact) {

		JPopupMenu menu = new JPopupMenu();

		JMenuItem sendMessage = new JMenuItem("Senden einer Nachricht", IconUtils.loadIcon("/icons/16x16/actions/message-send.png"));
		JMenuItem openChat = new JMenuItem("Öffnet den Chat", IconUtils.loadIcon("/icons/16x16/actions/chat-start.png"));

		JMenuItem showHistory = new JMenuItem("Historie", IconUtils.loadIcon("/icons/16x16/actions/message-history.png"));

		if (config.getInteger("message.default-action") == 1) {
			openChat.setFont(openChat.getFont().deriveFont(Font.BOLD));
		} else {
			sendMessage.setFont(openChat.getFont().deriveFont(Font.BOLD));
		}

		sendMessage.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				sendMessage(contact, 1);
			}

		});

		openChat.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				sendMessage(contact, 2);
			}

		});

		showHistory.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				MessageHistoryPane.showPane(MessageEngine.this, contact);
			}

		});

		menu.add(sendMessage);
		menu.add(openChat);
		menu.addSeparator();
		menu.add(showHistory);
		menu.show(contactList, e.getX(), e.getY());
	}

	/**
	 * Context menu for a company row: a global message through sendGlobalMessage, with the same
	 * checks, or the company's message log.
	 */
	private void showCompanyContactListPopup(MouseEvent e, CompanyContact companyContact) {

		JPopupMenu menu = new JPopupMenu();

		JMenuItem sendGlobalMessage = new JMenuItem("Senden einer globalen Nachricht", IconUtils.loadIcon("/icons/16x16/actions/message-send.png"));
		JMenuItem showMessageLog = new JMenuItem("Nachrichtenlog", IconUtils.loadIcon("/icons/16x16/actions/message-history.png"));

		sendGlobalMessage.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				sendGlobalMessage(companyContact.getCompany(), 1);
			}

		});

		showMessageLog.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				MessageLogPane.showPane(MessageEngine.this, companyContact.getCompany());
			}

		});

		menu.add(sendGlobalMessage);
		menu.addSeparator();
		menu.add(showMessageLog);

		menu.show(contactList, e.getX(), e.getY());
	}

	/**
	 * Writes only a visible window's geometry, so move or resize events of the hidden frame do not
	 * overwrite the stored values.
	 */
	private void saveParameters() {

		if (frame.isVisible()) {
			config.setDimension("message.contactlist.size", frame.getSize());
			config.setPoint("message.contactlist.position", frame.getLocation());
		}
	}

	/**
	 * Registers one main session with the message service and loads its company's contacts. The
	 * caller must pass a MainDMSSession, or the cast throws. Sessions whose login has no employee
	 * are skipped. Every step after the company lookup runs under registerLock.
	 */
	private void registerForDMSSession(AbstractDMSSession dmsSession) {
		MainDMSSession mainDMSSession = (MainDMSSession) dmsSession;
		CompanyDto firma = null;
		try {

			EmployeeDto mitarbeiter = dmsSession.getLoginSession().getMitarbeiter();
			if (mitarbeiter == null) {
				return;
			}
			firma = client.getDMSEnvironment().getCompany(mitarbeiter.getCompanyCode());
			synchronized (registerLock) {

				// Registration always announces state 1 for this employee, whatever
				// currentPresenceState holds. setOnlinePresenceState sends the chosen state
				// afterwards when it differs.
				PresenceStateDto presenceState = new PresenceStateDto();
				presenceState.setFirma(mitarbeiter.getCompanyCode());
				presenceState.setMitarbeiterId(mitarbeiter.getId());
				presenceState.setState(1);

				JSONObject params = new JSONObject();
				params.put("messageUserPresenceState", presenceState.toJSON());

				client.getServerEngine().getGenericService()
						.sendMessageWithReturn(dmsSession.getLoginSession(), GenericRequest.build("message", "register", params));

				// The session is added only after the register call returns. If that call throws,
				// the catch below runs and the session stays unregistered.
				messageClientsForDMSSessions.add(mainDMSSession);

				List<EmployeeDto> mitarbeiterList = client.getServerEngine().getCompanyEmployee(firma.getCompanyCode());

				// Contacts are built once per company; a second session for the same company keeps
				// the existing list. Employees without a short login name are left out, and so is
				// the user themself.
				if (!contactListModel.hasCompany(firma)) {

					List<Contact> contacts = new ArrayList<>();

					for (EmployeeDto mitarbeiterDto : mitarbeiterList) {
						if ((mitarbeiterDto.getLoginUserShort() != null) && (mitarbeiterDto.getId() != mitarbeiter.getId())) {
							Contact contact = createNewContact(dmsSession.getLoginSession(), mitarbeiterDto);
							contacts.add(contact);
						}
					}
					contactListModel.addAll(firma, contacts);
				}
				// Only the first registered session sets state 1 and shows the window. The window
				// is shown only for non-internal users who have start-minimized off.
				if (messageClientsForDMSSessions.size() == 1) {
					currentPresenceState = 1;

					if (!mitarbeiter.isInternalUser()) {
						if (!config.getBoolean("message.docklet.start.minimized")) {
							restoreContactList();
						}
					}
				}

			}
		} catch (ServiceException | GenericException e) {
			logger.error("Fehler beim Verbindugnsaufbau mit dem Message-Server", e);
			// A rejected register call gives the company a single placeholder contact whose name
			// explains the failed login, and the state becomes 1.
			EmployeeDto dummy = new EmployeeDto();
			dummy.setCompanyCode(firma.getCompanyCode());
			dummy.setFullName(
					"Sie sind für diese Firma nicht angemeldet. Wahrscheinlich ist Ihr Login für diese Firma bereits an einem anderen Arbeitsplatz in Verwendung.");
			ContactOfflineDummy offline = new ContactOfflineDummy(dummy, dummy.getCompanyCode(), dmsSession.getLoginSession());
			List<Contact> contacts = new ArrayList<Contact>();
			contacts.add(offline);
			contactListModel.addAll(firma, contacts);
			currentPresenceState = 1;
		} catch (ServerException e) {
			// If the employee list fails after registration, the session stays registered but the
			// company gets no contacts; the error is only logged.
			logger.error("Fehler bei der Abfrage der Mitarbeiter für die angegebene Firma", e);
		}

	}

	/**
	 * Every contact created here reports to this engine through newUnreadMessage and the other
	 * ContactListener callbacks.
	 */
	private Contact createNewContact(LoginSession loginSession, EmployeeDto mitarbeiterDto) {
		Contact contact = Contact.create(loginSession, mitarbeiterDto);
		contact.addContactListener(this);
		return contact;
	}

	/**
	 * May be called from any thread. Off the event dispatch thread it reschedules itself there and
	 * returns. Before showing the window, a location outside the default screen is reset to the
	 * center, using the same bounds test as initUI.
	 */
	public void restoreContactList() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					restoreContactList();
				}

			});
			return;
		}
		// Liegt die Kontaktliste ausserhalb des Bildschirms, wird sie zentriert
		Rectangle rect = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();

		Point p = frame.getLocation();
		if (p.x > rect.width || p.x < 0 || p.y > rect.height || p.y < 0) {
			logger.warn("Die Kontaktliste ist Offscreen und wird zurück auf den Mittelpunkt des Bildschirms gesetzt");
			frame.setLocationRelativeTo(null);
		}
		frame.setVisible(true);

	}

	private void hideContactList() {
		frame.setVisible(false);
	}

	public boolean isContactListVisible() {
		return frame.isVisible();
	}

	public void minimizeContactList() {
		// Geometry is saved before hiding, because saveParameters skips hidden windows. The first
		// call in a run shows a hint that says click or double-click, following the tray setting.
		saveParameters();
		frame.setVisible(false);
		if (firstMinimize) {
			UIUtils.showApproveableMessageDialog(null,
					"Die Kontaktliste wurde in das Systray minimiert.\n" + "Mit einem "
							+ (config.getBoolean("message.docklet.doublecklickstyle") ? "Doppelklick" : "Klick")
							+ " auf das KFZ-Logo im Systray, oder über 'Ansicht' im Hauptmenü können Sie die Kontaktliste wiederherstellen.",
					"Kontaktliste in Systray minimiert", JOptionPane.WARNING_MESSAGE, "message-contactlist-todocket", UIUtils.ApproveTarget.USER);
			firstMinimize = false;
		}
	}

	/**
	 * Central presence change. It returns early when the state is unchanged. Otherwise it updates
	 * the field, syncs the combo on the event dispatch thread and informs the server. Leaving 0
	 * registers every running main session again. Going to 0 sends "disconnect" per registered
	 * session, unregisters each and clears the contacts. Any other change sends "setPresenceState"
	 * to every registered session.
	 */
	private void setOnlinePresenceState(final int newState, String presenceMessage) {

		if (newState == currentPresenceState) {
			return;
		}

		int previousPresenceState = currentPresenceState;

		currentPresenceState = newState;

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// Keeps the combo listener from reacting to this programmatic selection.
				ignorePresenceStateEvents = true;
				switch (newState) {
				case 0:
					presenceState.setSelectedIndex(4);
					break;
				case 1:
					presenceState.setSelectedIndex(0);
					break;
				case 2:
					presenceState.setSelectedIndex(1);
					break;
				case 3:
					presenceState.setSelectedIndex(2);
					break;
				case 4:
					presenceState.setSelectedIndex(3);
					break;
				}
				ignorePresenceStateEvents = false;
			}
		});

		// Leaving offline registers each running session. Registration announces state 1 and may
		// set currentPresenceState to 1, so the line after it restores the requested state.
		if (previousPresenceState == 0 && client.getDMSEnvironment() != null) {

			for (MainDMSSession dmsSession : client.getDMSEnvironment().getDmsSessionContext().getRunningMainDMSSessions()) {
				registerForDMSSession(dmsSession);
			}
			currentPresenceState = newState;

		}

		// A failed disconnect send is only logged; the session is removed in every case.
		if (newState == 0) {

			for (MainDMSSession dmsSession : messageClientsForDMSSessions) {
				EmployeeDto mitarbeiter = dmsSession.getLoginSession().getMitarbeiter();

				PresenceStateDto presenceState = new PresenceStateDto();
				presenceState.setFirma(mitarbeiter.getCompanyCode());
				presenceState.setMitarbeiterId(mitarbeiter.getId());
				presenceState.setState(0);

				JSONObject params = new JSONObject();
				params.put("messageUserPresenceState", presenceState.toJSON());

				try {
					client.getServerEngine().getGenericService()
							.sendMessageWithVoidReturn(dmsSession.getLoginSession(), GenericRequest.build("message", "disconnect", params));
				} catch (ServiceException e) {
					logger.error("Fehler beim Senden der Disconnect-Nachricht an den Server", e);
				} catch (GenericException e) {
					logger.error("Fehler beim Senden der Disconnect-Nachricht an den Server", e);
				}
				messageClientsForDMSSessions.remove(dmsSession);
			}

			contactListModel.removeAllCompanies();

		} else if (previousPresenceState != 0 || newState != 1) {

			for (AbstractDMSSession dmsSession : messageClientsForDMSSessions) {
				EmployeeDto mitarbeiter = dmsSession.getLoginSession().getMitarbeiter();

				PresenceStateDto presenceState = new PresenceStateDto();
				presenceState.setFirma(mitarbeiter.getCompanyCode());
				presenceState.setMitarbeiterId(mitarbeiter.getId());
				presenceState.setState(newState);
				presenceState.setMessage(presenceMessage);

				JSONObject params = new JSONObject();
				params.put("messageUserPresenceState", presenceState.toJSON());

				try {
					client.getServerEngine().getGenericService()
							.sendMessageWithVoidReturn(dmsSession.getLoginSession(), GenericRequest.build("message", "setPresenceState", params));

				} catch (ServiceException | GenericException e) {
					logger.error("Fehler beim Senden des neuen Präsenzstatus an den Server", e);
				}
			}

		}

	}

	// ----- IMPL: Server Data Handler ----------------------------------------------------------------------------------------------------

	private GenericResponse pushRosterPresence(GenericRequest request) throws GenericException {
		// Applies a batch of contact presences under registerLock. Employees not present in the
		// model are logged and skipped.
		synchronized (registerLock) {
			// The value is discarded; the read only requires the key. org.json throws a
			// JSONException when the key is missing, and genericMessageReceived turns that into a
			// GenericException.
			request.getParams().getInt("companyNumber");
			JSONArray messageUserPresenceStates = request.getParams().getJSONArray("messageUserPresenceStates");
			for (int i = 0; i < messageUserPresenceStates.length(); i++) {
				PresenceStateDto presenceState = PresenceStateDto.parseMessage(messageUserPresenceStates.getJSONObject(i));

				Contact contact = contactListModel.getContactForId(presenceState.getMitarbeiterId());
				if (contact != null) {
					contact.setPresenceState(presenceState);
				} else {
					logger.warn("[pushRosterPresence] Noch nicht implementiert. Mitarbeiter " + presenceState.getMitarbeiterId()
							+ " nicht in der Liste vorhanden!!");
				}
			}
		}
		return null;
	}

	/**
	 * Groups each pushed message by sender contact and type, then hands each contact its list in
	 * one call. Chat lists go out before normal lists, so a contact gets one push call per type
	 * for the whole batch rather than one per message.
	 */
	private GenericResponse pushMessages(GenericRequest request) throws GenericException {
		synchronized (registerLock) {
			request.getParams().getInt("companyNumber");

			JSONArray messagesArray = request.getParams().getJSONArray("messages");
			Map<Contact, List<MessageDto>> unreadChatMessagesMap = new HashMap<Contact, List<MessageDto>>();
			Map<Contact, List<MessageDto>> unreadNormalMessagesMap = new HashMap<Contact, List<MessageDto>>();
			for (int i = 0; i < messagesArray.length(); i++) {
				MessageDto message = MessageDto.parseMessage(messagesArray.getJSONObject(i));

				Contact contact = contactListModel.getContactForId(message.getSender());
				// For an unknown sender, the employee is fetched from the server. Only internal
				// users get a contact, built with the session of the message's owner; that contact
				// is not put into contactListModel here.
				if (contact == null) {
					try {
						EmployeeDto sender = client.getServerEngine().getEmployeeById(message.getSender());
						if (sender != null) {
							if (sender.isInternalUser()) {
								DMSSession ourSession = client.getDMSEnvironment().getDMSSessionByEmployeeId(message.getOwner(),
										sender.getCompanyCode());
								contact = createNewContact(ourSession.getLoginSession(), sender);
							} else {
								logger.warn("[pushMessages] Noch nicht implementiert. Mitarbeiter " + message.getSender()
										+ " nicht in der Liste vorhanden!!");
							}
						} else {
							logger.error("Konnte den Sender nicht ermitteln");
						}
					} catch (ServerException e) {
						logger.error("Konnte den SystemUser nicht einladen");
					}

				}
				if (contact != null) {

					List<MessageDto> unreadMessages = null;

					if (message.getType() == 1) {
						unreadMessages = unreadNormalMessagesMap.get(contact);
						if (unreadMessages == null) {
							unreadMessages = new ArrayList<MessageDto>();
							unreadNormalMessagesMap.put(contact, unreadMessages);
						}
					} else if (message.getType() == 2) {
						unreadMessages = unreadChatMessagesMap.get(contact);
						if (unreadMessages == null) {
							unreadMessages = new ArrayList<MessageDto>();
							unreadChatMessagesMap.put(contact, unreadMessages);
						}
					} else {
						// A message of unknown type shows an error dialog and is dropped.
						ExceptionHandler.showUnexpectedErrordialog(null, null, null, "Ein unbekannter Nachrichtentyp ist vom Server eingegangen: "
								+ message.getType() + ". Bitte mit dem Support kontakt aufnehmen um dieses Problem klären zu lassen!");
					}
					if (unreadMessages != null) {
						unreadMessages.add(message);
					}
				} else {
					logger.warn(
							"[pushMessages] Noch nicht implementiert. Mitarbeiter " + message.getSender() + " nicht in der Liste vorhanden!!");
				}

			}

			for (Contact contact : unreadChatMessagesMap.keySet()) {
				contact.pushUnreadChatMessages(unreadChatMessagesMap.get(contact));
			}

			for (Contact contact : unreadNormalMessagesMap.keySet()) {
				contact.pushUnreadNormalMessages(unreadNormalMessagesMap.get(contact));
			}
		}
		return null;

	}

	/**
	 * Single-message variant of pushMessages with the same sender lookup. The message is added to
	 * the contact directly rather than batched, and no registerLock is taken.
	 */
	private GenericResponse receiveMessage(GenericRequest request) throws GenericException {

		MessageDto message = MessageDto.parseMessage(request.getParams().getJSONObject("message"));

		Contact contact = contactListModel.getContactForId(message.getSender());
		if (contact == null) {
			try {
				EmployeeDto sender = client.getServerEngine().getEmployeeById(message.getSender());
				if (sender != null) {
					if (sender.isInternalUser()) {
						DMSSession ourSession = client.getDMSEnvironment().getDMSSessionByEmployeeId(message.getOwner(), sender.getCompanyCode());
						contact = createNewContact(ourSession.getLoginSession(), sender);
					} else {
						logger.warn("[receiveMessage] Noch nicht implementiert. Mitarbeiter " + message.getSender() + " nicht in der Liste vorhanden!!");
					}
				} else {
					logger.error("Konnte den Sender nicht ermitteln");
				}
			} catch (ServerException e) {
				logger.error("Konnte den SystemUser nicht einladen");
			}

		}

		if (contact != null) {

			if (message.getType() == 1) {
				contact.addUnreadNormalMessage(message);
			} else if (message.getType() == 2) {
				contact.addUnreadChatMessage(message);
			} else {
				ExceptionHandler.showUnexpectedErrordialog(null, null, null, "Ein unbekannter Nachrichtentyp ist vom Server eingegangen: "
						+ message.getType() + ". Bitte mit dem Support kontakt aufnehmen um dieses Problem klären zu lassen!");
			}

		}

		return null;

	}

	private GenericResponse setMessageUserPresenceState(GenericRequest request) throws GenericException {

		// Requires the key in the same way as pushRosterPresence. The single presence that follows
		// is applied to a known contact, or logged when the employee is not in the model.
		request.getParams().getInt("companyNumber");
		PresenceStateDto presenceState = PresenceStateDto.parseMessage(request.getParams().getJSONObject("messageUserPresenceState"));

		Contact contact = contactListModel.getContactForId(presenceState.getMitarbeiterId());
		if (contact != null) {
			contact.setPresenceState(presenceState);
		} else {
			logger.warn("[setMessageUserPresenceState] Noch nicht implementiert. Mitarbeiter " + presenceState.getMitarbeiterId()
					+ " nicht in der Liste vorhanden!!");
		}

		return null;

	}

	/**
	 * A tray click toggles the contact list: a left click with count 2 in double-click style,
	 * otherwise count 1. In double-click style, the first click of a double-click (count 1) does
	 * nothing.
	 */
	class TryIconMouseListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {
			int clickCount = config.getBoolean("message.docklet.doublecklickstyle") ? 2 : 1;
			if (e.getClickCount() == clickCount && e.getButton() == MouseEvent.BUTTON1) {
				frame.setVisible(!frame.isVisible());
			}
		}

	}

}
