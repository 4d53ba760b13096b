/*
 * Names the target, the methods and the parameter keys that both sides of the message service use.
 * The comments group the methods by call direction, and each string must match on client and
 * server.
 */
package de.bravania.shared.communication.generic.client.message;

/**
 * Target, Methoden und Parameter des generischen Nachrichtendienstes ("message") zwischen Client und Server.
 */
public interface ClientMessageServiceConstants {

	public static final String TARGET = "message";

	// Client -> Server
	public static final String METHOD_REGISTER = "register";
	public static final String METHOD_DISCONNECT = "disconnect";
	public static final String METHOD_SET_PRESENCE_STATE = "setPresenceState";
	public static final String METHOD_SEND_MESSAGE = "sendMessage";
	public static final String METHOD_SEND_GLOBAL_MESSAGE = "sendGlobalMessage";

	// Server -> Client
	public static final String METHOD_PUSH_ROSTER_PRESENCE = "pushRosterPresence";
	public static final String METHOD_PUSH_MESSAGES = "pushMessages";
	/**
	 * This is the same string as METHOD_SEND_MESSAGE. The two are told apart only by which side
	 * receives the call, so a handler keyed on the name alone sees them as one.
	 */
	public static final String METHOD_RECEIVE_MESSAGE = "sendMessage";
	public static final String METHOD_SET_MESSAGE_USER_PRESENCE_STATE = "setMessageUserPresenceState";

	public static final String PARAM_PRESENCE_STATE = "messageUserPresenceState";
	public static final String PARAM_PRESENCE_STATES = "messageUserPresenceStates";
	public static final String PARAM_MESSAGE = "message";
	public static final String PARAM_MESSAGES = "messages";
	public static final String PARAM_COMPANY_NUMBER = "companyNumber";
	public static final String PARAM_COMPANY_CODE = "companyCode";
	public static final String PARAM_OFFLINE_CONTACTS = "offlineContacts";

}
