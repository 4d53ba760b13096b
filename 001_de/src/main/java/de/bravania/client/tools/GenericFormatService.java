/*
 * Validates one string parameter of a generic request against a format chosen by a numeric type.
 * Type 1 checks an e-mail address with the Commons EmailValidator, and type 2 checks that
 * java.net.URL can parse the value. genericMessageReceived routes only the method name "verify" to
 * this check. A valid value yields the shared empty response, and every failure is reported by
 * throwing GenericException with an error code.
 */
package de.bravania.client.tools;

import de.renvofen.commons.JSONUtils;
import de.bravania.client.GenericMessageReceiver;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.shared.ErrorCode;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;
import de.bravania.shared.communication.generic.client.core.FormatService;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONObject;

/**
 * Implementiert den {@link FormatService}
 */
public class GenericFormatService implements GenericMessageReceiver, FormatService<DMSSession>
{
    @Override
    public GenericResponse genericMessageReceived(DMSSession dmsSession, GenericRequest request) throws GenericException
    {
        switch(request.getMethod())
        {
            case "verify":
                return this.verify(dmsSession, request);
        }

        // Any method name other than "verify" gets null back instead of an exception.
        return null;
    }

    @Override
    public GenericResponse verify(DMSSession session, GenericRequest request) throws GenericException
    {
        final JSONObject parameter = request.getParams();
        System.out.println(parameter.toString(2));

        final int type          = JSONUtils.getIntOrNull(parameter, "type");
        final String value      = JSONUtils.getStringOrNull(parameter, "value");

        // A type of 0 counts as missing, and type is checked before value, so a request lacking
        // both reports "type".
        if(type == 0)
            throw new GenericException(ErrorCode.PARAMETER_MISSING, "type");
        else if(value == null)
            throw new GenericException(ErrorCode.PARAMETER_MISSING, "value");

        switch(type)
        {
            // E-Mail-Adresse
            case 1:
                if(!EmailValidator.getInstance().isValid(value))
                    throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Keine gültige E-Mail-Adresse");
                break;

            // URL
            case 2:
                try
                {
                    // The URL object is thrown away because building it is the whole check; a
                    // value without a known protocol, e.g. "example.org", raises
                    // MalformedURLException and its message is passed on.
                    new URL(value);
                }
                catch(MalformedURLException e)
                {
                    throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, e.getLocalizedMessage());
                }
                break;

            // Any type other than 1 or 2, e.g. 3 or -1, is reported as a format error, not as a
            // missing parameter.
            default:
                throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Falscher Wert für type");
        }

        return GenericResponse.EMPTY_RESPONSE;
    }
}
