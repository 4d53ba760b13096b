package de.pridanex.api.comm.endpoint;

public enum CommEngineState {
	INIT, STARTED, STOPPING, STOPPED
}
