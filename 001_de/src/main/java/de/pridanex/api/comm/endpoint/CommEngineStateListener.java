package de.pridanex.api.comm.endpoint;

public interface CommEngineStateListener {

	void commEngineStateChanged(CommEngine commEngine, CommEngineState newState);
}
