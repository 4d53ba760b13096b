/*
 * Represents one DMS installation directory and drives program starts from it. The constructor
 * checks the base path and the runtime config file, then derives the build number and the
 * installed accounting variant from files in that directory. setClient must be called before
 * startEngine, which creates the session context and the COBOL engine. startApplication logs a
 * user in, either silently through autoLogin or through a LoginPane. It then either hands the
 * login results to the session context or launches the Bracht accounting program as a separate
 * process. Companies are fetched from the server once and cached.
 */
package de.bravania.client.dms;

import de.pridanex.api.comm.endpoint.RemoteException;
import de.renvofen.commons.Version;
import de.bravania.client.AbstractEngine;
import de.bravania.client.AuthenticationException;
import de.bravania.client.Client;
import de.bravania.client.CobolEnvironmentType;
import de.bravania.client.Engine;
import de.bravania.client.EngineException;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.beans.user.User;
import de.bravania.client.dms.cobol.CobolEngine;
import de.bravania.client.dms.cobol.CobolParameterList;
import de.bravania.client.dms.cobol.CobolRuntimeException;
import de.bravania.client.dms.cobol.PridaNexCobolEngine;
import de.bravania.client.dms.session.AbstractDMSSession;
import de.bravania.client.dms.session.ApplicationSession;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.dms.session.DMSSessionContext;
import de.bravania.client.dms.session.DMSSessionException;
import de.bravania.client.server.LoginResults;
import de.bravania.client.server.ServerEngine;
import de.bravania.share.Utils;
import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.license.AbstractLicense;
import de.bravania.shared.license.KeyFactoryException;
import de.bravania.shared.license.LicenseException;
import de.bravania.shared.license.LicenseKeyFactory;
import de.bravania.shared.license.LicenseLoader;
import de.bravania.shared.license.LicenseV1;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Sicht auf einen DMS-Pfad: Laufzeitumgebung (ACUCobol oder isCOBOL), Konfiguration, Lizenz, Firmen, Sperren und
 * die laufenden DMS-Sitzungen. Über {@link #startApplication()} wird der Login-Dialog geöffnet und das gewählte
 * Programm gestartet.
 */
public class DMSEnvironment extends AbstractEngine {

	private static final Logger logger = Logger.getLogger(DMSEnvironment.class);

	/** Name der Sperrdatei im DMS-Pfad, ihr Inhalt nennt den sperrenden Vorgang */
	public static final String LOCK_FILE = ".lock";
	/** Name der Lizenzdatei im Konfigurationsverzeichnis */
	public static final String LICENSE_FILE = "license.lic";
	/** Versionsdatei des DMS (Build als int) */
	public static final String VERSION_FILE = "version.dat";
	/** Stop-Grund, wenn der Client beendet wird */
	public static final int STOP_REASON_CLIENT_SHUTDOWN = 1;

	/**
	 * Sperrzustand des DMS-Pfades
	 */
	public static enum LockStatus {
		/**
		 * UNKNOWN covers a lock file that is empty, unreadable or names another operation; NO_LOCK
		 * only means the file does not exist.
		 */
		NO_LOCK, NACHTROUTINE, UPDATE, UNKNOWN
	}

	private CobolEnvironmentType environmentType;
	private File basePath;
	private File configFile;
	private Client client;
	private DMSSessionContext dmsSessionContext;
	private CobolEngine cobolEngine;
	private FibuType fibuType;
	private Version version;
	/**
	 * Cache filled by the first successful getCompanies call and kept for the lifetime of this
	 * object; accessed under the object's lock.
	 */
	private List<CompanyDto> companies = null;
	/**
	 * Non-null while a login dialog is open; startApplication uses it to allow only one dialog at
	 * a time, and shutdownEngine closes it.
	 */
	private LoginPane loginPane = null;

	/**
	 * @param environmentType ACUCobol oder ISCobol
	 * @param basePath der DMS-Basispfad
	 * @param configFile die Konfigurationsdatei der COBOL-Laufzeit (cblconfi bzw. iscobol.properties)
	 * @throws IOException wenn Pfad oder Konfigurationsdatei nicht vorhanden sind
	 */
	public DMSEnvironment(CobolEnvironmentType environmentType, File basePath, File configFile) throws IOException {
		if (basePath == null || !basePath.isDirectory()) {
			throw new IOException("Der DMS-Pfad ist kein Verzeichnis: " + basePath);
		}
		if (configFile == null || !configFile.isFile()) {
			throw new IOException("Die Konfigurationsdatei existiert nicht: " + configFile);
		}
		this.environmentType = environmentType;
		this.basePath = basePath.getAbsoluteFile();
		this.configFile = configFile.getAbsoluteFile();

		// Versionsstand des DMS
		int build = 0;
		// The build stays 0 when version.dat is absent; only the build part of the Version is ever
		// set here.
		File versionFile = new File(this.basePath, VERSION_FILE);
		if (versionFile.exists()) {
			build = Utils.getBuildFromVersionFile(versionFile);
		}
		this.version = new Version(0, 0, 0, null, build);

		// Eingerichtete Finanzbuchhaltung
		File bracht = new File(this.basePath, BrachtFibuApplication.BRACHT_DIRECTORY);
		// A bracht directory takes precedence over a fibu directory; only the Bracht case replaces
		// the shared static FibuApplication.Fibu, which affects every reader of that field.
		if (bracht.isDirectory()) {
			fibuType = FibuType.BRACHT;
			FibuApplication.Fibu = new BrachtFibuApplication(BrachtFibuApplication.BRACHT_DIRECTORY + File.separatorChar + "fibu.exe");
		} else if (new File(this.basePath, "fibu").isDirectory()) {
			fibuType = FibuType.BRAVANIA;
		} else {
			fibuType = FibuType.NONE;
		}
	}

	public void setClient(Client client) {
		this.client = client;
	}

	@Override
	public void startEngine() throws EngineException {
		setEngineState(Engine.EngineState.STARTING);
		// client must already be set through setClient, since this line and the debugging flag
		// below both read it.
		dmsSessionContext = new DMSSessionContext(client, this);

		cobolEngine = new PridaNexCobolEngine();
		cobolEngine.initEngine(this);
		// Debug mode comes from the run-only acuDebugging flag of the local user config and is set
		// before the engine starts.
		cobolEngine.setDebugging(client.getLocalUserConfig().isAcuDebugging());
		cobolEngine.startEngine();
		setEngineState(Engine.EngineState.STARTED);
	}

	@Override
	public void shutdownEngine(boolean wait) throws EngineException {
		// Order: close an open login dialog first, then stop the sessions with the client-shutdown
		// reason, then the COBOL engine; the null checks allow a shutdown before or without
		// startEngine.
		setEngineState(Engine.EngineState.STOPPING);
		// Read once into a local, since startApplication may clear the field from another thread.
		LoginPane pane = loginPane;
		if (pane != null) {
			pane.shutdown();
		}
		if (dmsSessionContext != null) {
			dmsSessionContext.shutdown(STOP_REASON_CLIENT_SHUTDOWN);
		}
		if (cobolEngine != null) {
			cobolEngine.shutdownEngine(wait);
		}
		setEngineState(Engine.EngineState.STOPPED);
	}

	/*
	 * Pfade und Umgebung
	 */

	public File getBasePath() {
		return basePath;
	}

	public File getConfigFile() {
		return configFile;
	}

	/** Verzeichnis der Konfigurationsdatei (clientConfig.prop, GLOBAL_TRACE, Lizenz) */
	public File getConfigPath() {
		return configFile.getParentFile();
	}

	/** isCOBOL: native Bibliotheken der Laufzeit */
	public File getBinPath() {
		return new File(basePath, "bin");
	}

	/** isCOBOL: Jar-Dateien der Laufzeit */
	public File getLibPath() {
		return new File(basePath, "lib");
	}

	public File getTmpPath() {
		File tmp = new File(basePath, "tmp");
		// Created on first request, so callers normally get an existing directory.
		if (!tmp.exists()) {
			tmp.mkdirs();
		}
		return tmp;
	}

	public File getSerienbriefeVorlagenPath() {
		return new File(basePath, "serienbriefe");
	}

	public boolean isACUEnvironment() {
		return environmentType == CobolEnvironmentType.ACUCobol;
	}

	public boolean isISEnvironment() {
		return environmentType == CobolEnvironmentType.ISCobol;
	}

	public FibuType getFibuType() {
		return fibuType;
	}

	public Version getVersion() {
		return version;
	}

	/**
	 * Umgebungsvariablen für die gestarteten DMS-Programme
	 */
	public Map<String, String> getSessionEnvs() {
		Map<String, String> envs = new HashMap<String, String>();
		// Only isCOBOL gets a class path: every jar in lib plus the program directory, e.g.
		// "<base>\lib\*;<base>\program" on Windows; ACUCobol gets an empty map.
		if (isISEnvironment()) {
			envs.put("CLASSPATH", getLibPath().getAbsolutePath() + File.separatorChar + "*" + File.pathSeparatorChar
					+ new File(basePath, "program").getAbsolutePath());
		}
		return envs;
	}

	/**
	 * Liest die Sperrdatei des DMS-Pfades. Ihr Inhalt nennt den Vorgang (NACHTROUTINE oder UPDATE).
	 */
	public LockStatus getLockStatus() {
		File lockFile = new File(basePath, LOCK_FILE);
		if (!lockFile.exists()) {
			return LockStatus.NO_LOCK;
		}
		// Only the first line counts, trimmed and upper-cased, so " nachtroutine 02:00" yields
		// NACHTROUTINE.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(lockFile), "ISO-8859-1"))) {
			String line = in.readLine();
			if (line != null) {
				line = line.trim().toUpperCase();
				if (line.startsWith("NACHTROUTINE")) {
					return LockStatus.NACHTROUTINE;
				} else if (line.startsWith("UPDATE")) {
					return LockStatus.UPDATE;
				}
			}
		} catch (IOException e) {
			logger.error("Die Sperrdatei konnte nicht gelesen werden", e);
		}
		return LockStatus.UNKNOWN;
	}

	/*
	 * Lizenz
	 */

	/**
	 * Lädt die Lizenz des DMS-Pfades und prüft ihre Signatur.
	 */
	public LicenseV1 getLicense() throws LicenseException {
		// The license is looked up next to the COBOL config file, not in the base path.
		File licenseFile = new File(getConfigPath(), LICENSE_FILE);
		if (!licenseFile.exists()) {
			throw new LicenseException("Es wurde keine Lizenzdatei gefunden");
		}
		try {
			AbstractLicense license = LicenseLoader.fromFile(licenseFile, new ClientLicenseKeyFactory());
			// Only version 1 licenses are accepted; any other license class becomes a
			// LicenseException.
			if (!(license instanceof LicenseV1)) {
				throw new LicenseException("Die Lizenzversion wird nicht unterstützt");
			}
			return (LicenseV1) license;
		} catch (IOException e) {
			throw new LicenseException("Die Lizenzdatei konnte nicht gelesen werden", e);
		}
	}

	public int getCustomerNumber() {
		try {
			// Errors are logged as warnings and mapped to fallbacks: 0 here and "Unbekannt" for
			// the name; each call reads the license file again.
			return getLicense().getIssuedTo_customerNumber();
		} catch (LicenseException e) {
			logger.warn("Kundennummer nicht ermittelbar: " + e.getLocalizedMessage());
			return 0;
		}
	}

	public String getCustomerName() {
		try {
			return getLicense().getIssuedTo_customerName();
		} catch (LicenseException e) {
			logger.warn("Kundenname nicht ermittelbar: " + e.getLocalizedMessage());
			return "Unbekannt";
		}
	}

	/**
	 * Dieser Client hat keinen Produktschlüssel: jede Lizenz wird abgewiesen.
	 */
	static class ClientLicenseKeyFactory implements LicenseKeyFactory {

		@Override
		public PublicKey getPublicKey(int licenseVersion) throws KeyFactoryException {
			throw new KeyFactoryException("Für die Lizenzversion " + licenseVersion + " ist kein Produktschlüssel vorhanden");
		}

		@Override
		public PrivateKey getPrivateKey(int licenseVersion) throws KeyFactoryException {
			throw new KeyFactoryException("Der Client kann keine Lizenzen signieren");
		}
	}

	/*
	 * Firmen
	 */

	/**
	 * Liefert die Firmen des DMS (einmal vom Server geladen)
	 */
	public synchronized List<CompanyDto> getCompanies() throws DMSException {
		if (companies == null) {
			try {
				// A failed server call leaves the cache null, so the next call tries again.
				companies = client.getServerEngine().callGetFirmen();
			} catch (RemoteException e) {
				throw new DMSException("Die Firmen konnten nicht vom Server geladen werden: " + e.getLocalizedMessage(), e);
			}
		}
		// Returns a copy, so changes to the returned list do not reach the cache.
		return new ArrayList<CompanyDto>(companies);
	}

	public Map<Integer, CompanyDto> getCompanyHash() throws DMSException {
		// LinkedHashMap keeps the server's order; for a duplicate company code the later entry's
		// value replaces the earlier one at its original position.
		Map<Integer, CompanyDto> hash = new LinkedHashMap<Integer, CompanyDto>();
		for (CompanyDto company : getCompanies()) {
			hash.put(company.getCompanyCode(), company);
		}
		return hash;
	}

	public boolean isCompanyExistent(int companyCode) throws DMSException {
		return getCompanyHash().containsKey(companyCode);
	}

	/**
	 * @return die Firma oder {@code null}, wenn sie unbekannt ist oder nicht geladen werden konnte
	 */
	public CompanyDto getCompany(int companyCode) {
		try {
			// Unknown codes give null from the map, and load failures are logged and also give
			// null, so callers cannot tell the two apart.
			return getCompanyHash().get(companyCode);
		} catch (DMSException e) {
			logger.error("Firma " + companyCode + " konnte nicht ermittelt werden", e);
			return null;
		}
	}

	/*
	 * Sitzungen
	 */

	public DMSSessionContext getDmsSessionContext() {
		return dmsSessionContext;
	}

	public Collection<DMSSession> getRunningSessions() {
		return dmsSessionContext.getRunningSessions();
	}

	public DMSSession getDMSSessionBySessionID(String sessionID) {
		return dmsSessionContext.findDMSSessionBySessionID(sessionID);
	}

	public DMSSession getDMSSessionByEmployeeId(int employeeId, int companyCode) {
		return dmsSessionContext.findDMSSessionByEmployeeId(employeeId, companyCode);
	}

	public ApplicationSession getApplicationSessionByThreadId(int threadId) {
		// Linear search over all running sessions; the first session that knows the thread id
		// wins, and null means none does.
		for (DMSSession session : getRunningSessions()) {
			ApplicationSession applicationSession = session.findApplicationSession(threadId);
			if (applicationSession != null) {
				return applicationSession;
			}
		}
		return null;
	}

	/**
	 * Führt ein COBOL-Programm aus (über den Server)
	 */
	public void callCobolProgram(String program, CobolParameterList params) throws CobolRuntimeException {
		// Requires startEngine, which creates cobolEngine.
		cobolEngine.callProgram(program, params);
	}

	/*
	 * Login und Programmstart
	 */

	/**
	 * Öffnet den Login-Dialog und startet das gewählte Programm
	 */
	public void startApplication() throws DMSException {
		startApplication(null, null);
	}

	/**
	 * Meldet den Benutzer am angegebenen Programm an (Autologin). Schlägt die Anmeldung fehl oder ist kein Benutzer
	 * angegeben, so wird der Login-Dialog geöffnet.
	 *
	 * @param user Benutzer oder {@code null}
	 * @param program Programm oder {@code null} (Hauptmenü)
	 */
	public void startApplication(User user, AbstractApplication program) throws DMSException {
		LoginPane pane = null;
		synchronized (this) {
			// Only one login dialog at a time: a second call brings the open dialog to the front
			// and returns without logging in.
			if (loginPane != null) {
				loginPane.bringToFront();
				return;
			}
			// The pane is created and stored inside the lock, so the check and the claim happen
			// together; the dialog itself runs outside the lock.
			pane = new LoginPane(client, this, fibuType);
			loginPane = pane;
		}

		LoginResult result = null;
		try {
			AuthenticationException autoLoginException = null;
			if (user != null) {
				try {
					// A null program means the main menu. An AuthenticationException is kept and
					// shown in the dialog, while a DMSException from autoLogin reaches the caller
					// after the finally block.
					result = autoLogin(user, program != null ? program : DMSApplication.Hauptmenü);
				} catch (AuthenticationException e) {
					logger.warn("Der automatische Login schlug fehl: " + e.getLocalizedMessage());
					autoLoginException = e;
				}
			}

			if (result == null) {
				int returnCode = pane.doLogin(user, autoLoginException);
				// Only return code 4 continues with the dialog's result; every other code is
				// logged as a cancel and returns.
				if (returnCode != 4) {
					logger.info("Der Login-Dialog wurde abgebrochen");
					return;
				}
				result = pane.getLoginResult();
			}
		} finally {
			// Always clears the dialog slot, unregisters the pane as a server connection listener
			// and disposes it, even when login throws, so a new dialog can open later.
			synchronized (this) {
				loginPane = null;
			}
			client.getServerEngine().removeServerConnectionListener(pane);
			pane.dispose();
		}

		// An unsuccessful result rethrows its stored exception if it has one, otherwise the method
		// returns silently.
		if (result == null || !result.isSuccess()) {
			if (result != null && result.getException() != null) {
				throw result.getException();
			}
			return;
		}

		AbstractApplication programToStart = result.getProgramToStart();
		// Bracht accounting starts as an external process, without saving the login or creating a
		// session.
		if (programToStart instanceof BrachtFibuApplication) {
			startBrachtFibu((BrachtFibuApplication) programToStart);
			return;
		}

		LoginResults loginResults = result.getLoginResults();
		// Login data are saved or cleared only when the result is marked as a first login, which
		// autoLogin never sets.
		if (result.isFirstLogin()) {
			saveLogin(result.isSaveLogin(), loginResults);
		}

		try {
			// The main menu starts a new-style main session unless the old menu was requested; any
			// other program, or the main menu in old-menu mode, gets a legacy session.
			if (programToStart == DMSApplication.Hauptmenü && !client.getStartParams().isOldMenu()) {
				dmsSessionContext.startNewMainSession(loginResults);
			} else {
				dmsSessionContext.startNewLegacySession(loginResults.getLoginSession(), programToStart);
			}
		} catch (DMSSessionException e) {
			// If the session fails to start, the server login is ended before the error is
			// rethrown, so no login without a session stays open on the server.
			try {
				client.getServerEngine().callLogout(loginResults.getLoginSession());
			} catch (RemoteException e1) {
				logger.warn("Abmeldung nach fehlgeschlagenem Start nicht möglich", e1);
			}
			throw new DMSException("Das Programm " + programToStart.getName() + " konnte nicht gestartet werden: "
					+ e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Anmeldung ohne Dialog, wie sie der Login-Dialog ausführt
	 */
	private LoginResult autoLogin(User user, AbstractApplication program) throws AuthenticationException, DMSException {
		ServerEngine serverEngine = client.getServerEngine();
		try {
			// Waits up to 10000 ms, i.e. 10 s, for the server connection; an interrupt becomes a
			// DMSException.
			serverEngine.waitForConnection(10000L);
		} catch (InterruptedException e) {
			throw new DMSException("Das Warten auf die Serververbindung wurde unterbrochen", e);
		}
		if (!serverEngine.isOnline()) {
			throw new AuthenticationException("Es besteht keine Verbindung zum PridaNex");
		}

		LoginResults loginResults = null;
		try {
			// Three cases: accounting programs log in without a company, company users log in with
			// their company, preferring the server's copy of it, and any other user type is
			// rejected.
			if (program instanceof FibuApplication) {
				loginResults = serverEngine.callLogin(user.getKuerzel(), user.getPassword(), null, program.getUid(), null);
			} else if (user instanceof KFZUser) {
				CompanyDto firma = getCompany(((KFZUser) user).getFirma().getCompanyCode());
				if (firma == null) {
					firma = ((KFZUser) user).getFirma();
				}
				// Only the new-style main menu gets a fresh session id at login and a post-login
				// check by the session context.
				if (program == DMSApplication.Hauptmenü && !client.getStartParams().isOldMenu()) {
					loginResults = serverEngine.callLogin(user.getKuerzel(), user.getPassword(), firma, program.getUid(),
							AbstractDMSSession.CreateNewSessionID());
					dmsSessionContext.postLoginCheck(loginResults);
				} else {
					loginResults = serverEngine.callLogin(user.getKuerzel(), user.getPassword(), firma, program.getUid(), null);
				}
			} else {
				throw new DMSException("Das Programm " + program.getName() + " erfordert einen Benutzer mit Firma");
			}
		} catch (RemoteException e) {
			throw new DMSException("Fehler beim Login: " + e.getLocalizedMessage(), e);
		} catch (de.bravania.client.dms.LicenseException e) {
			throw new DMSException("Lizenzproblem beim Login: " + e.getLocalizedMessage(), e);
		} catch (NachtroutineLockException e) {
			// If postLoginCheck reports the lock, the login already exists and is ended; if
			// callLogin itself threw, loginResults is still null and logout returns at once.
			logout(loginResults);
			throw new DMSException(e.getLocalizedMessage(), e);
		}

		// Rights come from the user returned by the server, not from the passed user object; a
		// denied login is logged out again.
		if (program.isAdminNeeded() && !loginResults.getLoginSession().getUser().isAdmin()) {
			logout(loginResults);
			throw new DMSException("Sie verfügen nicht über die ausreichenden Zugriffsrechte für dieses Programm");
		}

		// Within this method, only a completed auto-login is counted; the failure paths count
		// nothing.
		client.getStatisticEngine().addClient_logins_success();

		LoginResult result = new LoginResult();
		result.setSuccess(true);
		result.setLoginResults(loginResults);
		result.setProgramToStart(program);
		result.setFirstLogin(false);
		result.setSaveLogin(false);
		return result;
	}

	private void logout(LoginResults loginResults) {
		// Null-tolerant, so failure paths reached before callLogin returned can still call it.
		if (loginResults == null) {
			return;
		}
		try {
			client.getServerEngine().callLogout(loginResults.getLoginSession());
		} catch (RemoteException e) {
			logger.warn("Abmeldung nicht möglich", e);
		}
	}

	/**
	 * Merkt sich die Anmeldedaten für den nächsten Login-Dialog (Kennwort Base64, wie es {@link Utils#basicDecrypt}
	 * liest), oder löscht sie
	 */
	private void saveLogin(boolean save, LoginResults loginResults) {
		if (save) {
			User user = loginResults.getLoginSession().getUser();
			client.getLocalUserConfig().setProperty("login.save", "true");
			client.getLocalUserConfig().setProperty("login.last.user", user.getKuerzel());
			// The password is stored Base64-encoded from its UTF-8 bytes, e.g. "abc" is stored as
			// "YWJj".
			client.getLocalUserConfig().setProperty("login.last.password", new String(Base64.getEncoder().encode(user.getPassword().getBytes(StandardCharsets.UTF_8)), StandardCharsets.ISO_8859_1));
			if (user instanceof KFZUser) {
				client.getLocalUserConfig().setProperty("login.last.firma", "" + ((KFZUser) user).getFirma().getCompanyCode());
			} else {
				// Accounting users have no company and are stored with "f" instead of a number.
				client.getLocalUserConfig().setProperty("login.last.firma", "f");
			}
		} else {
			// Clearing leaves login.last.firma in place; only the user and the password are
			// removed.
			client.getLocalUserConfig().setProperty("login.save", "false");
			client.getLocalUserConfig().delete("login.last.user");
			client.getLocalUserConfig().delete("login.last.password");
		}
	}

	/**
	 * Startet die Finanzbuchhaltung von Bracht aus dem DMS-Pfad
	 */
	private void startBrachtFibu(BrachtFibuApplication program) throws DMSException {
		// The executable path is relative to the base path, e.g. bracht/fibu.exe, and the process
		// runs in its own directory without being waited for.
		File executable = new File(basePath, program.getCobFile());
		try {
			ProcessBuilder pb = new ProcessBuilder(executable.getAbsolutePath());
			pb.directory(executable.getParentFile());
			pb.start();
			// Counted only after the process has started.
			client.getStatisticEngine().addProgram_starts(program.getUid());
		} catch (IOException e) {
			throw new DMSException("Die Finanzbuchhaltung konnte nicht gestartet werden: " + e.getLocalizedMessage(), e);
		}
	}
}
