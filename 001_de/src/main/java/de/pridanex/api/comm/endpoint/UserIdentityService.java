package de.pridanex.api.comm.endpoint;

/**
 * Verbindet den bearbeitenden Thread für die Dauer einer Nachricht mit der Identität der Session.
 */
public interface UserIdentityService {

	void associate(ConnectionSession session);

	void disassociate(ConnectionSession session);
}
