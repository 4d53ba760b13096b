/*
 * Client-side stub that turns DMS service calls into protobuf requests sent over one
 * ConnectionSession. Each method builds a request message and passes its bytes with a method
 * number to callRemoteMethod, or to callRemoteMethodAsync when closing an application. It then
 * parses the reply and maps it to client beans or DTOs. Calls other than connect and reconnect
 * first check that the session is established, and transport and parse failures are rethrown as
 * RemoteException, with login mapping two server error codes to their own exceptions. The
 * LoginSession from login is what applicationStart and applicationClose take, and
 * applicationStart's returned id is what applicationClose takes.
 */
package de.bravania.client.server.stubs;

import com.google.protobuf.InvalidProtocolBufferException;

import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.ConnectionState;
import de.pridanex.api.comm.endpoint.RemoteException;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.bravania.client.AuthenticationException;
import de.bravania.client.beans.user.FibuUser;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.beans.user.User;
import de.bravania.client.beans.user.UserRights;
import de.bravania.client.dms.LicenseException;
import de.bravania.client.server.LoginResults;
import de.bravania.client.server.LoginSession;
import de.bravania.shared.communication.service.server.DMSServiceMessages;
import de.bravania.shared.communication.service.server.DMSServiceStatics;
import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.dto.DtoFactory;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.dto.LoginInfosDto;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Stub for the DMSService. 
 */
public class DMSServiceStub implements DMSServiceStatics {

	private static Logger logger = Logger.getLogger(DMSServiceStub.class);

	/**
	 * The only state the stub holds; every request and the online check go through it, and it is
	 * never replaced.
	 */
	private ConnectionSession session;

	/** Creates a new instance of DMSServiceStub */
	public DMSServiceStub(ConnectionSession session) {
		this.session = session;
	}
	
	/**
	 * Sends a request to the DMS server and returns a list of registered 
	 * companies
	 * 
	 * @return list of registered Dms customers
	 * @throws RemoteException
	 */
	public List<CompanyDto> getFirmen() throws RemoteException {
		ensureOnline();
		DMSServiceMessages.GetFirmenRequest request = DMSServiceMessages.GetFirmenRequest
				.newBuilder().build();
		try {
			byte[] data = session.callRemoteMethod("DMSService",
					(short) 1, request.toByteArray());
			DMSServiceMessages.GetFirmenResponse response = DMSServiceMessages.GetFirmenResponse
					.parseFrom(data);
			List<DMSServiceMessages.GetFirmenResponse.Firma> serverFirmenListe = response
					.getFirmenList();
			List<CompanyDto> returnListe = new ArrayList<CompanyDto>();
			// Maps each server entry, in order, to a CompanyDto from the factory's shared instance
			// using company number and name; an empty server list gives an empty result.
			for (DMSServiceMessages.GetFirmenResponse.Firma serverFirma : serverFirmenListe) {
				CompanyDto firma = DtoFactory.getInstance().createOrGetCompany(
						serverFirma.getFirmenNr(),
						serverFirma.getBezeichnung());
				returnListe.add(firma);
			}
			return returnListe;

		} catch (InterruptedException e) {
			throw new RemoteException(e);
		} catch (InvalidProtocolBufferException e) {
			throw new RemoteException(e);
		}
	}

