/*
 * Replaces every set request with one for index -1 and ignores add requests, so these two methods
 * never select a list row.
 */
package de.bravania.client.dms.tools.dat3;

import javax.swing.DefaultListSelectionModel;

/**
 * Auswahlmodell für reine Anzeige-Listen: nichts ist auswählbar.
 */
@SuppressWarnings("serial")
public class DisabledItemSelectionModel extends DefaultListSelectionModel {

	@Override
	public void setSelectionInterval(int index0, int index1) {
		super.setSelectionInterval(-1, -1);
	}

	@Override
	public void addSelectionInterval(int index0, int index1) {
	}
}
