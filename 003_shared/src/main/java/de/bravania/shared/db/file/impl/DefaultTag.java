/*
 * Tag with an id and a name whose setters are package-private, so only code in this package fills
 * them. Equality and hash code use the id alone, so any Tag with the same id is equal whatever its
 * name.
 */
package de.bravania.shared.db.file.impl;

import de.bravania.shared.db.file.metadata.Tag;

/**
 * Standard-Implementierung von {@link Tag}
 */
public class DefaultTag implements Tag {

	private int id;
	private String name;

	@Override
	public int getId() {
		return id;
	}

	void setId(int id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Tag && ((Tag) obj).getId() == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return name;
	}
}
