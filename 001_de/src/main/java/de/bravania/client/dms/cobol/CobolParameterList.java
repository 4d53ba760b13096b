package de.bravania.client.dms.cobol;

import java.util.Arrays;

/**
 * Benannte Parameter eines COBOL-Aufrufs in fester Reihenfolge. {@link #getParameter()} liefert das Feld, das der
 * Aufruf mit den Rückgabewerten überschreibt.
 */
public class CobolParameterList {

	private String[] names;
	private Object[] values;

	public CobolParameterList(String[] names) {
		this.names = names;
		this.values = new Object[names.length];
		Arrays.fill(values, "");
	}

	/**
	 * Setzt einen Parameter. Ein {@link CobolString} wird in seiner festen Länge übergeben.
	 *
	 * @throws IllegalArgumentException wenn der Name nicht in der Liste steht
	 */
	public void setParameter(String name, Object value) {
		int index = Arrays.asList(names).indexOf(name);
		if (index < 0) {
			throw new IllegalArgumentException("Unbekannter Parameter: " + name);
		}
		values[index] = (value instanceof CobolString) ? value.toString() : value;
	}

	public Object[] getParameter() {
		return values;
	}
}
