package de.renvofen.commons.ui;

/**
 * Eintrag einer ComboBox: angezeigter Text mit einem Text als Schlüssel
 */
public class ComboBoxStringStringItem {

	private final String id;
	private final String text;

	public ComboBoxStringStringItem(String id, String text) {
		this.id = id;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}
}
