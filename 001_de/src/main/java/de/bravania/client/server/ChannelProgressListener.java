package de.bravania.client.server;

/**
 * Fortschritt einer Datenübertragung über einen Transferkanal.
 */
public interface ChannelProgressListener {

	void startProgress(int channelId, int steps);

	void setProgress(int channelId, int step, String stepDescription, boolean currentStepIndeterminate,
			long currentStepMinimum, long currentStepMaximum, long currentStepValue, String currentStepValueText);

	/** @param fault null, wenn die Übertragung erfolgreich war */
	void endProgress(int channelId, ProgressFault fault);
}
