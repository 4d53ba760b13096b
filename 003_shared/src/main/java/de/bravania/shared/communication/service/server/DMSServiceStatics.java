/*
 * Gathers the constants of the DMSService: its service name, the short number that picks each
 * remote method, the keys a client sends to describe itself, and the int error codes the service
 * reports. As an extension of ServiceStatics it adds these to whatever that interface already
 * declares.
 */
package de.bravania.shared.communication.service.server;

import de.pridanex.api.comm.endpoint.service.ServiceStatics;

public interface DMSServiceStatics extends ServiceStatics {

	final static String Service_Name = "DMSService";

	/**
	 * Method numbers run from 1 to 16 with no value repeated, so a new method would take the next
	 * free number.
	 */
	final static short Method_GetFirmen = 1;

	final static short Method_AuthenticateDMSUser = 2;

	final static short Method_AuthenticateFibuUser = 3;

	final static short Method_LoginDMSUser = 4;
	
	final static short Method_LoginFibuUser = 5;
	
	final static short Method_LogoutUser = 6;
	
	final static short Method_GetClientProperty = 7; 
	
	final static short Method_SetClientProperty = 8;
	
	final static short Method_DeleteClientProperty = 9;
	
	final static short Method_UploadVariousData = 10;
	
	final static short Method_Connect = 11;
	
	final static short Method_Reconnect = 12;
	
	final static short Method_ApplicationStart = 13;
	
	final static short Method_ApplicationClose = 14;
	
	final static short Method_Login = 15;

	final static short Method_FileHandleOperations=16;
	
	/**
	 * Property keys under which a connecting client reports its identity, host and user domain.
	 */
	public interface ConnectionPropertyNames {
		
		static final String CLIENT_UUID = "uuid";
		
		static final String CLIENT_HOSTNAME = "hostname";

		static final String CLIENT_CLIENTNAME = "clientname";

		static final String CLIENT_USERNAME = "username";
		
		static final String CLIENT_USERDOMAIN = "userdomain";
		
		static final String CLIENT_USERDNSDOMAIN = "dnsdomain";
	}

	/**
	 * Error codes are ints numbered from 100 upward, a different type and range from the short
	 * method numbers above.
	 */
	public final static int ERROR_AUTHENTICATION = 100;

	public final static int ERROR_UNKNOWN_USER = 101;

	public final static int ERROR_UNKNOWN_LOGIN_SESSION_ID = 105;

	public final static int ERROR_UNKNOWN_OR_WRONG_UID = 110;

	public final static int ERROR_MAX_CONCURRENT_WORKSTATIONS_REACHED = 120;
	
	public final static int ERROR_TRANSFER_NETWORKPROBLEMS = 130;
	public final static int ERROR_TRANSFER_ILLEGAL_BASEPATH = 131;
	
	public final static int ERROR_UPLOAD_FILE_NOT_FOUND = 130;
}
