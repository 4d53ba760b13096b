package de.renvofen.commons.ui;

/**
 * Eintrag einer ComboBox: angezeigter Text mit einer Zahl als Schlüssel
 */
public class ComboBoxStringIntegerItem {

	private final int id;
	private final String text;

	public ComboBoxStringIntegerItem(int id, String text) {
		this.id = id;
		this.text = text;
	}

	public int getId() {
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