	/**
	 * sends a login request to the DMS server
	 * 
	 * @param kuerzel
	 *            username
	 * @param password
	 *            password
	 * @param firma
	 * 
	 * @throws RemoteException
	 * @throws AuthenticationException
	 * @throws LicenseException
	 */
	public LoginResults login(String kuerzel, String password, CompanyDto firma, int programUid,
			UUID dmsSessionId, int clientPort) throws RemoteException,
			AuthenticationException, LicenseException {

		ensureOnline();
		// These checks run before anything is sent. programUid 1 needs a session id, a positive
		// client port and a company, and without a company only programUid 19 or 4 is accepted, so
		// a null firma with programUid 1 fails on the first check.
		if (programUid == 1) {
			if (dmsSessionId == null || clientPort <= 0) {
				throw new RemoteException(
						"dmsSession und/oder clientPort nicht angegeben");
			}
			if (firma == null) {
				throw new RemoteException(
						"Start des Hauptmenüs nur mit einem DMSUser möglich");
			}
		}
		if (firma == null
				&& (programUid != 19 && programUid != 4)) {
			throw new RemoteException(
					"Ein Fibu-User kann nur die Finanzbuchhaltung starten");
		}
		// keep ß from being turned into SS by toUpperCase
		char sz = '\u00df';
		// Example: "maß" becomes "ma" plus the placeholder, then "MA" plus the placeholder, then
		// "MAß". The uppercased password is both sent and stored in the User, and a null password
		// throws NullPointerException here.
		password = password.replace(sz, '\u9999').toUpperCase().replace('\u9999', sz);
		DMSServiceMessages.LoginRequest request = null;
		DMSServiceMessages.LoginRequest.Builder builder = DMSServiceMessages.LoginRequest
				.newBuilder().setUsername(kuerzel).setPassword(password)
				.setProgramUid(programUid);
		// Session id and client port are sent only for programUid 1, where the checks above
		// guarantee both are present.
		if (programUid == 1) {
			builder.setDmsSessionId(dmsSessionId.toString()).setClientPort(
					clientPort);
		}
		if (firma != null) {
			builder.setFirma(firma.getCompanyCode());
		} else {
			builder.setFirma(-1);
		}
		request = builder.build();
		try {
			byte[] data = session.callRemoteMethod("DMSService", (short) 15,
					request.toByteArray());
			DMSServiceMessages.LoginResponse response = DMSServiceMessages.LoginResponse
					.parseFrom(data);
			User user = null;
			// A company yields a KFZUser bound to it, no company a FibuUser; the response's admin
			// flag picks admin or user rights.
			if (firma != null) {
				user = new KFZUser(kuerzel, password, response.getUsername(),
						response.getAdmin() ? UserRights.admin
								: UserRights.user, firma);
			} else {
				user = new FibuUser(kuerzel, password, response.getUsername(),
						response.getAdmin() ? UserRights.admin
								: UserRights.user);
			}
			if ("%31".equals(kuerzel)) {// superadmin
				user.setUserRights(UserRights.superadmin);
			}
			EmployeeDto mitarbeiter = null;
			// Employee data is parsed only when the reply carries a non-empty value; otherwise the
			// session gets null.
			if (response.hasMitarbeiter()
					&& !response.getMitarbeiter().equals("")) {
				logger.debug(response.getMitarbeiter());
				mitarbeiter = EmployeeDto.parseMitarbeiter(response
						.getMitarbeiter());
			}
			LoginSession loginSession = new LoginSessionImpl(
					response.getLoginSessionId(), programUid,
					response.getApplicationSessionId(), user,
					mitarbeiter);
			LoginResults loginResults = new LoginResults();
			loginResults.setLoginSession(loginSession);
			// The caller's dmsSessionId is passed through unchanged and may be null for programs
			// other than 1.
			loginResults.setDmsSessionId(dmsSessionId);
			if (programUid == 1) {
				// Login infos are parsed only for programUid 1.
				loginResults.setLoginInfos(LoginInfosDto
						.parseDMSSession(response.getLoginInfos()));
			}

			logger.debug("Login erfolgreich. LoginSessionID: "
					+ loginSession.getSessionId());
			return loginResults;

		} catch (ServiceException e) {
			// Server code 100 becomes an AuthenticationException and 1565 a LicenseException
			// carrying that code; every other service error is wrapped as RemoteException.
			if (100 == e.getCode()) {
				throw new AuthenticationException(e.getLocalizedMessage());
			} else if (1565 == e.getCode()) {
				throw new LicenseException(1565, e.getLocalizedMessage());
			} else {
				throw new RemoteException(e);
			}
		} catch (InterruptedException e) {
			throw new RemoteException(e);
		} catch (InvalidProtocolBufferException e) {
			throw new RemoteException(e);
		}
	}

	/**
	 * send a logout request to the DMS server
	 * 
	 * @param loginSessionId
	 *            session id of the login session which should be closed
	 * 
	 * @throws RemoteException
	 */
	public void logout(int loginSessionId) throws RemoteException {
		ensureOnline();

		DMSServiceMessages.LogoutUserRequest request = DMSServiceMessages.LogoutUserRequest
				.newBuilder().setLoginSessionId(loginSessionId).build();
		try {
			// Only the id is sent and any reply body is ignored.
			session.callRemoteMethod("DMSService", (short) 6,
					request.toByteArray());

		} catch (ServiceException e) {
			throw new RemoteException(e);
		} catch (InterruptedException e) {
			throw new RemoteException(e);
		}
	}

	/**
	 * send a connect request to the server
	 * 
	 * @param props
	 *            connection parameters
	 * @throws RemoteException
	 */
	public Properties connect(Properties props) throws RemoteException{
		logger.trace("Sende connect an den Server");
		DMSServiceMessages.ConnectRequest.Builder requestBuilder = DMSServiceMessages.ConnectRequest.newBuilder();
		// Every property name, including those from the Properties defaults, is sent as a
		// key/value pair, and getProperty resolves its value the same way.
		Enumeration<?> enu = props.propertyNames();
		while (enu.hasMoreElements()) {
			String key = enu.nextElement().toString();
			requestBuilder.addParams(DMSServiceMessages.KeyValue.newBuilder().setKey(key).setValue(
					props.getProperty(key)).build());
		}
		DMSServiceMessages.ConnectResponse response;
		try {
			response = DMSServiceMessages.ConnectResponse.parseFrom(session.callRemoteMethod(
					"DMSService", (short) 11, requestBuilder.build()
							.toByteArray()));
			logger.trace("connect gesendet, Rückmeldung erhalten");
			// The caller's Properties is left untouched; a new one holding only the server's
			// parameters is returned, empty if the server sends none.
			props = new Properties();
			List<DMSServiceMessages.KeyValue> paramsList = response.getParamsList();
			if (paramsList != null) {
				for (DMSServiceMessages.KeyValue keyValue : paramsList) {
					props.setProperty(keyValue.getKey(), keyValue.getValue());
				}
			}

		} catch (ServiceException e) {
			throw new RemoteException(e);
		} catch (RemoteException e) {
			throw new RemoteException(e);
		} catch (InterruptedException e) {
			throw new RemoteException(e);
		} catch (InvalidProtocolBufferException e) {
			throw new RemoteException(e);
		}
		return props;
	}

