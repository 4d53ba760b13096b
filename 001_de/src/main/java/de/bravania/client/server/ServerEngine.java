/*
 * Keeps the client's link to the central server and registers this client there. The constructor
 * builds a client communication engine and reads the last working address from the local user
 * config. startEngine then reads candidate addresses from a server-supplied client config and
 * dials one according to a start mode. The inner state listener advances through those candidates
 * until one connects, records the working address, runs the connect or reconnect handshake and
 * only then marks the engine online and notifies listeners. Alongside this it offers cached server
 * configs and employee lookups, thin wrappers for login, logout and application calls, a separate
 * line-based socket exchange, and offline/online notifications for the user.
 */
package de.bravania.client.server;

import de.pridanex.api.comm.CommunicationManager;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.ConnectionState;
import de.pridanex.api.comm.endpoint.ConnectionStateListener;
import de.pridanex.api.comm.endpoint.RemoteException;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.api.comm.endpoint.client.ClientCommEngine;
import de.bravania.client.AbstractEngine;
import de.bravania.client.AuthenticationException;
import de.bravania.client.Client;
import de.bravania.client.Engine.EngineState;
import de.bravania.client.EngineException;
import de.bravania.client.beans.user.FibuUser;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.beans.user.User;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.LicenseException;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.dms.session.LegacyDMSSession;
import de.bravania.client.dms.session.MainDMSSession;
import de.bravania.client.notification.Notification;
import de.bravania.client.notification.NotificationEngine.NotificationType;
import de.bravania.client.server.datatransfer.DataTransferer;
import de.bravania.client.server.service.ClientService;
import de.bravania.client.server.service.GenericServiceProxy;
import de.bravania.client.server.stubs.DMSServiceStub;
import de.bravania.client.server.stubs.ReconnectResult;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.Utils;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;
import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.dto.EmployeeDto;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the engine state inherited from AbstractEngine, the operateMode field acts as a small
 * state machine. It decides which address startEngine dials first and what the connection listener
 * does after each DISCONNECTED event. It moves to MODE_OPERATE as soon as any connection is
 * established.
 */
public class ServerEngine extends AbstractEngine {

	private static final Logger logger = Logger.getLogger(ServerEngine.class);

	/**
	 * Parsed once when the class loads. It is the fallback port when the client config has no port
	 * entry, and the port used when a host is typed into the state dialog.
	 */
	private static final int DEFAULT_SERVERPORT = Integer.parseInt("37271");

	private Client client;

	private ClientCommEngine commEngine;

	/**
	 * A copy-on-write list lets listeners be added or removed, for example by the state dialog
	 * closing, while fireConnected or fireDisconnected are iterating, without a
	 * ConcurrentModificationException.
	 */
	private List<ServerConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();

	/**
	 * Set only when a connection reaches ESTABLISHED. serverDisconnected reads it only after a
	 * transition out of ESTABLISHED, so it is set by then.
	 */
	private InetSocketAddress currentTargetAddress;

	/**
	 * Candidate addresses from the server-supplied client config, tried in list order while in
	 * search mode.
	 */
	private List<UnresolvedInetSocketAdress> configServerTargets = new ArrayList<>();

	/**
	 * Index of the last candidate dialed; -1 means none yet, so the next one tried is index 0. It
	 * is reset to -1 on every successful connection and when the search falls back to the previous
	 * working address.
	 */
	private int lastTriedConfigTarget = -1;

	/**
	 * Host and port from the local user config that last led to a connection. It stays null when
	 * no host is stored, and then the search has no final fallback.
	 */
	private UnresolvedInetSocketAdress previousWorkingConnection = null;

	/**
	 * Keyed only by module name, with "" as the default module. Entries are created on first
	 * request and never removed, so the user or login session of the first caller stays in the
	 * cached instance for every later caller of that module.
	 */
	private Map<String, ServerConfig> serverConfigs = new HashMap<>();

	private ClientService clientService;

	private GenericServiceProxy genericService;

	private DMSServiceStub dmsServiceStub;

	/**
	 * Guards the online flag for waitForConnection and is notified by fireConnected.
	 */
	private Object waitForConnectionMonitor = new Object();

	/**
	 * Set to true under the monitor in fireConnected and back to false in fireDisconnected.
	 */
	private boolean online = false;

	private Properties serverProperties;

	/**
	 * Filled by prepareDisconnect. The next disconnect that raises a notification reads it to
	 * choose the message text and then clears it.
	 */
	private PrepareDisconnectInfo prepareDisconnectInfo;

	/**
	 * Decides whether the handshake after a connection is a first connect or a reconnect. It stays
	 * false while the first connect keeps failing, so the next connection tries connect again.
	 */
	private boolean onceConnected = false;
	
	/**
	 * The notification shown while offline. serverConnected closes it and serverDisconnected
	 * avoids stacking a second one while it is still shown.
	 */
	private Notification offlineNotification;
	
	/**
	 * Company code to employee list. Both employee lookups fill this map, and they are
	 * synchronized on the engine.
	 */
	private Map<Integer, List<EmployeeDto>> employeeCompanyMap = new HashMap<>();
	
	/**
	 * Employee id to employee. Every company list loaded also fills this map, so an id missing
	 * here belongs to no loaded company list.
	 */
	private Map<Integer, EmployeeDto> employeeIdMap = new HashMap<>();

	/**
	 * Field initializers, including operateMode = MODE_START_SEARCH, run before this body, so the
	 * mode that init sets is kept.
	 */
	public ServerEngine(Client client) {
		this.client = client;

		init();
	}

	/**
	 * Duplicates are detected by reference (==). Adding the same listener object twice registers
	 * it once.
	 */
	public void addServerConnectionListener(ServerConnectionListener listener) {
		boolean isAlreadyRegistered = false;
		for (ServerConnectionListener l : connectionListeners) {
			if (l == listener) {
				isAlreadyRegistered = true;
				break;
			}
		}

		if (!isAlreadyRegistered) {
			connectionListeners.add(listener);
		}
	}

