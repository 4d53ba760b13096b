package de.bravania.client.tools.smsclient;

/**
 * Eine Empfängernummer mit ihrer Bezeichnung (z.B. "Mobil privat").
 */
public class ReceiverNumber {

	private String number;
	private String bezeichnung;

	public ReceiverNumber(String number, String bezeichnung) {
		this.number = number;
		this.bezeichnung = bezeichnung;
	}

	public String getNumber() {
		return number;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	/**
	 * Die Nummer selbst, so wie sie an den Server übergeben wird
	 */
	@Override
	public String toString() {
		return number;
	}
}
