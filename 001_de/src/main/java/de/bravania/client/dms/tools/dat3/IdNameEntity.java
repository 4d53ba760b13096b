/*
 * Pairs an ID with a name for selection lists; instances sort by name and show their name as text.
 */
package de.bravania.client.dms.tools.dat3;

/**
 * Eintrag mit ID und Namen (z.B. ein Hersteller) für die Auswahl-Listen.
 */
public class IdNameEntity implements Comparable<IdNameEntity> {

	private int id;
	private String name;

	public IdNameEntity() {
	}

	public IdNameEntity(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int compareTo(IdNameEntity o) {
		// A null name counts as empty and so sorts first; names equal except for case, such as
		// "audi" and "Audi", fall back to the ID, so 3 comes before 7.
		String a = name != null ? name : "";
		String b = o.name != null ? o.name : "";
		int result = a.compareToIgnoreCase(b);
		return result != 0 ? result : Integer.compare(id, o.id);
	}

	@Override
	public String toString() {
		return name;
	}
}
