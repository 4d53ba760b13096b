package de.bravania.shared.db.file.metadata;

/**
 * Liefert die Tags zu ihren Namen und legt unbekannte Tags an
 */
public interface TagFactory {

	/**
	 * @param name Name des Tags (nur A-Z, a-z, 0-9, _ und -)
	 * @return vorhandener oder neu angelegter Tag
	 */
	public Tag getTagForName(String name);
}
