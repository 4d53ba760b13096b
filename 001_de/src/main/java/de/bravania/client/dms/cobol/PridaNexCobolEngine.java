/*
 * Runs COBOL programs on the server. callProgram turns each argument into a typed parameter, sends
 * one generic "core"/"executeCobolProgram" request and writes the returned values back into the
 * caller's array in place, so the array serves as both input and output. The lifecycle methods
 * only move the engine state: start passes through STARTING to STARTED at once, and shutdown goes
 * through STOPPING to STOPPED. Shutdown without waiting is handed to EngineShutdownWorker instead
 * of being done here.
 */
package de.bravania.client.dms.cobol;

import de.pridanex.api.comm.endpoint.ServiceException;
import de.bravania.client.AbstractEngine;
import de.bravania.client.ClientImpl;
import de.bravania.client.Engine;
import de.bravania.client.EngineException;
import de.bravania.client.EngineShutdownWorker;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;
import de.bravania.shared.dto.CobolParameterDto;

import org.apache.log4j.Logger;
import org.json.JSONArray;

/**
 * COBOL-Ausführung über PridaNex
 *
 *
 */
public class PridaNexCobolEngine extends AbstractEngine implements CobolEngine {

    /**
     * Logger
     */
    private static final Logger logger = Logger.getLogger(PridaNexCobolEngine.class);

    /**
     * The environment is not used, so startEngine does not depend on a prior call to this method.
     */
    @Override
    public void initEngine(DMSEnvironment dmsEnvironment) throws EngineException {

    }

    @Override
    public void setDebugging(boolean debug) {

    }

    @Override
    public void startEngine() throws EngineException {
        // Both states are set one after the other, with no work between them.
        setEngineState(Engine.EngineState.STARTING);
        setEngineState(Engine.EngineState.STARTED);
    }

    @Override
    public void shutdownEngine(boolean wait) throws EngineException {
        // With wait false, the shutdown is queued on the EngineShutdownWorker singleton and this
        // call returns at once.
        if (!wait) {
            EngineShutdownWorker.getInstance().addEngineShutdown(this);
            return;
        }
        
        // The check and the switch to STOPPING share one lock, so when two callers race only the
        // first one that sees STARTED goes on. Any other state, such as STOPPING or STOPPED, makes
        // the call do nothing.
        synchronized (this) {
            if (this.currentEngineState != Engine.EngineState.STARTED) {
                return;
            }
            
            logger.trace("Shutdown");
            setEngineState(Engine.EngineState.STOPPING);
        }
        setEngineState(Engine.EngineState.STOPPED);
    }

    /**
     * Cobol-Programm mit Parametern ausführen
     *
     * @param program Name des Cobol-Programms
     * @param params Parameter als Array, Rückgabeparameter gleich wie die
     * Eingabeparameter
     * @throws de.bravania.client.dms.cobol.CobolRuntimeException Fehler bei
     * der Ausführung des Cobol-Programms
     */
    @Override
    public void callProgram(String program, Object[] params) throws CobolRuntimeException {
        
        try {
            // The trace output is built only when trace is enabled, so the loop over the
            // parameters is skipped otherwise.
            if (logger.isTraceEnabled()) {
                logger.trace("Aufruf Cobol-Programm: " + program);
                
                logger.trace("# Übergabeparameter: " + params.length);
                for (int i = 0; i < params.length; i++) {
                    logger.trace("  #" + i + ": '" + params[i] + "'");
                }
            }
            
            
            GenericRequest request = new GenericRequest("core", "executeCobolProgram");
            JSONArray cobolParameterArray = new JSONArray();
            
            request.put("program", program);
            request.put("cobolParameter", cobolParameterArray);
            
            // Only String and Integer are accepted, each sent as its toString value with the type
            // "string" or "int". Any other type, for example a Long, throws before anything is
            // sent. A null element fails at toString.
            for (Object object : params) {
                CobolParameterDto cobolParameter = new CobolParameterDto();
                cobolParameter.setValue(object.toString());
                if (object instanceof String) {
                    cobolParameter.setType("string");
                }
                else if (object instanceof Integer) {
                    cobolParameter.setType("int");
                }
                else {
                    throw new CobolRuntimeException(false, 0, "Der Parameter-Typ wird nicht unterstützt: " + object.getClass());
                }
                
                cobolParameterArray.put(cobolParameter.toJSON());
            }
            
            GenericResponse response = ClientImpl.getInstance().getServerEngine().getGenericService().sendMessageWithReturn(null, request);
            
            // Return
            String result = null;
            // "result" is optional in the reply; it stays null when absent and is used only for
            // trace output.
            if (response.getResponse().has("result")) {
                result = response.getResponse().getString("result");
            }
            
            // Values are copied back by position, so the reply's "cobolParameter" array needs at
            // least params.length entries.
            CobolParameterDto[] cobolParameters = CobolParameterDto.parseCobolParameter(response.getResponse().getJSONArray("cobolParameter"));
            
            for (int i = 0; i < params.length; i++) {
                CobolParameterDto cobolParameter = cobolParameters[i];
                
                // The type comes from the server, not from what was sent. For example, an entry of
                // type "int" with the value "42" becomes Integer 42, but the same value under an
                // unknown type comes back as the String "42".
                switch (cobolParameter.getType()) {
                    case "string":
                        params[i] = new String(cobolParameter.getValue());
                        break;
                        
                    case "int":
                    case "integer":
                        // A value that is not a number makes parseInt throw NumberFormatException,
                        // which neither catch clause below handles.
                        params[i] = Integer.parseInt(cobolParameter.getValue());
                        break;
                        
                    default:
                        // Als String interpretieren
                        logger.error("Der vom Server gelieferte Parameter-Typ wird nicht unterstützt und wird als String interpretiert: " + cobolParameter.getType());
                        params[i] = new String(cobolParameter.getValue());
                        break;
                }
            }
                        

            if (logger.isTraceEnabled()) {
                logger.trace("Return von Cobol-Programm: " + program);
                logger.trace("Optionale Ausgabe: " + result);

                logger.trace("# Returnparameter: " + params.length);
                for (int i = 0; i < params.length; i++) {
                    logger.trace("  #" + i + ": '" + params[i] + " '");
                }
                    
            }


        }
        catch (ServiceException e) {
            // Fehler im Service (PridaNex)
            throw new CobolRuntimeException(true, -2, e.getLocalizedMessage());
        }
        catch (GenericException e) {
            // Transport errors (ServiceException) map to code -2, generic service errors to -1,
            // and both pass true as the first argument.
            throw new CobolRuntimeException(true, -1, e.getLocalizedMessage());
        }
    }

    @Override
    public void callProgram(String program, CobolParameterList params) throws CobolRuntimeException {
        // Delegates with the list's parameter array, so the returned values land in the array that
        // getParameter returned.
        callProgram(program, params.getParameter());
    }

}
