/*
 * Follows the server while it downloads its own update files, mirroring each download in the UI.
 * The loop switches between two modes, depending on whether a download is under way. While idle,
 * it accepts a "start … download" line, which opens a UI step, or "finished server updates", which
 * ends the loop. During a download, it accepts progress lines, which update the per-file bar and
 * its text, or "finished download", which closes the step. After the loop, one more server message
 * chooses the successor: RebootState, DMSUpdateState, or none.
 */
package de.bravania.client.tools.updater.state;

import de.bravania.client.tools.updater.ServerConnection;
import de.bravania.client.tools.updater.UpdateException;
import de.bravania.client.tools.updater.UpdateStep;
import de.bravania.client.tools.updater.messages.Message;
import de.bravania.client.tools.updater.messages.OKMessage;
import de.bravania.client.tools.updater.messages.ProcessingMessage;
import de.bravania.client.tools.updater.ui.UIUpdater;
import de.bravania.share.Utils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerUpdateState extends UpdateState {

	public ServerUpdateState(final UpdateStateModel stateModel) {
		super(stateModel);
	}

	@Override
	protected void doEnterTasks() throws StateException, UpdateException {
	}

	@Override
	protected UpdateState doStateTasks() throws StateException, UpdateException {
		// The start line carries subsystem, file name and size in bytes. The progress line carries
		// bytes so far, average speed and remaining seconds, and the last two may be negative (the
		// code treats -1 as unknown).
		Pattern startDownloadPattern = Pattern.compile("start (.+) download (.+) (\\d+) bytes");
		Pattern updatePattern = Pattern.compile("download progress (\\d+) (-?\\d+) (-?\\d+)");
		Matcher matcher = null;
		// Non-null means a download is in progress. It decides which of the two patterns the next
		// message is matched against.
		UpdateStep currentStep = null;
		String currentSubsystemName = null;
		String currentFileName = null;
		int currentFileSize = 0;
		UIUpdater ui = stateModel.getUiUpdater();

		ServerConnection con = stateModel.getConnection();
		Message msg = null;
		try {
			// Every message in this loop must be a ProcessingMessage. Anything else aborts the
			// update.
			while ((msg = con.readMessage()) != null) {
				if (!(msg instanceof ProcessingMessage)) {
					throw new UpdateException("Unerwartete Antwort vom Server: " + msg.toStringRAW());
				}

				if (currentStep != null) {
					matcher = updatePattern.matcher(msg.getMessage());
					if (matcher.matches()) {
						int bytes = Integer.parseInt(matcher.group(1));
						int avgSpeed = Integer.parseInt(matcher.group(2));
						int eta = Integer.parseInt(matcher.group(3));
						stateModel.getUiUpdater().setSingleStepProgressbarValue(bytes);
						// Percent of the announced file size. For example, 512 of 2048 bytes gives
						// 25. With a size of 0, the double division yields Infinity or NaN, which
						// casts to Integer.MAX_VALUE (capped below) or 0.
						int progress = (int) ( ((double)bytes / (double)currentFileSize) * 100 );
						// More bytes than announced are shown as 100%.
						if(progress > 100){
							progress = 100;
						}
						String progressText = ""+progress+"%";
						// A speed of -1 drops the whole bracket. An eta of -1 drops only the
						// seconds. For example, speed known and eta 12 gives "25% ( <speed>/s -
						// 12s )".
						if(avgSpeed != -1){
							progressText += " ( "+Utils.humanReadableByteCount(avgSpeed, false)+"/s";
							if(eta != -1){
								progressText += " - "+eta+"s";
							}
							progressText += " )";
						}
						ui.setSingleStepProgressbarText(progressText);
					} else if ("finished download".equals(msg.getMessage())) {
						currentStep = null;
						ui.finishCurrentStep();
						ui.incrementOverallProgressbar();
					} else {
						throw new UpdateException("Unbekannte Nachricht vom Server: " + msg.toStringRAW());
					}
				} else {
					matcher = startDownloadPattern.matcher(msg.getMessage());
					if (matcher.matches()) {
						currentSubsystemName = matcher.group(1);
						currentFileName = matcher.group(2);
						// Sizes above Integer.MAX_VALUE make parseInt throw NumberFormatException,
						// which the IOException handler below does not catch.
						currentFileSize = Integer.parseInt(matcher.group(3));

						// Each subsystem name maps to its own download step. Any other name aborts
						// the update.
						if ("core".equals(currentSubsystemName)) {
							currentStep = UpdateStep.Step02_DownloadCore;
						} else if ("api".equals(currentSubsystemName)) {
							currentStep = UpdateStep.Step03_DownloadAPI;
						} else if ("plugins".equals(currentSubsystemName)) {
							currentStep = UpdateStep.Step04_DownloadPlugins;
						} else if ("java".equals(currentSubsystemName)) {
							currentStep = UpdateStep.Step05_DownloadJava;
						} else if ("acu".equals(currentSubsystemName)) {
							currentStep = UpdateStep.Step06_DownloadAcu;
						} else if ("client".equals(currentSubsystemName)) {
							currentStep = UpdateStep.Step07_DownloadClient;
						} else {
							throw new UpdateException("Unbekanntes Subsystem: " + currentSubsystemName);
						}
						ui.startStep(currentStep);
						ui.printlog("Starte " + currentSubsystemName + " Download '" + currentFileName + "'. Größe: " + Utils.humanReadableByteCount(currentFileSize, false));
						// The per-file bar's maximum is the file size in bytes, so the raw byte
						// counts from progress lines fill it directly.
						stateModel.getUiUpdater().resetSingleStepProgressbar();
						stateModel.getUiUpdater().setSingleStepProgressbarMaximum(currentFileSize);
					} else if ("finished server updates".equals(msg.getMessage())) {
						// Only this message ends the loop normally. It is accepted only while no
						// download is open.
						break;
					} else {
						throw new UpdateException("Unbekannte Nachricht vom Server: " + msg.toStringRAW());
					}
				}
			}

			// The closing message decides the next state: OK "server reboot" leads to RebootState,
			// OK "update finished" to null, and Processing "dms updates" to DMSUpdateState. Any
			// other message aborts the update.
			msg = con.readMessage();
			if (msg instanceof OKMessage) {
				if ("server reboot".equals(msg.getMessage())) {
					return new RebootState(stateModel);
				} else if ("update finished".equals(msg.getMessage())) {
					return null;
				} else {
					throw new UpdateException("Unbekannte Antwort vom Server: " + msg.toStringRAW());
				}
			} else if (msg instanceof ProcessingMessage) {
				if ("dms updates".equals(msg.getMessage())) {
					return new DMSUpdateState(stateModel);
				} else {
					throw new UpdateException("Unbekannte Antwort vom Server: " + msg.toStringRAW());
				}
			} else {
				throw new UpdateException("Unbekannte Antwort vom Server: " + msg.toStringRAW());
			}

		} catch (IOException e) {
			throw new UpdateException(e);
		}
	}

	/**
	 * Closes whatever UI step is current when the state is left.
	 */
	@Override
	protected void doLeaveTasks() throws StateException, UpdateException {
		stateModel.getUiUpdater().finishCurrentStep();

	}

}
