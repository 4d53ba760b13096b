/*
 * Part of the BRAVANIA server stand-in (see StandinServer and GenericTarget): stands in for the server's message
 * system, the generic target "message" (register, disconnect, setPresenceState, sendMessage, sendGlobalMessage).
 * Relays for real between the connected clients: a message reaches the receiver's client as message/sendMessage, a
 * presence change reaches the other registered users of the company as message/setMessageUserPresenceState; at
 * register the client gets message/pushRosterPresence (the registered users of its company) and
 * message/pushMessages (the messages that waited for it while it was not registered). Kept in memory.
 */
package de.bravania.stubs.server.generic;

import de.bravania.shared.ErrorCode;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.dto.message.MessageDto;
import de.bravania.shared.dto.message.PresenceStateDto;
import de.bravania.stubs.server.LoginRecord;
import de.pridanex.api.comm.endpoint.ConnectionSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageTarget implements GenericTarget {

	/** Pushes that follow a request go out after its answer (the client holds a lock while it waits). */
	private static final long PUSH_DELAY_MILLIS = 200;

	private static class Registration {
		final LoginRecord login;
		volatile PresenceStateDto state;

		Registration(LoginRecord login, PresenceStateDto state) {
			this.login = login;
			this.state = state;
		}
	}

	/** registered users by employee id */
	private final Map<Integer, Registration> registrations = new ConcurrentHashMap<Integer, Registration>();

	/** messages waiting for their (not registered) receiver, by employee id */
	private final Map<Integer, List<JSONObject>> waiting = new ConcurrentHashMap<Integer, List<JSONObject>>();

	private final AtomicLong messageIds = new AtomicLong(System.currentTimeMillis());

	private final ScheduledExecutorService pusher = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "message-push");
		t.setDaemon(true);
		return t;
	});

	@Override
	public String getTarget() {
		return "message";
	}

	@Override
	public JSONObject call(String method, JSONObject params, GenericContext context) throws GenericException {
		LoginRecord login = context.requireLogin();
		switch (method) {
		case "register":
			return register(login, state(params, login), context);
		case "disconnect":
			disconnect(login, context);
			return null;
		case "setPresenceState":
			return setPresenceState(login, state(params, login), context);
		case "sendMessage":
			return sendMessage(login, message(params), context);
		case "sendGlobalMessage":
			return sendGlobalMessage(login, message(params), params, context);
		default:
			throw new GenericException(ErrorCode.NO_SUCH_METHOD, method);
		}
	}

	private synchronized JSONObject register(LoginRecord login, PresenceStateDto state, GenericContext context) throws GenericException {
		int id = login.getEmployeeId();
		Registration other = registrations.get(id);
		if (other != null && other.login != login && isConnected(other, context)) {
			throw new GenericException(ErrorCode.from("M001", "Benutzer bereits angemeldet"),
					"Der Benutzer " + login.getKuerzel() + " ist bereits an einem anderen Arbeitsplatz am Nachrichtensystem angemeldet");
		}
		Date now = new Date();
		state.setOnlineSince(now);
		state.setLastPresenceChange(now);
		registrations.put(id, new Registration(login, state));

		int company = login.getCompanyCode();
		JSONArray roster = new JSONArray();
		for (Registration r : registrations.values()) {
			if (r.login.getCompanyCode() == company && r.login.getEmployeeId() != id && isConnected(r, context)) {
				roster.put(r.state.toJSON());
			}
		}
		ConnectionSession session = login.getSession();
		later(context, session, "pushRosterPresence", new JSONObject().put("companyNumber", company).put("messageUserPresenceStates", roster));
		List<JSONObject> messages = waiting.remove(id);
		if (messages != null && !messages.isEmpty()) {
			later(context, session, "pushMessages", new JSONObject().put("companyNumber", company).put("messages", new JSONArray(messages)));
		}
		announce(login, state, context);
		return new JSONObject().put("messageUserPresenceState", state.toJSON());
	}

	private synchronized void disconnect(LoginRecord login, GenericContext context) {
		Registration r = registrations.get(login.getEmployeeId());
		if (r != null && r.login == login) {
			registrations.remove(login.getEmployeeId());
			PresenceStateDto offline = new PresenceStateDto();
			offline.setFirma(login.getCompanyCode());
			offline.setMitarbeiterId(login.getEmployeeId());
			offline.setState(PresenceStateDto.OFFLINE);
			offline.setLastPresenceChange(new Date());
			announce(login, offline, context);
		}
	}

	private synchronized JSONObject setPresenceState(LoginRecord login, PresenceStateDto state, GenericContext context) throws GenericException {
		Registration r = registrations.get(login.getEmployeeId());
		if (r == null || r.login != login) {
			throw new GenericException(ErrorCode.from("M002", "Nicht angemeldet"), "Der Benutzer ist nicht am Nachrichtensystem angemeldet");
		}
		state.setOnlineSince(r.state.getOnlineSince());
		state.setLastPresenceChange(new Date());
		r.state = state;
		announce(login, state, context);
		return null;
	}

	private JSONObject sendMessage(LoginRecord login, MessageDto message, GenericContext context) throws GenericException {
		if (context.getData().getEmployeeById(message.getOwner()) == null) {
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Unbekannter Empfänger " + message.getOwner());
		}
		prepare(login, message);
		return new JSONObject().put("id", message.getId()).put("delivered", deliver(message, true, context));
	}

	private JSONObject sendGlobalMessage(LoginRecord login, MessageDto message, JSONObject params, GenericContext context)
			throws GenericException {
		int company = params.has("companyCode") ? params.getInt("companyCode") : login.getCompanyCode();
		boolean offlineContacts = params.optBoolean("offlineContacts");
		prepare(login, message);
		message.setGlobal(true);
		int delivered = 0;
		int queued = 0;
		for (JSONObject employee : context.getData().getValidEmployees(company)) {
			int id = employee.getInt("id");
			if (id == login.getEmployeeId()) {
				continue;
			}
			MessageDto copy = MessageDto.parseMessage(message.toJSON());
			copy.setOwner(id);
			if (deliver(copy, offlineContacts, context)) {
				delivered++;
			} else if (offlineContacts) {
				queued++;
			}
		}
		return new JSONObject().put("delivered", delivered).put("queued", queued);
	}

	private void prepare(LoginRecord login, MessageDto message) {
		message.setId(messageIds.incrementAndGet());
		message.setSender(login.getEmployeeId());
		if (message.getSendTime() == null) {
			message.setSendTime(new Date());
		}
	}

	/** @return true if pushed to the receiver's client; otherwise queued when {@code queue} */
	private boolean deliver(MessageDto message, boolean queue, GenericContext context) {
		Registration r = registrations.get(message.getOwner());
		if (r != null && isConnected(r, context)) {
			later(context, r.login.getSession(), "sendMessage", new JSONObject().put("message", message.toJSON()));
			return true;
		}
		if (queue) {
			waiting.computeIfAbsent(message.getOwner(), k -> new ArrayList<JSONObject>()).add(message.toJSON());
		}
		return false;
	}

	/** Sends the presence state to the other registered users of the company. */
	private void announce(LoginRecord login, PresenceStateDto state, GenericContext context) {
		JSONObject params = new JSONObject().put("companyNumber", login.getCompanyCode()).put("messageUserPresenceState", state.toJSON());
		for (Registration r : registrations.values()) {
			if (r.login != login && r.login.getCompanyCode() == login.getCompanyCode() && isConnected(r, context)) {
				later(context, r.login.getSession(), "setMessageUserPresenceState", params);
			}
		}
	}

	private boolean isConnected(Registration r, GenericContext context) {
		return r.login.getSession() != null && context.getServer().getSessions().contains(r.login.getSession())
				&& context.getLogins().contains(r.login);
	}

	private void later(GenericContext context, ConnectionSession session, String method, JSONObject params) {
		pusher.schedule(() -> context.pushAsync(session, "message", method, params), PUSH_DELAY_MILLIS, TimeUnit.MILLISECONDS);
	}

	private static PresenceStateDto state(JSONObject params, LoginRecord login) throws GenericException {
		if (!params.has("messageUserPresenceState")) {
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "messageUserPresenceState");
		}
		PresenceStateDto state = PresenceStateDto.parseMessage(params.getJSONObject("messageUserPresenceState"));
		state.setFirma(login.getCompanyCode());
		state.setMitarbeiterId(login.getEmployeeId());
		return state;
	}

	private static MessageDto message(JSONObject params) throws GenericException {
		if (!params.has("message") || params.isNull("message")) {
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "message");
		}
		return MessageDto.parseMessage(params.getJSONObject("message"));
	}
}
