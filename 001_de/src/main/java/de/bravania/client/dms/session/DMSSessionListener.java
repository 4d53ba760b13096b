package de.bravania.client.dms.session;

/**
 * Wird informiert, wenn eine DMS-Sitzung beendet wurde.
 */
public interface DMSSessionListener {

	void dmsSessionStopped(DMSSession session);
}
