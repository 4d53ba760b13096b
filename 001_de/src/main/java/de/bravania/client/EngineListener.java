/*
 * Called by AbstractEngine.setEngineState after each new state is stored.
 */
package de.bravania.client;

public interface EngineListener {

	void engineStateChanged(Engine engine, Engine.EngineState engineState);
}
