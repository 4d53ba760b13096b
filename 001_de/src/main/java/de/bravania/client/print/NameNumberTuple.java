package de.bravania.client.print;

/**
 * Name und Nummer eines Druckereintrags (Papierschacht, Papierformat), wie ihn der Windows-Spooler liefert.
 */
public class NameNumberTuple {

	private String name;

	private int number;

	public NameNumberTuple(String name, int number) {
		this.name = name;
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public int getNumber() {
		return number;
	}

	@Override
	public String toString() {
		return name + " (" + number + ")";
	}
}
