package de.bravania.client.dms.cobol;

import de.bravania.client.Engine;
import de.bravania.client.EngineException;
import de.bravania.client.dms.DMSEnvironment;

/**
 * Ausführung von COBOL-Programmen des DMS. Die Parameter werden wie bei einem COBOL-CALL übergeben und
 * enthalten nach dem Aufruf die Rückgabewerte.
 */
public interface CobolEngine extends Engine {

	void initEngine(DMSEnvironment dmsEnvironment) throws EngineException;

	void setDebugging(boolean debug);

	void callProgram(String program, Object[] params) throws CobolRuntimeException;

	void callProgram(String program, CobolParameterList params) throws CobolRuntimeException;
}
