/*
 * Part of the BRAVANIA server stand-in (see StandinServer): a target of the stand-in's GenericService, i.e. the server
 * side of the generic JSON messages the client sends with GenericServiceProxy (design.md 4.3).
 *
 * Adding a target = ONE class: a public non-abstract class implementing GenericTarget with a public no-argument
 * constructor, anywhere in package de.bravania.stubs.server (or below). GenericService finds it on the classpath at
 * start, e.g.
 *
 *   public class SmsEngineTarget implements GenericTarget {
 *       public String getTarget() { return "smsengine"; }              // "header":{"target":..} of the request
 *       public JSONObject call(String method, JSONObject params, GenericContext context) throws GenericException {
 *           switch (method) {
 *           case "presets":
 *               LoginRecord login = context.requireLogin();            // ErrorCode error if no known loginSessionId
 *               File dir = context.getDataDir();                         // the stand-in's data folder
 *               return new JSONObject().put("presets", ...);             // -> {"header":{"type":"response"},"response":..}
 *           default:
 *               throw new GenericException(ErrorCode.NO_SUCH_METHOD, method);  // -> {"header":{"type":"error"},..}
 *           }
 *       }
 *   }
 *
 * To add methods to an existing target, extend its class: the subclass replaces it (e.g. dms.DmsCoreTarget extends
 * CoreTarget, falling back to super.call for the methods it does not know).
 *
 * A null result is answered with an empty response. The context gives the calling connection (getSession), its
 * login (getLogin/requireLogin: the LoginRecord of the request's loginSessionId, with user, company, employee JSON),
 * all logins (getLogins), the company/employee data file (getData), the server (getServer: getSessions(), ...) and
 * push(session, target, method, params) / pushAsync(...) to send a generic message to a connected client (e.g.
 * core/showNotification, message/pushMessages). Calls that may wait on the client must not block the handler
 * thread of a request that client is waiting for: use pushAsync there.
 */
package de.bravania.stubs.server.generic;

import de.bravania.shared.communication.generic.GenericException;

import org.json.JSONObject;

public interface GenericTarget {

	/** The target name, e.g. "core", "message", "Core::Service". */
	String getTarget();

	/**
	 * @param params the request's params (never null)
	 * @return the response object, or null for an empty response
	 */
	JSONObject call(String method, JSONObject params, GenericContext context) throws GenericException;
}
