/*
 * Defines the contract for one DMS login. It gives access to the session's identifiers and user,
 * the helpers and server configuration tied to it, and the applications started from it, found by
 * program or by thread ID. Listeners added through addDMSSessionListener get DMSSessionListener
 * callbacks, and shutdown ends the session.
 */
package de.bravania.client.dms.session;

import com.sun.jna.platform.win32.WinDef;

import de.bravania.client.beans.user.User;
import de.bravania.client.dms.AbstractApplication;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.tools.DMSTools;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerConfig;
import de.bravania.client.tools.smsclient.SMSSender;

import java.util.List;
import java.util.UUID;

/**
 * Eine Anmeldung eines Benutzers am DMS mit den daraus gestarteten Programmen.
 */
public interface DMSSession {

	UUID getSessionID();

	LoginSession getLoginSession();

	User getUser();

	String getDmsSessionID();

	int getApplicationSessionId();

	DMSTools getDmsTools();

	SMSSender createSMSSender();

	DMSEnvironment getDMSEnvironment();

	/** Das Programm, mit dem die Sitzung gestartet wurde */
	AbstractApplication getProgram();

	ApplicationSession getProcessForApplication(AbstractApplication program);

	/**
	 * Declares DMSSessionException, so callers must handle the case where no server configuration
	 * can be supplied.
	 */
	ServerConfig getServerConfig() throws DMSSessionException;

	void addDMSSessionListener(DMSSessionListener listener);

	/**
	 * Uses the same thread ID as findApplicationSession: this method returns the application, and
	 * the other returns its session record.
	 */
	AbstractApplication findApplicationByThreadID(int threadID);

	ApplicationSession findApplicationSession(int threadID);

	List<AbstractApplication> getRunningApplications();

	/**
	 * The handle is a Win32 HWND from the JNA platform binding, so this ties window tracking to
	 * Windows.
	 */
	void setWindowHandleForApplication(DMSApplication application, WinDef.HWND windowHandle);

	void windowClosingForApplication(DMSApplication application);

	void shutdown(int stopReason);
}
