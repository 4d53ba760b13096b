/*
 * Message of the messaging system with id, owner, sender, type, global flag, text and send time,
 * converted to and from JSON. Numbers and the flag are read with opt getters, so missing keys
 * become 0 and false. Text and send time stay null when absent or JSON-null and are written back
 * as JSON-null. The send time travels as epoch milliseconds.
 */
package de.bravania.shared.dto.message;

import java.util.Date;

import org.json.JSONObject;

/**
 * Nachricht des Nachrichtensystems. Typ 1: Nachricht, Typ 2: Chat.
 * owner ist der Mitarbeiter, dem die Nachricht gehört (Empfänger), sender der Absender.
 */
public class MessageDto {

	/**
	 * Type values used by the messaging system; parseMessage does not check type against them, so
	 * any integer is accepted.
	 */
	public static final int TYPE_MESSAGE = 1;
	public static final int TYPE_CHAT = 2;

	public static MessageDto parseMessage(JSONObject json) {
		MessageDto dto = new MessageDto();
		// optLong gives 0 for a missing or non-numeric id, so an id of 0 cannot be told apart from
		// a missing one.
		dto.id = json.optLong("id");
		dto.owner = json.optInt("owner");
		dto.sender = json.optInt("sender");
		dto.type = json.optInt("type");
		dto.global = json.optBoolean("global");
		if (json.has("message") && !json.isNull("message")) {
			dto.message = json.getString("message");
		}
		if (json.has("sendTime") && !json.isNull("sendTime")) {
			dto.sendTime = new Date(json.getLong("sendTime"));
		}
		return dto;
	}

	private long id;
	private int owner;
	private int sender;
	private int type;
	private boolean global;
	private String message;
	private Date sendTime;

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("owner", owner);
		json.put("sender", sender);
		json.put("type", type);
		json.put("global", global);
		json.put("message", message != null ? message : JSONObject.NULL);
		// An unset send time is written as JSON-null, which parseMessage turns back into null.
		json.put("sendTime", sendTime != null ? (Object) sendTime.getTime() : JSONObject.NULL);
		return json;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getOwner() {
		return owner;
	}

	public void setOwner(int owner) {
		this.owner = owner;
	}

	public int getSender() {
		return sender;
	}

	public void setSender(int sender) {
		this.sender = sender;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isGlobal() {
		return global;
	}

	public void setGlobal(boolean global) {
		this.global = global;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getSendTime() {
		return sendTime;
	}

	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}

}
