package de.bravania.client.dms.tools.dat3;

import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.IntegerStringPair;

/**
 * Eintrag der Auswahl-Comboboxen der Fahrzeugidentifikation (DAT-Schlüssel und Bezeichnung).
 */
public class KeyValueIntegerItem {

	/** Trennlinie zwischen den favorisierten und den übrigen Herstellern */
	public static final KeyValueIntegerItem FavoriteSeparation = new KeyValueIntegerItem(-1, "────────────", false);
	/** Platzhalter, wenn die DAT für eine Ebene keine Auswahl liefert */
	public static final KeyValueIntegerItem NoSelectionItem = new KeyValueIntegerItem(-2, "(keine Auswahl)", false);

	private final int id;
	private final String value;
	private final boolean favorite;

	public KeyValueIntegerItem(int id, String value, boolean favorite) {
		this.id = id;
		this.value = value;
		this.favorite = favorite;
	}

	public static KeyValueIntegerItem FromKeyValueItem(IntegerStringPair pair) {
		return FromKeyValueItem(pair, false);
	}

	public static KeyValueIntegerItem FromKeyValueItem(IntegerStringPair pair, boolean favorite) {
		return new KeyValueIntegerItem(pair.getKey(), pair.getValue(), favorite);
	}

	public int getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	public boolean isFavorite() {
		return favorite;
	}

	@Override
	public String toString() {
		return value;
	}
}
