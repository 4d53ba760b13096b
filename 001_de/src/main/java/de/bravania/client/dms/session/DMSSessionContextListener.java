package de.bravania.client.dms.session;

/**
 * Wird informiert, wenn im {@link DMSSessionContext} Sitzungen hinzukommen oder enden.
 */
public interface DMSSessionContextListener {

	void dmsSessionStarted(AbstractDMSSession dmsSession);

	void dmsSessionClosed(AbstractDMSSession dmsSession);
}
