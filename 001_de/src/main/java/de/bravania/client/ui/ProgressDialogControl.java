package de.bravania.client.ui;

/**
 * Steuerung eines Fortschrittsdialogs aus beliebigen Threads.
 */
public interface ProgressDialogControl {

	void setVisible(boolean visible);

	void dispose();
}
