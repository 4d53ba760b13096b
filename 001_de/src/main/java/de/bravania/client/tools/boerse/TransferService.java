/*
 * Declares three transfer operations. Each takes the caller's login session and reports any
 * failure as a TransferException.
 */
package de.bravania.client.tools.boerse;

import de.bravania.client.server.LoginSession;

/**
 * Überträgt den Fahrzeugbestand an die Fahrzeugbörsen (über den Server).
 */
public interface TransferService {

	/**
	 * Only this operation takes a withPictures flag. keepFiles is also taken by modixTransfer.
	 */
	void mobileTransfer(LoginSession loginSession, String username, String password, boolean withPictures, boolean keepFiles)
			throws TransferException;

	void modixTransfer(LoginSession loginSession, String username, String password, boolean keepFiles) throws TransferException;

	void netConnectionMarkForTransfer(LoginSession loginSession) throws TransferException;
}
