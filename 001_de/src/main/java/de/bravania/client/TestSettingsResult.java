/*
 * Collects error messages from settings checks; results of several listeners are merged with
 * appendTestSettingsResult, and isError becomes true as soon as any message is added.
 */
package de.bravania.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Ergebnis der Prüfung neuer Client-Einstellungen durch die {@link ClientSettingsListener}.
 */
public class TestSettingsResult {

	private final List<String> errors = new ArrayList<String>();

	public void addError(String message) {
		errors.add(message);
	}

	public void appendTestSettingsResult(TestSettingsResult other) {
		errors.addAll(other.errors);
	}

	public boolean isError() {
		return !errors.isEmpty();
	}

	public List<String> getErrors() {
		return errors;
	}
}
