package de.bravania.client.dms.cobol;

/**
 * Alphanumerischer COBOL-Parameter fester Länge (PIC X(n)): kürzere Werte werden mit Leerzeichen aufgefüllt,
 * längere abgeschnitten.
 */
public class CobolString {

	private int length;
	private String value;

	public CobolString(int length, String value) {
		this.length = length;
		this.value = value == null ? "" : value;
	}

	public int getLength() {
		return length;
	}

	@Override
	public String toString() {
		if (value.length() >= length) {
			return value.substring(0, length);
		}
		StringBuilder b = new StringBuilder(length).append(value);
		while (b.length() < length) {
			b.append(' ');
		}
		return b.toString();
	}
}