	/**
	 * The flag is set and waiting threads are woken first. After that the registered listeners
	 * run, and finally the engine's own notification handling.
	 */
	private void fireConnected(String remoteHost) {
		synchronized (waitForConnectionMonitor) {
			online = true;
			waitForConnectionMonitor.notifyAll();
		}

		for (ServerConnectionListener connectionListeners : connectionListeners) {
			connectionListeners.serverConnected(remoteHost);
		}
		serverConnected(remoteHost);
	}

	/**
	 * Listeners run before the engine's own offline notification is raised.
	 */
	private void fireDisconnected(String remoteHost) {
		online = false;
		for (ServerConnectionListener connectionListener : connectionListeners) {
			connectionListener.serverDisconnected(remoteHost);
		}
		serverDisconnected(remoteHost);
	}

	public void removeServerConnectionListener(ServerConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	/**
	 * All stubs and the generic service proxy share the one communication engine created here.
	 * When a server host is stored locally it becomes the first address tried, and the start mode
	 * becomes CONFIG. Without one the mode stays SEARCH.
	 */
	private void init() {
		commEngine = CommunicationManager.createClientCommEngine("DMSClient");
		dmsServiceStub = new DMSServiceStub(commEngine);
		genericService = new GenericServiceProxy(client, commEngine);

		String targetHost = client.getLocalUserConfig().getProperty("comm.server.endpoint.ip");
		// The stored port is parsed even when no host is stored, so this property must hold a
		// number for the constructor to succeed.
		int serverPort = Integer.parseInt(client.getLocalUserConfig().getProperty("comm.server.endpoint.serverPort"));

		if (targetHost != null) {
			previousWorkingConnection = new UnresolvedInetSocketAdress(targetHost, serverPort);
			operateMode = MODE_START_CONFIG;
		}
	}

	private static final int MODE_START_SEARCH = 1;

	private static final int MODE_START_CONFIG = 2;

	private static final int MODE_START_OVERRIDE = 3;

	private static final int MODE_START_FAILED_SEARCH = 4;

	private static final int MODE_OPERATE = 10;

	private UnresolvedInetSocketAdress targetOverride;

	private int operateMode = MODE_START_SEARCH;

	/**
	 * On a running engine the new address is dialed at once. Before start it is only remembered,
	 * and startEngine then dials it with auto-reconnect enabled.
	 */
	public void setTargetAddress(String address, int serverPort) {
		UnresolvedInetSocketAdress targetAddress = new UnresolvedInetSocketAdress(address, serverPort);
		if (getEngineState() == EngineState.STARTED) {
			_switchTargetAddress(targetAddress);
		} else {
			// diese Adresse wird erst beim Engine-Start verwendet
			targetOverride = targetAddress;
			operateMode = MODE_START_OVERRIDE;
		}
	}

	/**
	 * Only hands host and port to the communication engine. Whether the attempt succeeds arrives
	 * later through MyConnectionStateListener.
	 */
	private void _switchTargetAddress(UnresolvedInetSocketAdress address) {
		logger.debug("Verbindungsversuch mit " + address.getHost() + ":" + address.getPort());
		commEngine.setTargetAddress(address.getHost(), address.getPort());
	}

	/**
	 * clientService is assigned in startEngine, so a transferer created before the engine started
	 * gets null for it.
	 */
	public DataTransferer createDataTransferer() {
		DataTransferer transferer = new DataTransferer(client, commEngine, clientService);
		return transferer;
	}

	/**
	 * Startup order: gather candidate addresses from the client config, register the state
	 * listener, start the communication engine, dial according to operateMode, then register the
	 * local services. A missing environment, a missing file or a parse error is only logged, and
	 * startup goes on with whatever candidates were gathered.
	 */
	@Override
	public void startEngine() throws EngineException {
		setEngineState(EngineState.STARTING);

		DMSEnvironment dmsEnv = client.getDMSEnvironment();

		if (dmsEnv != null) {
			// dann liegt dort eine clientConfig vom Server

			File clientConfigFile = new File(dmsEnv.getConfigPath(), "clientConfig.prop");
			if (clientConfigFile.exists()) {
				logger.trace("Es gibt eine clientConfig vom Server. Diese wird nun eingeladen und verarbeitet");

				try {
					Properties clientConfig = new Properties();
					clientConfig.load(new FileReader(clientConfigFile));

					// Example: count 3 with no port entry reads keys entry.0 to entry.2, each
					// paired with DEFAULT_SERVERPORT. Missing keys are skipped, so the list can
					// end up shorter than count.
					int count = Integer.parseInt(
							clientConfig.getProperty("comm.server.endpoint.loaded.ip.count",
									"0"));
					int serverPort = Integer.parseInt(clientConfig
							.getProperty("comm.server.endpoint.serverPort", "" + DEFAULT_SERVERPORT));

					if (count > 0) {
						String target = null;
						for (int i = 0; i < count; i++) {
							target = clientConfig.getProperty(
									"comm.server.endpoint.loaded.ip.entry." + i);

							if (target != null) {
								logger.trace(
										"Hinzufügen der zu testenden Verbindung: " + target + ":" + serverPort);
								configServerTargets.add(new UnresolvedInetSocketAdress(target, serverPort));
							}
						}
					} else { // count <= 0
						logger.error(
								"In der clientConfig gibt es keine Adressen einzuladen! Es wird nichts via Autokonfiguration zu finden sein!");
					}

				} catch (FileNotFoundException e) {
					// On any of these errors, candidates already added before the failure stay in
					// the list.
					logger.error(e.getLocalizedMessage(), e);
				} catch (IOException e) {
					logger.error(e.getLocalizedMessage(), e);
				} catch (NumberFormatException e) {
					logger.error(e.getLocalizedMessage(), e);
				}

			} else {
				// trotzdem weitermachen
				logger.error("Es gab keine clientConfig vom Server einzuladen! Das sollte nie passieren!");
			}
		} else {
			// trotzdem weitermachen
			logger.error(
					"Es steht keine DMS-Umgebung zur Verfügung. Es wird keine Autokonfiguration möglich sein!");
		}

		// The listener is attached before the engine starts, so the first state change is not
		// missed.
		commEngine.addConnectionStateListener(new MyConnectionStateListener());
		commEngine.startEngine();

		// SEARCH and CONFIG switch auto-reconnect off, so a failed attempt ends in DISCONNECTED
		// and the listener can move on to the next address. OVERRIDE keeps retrying the given
		// address instead.
		switch (operateMode) {
		case MODE_START_SEARCH:
			// kein Reconnect, sondern im Fehlerfall nach der nächsten Adresse
			// schauen
			commEngine.setAutoReconnectEnabled(false);

			// With lastTriedConfigTarget at -1 this dials index 0 when at least one candidate
			// exists. With an empty list nothing is dialed here.
			if (configServerTargets.size() > lastTriedConfigTarget + 1) {
				_switchTargetAddress(configServerTargets.get(++lastTriedConfigTarget));
			}

			break;

		case MODE_START_CONFIG:
			commEngine.setAutoReconnectEnabled(false);

			// Tries the locally remembered address first. If it fails, the listener turns CONFIG
			// into SEARCH and walks the candidate list.
			_switchTargetAddress(previousWorkingConnection);
			break;

		case MODE_START_OVERRIDE:

			commEngine.setAutoReconnectEnabled(true);

			_switchTargetAddress(targetOverride);
			break;

		default:
			logger.warn("Achtung: Unbekannter Operationsmodus beim Starten der Engine: " + operateMode);
			break;
		}

		// The services are created fresh on each start and registered with the protocol server so
		// the server side can call into this client.
		clientService = new ClientService();

		commEngine.getProtocolServer().addLocalService(clientService);
		commEngine.getProtocolServer().addLocalService(genericService.getServiceImpl());

		setEngineState(EngineState.STARTED);
	}

	// ---------------------------------------------------------------------------------------

	public GenericServiceProxy getGenericService() {
		return genericService;
	}

	public ClientService getClientService() {
		return clientService;
	}

	/**
	 * A null module is treated as the default module "". This lookup is not synchronized, unlike
	 * the employee caches.
	 */
	public ServerConfig getServerConfig(String module, User user) {
		if (module == null) {
			module = "";
		}

		ServerConfig config = serverConfigs.get(module);
		if (config == null) {
			config = new ServerConfig(commEngine, user, module);
			serverConfigs.put(module, config);
		}

		return config;
	}
	
	public ServerConfig getServerConfig(String module, LoginSession loginSession) {
		if (module == null) {
			module = "";
		}

		ServerConfig config = serverConfigs.get(module);
		if (config == null) {
			config = new ServerConfig(commEngine, loginSession, module);
			serverConfigs.put(module, config);
		}

		return config;
	}

	/**
	 * The simple class name is the key, so classes with the same simple name in different packages
	 * share one cached config.
	 */
	public ServerConfig getServerConfig(Class<?> clazz, User user) {
		return getServerConfig(clazz.getSimpleName(), user);
	}
	
	public ServerConfig getServerConfig(Class<?> clazz, LoginSession loginSession) {
		return getServerConfig(clazz.getSimpleName(), loginSession);
	}

	public ServerConfig getServerConfig(User user) {
		return getServerConfig("", user);
	}

	/**
	 * Bypasses the cache and returns a new default-module config on every call.
	 */
	public ServerConfig createServerConfig(User user) {
		return new ServerConfig(commEngine, user, "");
	}
	
	public ServerConfig getServerConfig(LoginSession loginSession) {
		return getServerConfig("", loginSession);
	}
	
	/**
	 * On a cache miss, asks the server through the generic service for the valid employees of the
	 * company and fills both caches. The cached list itself is returned, so getEmployeeById
	 * additions show up in it and changes made by callers change the cache. On any error nothing
	 * is cached, and the next call asks the server again.
	 */
	public synchronized List<EmployeeDto> getCompanyEmployee(int companyCode) throws ServerException {
		List<EmployeeDto> employeeList = employeeCompanyMap.get(companyCode);
		
		if (employeeList == null) {
			try {
				JSONObject params = new JSONObject();
				params.put("companyCode", companyCode);
				
				GenericResponse response = client.getServerEngine().getGenericService().sendMessageWithReturn(null, GenericRequest.build("core", "getValidCompanyEmployee", params));
				EmployeeDto[] employeeArray = EmployeeDto.parseEmployee(response.getResponse().getJSONArray("employee"));
				employeeList = new ArrayList<>();
				for (EmployeeDto employee : employeeArray) {
					employeeList.add(employee);
					employeeIdMap.put(employee.getId(), employee);
				}
				
				employeeCompanyMap.put(companyCode, employeeList);
			} catch (JSONException e) {
				throw new ServerException("Fehler im Datenaufbau der Mitarbeiter", e);
			} catch (ServiceException e) {
				throw new ServerException("Fehler bei der Kommunikation mit der Gegenstelle", e);
			} catch (GenericException e) {
				throw new ServerException("Gegenstelle meldet einen Fehler", e);
			}
			
		}
		
		return employeeList;
	}
	
	/**
	 * On a cache miss, asks the server for that single employee. An employee missing from the id
	 * map cannot be in a loaded company list, because loading a list fills the id map too.
	 * Appending it here therefore adds no duplicate.
	 */
	public synchronized EmployeeDto getEmployeeById(int id) throws ServerException {
		EmployeeDto employee = employeeIdMap.get(id);
		
		if (employee == null) {
			try {
				JSONObject params = new JSONObject();
				params.put("id", id);
				
				GenericResponse response = client.getServerEngine().getGenericService().sendMessageWithReturn(null, GenericRequest.build("core", "getEmployeeById", params));
				employee = EmployeeDto.parseEmployee(response.getResponse().getJSONObject("employee"));
				employeeIdMap.put(employee.getId(), employee);
				// nur in eine bereits geladene Mitarbeiterliste der Firma aufnehmen
				List<EmployeeDto> companyEmployees = employeeCompanyMap.get(employee.getCompanyCode());
				if (companyEmployees != null) {
					companyEmployees.add(employee);
				}
			} catch (JSONException e) {
				throw new ServerException("Fehler im Datenaufbau der Mitarbeiter", e);
			} catch (ServiceException e) {
				throw new ServerException("Fehler bei der Kommunikation mit der Gegenstelle", e);
			} catch (GenericException e) {
				throw new ServerException("Gegenstelle meldet einen Fehler", e);
			}
			
		}
		
		return employee;
	}

	// ---------------------------------------------------------------------------------------

	public void showCurrentState() {

		// The dialog is modal, so setVisible at the end blocks until it is closed. The temporary
		// listener keeps the state icon and label current while it is open.
		final StandardDialog dialog = new StandardDialog();
		dialog.setModal(true);
		dialog.setTitle("Verbindungszustand");
		dialog.setHeaderTitle("Verbindungszustand mit dem Server");

		final OnlineStatePanel statePanel = new OnlineStatePanel();

		UIUtils.setDefaultSystemFont(statePanel.getLabelMessageText());
		UIUtils.setDefaultSystemFont(statePanel.getServerAddressLink());

		statePanel.getLabelMessageText()
				.setText("<html><head></head>" + "<body>"
						+ "BRAVANIA nutzt für bestimmte Programmteile und Schnittstellen eine Kommunikation mit Ihrem PridaNex. "
						+ "Neben der bereits bekannten Verbindung über ein verbundenes Netzlaufwerk zum Starten von BRAVANIA "
						+ "wird daher ein parallel laufendes Kommunikationsprotokoll verwendet.<br><br>" + "<u>Anmerkung:</u><br>"
						+ "Derzeit ist diese Verbindung <b>optional</b>. Sollte sie nicht zur Verfügung stehen stellt dies daher "
						+ "<b>keine Einschränkung bei Ihrer Arbeit dar.</b> Zukünftig wird diese Art der Verbindung jedoch "
						+ "wichtiger und sollte bei Gelegenheit von Ihrem Administrator kontrolliert werden.<br><br>"
						+ "Auf dieser Seite sehen Sie den aktuellen Verbindungszustand mit Ihrem PridaNex."
						+ "</body></html>");

		// The link lets the user change the server host, but only while offline.
		statePanel.getServerAddressLink().setText("<html><head></head><body><a href='#'>Serveradresse:</a></body></html>");
		statePanel.getServerAddressLink().addHyperlinkListener(new HyperlinkListener() {

			@Override
			public void hyperlinkUpdate(final HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					if (!isOnline()) {
						String newHost = JOptionPane.showInputDialog(dialog, "Serveradresse",
								commEngine.getTargetAddress().getHostString());

						// Only a non-empty host that differs from the current one is dialed, and
						// always with the default port. A current target on another port therefore
						// loses that port when the host is changed here.
						if (newHost != null && !"".equals(newHost)
								&& !commEngine.getTargetAddress().getHostString().equals(newHost)) {
							_switchTargetAddress(new UnresolvedInetSocketAdress(newHost, DEFAULT_SERVERPORT));
						}

					} else {
						JOptionPane.showMessageDialog(dialog,
								"Die Serveradresse kann nur im Offlinezustand geändert werden.\n\nSie sind derzeit mit dem Server verbunden, eine Änderung\nder Einstellung ist daher nicht nötig.");
					}
				}
			}
		});

		// Updates the panel from the connection thread's callbacks while the dialog is open.
		ServerConnectionListener l = new ServerConnectionListener() {

			@Override
			public void serverDisconnected(String host) {
				statePanel.getImageCurrentState().setIcon(IconUtils.loadIcon("/pics/DMSClient_ConnectionState_Offline.png"));
				statePanel.getLabelCurrentState().setText("Offline");
				statePanel.getLabelCurrentState().setForeground(new Color(192, 0, 0));
			}

			@Override
			public void serverConnected(String host) {
				statePanel.getImageCurrentState().setIcon(IconUtils.loadIcon("/pics/DMSClient_ConnectionState_Online.png"));
				statePanel.getLabelCurrentState().setText("Online");
				statePanel.getLabelCurrentState().setForeground(new Color(0, 128, 0));
			}
		};
		addServerConnectionListener(l);

		// Removing the listener when the window closes keeps callbacks from updating a panel that
		// is no longer shown.
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				removeServerConnectionListener(l);
			}
		});

		// The listener only reacts to later changes, so the current state is painted once here.
		if (isOnline()) {
			statePanel.getImageCurrentState().setIcon(IconUtils.loadIcon("/pics/DMSClient_ConnectionState_Online.png"));
			statePanel.getLabelCurrentState().setText("Online");
			statePanel.getLabelCurrentState().setForeground(new Color(0, 128, 0));
		} else {
			statePanel.getImageCurrentState().setIcon(IconUtils.loadIcon("/pics/DMSClient_ConnectionState_Offline.png"));
			statePanel.getLabelCurrentState().setText("Offline");
			statePanel.getLabelCurrentState().setForeground(new Color(192, 0, 0));
		}

		statePanel.getLabelServerAddress().setText(commEngine.getTargetAddress().getHostString());

		dialog.setMainComponent(statePanel);
		dialog.setSize(550, 550);
		dialog.setResizable(false);
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);

	}

	// ---------------------------------------------------------------------------------------

	public boolean isOnline() {
		return online;
	}

	/**
	 * Returns null while offline instead of asking the communication engine.
	 */
	public InetSocketAddress getRemoteSocketAddress() {
		if (isOnline()) {
			return (InetSocketAddress) commEngine.getRemoteSocketAddress();
		}

		return null;
	}

	public ClientCommEngine getCommEngine() {
		return commEngine;
	}

	@Override
	public void shutdownEngine(boolean wait) throws EngineException {
		setEngineState(EngineState.STOPPING);
		commEngine.stopEngine();
		setEngineState(EngineState.STOPPED);
	}

	/**
	 * Besides the credentials, this also passes the controller engine's local port to the login
	 * call.
	 */
	public LoginResults callLogin(String kuerzel, String password, CompanyDto firma, int programUid, UUID dmsSessionId)
			throws AuthenticationException, RemoteException, LicenseException {

		return dmsServiceStub.login(kuerzel, password, firma, programUid, dmsSessionId,
				client.getControllerEngine().getLocalPort());
	}

	public void callLogout(LoginSession loginSession) throws RemoteException {
		callLogout(loginSession.getSessionId());
	}

	public void callLogout(int loginSessionId) throws RemoteException {
		dmsServiceStub.logout(loginSessionId);
	}

	public int callApplicationStart(LoginSession loginSession, int applicationId) throws RemoteException {
		return dmsServiceStub.applicationStart(loginSession, applicationId);
	}

	public void callApplicationClose(LoginSession loginSession, int applicationSessionId, int closeReason)
			throws RemoteException {
		dmsServiceStub.applicationClose(loginSession, applicationSessionId, closeReason);
	}

	/**
	 * Returns at once when already online. Otherwise it blocks until fireConnected notifies, the
	 * timeout passes or a spurious wakeup occurs, so callers must check isOnline afterwards. As
	 * with Object.wait, a value of 0 waits without a time limit.
	 */
	public void waitForConnection(long ms) throws InterruptedException {
		synchronized (waitForConnectionMonitor) {
			if (online == true) {
				return;
			}
			waitForConnectionMonitor.wait(ms);
		}
	}

	public List<CompanyDto> callGetFirmen() throws RemoteException {
		return dmsServiceStub.getFirmen();
	}

	/**
	 * Opens a separate socket to the host of the established connection on a fixed port and speaks
	 * a line protocol in ISO-8859-1 with CRLF endings. Each step must be answered with a line
	 * starting "+OK". The optional auth step comes before "slp", and then a single line with the
	 * target and message is sent. The reply line is parsed into an SLPResult, and any IO failure
	 * becomes a RemoteException.
	 */
	public SLPResult sendSingleLineProtocolMessage(User user, String target, String message) throws RemoteException {
		if (commEngine.getConnectionState() != ConnectionState.ESTABLISHED) {
			throw new RemoteException("Not connected");
		}

		logger.trace("Sende Kommando an Remote-Target '" + target + "'");

		final String NL = "\r\n";
		Socket socket = null;
		BufferedReader in = null;
		BufferedWriter out = null;
		String lastResponse = null;

		boolean established = false;

		try {
			socket = new Socket(((InetSocketAddress) commEngine.getRemoteSocketAddress()).getAddress(), 37268);
			// The 5-second read timeout covers only the greeting and handshake replies. It is
			// removed before the actual message is sent.
			socket.setSoTimeout(5000); // ms, keine unendliche Hängerei
										// beim Server

			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO8859-1"));
			out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "ISO8859-1"));

			// A null line means the server closed the stream before greeting; this is treated like
			// an error reply.
			lastResponse = in.readLine();
			if (lastResponse == null || !lastResponse.startsWith("+OK")) {
				throw new RemoteException("Der Server meldete einen Fehler: " + lastResponse);
			}

			// From here on the server has greeted, so the finally block sends "quit".
			established = true;

			if (user != null) {
				out.write("auth");
				out.write(NL);
				out.flush();

				lastResponse = in.readLine();
				if (lastResponse == null || !lastResponse.startsWith("+OK")) {
					throw new RemoteException("Der Server meldete einen Fehler: " + lastResponse);
				}

				// Benutzerkürzel und Firmennummer (bzw. "F") durch '#' getrennt
				out.write("user " + user.getKuerzel() + "#");
				if (user instanceof KFZUser) {
					KFZUser kfzUser = (KFZUser) user;
					out.write("" + kfzUser.getFirma().getCompanyCode());
				} else {
					out.write("F");
				}
				out.write(NL);

				// The pass line follows the user line without waiting, and one reply read
				// afterwards covers both lines.
				out.write("pass " + user.getPassword());
				out.write(NL);
				out.flush();

				lastResponse = in.readLine();
				if (lastResponse == null || !lastResponse.startsWith("+OK")) {
					throw new RemoteException("Der Server meldete einen Fehler: " + lastResponse);
				}
			}

			out.write("slp");
			out.write(NL);
			out.flush();

			lastResponse = in.readLine();
			if (lastResponse == null || !lastResponse.startsWith("+OK")) {
				throw new RemoteException("Der Server meldete einen Fehler: " + lastResponse);
			}

			// kein Timeout für die eigentliche Nachricht
			socket.setSoTimeout(0);

			out.write(target + " " + message);
			out.write(NL);
			out.flush();

			// The reply may be null if the server closed the stream, and it is passed to
			// parseString unchanged.
			lastResponse = in.readLine();

			// lastResponse auswerten

			return SLPResult.parseString(lastResponse);

		} catch (IOException e) {
			throw new RemoteException("Fehler w\u00e4hrend der Kommunikation mit dem Server", e);

		} finally {

			// Errors while sending "quit" or closing are swallowed so they do not hide the result
			// or the original exception.
			if (established) {
				try {
					out.write("quit");
					out.write(NL);
					out.flush();
				} catch (IOException e) {
				}
			}

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}

			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}

		}

	}

	/**
	 * Records a disconnect announced by the server, meaning a restart and whether it came from a
	 * shutdown hook, plus a reason. The next notification raised in serverDisconnected is chosen
	 * from this record.
	 */
	public void prepareDisconnect(boolean restart, boolean shutdownHook, String reason) {
		prepareDisconnectInfo = new PrepareDisconnectInfo();
		prepareDisconnectInfo.setRestart(restart);
		prepareDisconnectInfo.setShutdownHook(shutdownHook);
		prepareDisconnectInfo.setReason(reason);
	}

	public Properties getServerProperties() {
		return serverProperties;
	}
	
	/**
	 * Runs only when an offline notification was raised before, whether it is still shown or was
	 * already dismissed. A still-visible one is closed, and in both cases a "connection restored"
	 * message is posted.
	 */
	private void serverConnected(String remoteHost) {
		if (offlineNotification != null) {
			if (offlineNotification.isDisplayed()) {
				offlineNotification.close();
				offlineNotification = null;
			}
			
			client.getNotificationEngine().addNotification(NotificationType.Information, "Verbindung wiederhergestellt",
					"Die Verbindung zum PridaNex wurde wiederhergestellt. Alle Funktionen von BRAVANIA stehen Ihnen wieder zur Verfügung.",
					-1, true, false);
		}
	}

	/**
	 * Only acts while the engine is STARTED, so stopping the engine raises no notice. A restart
	 * without shutdown hook gives an information notice. A restart with shutdown hook gives an
	 * unexpected-shutdown error, and any other announcement gives a deliberate-shutdown error. An
	 * unannounced disconnect gives a warning.
	 */
	private void serverDisconnected(String remoteHost) {
		if (getEngineState() == EngineState.STARTED) {
			if (prepareDisconnectInfo != null) {
				logger.warn("Die Verbindung zum PridaNex (" + currentTargetAddress.getAddress().getHostAddress()
						+ ") wurde durch den PridaNex getrennt. " + prepareDisconnectInfo);
			} else {
				logger.warn("Die Verbindung zum PridaNex (" + currentTargetAddress.getAddress().getHostAddress()
						+ ") wurde unerwartet getrennt");
			}

			// While an earlier offline notice is still shown no new one is posted, and any pending
			// announcement is kept for a later disconnect.
			if (offlineNotification == null || !offlineNotification.isDisplayed()) {
				if (prepareDisconnectInfo != null) {
					boolean isRestart = prepareDisconnectInfo.isRestart();
					boolean isShutdownHook = prepareDisconnectInfo.isShutdownHook();
					String reason = prepareDisconnectInfo.getReason();

					if (isRestart && !isShutdownHook) {

						offlineNotification = client.getNotificationEngine().addNotification(NotificationType.Information, "Der PridaNex wird neu gestartet",
								"Wegen geplanten Wartungsarbeiten am PridaNex wird dieser gerade neu gestartet.\n"
										+ (reason != null ? "Grund des Neustarts: " + reason + "\n\n" : "\n")
										+ "Sie können normal weiter arbeiten. Während des Neustarts stehen Ihnen möglicherweise jedoch nicht alle Funktionen von BRAVANIA zur Verfügung.\n\n"
										+ "Sie werden benachrichtigt sobald die Verbindung wiederhergestellt wurde.",
								0, true, true);
					} else if (isRestart && isShutdownHook) {
						offlineNotification = client.getNotificationEngine().addNotification(NotificationType.Error, "Der PridaNex wurde unerwartet herunter gefahren",
								"Der PridaNex wurde unerwartet herunter gefahren. Der Grund dafür ist nicht bekannt!\n"
										+ "Die Verbindung wird automatisch wiederhergestellt, sobald der Server erneut zur Verfügung steht.\n\n"
										+ "<b>Die Weiterarbeit an BRAVANIA wird nicht empfohlen!</b>\n\n"
										+ "Sie werden benachrichtigt sobald die Verbindung wiederhergestellt wurde.",
								0, true, true);
					} else {
						offlineNotification = client.getNotificationEngine().addNotification(NotificationType.Error, "Der PridaNex wurde herunter gefahren",
								"Der PridaNex wurde absichtlich herunter gefahren.\n" + (reason != null ? "Grund des herunterfahrens: " + reason + "\n\n"
										: "Der Grund dafür ist nicht bekannt!\n")
										+ "Die Verbindung wird automatisch wiederhergestellt, sobald der Server erneut zur Verfügung steht.\n\n"
										+ "<b>Die Weiterarbeit an BRAVANIA wird nicht empfohlen!</b>\n\n"
										+ "Sie werden benachrichtigt sobald die Verbindung wiederhergestellt wurde.",
								0, true, true);
					}

					// Clearing the announcement makes a later unannounced disconnect show the
					// plain warning again.
					prepareDisconnectInfo = null;
				} else {
					offlineNotification = client.getNotificationEngine().addNotification(NotificationType.Warning, "Verbindung zum PridaNex getrennt",
							"Die Verbindung zum PridaNex wurde unterbrochen. Die Verbindung wird automatisch wiederhergestellt, sobald der Server erneut zur Verfügung steht.\n\n"
									+ "Sie können normal weiter arbeiten. Während die Verbindung unterbrochen ist, stehen Ihnen möglicherweise jedoch nicht alle Funktionen von BRAVANIA zur Verfügung.\n\n"
									+ "Sie werden benachrichtigt sobald die Verbindung wiederhergestellt wurde.",
							0, true, true);
				}
			}
		}
	}

	/**
	 * Receives every state change of the communication engine and drives the address search.
	 * Example with candidates A and B and a stored address P in CONFIG mode: P fails and the mode
	 * becomes SEARCH, so A is dialed. A fails and B is dialed. When B fails the list is used up,
	 * so P is dialed again with auto-reconnect on, and the mode is FAILED_SEARCH.
	 */
	class MyConnectionStateListener implements ConnectionStateListener {

		@Override
		public void connectionStateChanged(ConnectionSession session, ConnectionState previousState, ConnectionState newState) {
			logger.debug("Alter zustand: " + previousState + ", neuer Zustand: " + newState);

			switch (newState) {
			case ESTABLISHED:

				// dann immer auf Defaultwerte zurück setzen
				commEngine.setAutoReconnectEnabled(true);
				// After a first success the search never runs again. Auto-reconnect, now enabled,
				// handles later drops.
				operateMode = MODE_OPERATE;

				// The working address is written to the local user config, so the next start
				// begins in CONFIG mode with it.
				currentTargetAddress = commEngine.getTargetAddress();

				// funktionierende Verbindung in der lokalen Konfiguration merken
				client.getLocalUserConfig().setProperty("comm.server.endpoint.ip",
						currentTargetAddress.getHostString());

				client.getLocalUserConfig().setProperty("comm.server.endpoint.serverPort",
						"" + currentTargetAddress.getPort());
				lastTriedConfigTarget = -1;

				logger.info("Eine Verbindung mit dem PridaNex wurde hergestellt: "
						+ commEngine.getTargetAddress().getHostString() + ":" + currentTargetAddress.getPort());

				break;

			case DISCONNECTED:

				if (previousState == ConnectionState.ESTABLISHED) {
				}

				// in der Verbindungssuche wird der Automatismus abgestellt,
				// daher nur der erste Schritt nötig - dieser regelt weitere
				// Verbindungsversuche
				if (operateMode == MODE_START_CONFIG) {
					// CONFIG falls straight into the search branch below, so the candidate list is
					// tried right after the stored address fails.
					operateMode = MODE_START_SEARCH;
				}

				if (operateMode == MODE_START_SEARCH) {

					if (configServerTargets != null) {
						if (configServerTargets.size() > lastTriedConfigTarget + 1) {

							// The pre-increment records the index before dialing, so the next
							// DISCONNECTED moves on to the following candidate.
							_switchTargetAddress(configServerTargets.get(++lastTriedConfigTarget));

						} else {
							logger.warn(
									"Alle Adressen wurden versucht - es konnte keine funktionierende Einstellung in der clientConfig gefunden werden");

							// dann muss aber mindestens die alte Verbindung aus der Config versucht werden
							if (previousWorkingConnection != null) {
								// Auto-Reconnect wieder einschalten und mit der
								// zuletzt funktionierenden Verbindung neu anfangen
								lastTriedConfigTarget = -1;
								commEngine.setAutoReconnectEnabled(true);

								_switchTargetAddress(previousWorkingConnection);
								// FAILED_SEARCH, like OPERATE and OVERRIDE, is ignored by this
								// switch, so further drops are left to auto-reconnect. Without a
								// stored address the mode stays SEARCH and each later drop only
								// logs this warning again.
								operateMode = MODE_START_FAILED_SEARCH;
							}
						}
					} else {
						logger.warn("Es stehen keine Adressen für den Suchmodus zur Verfügung!");
					}
				}

				break;
			}

			// The handshake runs after the switch, so the address is already recorded. If the
			// handshake fails, the connection is terminated instead of being marked online. Any
			// state change away from ESTABLISHED, not only DISCONNECTED, counts as going offline.
			if (newState == ConnectionState.ESTABLISHED) {
				try {
					doServerConnect();
				} catch (RemoteException e) {
					logger.error("Fehler beim senden des connects an den Server. Verbindung wird unterbrochen", e);
					
					commEngine.terminateConnection();
				}
			} else if (previousState == ConnectionState.ESTABLISHED) {
				fireDisconnected(commEngine.getTargetAddress().getHostString());
			}

		}
	}

	/**
	 * Registers this client with a set of identity properties. The first time it calls connect.
	 * After that it calls reconnect, and the server's list of login sessions is checked against
	 * the local sessions: ids with no matching local session are logged out. If reconnect fails, a
	 * fresh connect is made and every running session logs in again with its stored credentials.
	 * fireConnected runs only if no RemoteException escapes.
	 */
	private synchronized void doServerConnect() throws RemoteException {		
		if (!onceConnected) {
			Properties props = new Properties();
			// If a host name lookup throws UnknownHostException, the properties after it are
			// missing, but the call still goes out.
			try {
				props.setProperty("uuid", client.getUuid().toString());
				props.setProperty("hostname", Utils.getLocalHostName());
				props.setProperty("username", System.getProperty("user.name"));
				String env = null;
				env = System.getenv("CLIENTNAME");
				if (env != null) {
					props.setProperty("clientname", env);
				}
				env = System.getenv("USERDNSDOMAIN");
				if (env != null) {
					props.setProperty("dnsdomain", env);
				}
				env = System.getenv("USERDOMAIN");
				if (env != null) {
					props.setProperty("userdomain", env);
				} else {
					props.setProperty("userdomain", Utils.getHostOrClientName());
				}
			} catch (UnknownHostException e) {
				logger.error("Fehler beim ermitteln der Properties", e);
			}

			// If connect throws, onceConnected stays false and the next established connection
			// tries a first connect again.
			serverProperties = dmsServiceStub.connect(props);
			onceConnected = true;

		} else {
			Properties props = new Properties();
			try {
				props.setProperty("uuid", client.getUuid().toString());
				props.setProperty("hostname", Utils.getLocalHostName());
				props.setProperty("username", System.getProperty("user.name"));
				String env = null;
				env = System.getenv("CLIENTNAME");
				if (env != null) {
					props.setProperty("clientname", env);
				}
				env = System.getenv("USERDNSDOMAIN");
				if (env != null) {
					props.setProperty("dnsdomain", env);
				}
				env = System.getenv("USERDOMAIN");
				if (env != null) {
					props.setProperty("userdomain", env);
				} else {
					props.setProperty("userdomain", Utils.getHostOrClientName());
				}
			} catch (UnknownHostException e) {
				logger.error("Fehler beim ermitteln der Properties", e);
			}
			
			try {
				ReconnectResult reconnectResult = dmsServiceStub.reconnect(props);
				
				logger.info("Reconnect erfolgreich");
				
				serverProperties = reconnectResult.getServerProperties();
				
				// Abmelden der Sessions die nicht mehr aktive sind
				int[] loginSessionIds = reconnectResult.getLoginSessionIds();
				
				for (int i = 0; i < loginSessionIds.length; i++) {
					// A login session is kept when a local DMS session still uses it. Each logout
					// failure is logged and does not stop the loop.
					if (client.getDMSEnvironment().getDmsSessionContext().findDMSSessionByLoginSessionID(loginSessionIds[i]) == null) {
						logger.info("Abmelden aus der loginSession " + loginSessionIds[i] + " nach erfolgtem reconnect");
						try {
							callLogout(loginSessionIds[i]);
						} catch (RemoteException e) {
							logger.error("Der Logout aus einer vormals verbundenen Session ist fehlgeschlagen", e);
						}
					}
				}
			} catch (RemoteException e) {
				logger.error("Der Reconnect schlug fehl", e);
				
				logger.warn("Fallback-Variante. Erneuten Login für jeden Benutzer durchführen");

				// The properties are rebuilt with the same keys as before for the fresh connect.
				props = new Properties();
				try {
					props.setProperty("uuid", client.getUuid().toString());
					props.setProperty("hostname", Utils.getLocalHostName());
					props.setProperty("username", System.getProperty("user.name"));
					String env = null;
					env = System.getenv("CLIENTNAME");
					if (env != null) {
						props.setProperty("clientname", env);
					}
					env = System.getenv("USERDNSDOMAIN");
					if (env != null) {
						props.setProperty("dnsdomain", env);
					}
					env = System.getenv("USERDOMAIN");
					if (env != null) {
						props.setProperty("userdomain", env);
					} else {
						props.setProperty("userdomain", Utils.getHostOrClientName());
					}
				} catch (UnknownHostException e1) {
					logger.error("Fehler beim ermitteln der Properties", e1);
				}
				// A RemoteException from this connect or from any callLogin below escapes, so the
				// listener terminates the connection.
				serverProperties = dmsServiceStub.connect(props);

				for (DMSSession dmsSession : client.getDMSEnvironment().getDmsSessionContext().getRunningSessions()) {
					try {
						// Main sessions are re-logged in under their existing session id, and both
						// the new DMS session id and the login session are stored back. This path
						// casts the user to KFZUser.
						if (dmsSession instanceof MainDMSSession) {
							MainDMSSession mainDMSSession = (MainDMSSession)dmsSession;
							LoginSession loginSession = mainDMSSession.getLoginSession();

							KFZUser kfzUser = (KFZUser)loginSession.getUser();
							
							LoginResults loginResult = callLogin(kfzUser.getKuerzel(), kfzUser.getPassword(), kfzUser.getFirma(), dmsSession.getProgram().getUid(), mainDMSSession.getSessionID());
							
							mainDMSSession.setDmsSessionID(loginResult.getLoginInfos().getDmsSessionId());
							mainDMSSession.setLoginSession(loginResult.getLoginSession());
						} else {
							LegacyDMSSession legacyDMSSession = (LegacyDMSSession)dmsSession;
							LoginResults loginResult = null;
							
							// Legacy sessions log in without a session id. A KFZUser sends its
							// company, and any other user is cast to FibuUser and sends no
							// company.
							if (legacyDMSSession.getUser() instanceof KFZUser) {
								KFZUser kfzUser = (KFZUser)legacyDMSSession.getUser();
								loginResult = callLogin(kfzUser.getKuerzel(), kfzUser.getPassword(), kfzUser.getFirma(), dmsSession.getProgram().getUid(), null);
							} else {
								FibuUser fibuUser = (FibuUser)legacyDMSSession.getUser();
								loginResult = callLogin(fibuUser.getKuerzel(), fibuUser.getPassword(), null, dmsSession.getProgram().getUid(), null);
							}
							
							legacyDMSSession.setLoginSession(loginResult.getLoginSession());
							
						}
					} catch (AuthenticationException e1) {
						logger.fatal("Der fallback login schlug fehl", e);
						
						// Schnell die Notification entfernen
						if (offlineNotification != null && offlineNotification.isDisplayed()) {
							offlineNotification.close();
							offlineNotification = null;
						}
						
						// und den Benutzer benachrichtigen
						UIUtils.showMessageDialog(null,
								"Die Verbindung zum PridaNex konnte nach einem Fehler nicht erneut wiederhergestellt werden!\n" + 
								"Bitte beenden Sie alle Programme von BRAVANIA an diesem Arbeitsplatz und melden Sie sich erneut an.\n\n" + 
								"Wir bitten die Unannehmlichkeiten zu entschuldigen.", "Verbindungsfehler",
								JOptionPane.INFORMATION_MESSAGE);
						client.getNotificationEngine().addNotification(NotificationType.Error, "Verbindungsfehler",
								"Die Verbindung zum PridaNex konnte nach einem Fehler nicht erneut wiederhergestellt werden!\n\n" + 
								"Bitte beenden Sie alle Programme von BRAVANIA an diesem Arbeitsplatz und melden Sie sich erneut an.", 0, false, true);
					} catch (LicenseException e1) {
						UIUtils.showMessageDialog(null,
								"Die Verbindung zum PridaNex konnte nach einem Fehler nicht erneut wiederhergestellt werden!\n" + 
								"Bitte beenden Sie alle Programme von BRAVANIA an diesem Arbeitsplatz und melden Sie sich erneut an.\n\n" + 
								"Wir bitten die Unannehmlichkeiten zu entschuldigen.", "Verbindungsfehler",
								JOptionPane.INFORMATION_MESSAGE);
						client.getNotificationEngine().addNotification(NotificationType.Error, "Verbindungsfehler",
								"Die Verbindung zum PridaNex konnte nach einem Fehler nicht erneut wiederhergestellt werden!\n\n" + 
								"Bitte beenden Sie alle Programme von BRAVANIA an diesem Arbeitsplatz und melden Sie sich erneut an.", 0, false, true);
					}
				}
				
				logger.info("Fallback-Variante erfolgreich durchgelaufen");
				
				onceConnected = true;
			}
		}
		
		fireConnected(commEngine.getTargetAddress().getHostString());		
	}
}
