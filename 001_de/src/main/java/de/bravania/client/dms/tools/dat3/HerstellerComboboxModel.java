package de.bravania.client.dms.tools.dat3;

import javax.swing.DefaultComboBoxModel;

/**
 * Modell der Hersteller-Auswahl: die Trennlinie zwischen Favoriten und übrigen Herstellern ist nicht wählbar.
 */
@SuppressWarnings("serial")
public class HerstellerComboboxModel extends DefaultComboBoxModel<KeyValueIntegerItem> {

	@Override
	public void setSelectedItem(Object anObject) {
		if (anObject == KeyValueIntegerItem.FavoriteSeparation)
			return;
		super.setSelectedItem(anObject);
	}
}
