package de.bravania.client.tools.updater.ui;

import de.bravania.client.tools.updater.CancelException;
import de.bravania.client.tools.updater.UpdateStep;

/**
 * Anzeige des Update-Vorgangs. Alle Methoden dürfen aus dem Worker-Thread aufgerufen werden.
 */
public interface UIUpdater {

	UpdaterPanel getUpdaterPanel();

	void printlog(String text);

	void logException(Throwable e);

	/** Markiert einen Schritt als Teil des anstehenden Vorgangs */
	void enableStep(UpdateStep step);

	void startStep(UpdateStep step);

	void finishCurrentStep();

	void setDMSStepXOfY(int x, int y);

	/** Wartet, bis der Benutzer das Update startet; beendet er statt dessen den Updater, folgt eine CancelException */
	void waitForUpdateTrigger() throws CancelException, InterruptedException;

	void setClosebuttonEnabled(boolean enabled);

	void setOverallProgressbarMaximum(int max);

	void incrementOverallProgressbar();

	void resetSingleStepProgressbar();

	void setSingleStepProgressbarMaximum(int max);

	void setSingleStepProgressbarValue(int value);

	void setSingleStepProgressbarText(String text);

	void switchSingleStepProgressbarToIndeterminate();

	void resetMainStepProgressbar();

	void setMainStepProgressbarMaximum(int max);

	void setMainStepProgressbarValue(int value);

	void setMainStepProgressbarText(String text);

	void switchMainStepProgressbarToIndeterminate();

	void resetSubStepProgressbar();

	void setSubStepProgressbarMaximum(int max);

	void setSubStepProgressbarValue(int value);

	void setSubStepProgressbarText(String text);
}
