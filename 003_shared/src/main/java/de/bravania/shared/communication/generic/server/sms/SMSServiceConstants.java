/*
 * Holds the service name "smsengine" and the method-name strings for its preset group and entry
 * operations, which a caller and the engine must spell identically to match.
 */
package de.bravania.shared.communication.generic.server.sms;

/**
 * Services for the smsengine
 * 
 */
public interface SMSServiceConstants {

	/**
	 * Every method name below is addressed within this service name.
	 */
	public final static String ServiceName = "smsengine";

	public final static String GetAllPresets = "getAllPresets";

	public final static String AddPresetGroup = "addPresetGroup";

	public final static String AddPresetEntry = "addPresetEntry";

	public final static String ChangePresetGroup = "changePresetGroup";

	public final static String ChangePresetEntry = "changePresetEntry";

	public final static String DeletePresetGroup = "deletePresetGroup";

	public final static String DeletePresetEntry = "deletePresetEntry";
}
