/*
 * Immutable description of one service method: an id, a name and a text.
 */
package de.pridanex.api.comm.endpoint.service;

/**
 * Beschreibung einer Methode eines Dienstes (für die Dienstliste).
 */
public class ServiceMethod {

	private short id;
	private String name;
	private String description;

	/**
	 * The int id is cast to short, so values above 32767 wrap; for example, 70000 becomes 4464.
	 */
	public ServiceMethod(int id, String name, String description) {
		this.id = (short) id;
		this.name = name;
		this.description = description;
	}

	public short getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