	/**
	 * reconnect to the server after a connection break
	 * 
	 * @param props
	 *            connection parameters
	 * @throws RemoteException
	 */
	public ReconnectResult reconnect(Properties props) throws RemoteException {
		logger.trace("Sende reconnect an den Server");
		DMSServiceMessages.ConnectRequest.Builder requestBuilder = DMSServiceMessages.ConnectRequest.newBuilder();
		// Builds the same key/value request as connect but calls method 12, whose reply also
		// carries login session ids.
		Enumeration<?> enu = props.propertyNames();
		while (enu.hasMoreElements()) {
			String key = enu.nextElement().toString();
			requestBuilder.addParams(DMSServiceMessages.KeyValue.newBuilder().setKey(key).setValue(
					props.getProperty(key)).build());
		}
		DMSServiceMessages.ReconnectResponse response = null;
		try {
			response = DMSServiceMessages.ReconnectResponse.parseFrom(session.callRemoteMethod(
					"DMSService", (short) 12, requestBuilder.build()
							.toByteArray()));
			logger.trace("reconnect gesendet, Rückmeldung erhalten");
			props = new Properties();
			List<DMSServiceMessages.KeyValue> paramsList = response.getParamsList();
			if (paramsList != null) {
				for (DMSServiceMessages.KeyValue keyValue : paramsList) {
					props.setProperty(keyValue.getKey(), keyValue.getValue());
				}
			}
			// Copies the repeated login session id field into an array of the same length, in
			// reply order, for ReconnectResult.
			int[] loginSessionIds = new int[response.getLoginSessionIdCount()];
			for (int i = 0; i < loginSessionIds.length; i++) {
				loginSessionIds[i] = response.getLoginSessionId(i);
			}
			ReconnectResult reconnectResult = new ReconnectResult(props,
					loginSessionIds);
			return reconnectResult;
		} catch (ServiceException e) {
			throw new RemoteException(e);
		} catch (RemoteException e) {
			throw new RemoteException(e);
		} catch (InterruptedException e) {
			throw new RemoteException(e);
		} catch (InvalidProtocolBufferException e) {
			throw new RemoteException(e);
		}
	}

	/**
	 * start a application and return an application session id.
	 * 
	 * @param loginSession
	 *            loginsession which is starting the application
	 * @param applicationId
	 *            application id of application that should be started
	 * @return application session id for the application
	 * @throws RemoteException
	 */
	public int applicationStart(LoginSession loginSession, int applicationId)
			throws RemoteException {
		ensureOnline();
		// Ties the new application to the login session's id; the returned application session id
		// is what applicationClose expects.
		DMSServiceMessages.ApplicationStartRequest request = DMSServiceMessages.ApplicationStartRequest
				.newBuilder().setLoginSessionId(loginSession.getSessionId())
				.setApplicationId(applicationId).build();
		try {
			DMSServiceMessages.ApplicationStartRespose response = DMSServiceMessages.ApplicationStartRespose
					.parseFrom(session.callRemoteMethod("DMSService",
							(short) 13, request.toByteArray()));
			return response.getApplicationSessionId();

		} catch (ServiceException e) {
			throw new RemoteException(e);
		} catch (InterruptedException e) {
			throw new RemoteException(e);
		} catch (InvalidProtocolBufferException e) {
			throw new RemoteException(e);
		}
	}

	/**
	 * close a application start
	 * 
	 * @param loginSession
	 *            loginsession which is closing the application
	 * @param applicationSessionId
	 *            application session id of application that should be closed
	 * @throws RemoteException
	 */
	public void applicationClose(LoginSession loginSession,
			int applicationSessionId, int closeReason) throws RemoteException {
		ensureOnline();
		DMSServiceMessages.ApplicationCloseRequest request = DMSServiceMessages.ApplicationCloseRequest.newBuilder()
				.setLoginSessionId(loginSession.getSessionId())
				.setApplicationSessionId(applicationSessionId).setCloseReason(
						closeReason).build();

		try {
			// Sent asynchronously with no callback, so the method returns without waiting for or
			// seeing the server's reply; a ServiceException raised while sending is rethrown as
			// RemoteException.
			session.callRemoteMethodAsync("DMSService", (short) 14,
					request.toByteArray(), null);

		} catch (ServiceException e) {
			throw new RemoteException(e);
		}
	}

	/**
	 * Any connection state other than ESTABLISHED aborts the call with a "Not connected"
	 * RemoteException before a request is built or sent; connect and reconnect do not call it.
	 */
	private void ensureOnline() throws RemoteException {
		if (session.getConnectionState() != ConnectionState.ESTABLISHED) {
			throw new RemoteException("Not connected");
		}
	}
}
