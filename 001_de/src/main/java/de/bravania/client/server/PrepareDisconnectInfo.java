/*
 * Mutable holder for a disconnect announced by the server, with restart and shutdown-hook flags
 * and an optional reason; the fields default to false and null.
 */
package de.bravania.client.server;

/**
 * Vom Server angekündigte Trennung (core/prepareDisconnect).
 */
public class PrepareDisconnectInfo {

	private boolean restart;
	private boolean shutdownHook;
	private String reason;

	public boolean isRestart() {
		return restart;
	}

	public void setRestart(boolean restart) {
		this.restart = restart;
	}

	public boolean isShutdownHook() {
		return shutdownHook;
	}

	public void setShutdownHook(boolean shutdownHook) {
		this.shutdownHook = shutdownHook;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	@Override
	public String toString() {
		// The reason is appended only when non-null, e.g. "Neustart: true, ShutdownHook: false"
		// without one.
		return "Neustart: " + restart + ", ShutdownHook: " + shutdownHook + (reason != null ? ", Grund: " + reason : "");
	}
}
