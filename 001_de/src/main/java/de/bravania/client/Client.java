/*
 * Declares the contract for the client application's central object. It exposes the client's
 * engines and services, local and server-side configuration, settings with listener registration,
 * start and shutdown, and handling of generic requests with receivers registered per message type
 * string.
 */
package de.bravania.client;

import de.renvofen.commons.Version;
import de.bravania.client.comm.generic.mail.MailServer;
import de.bravania.client.comm.socket.SocketControllerEngine;
import de.bravania.client.db.DatabaseEngine;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.message.MessageEngine;
import de.bravania.client.notification.NotificationEngine;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerEngine;
import de.bravania.client.tools.boerse.TransferService;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;
import de.bravania.starter.StarterParams;

import java.awt.TrayIcon;
import java.io.File;
import java.util.UUID;

import javax.xml.bind.JAXBException;

public interface Client {

	/**
	 * Interface fields are implicitly static and final, so this constant is parsed once when the
	 * interface is initialized and is shared by every implementation.
	 */
	public static final Version VERSION = Version.parseString("2.0.0");

	LocalConfig getLocalUserConfig();

	LocalConfig getLocalClientConfig();

	ServerProperties getUserProperties();

	ServerProperties getUserHostProperties();

	void loadClientSettingsForFirstLoginSession(LoginSession loginSession);

	boolean isClientSettingsLoaded();

	StarterParams getStartParams();

	void setStartParams(StarterParams startParams);

	UUID getUuid();

	SocketControllerEngine getControllerEngine();

	StatisticEngine getStatisticEngine();

	DatabaseEngine getDatabaseEngine();

	DMSEnvironment getDMSEnvironment();

	File getRoamingBasePath();

	File getLocalBasePath();

	/**
	 * Callers must handle the checked EngineException when replacing the DMS environment.
	 */
	void setDmsEnvironment(DMSEnvironment dmsEnvironment) throws EngineException;

	void setPridaNexHost(String pridaNex);

	/**
	 * Declaring JAXBException passes XML binding failures from the changelog file on to the
	 * caller.
	 */
	void displayChangelogs(File changelogsFile) throws JAXBException;

	NotificationEngine getNotificationEngine();

	ServerEngine getServerEngine();

	Version getVersion();

	void shutdown();

	boolean isShutdownLateNight();

	boolean isShutdownForcedByUser();

	/**
	 * Start failures surface as the checked ClientException rather than being swallowed.
	 */
	void start() throws ClientException;

	LifecycleService getLifecycleService();

	MailServer getMailServer();

	MessageEngine getMessageEngine();

	TransferService getBoerseTransferService();

	TrayIcon getTrayIcon();

	/**
	 * @return the test results that verified that the new settings are applied
	 *         and are working
	 */
	TestSettingsResult setClientSettings(ClientSettings clientSettings);

	ClientSettings getClientSettings();

	void addClientSettingsListener(ClientSettingsListener listener);

	void removeClientSettingsListener(ClientSettingsListener listener);

	boolean isGlobalTrace();

	boolean isUserAnAdmin();

	/**
	 * Receivers are registered under a message type string.
	 */
	void addGenericMessageReceiver(String msgType, GenericMessageReceiver receiver);

	/**
	 * Takes the DMS session the request came in on together with the request, and signals failure
	 * through the checked GenericException instead of returning a response.
	 */
	GenericResponse genericMessageReceived(DMSSession session, GenericRequest req) throws GenericException;
}
