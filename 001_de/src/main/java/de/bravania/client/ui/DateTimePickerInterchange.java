package de.bravania.client.ui;

/**
 * Zustand zwischen dem Datums-/Zeit-Popup und seinem Auswahl-Listener.
 */
public class DateTimePickerInterchange {
	public boolean dateSelected = false;
}
