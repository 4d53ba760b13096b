package de.bravania.client.dms.tools.ford.vlm;

/**
 * Stellt den OAuth-Token bereit
 */
public interface BearerTokenRequestor {

	/**
	 * Liefert einen gültigen BearerToken und fordert bei Bedarf einen neuen an
	 * 
	 * @param pAuthToken
	 *            Der ifm-Access-Token, mit dem der BearerToken angefordert wird
	 * @return Gibt den nutzbaren Token
	 * @throws BearerTokenException
	 *             wenn kein Token ermittelt werden konnte
	 */
	BearerToken requestBearerToken(String pAuthToken) throws BearerTokenException;

}
