package de.bravania.installer;

/**
 * Bedingungen, unter denen im {@link InstallerDialog} installiert werden darf
 */
class ConditionValues {
	boolean pathOk;
}
