package de.bravania.shared.db;

/**
 * Liefert laufende Zahlen aus einer Sequenz Quelle zurueck
 * 
 * 
 */
public interface Sequencer {

	/**
	 * Naechsten Wert holen
	 * 
	 * @return int
	 */
	public int nextSequence();

	/**
	 * Sequenz zuruecksetzen
	 */
	void resetSequence();

	/**
	 * Aktuelle Sequenz abfragen - Diese Methode sollte mit Vorsicht verwendet
	 * werden, da es sein koennte, das zwischen currentSequence und einem
	 * nextSequence ein anderer Sequenzabruf bedient wurde.
	 * 
	 * @return int
	 */
	int currentSequence();
}
