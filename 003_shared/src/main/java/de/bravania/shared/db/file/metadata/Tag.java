package de.bravania.shared.db.file.metadata;

/**
 * Schlagwort einer Datei (Tabelle file_metadata_tag)
 */
public interface Tag {

	public int getId();

	public String getName();
}
