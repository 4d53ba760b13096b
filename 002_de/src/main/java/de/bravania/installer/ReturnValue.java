package de.bravania.installer;

/**
 * Das ActionCommand des Knopfes, mit dem der {@link InstallerDialog} geschlossen wurde
 */
class ReturnValue {
	String actionCommand;
}
