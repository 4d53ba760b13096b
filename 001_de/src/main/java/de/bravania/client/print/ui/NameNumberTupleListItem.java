package de.bravania.client.print.ui;

import de.bravania.client.print.NameNumberTuple;

/**
 * Eintrag einer Auswahlliste, der nur den Namen anzeigt.
 */
public class NameNumberTupleListItem {

	private NameNumberTuple tuple;

	public NameNumberTupleListItem(NameNumberTuple tuple) {
		this.tuple = tuple;
	}

	public NameNumberTuple getTuple() {
		return tuple;
	}

	@Override
	public String toString() {
		return tuple.getName();
	}
}
