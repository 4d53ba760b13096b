package de.bravania.client.tools.updater.state;

import de.bravania.client.tools.updater.ServerConnection;
import de.bravania.client.tools.updater.UpdateException;
import de.bravania.client.tools.updater.UpdateStep;
import de.bravania.client.tools.updater.messages.ERRMessage;
import de.bravania.client.tools.updater.messages.Message;
import de.bravania.client.tools.updater.messages.OKMessage;
import de.bravania.client.tools.updater.messages.ProcessingMessage;
import de.bravania.client.tools.updater.ui.UIUpdater;
import de.bravania.client.ui.UIUtils;
import de.bravania.share.Utils;

import java.awt.Dialog;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dieser UpdateState führt die eigentlichen DMS-Update und deren Installation
 * durch.
 */
public class DMSUpdateState extends UpdateState {

	public DMSUpdateState(UpdateStateModel stateModel) {
		super(stateModel);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.bravania.client.tools.updater.state.UpdateState#doEnterTasks()
	 */
	@Override
	protected void doEnterTasks() throws StateException, UpdateException {
		// Nothing to do
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.bravania.client.tools.updater.state.UpdateState#doStateTasks()
	 */
	@Override
	protected UpdateState doStateTasks() throws StateException, UpdateException {
		UIUpdater ui = stateModel.getUiUpdater();
		ServerConnection con = stateModel.getConnection();

		Message msg = null;

		try {
			// Zuerst sperren wir das DMS
			if (stateModel.isDmsNeedLock()) {
				ui.startStep(UpdateStep.Step09_LockDMS);

				// Reads until the server reports "dms locked". A lock error asks the user, and any
				// other reply aborts the update.
				do {
					msg = con.readMessage();

					if ((msg instanceof ProcessingMessage)
							&& "dms locked".equals(msg.getMessage())) {
						// das DMS wurde erfolgreich gesperrt
						// Der nächste Schritt darf jetzt gestarted werden
						break;
					} else if ((msg instanceof ERRMessage)
							&& msg.getMessage().startsWith("dms lock failed: ")) {
						// Das DMS konnte nicht gesperrt werden. Wir zeigen 
						// dem Benutzer eine entsprechende Meldung an 
						// um ihm die Möglichkeit zu geben einen erneuten Versuch
						// zu starten
						String errorMsg = msg.getMessage().substring(
								"dms lock failed: ".length());

						int answer = UIUtils
								.showConfirmDialog(
										stateModel.getUiUpdater()
												.getUpdaterPanel(),
										Dialog.ModalityType.DOCUMENT_MODAL,
										"Das DMS konnte nicht gesperrt werden. Vermutlich ist noch jemand im Programm angemeldet.\n"
												+ "Bitte prüfen Sie, dass alle Arbeitsplätze ordnungsgemäß abgemeldet sind.\n"
												+ "Die Fehlermeldung lautete: "
												+ errorMsg
												+ "\n\nWiederholdungsversuch?",
										"DMS Lock fehlgeschlagen",
										"DMS Lock fehlgeschlagen",
										9);

						// Only answer 1 leads to a retry. Any other answer aborts with an
						// UpdateException.
						if (answer != 1) {
							// Dieser Fehler kann vom Benutzer nicht beseitigt
							// werden.
							// Wir beenden den Dialog.
							throw new UpdateException(
									"Das Update wurde vom Benutzer abgebrochen");
						}

						// Server um einen erneuten Versuch bitten und auf weitere Nachrichten warten
						con.println("retry");
						// After "retry" has been sent, the loop waits for the server's next reply
						// about the lock.
						continue;
					} else {
						throw new UpdateException(
								"Unbekannte Antwort vom Server: "
										+ msg.toStringRAW());
					}
				} while (true);

				ui.finishCurrentStep();
			}

			// Zuerst bauen wir uns den Pattern zum Erkennen der Start Download
			// Meldung auf
			// start dms download <Filename> <Size> bytes
			Pattern startDownloadPattern = Pattern
					.compile("start dms download (.+) (\\d+) bytes");

			// Jetzt bauen wir uns den Pattern für die Erkennung der Download
			// Fortschrittsmeldungen auf
			// download progress <bytes_loaded> <bytes_per_second_average> <eta_seconds>
			// Geschwindigkeit und eta_seconds können -1 sein
			Pattern downloadUpdatePattern = Pattern
					.compile("download progress (\\d+) (-?\\d+) (-?\\d+)");

			// install progress <routines> <routines_finished> <main_steps> <main_steps_finished> <substeps> <substeps_finished>
			// ROUTINE DESCRIPTION:<progress_routine_description> MAINSTEP DESCRIPTION:<progress_main_step_description> SUBSTEP DESCRIPTION:<progress_substep_description>
			Pattern installUpdatePattern = Pattern
					.compile("install progress (\\d+) (\\d+) (\\d+) (\\d+) (\\d+) (\\d+) ROUTINE DESCRIPTION:(.*) MAINSTEP DESCRIPTION:(.*) SUBSTEP DESCRIPTION:(.*)");

			Matcher m = null;

			UpdateStep currentStep = null;

			String currentFileName = null;
			int currentFileSize = 0;

			int currentDMSUpdate = 0;

			int bytes = 0;
			int avgSpeed = 0;
			int eta = 0;

			int routines = 0;
			int routinesFinished = 0;
			int mainSteps = 0;
			int mainStepsFinished = 0;
			int subSteps = 0;
			int subStepsFinished = 0;

			String routineDescription = null;
			String mainStepDescription = null;
			String subStepDescription = null;

			String currentRoutine = null;
			String currentMainStep = null;
			String currentSubStep = null;

			// currentStep null means a start message is expected, and non-null means progress or
			// finished messages for that step. The loop ends on "finished dms updates" or when
			// readMessage returns null.
			while ((msg = con.readMessage()) != null) {
				// Als erstes prüfen wir ob der Server einen Fehler gemeldet hat
				if (msg instanceof ERRMessage) {
					ui.printlog("Der Server meldete einen Fehler: " + msg.getMessage());
					throw new UpdateException("Die Installation konnte nicht erfolgreich abgeschlossen werden. Bitte setzen Sie sich mit der Hotline in Verbindung: "
							+ msg.getMessage());
				} else if (! (msg instanceof ProcessingMessage)) {
					// Only ProcessingMessages drive the steps. Any other type aborts.
					throw new UpdateException("Unerwartete Antwort vom Server: " + msg.toStringRAW());
				}
				// Wir sind schon innerhalb eines der Schritte?
				if (currentStep != null) {
					// Hier können wir davon ausgehen, dass der erhaltene String
					// ein Fortschrittsmeldung bezüglich des aktuellen Steps
					// darstellt.
					// Also prüfen wir, um welchen Schritt es sich handelt.

					// Update Fortschritt
					m = downloadUpdatePattern.matcher(msg.getMessage());
					// matches() requires the whole message to fit the pattern. A message that only
					// contains the pattern falls through to the next checks.
					if (m.matches()) {
						// Aktuellen Fortschritt des Updatefilecopy ermitteln
						bytes = Integer.parseInt(m.group(1));
						// Speed and eta may be -1, meaning unknown. Such values are left out of
						// the text below.
						avgSpeed = Integer.parseInt(m.group(2));
						eta = Integer.parseInt(m.group(3));

						// The bar maximum was set to the file size at download start, so raw byte
						// counts are used as values.
						stateModel.getUiUpdater().setSingleStepProgressbarValue(
								bytes);

						// Double division avoids integer truncation. For example, 5242880 of
						// 10485760 bytes gives 50. With a file size of 0, Infinity is clamped to
						// 100 and NaN casts to 0.
						int progress = (int) ((double) bytes / (double) currentFileSize * 100);
						if (progress > 100) {
							// Mehr als 100% begrenzen
							progress = 100;
						}
						String text = "" + progress + "%";
						
						if(avgSpeed != -1){
							text += " ( " + Utils.humanReadableByteCount(avgSpeed, false) + "/s";
							if(eta != -1){
								text += " - " + eta + "s";
							}
							text += " )"; 
						}
						
						ui.setSingleStepProgressbarText(text);
						
						continue;
					}
					
					// Install Fortschritt
					m = installUpdatePattern.matcher(msg.getMessage());
					if (m.matches()) {
						// Groups 1 to 6 are the routine, main step and substep totals, each
						// followed by its finished count.
						routines = Integer.parseInt(m.group(1));
						routinesFinished = Integer.parseInt(m.group(2));
						mainSteps = Integer.parseInt(m.group(3));
						mainStepsFinished = Integer.parseInt(m.group(4));						
						subSteps = Integer.parseInt(m.group(5));
						subStepsFinished = Integer.parseInt(m.group(6));
						
						routineDescription = m.group(7);
						mainStepDescription = m.group(8);
						subStepDescription = m.group(9);
						
						// An empty description becomes null, so the label below shows only the
						// count.
						if (routineDescription.equals("")) {
							routineDescription = null;
						}
						
						if (mainStepDescription.equals("")) {
							mainStepDescription = null;
						}
						
						if (subStepDescription.equals("")) {
							subStepDescription = null;
						}						
						
						// Bei nur einem Hauptschritt wird der Fortschrittsbalken
						// unbestimmt angezeigt

						if (mainSteps > 1) {
							// Only with more than one main step is a determinate bar shown.
							// Otherwise the bar is indeterminate.
							ui.setMainStepProgressbarMaximum(mainSteps);
							ui.setMainStepProgressbarValue(mainStepsFinished);
						} else {
							ui.switchMainStepProgressbarToIndeterminate();
						}
						// The label names the step in progress, one-based. For example, 2 finished
						// of 5 shows "3/5".
						currentMainStep = (mainStepsFinished + 1) + "/" + mainSteps;
						mainStepDescription = (mainStepDescription == null ? currentMainStep : mainStepDescription + " (" + currentMainStep + ")");
						ui.setMainStepProgressbarText(mainStepDescription);
						
						ui.setSubStepProgressbarMaximum(subSteps);
						ui.setSubStepProgressbarValue(subStepsFinished);
						currentSubStep = (subStepsFinished + 1) + "/" + subSteps;
						subStepDescription = (subStepDescription == null ? currentSubStep : subStepDescription + " (" + currentSubStep + ")");
						
						ui.setSingleStepProgressbarText(mainStepDescription);
						ui.setSubStepProgressbarText(subStepDescription);
						
						// With at most one routine, the bar is indeterminate and the label always
						// reads "1/1".
						if (routines > 1) {
							ui.setSingleStepProgressbarMaximum(routines);
							ui.setSingleStepProgressbarValue(routinesFinished);
							currentRoutine = (routinesFinished + 1) + "/" + routines;
							routineDescription = (routineDescription == null ? currentRoutine : routineDescription + " (" + currentRoutine + ")");
							ui.setSingleStepProgressbarText(routineDescription);
						} else {
							ui.switchSingleStepProgressbarToIndeterminate();
							routineDescription = (routineDescription == null ? "1/1" : routineDescription + " (1/1)");
							ui.setSingleStepProgressbarText(routineDescription);
						}						
						
						continue;
					}

					// Wir prüfen ob die Installation fertig ist
					if (msg.getMessage().startsWith("finished install")) {
						ui.printlog("Installation abgeschlossen");
						// Clearing the step means the next message must be a start message.
						currentStep = null;

						ui.finishCurrentStep();
						ui.incrementOverallProgressbar();
						ui.resetSubStepProgressbar();
						// Only the install step resets the main and sub bars. Download only
						// advances the overall bar.
						ui.resetMainStepProgressbar();
						continue;
					}

					// Wir prüfen ob der Download fertig ist
					if (msg.getMessage().startsWith("finished download")) {
						ui.printlog("Download abgeschlossen");
						currentStep = null;

						ui.finishCurrentStep();
						ui.incrementOverallProgressbar();
						continue;
					}

					// Any other message inside a step aborts the update.
					throw new UpdateException(
							"Unbekannte Nachricht vom Server: "
									+ msg.toStringRAW());

				} else {
					// Hier haben wir keinen aktuellen Schritt, also warten
					// wir
					// auf Startnachrichten

					m = startDownloadPattern.matcher(msg.getMessage());

					// Beginn des DMS-Update Download
					if (m.matches()) {
						currentDMSUpdate++;
						// X counts the download starts seen so far. Y is the update count from the
						// model.
						ui.setDMSStepXOfY(currentDMSUpdate,
								stateModel.getUpdatesDMS());

						currentFileName = m.group(1);
						// Sizes above 2147483647 make parseInt throw NumberFormatException, which
						// is not caught in this method.
						currentFileSize = Integer.parseInt(m.group(2));

						currentStep = UpdateStep.Step10_DownloadDMSUpdate; 

						ui.startStep(currentStep);
						ui.printlog("Starte DMS-Update Download '"
								+ currentFileName + "'. Größe: "
								+ Utils.humanReadableByteCount(currentFileSize, false));
						this.stateModel.getUiUpdater().resetSingleStepProgressbar();
						// Reset and maximum are set before any progress message, so the percentage
						// and bar value refer to this file.
						this.stateModel.getUiUpdater().setSingleStepProgressbarMaximum(
								currentFileSize);
						continue;
					}

					// Beginn der DMS-Update Installation
					if (msg.getMessage().startsWith("start dms install")) {
						currentFileName = msg.getMessage().substring(
								"start dms install ".length());
						currentStep = UpdateStep.Step11_InstallDMSUpdate;

						ui.startStep(currentStep);
						ui.printlog("Starte DMS-Update Installation '" + currentFileName + "'. Dieser Vorgang kann eine Weile Dauern");

						this.stateModel.getUiUpdater()
								.resetSingleStepProgressbar();

						// Install has no byte progress, so the bar stays indeterminate until
						// install progress messages set counts.
						ui.switchSingleStepProgressbarToIndeterminate();

						continue;
					}

					// dms lock released
					if (msg.getMessage().startsWith("dms lock released")) {
						// Accepted only between steps and only logged.
						ui.printlog("Der DMS-Lock wurde gelöst");
						continue;
					}

					// Haben wir alle Updates deren Dateien abgearbeitet?
					if ("finished dms updates".equals(msg.getMessage())) {
						// After this break, exactly one OKMessage starting with "update finished"
						// must follow.
						break;
					}

					// Wenn nicht, stimmt hier was nicht.
					throw new UpdateException("Unbekannte Nachricht vom Server: "
							+ msg.toStringRAW());
				}
			}

			// Per Definition muss hier jetzt eine Nachricht vom Typ OK kommen
			msg = con.readMessage();
			// This is the only successful exit, and it returns null.
			if ((msg instanceof OKMessage)
					&& msg.getMessage().startsWith("update finished")) {
				// Alles ist gut gegangen, wir sind fertig
				// Der nächste Schritt darf jetzt gestarted werden
				return null;
			}

			// Entweder gab es einen Fehler oder was unerwartetes
			throw new UpdateException("Unbekannte Nachricht vom Server: "
					+ msg.toStringRAW());

		} catch (IOException e) {
			// Communication failures are rethrown as UpdateException with the IOException as
			// cause.
			throw new UpdateException("Fehler während der Kommunikation mit dem Server", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.bravania.client.tools.updater.state.UpdateState#doLeaveTasks()
	 */
	@Override
	protected void doLeaveTasks() throws StateException, UpdateException {
		// Nothing to do
	}
}
