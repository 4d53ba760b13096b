package de.bravania.shared.communication.generic.client.core;

import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;

/**
 * Generisches Ziel "Core::Format" des Clients: Pruefung von Eingabeformaten
 * (verify, Parameter type: 1 = E-Mail-Adresse, 2 = URL; value)
 *
 * @param <S> Session, aus der die Anfrage kommt
 */
public interface FormatService<S> {

	public static final String ServiceName = "Core::Format";

	public static final String Verify = "verify";

	public static final int TYPE_EMAIL = 1;

	public static final int TYPE_URL = 2;

	public GenericResponse verify(S session, GenericRequest request) throws GenericException;
}
