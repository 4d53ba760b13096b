/*
 * Runs the opening phase of an update session: opens the first UI step, then logs in, switches the
 * server into update mode and asks for all available updates. The summary reply is parsed into
 * counts and sizes per category. These enable the matching UI steps and set the overall step
 * count. For DMS updates, details are fetched one request at a time through the request helper and
 * shown in notices and an info window. After the user triggers the update, the lock flag and DMS
 * count are stored on the model, "install updates" is sent, and the reply picks ServerUpdateState,
 * DMSUpdateState or no successor.
 */
package de.bravania.client.tools.updater.state;

import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.tools.updater.CancelException;
import de.bravania.client.tools.updater.DMSUpdateBean;
import de.bravania.client.tools.updater.ServerConnection;
import de.bravania.client.tools.updater.UpdateException;
import de.bravania.client.tools.updater.UpdateStep;
import de.bravania.client.tools.updater.messages.Message;
import de.bravania.client.tools.updater.messages.OKMessage;
import de.bravania.client.tools.updater.messages.ProcessingMessage;
import de.bravania.client.tools.updater.messages.ResponseMessage;
import de.bravania.client.tools.updater.ui.DMSUpdateInfoFrame;
import de.bravania.client.tools.updater.ui.UIUpdater;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.share.Utils;

import java.io.IOException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

public class StartState extends UpdateState {

	public StartState(final UpdateStateModel stateModel) {
		super(stateModel);
	}

	@Override
	protected void doEnterTasks() throws StateException {
		stateModel.getUiUpdater().startStep(UpdateStep.Step01_ConnectAndStart);
	}

	/**
	 * Sends "request " plus the given expression and returns the text of the next message. That
	 * message must be a ResponseMessage, otherwise a plain Exception is thrown. Callers therefore
	 * get one answer per call and must not interleave other reads.
	 */
	private String request(ServerConnection con, String request) throws Exception {
		con.println("request " + request);
		Message msg = con.readMessage();
		if (msg instanceof ResponseMessage) {
			ResponseMessage resp = (ResponseMessage) msg;
			return resp.getMessage();
		} else {
			throw new Exception("Nicht erwartete Antwort vom Server: " + msg.toStringRAW());
		}
	}

	@Override
	protected UpdateState doStateTasks() throws StateException, UpdateException {
		KFZUser user = (KFZUser) stateModel.getUser();
		ServerConnection con = stateModel.getConnection();
		UIUpdater uiUpdater = stateModel.getUiUpdater();


		try {
			uiUpdater.printlog("Einloggen beim Server");

			// Login
			con.println("auth");
			// The server must acknowledge "auth" with an OK before credentials are sent.
			Message msg = con.readMessage();
			if (!(msg instanceof OKMessage)) {
				throw new UpdateException("Fehler während des Logins auf dem Server " + msg.toStringRAW());
			}

			// User and password lines go out back to back, and the next read answers both. The
			// user line is short name, "#", company code: for example "ab" and "X1" give "user
			// ab#X1".
			con.println("user " + user.getKuerzel() + "#" + user.getFirma().getCompanyCode());
			con.println("pass " + user.getPassword().toUpperCase());

			msg = con.readMessage();
			if (!(msg instanceof OKMessage)) {
				throw new UpdateException("Fehler während des Logins auf dem Server " + msg.toStringRAW());
			}
			uiUpdater.printlog("Server meldet: " + msg.toStringRAW());

			// Update
			uiUpdater.printlog("Wechsel in das Updatesystem");
			con.println("update");

			// Only an OK reply means the session is now in the update system. The reply text is
			// logged.
			msg = con.readMessage();
			if (!(msg instanceof OKMessage)) {
				throw new UpdateException("Fehler beim Wechsel in das Update-System " + msg.toStringRAW());
			}
			uiUpdater.printlog("Server meldet: " + msg.toStringRAW());


			// Check all updates
			uiUpdater.printlog("Starte Prüfvorgang für Updates");
			// The check is answered in two messages: a ProcessingMessage first, then an OK whose
			// text carries the update summary.
			con.println("check all updates");
			msg = con.readMessage();
			if (!(msg instanceof ProcessingMessage)) {
				throw new UpdateException("Unerwartete Antwort vom Server: " + msg.toStringRAW());
			}
			msg = con.readMessage();
			if (!(msg instanceof OKMessage)) {
				throw new UpdateException("Unerwartete Antwort vom Server: " + msg.toStringRAW());
			}
			uiUpdater.printlog("Server meldet: " + msg.toStringRAW());
			// Seven count,bytes pairs in fixed order, with an optional ",lock" after the DMS pair.
			// For example, "…dms[2,5000,lock]" gives 2 DMS updates of 5000 bytes that need a lock.
			// Any other text fails the match and aborts.
			Pattern p = Pattern.compile("available updates: core\\[(\\d+),(\\d+)\\], api\\[(\\d+),(\\d+)\\], plugins\\[(\\d+),(\\d+)\\], java\\[(\\d+),(\\d+)\\], acu\\[(\\d+),(\\d+)\\], client\\[(\\d+),(\\d+)\\], dms\\[(\\d+),(\\d+)(,lock)?\\]");
			Matcher m = p.matcher(msg.getMessage());

			if (m.matches()) {
				boolean serverUpdatesAvbl = false;
				boolean dmsUpdatesAvbl = false;
				// Group 15 is the optional ",lock" suffix, so it is non-null only when the server
				// demands a lock.
				boolean dmsNeedLock = (m.group(15) != null);

				// Counts are parsed as int and byte sizes as long, so sizes beyond the int range
				// still parse.
				int updatesCore = Integer.parseInt(m.group(1)); // Anzahl der
																// Coreupdates
				long updatesCoreBytes = Long.parseLong(m.group(2)); // Updategröße
																	// des
																	// Coreupdates
				int updatesApi = Integer.parseInt(m.group(3)); // Anzahl der API
																// updates
				long updatesApiBytes = Long.parseLong(m.group(4)); // Update-Größe
																	// der api
																	// Updates
				int updatesPlugins = Integer.parseInt(m.group(5)); // Anzahl der
																	// Plugin
																	// Updates
				long updatesPluginsBytes = Long.parseLong(m.group(6)); // Update-Größe
																		// der
																		// Plugin
																		// Updates
				int updatesJava = Integer.parseInt(m.group(7)); // Anzahl der
																// Java Updates
				long updatesJavaBytes = Long.parseLong(m.group(8)); // Update-Größe
																	// des Java
																	// Updates
				int updatesAcu = Integer.parseInt(m.group(9)); // Anzahl der ACU
																// Updates
				long updatesAcuBytes = Long.parseLong(m.group(10)); // Update-Größe
																	// der ACU
																	// Updates
				int updatesClient = Integer.parseInt(m.group(11)); // Anzahl der
																	// Client
																	// Updates
				long updatesClientBytes = Long.parseLong(m.group(12)); // Update-Größe
																		// der
																		// Client
																		// Updates
				int updatesDMS = Integer.parseInt(m.group(13)); // Anzahl der
																// DMS Updates
				long updatesDMSBytes = Long.parseLong(m.group(14)); // Update-Größe
																	// der DMS
																	// Updates

				int totalSteps = 0;

				uiUpdater.printlog("Folgende Updates wurden gefunden:");

				// Each non-DMS category adds one overall step, however many updates it has: 3
				// plugin updates still add 1. The restart step is enabled by core, api, plugins,
				// java and acu, but not by client.
				if (updatesCore > 0) {
					serverUpdatesAvbl = true;
					totalSteps++;
					uiUpdater.enableStep(UpdateStep.Step08_RestartServerService);
					uiUpdater.enableStep(UpdateStep.Step02_DownloadCore);
					uiUpdater.printlog("Core-Update: " + Utils.humanReadableByteCount(updatesCoreBytes, false));
				}
				if (updatesApi > 0) {
					serverUpdatesAvbl = true;
					totalSteps++;
					uiUpdater.enableStep(UpdateStep.Step08_RestartServerService);
					uiUpdater.enableStep(UpdateStep.Step03_DownloadAPI);
					uiUpdater.printlog("API-Update: " + Utils.humanReadableByteCount(updatesApiBytes, false));
				}
				if (updatesPlugins > 0) {
					serverUpdatesAvbl = true;
					totalSteps++;
					uiUpdater.enableStep(UpdateStep.Step08_RestartServerService);
					uiUpdater.enableStep(UpdateStep.Step04_DownloadPlugins);
					uiUpdater.printlog("" + updatesPlugins + " Plugin-Updates: " + Utils.humanReadableByteCount(updatesPluginsBytes, false));
				}
				if (updatesJava > 0) {
					totalSteps++;
					uiUpdater.enableStep(UpdateStep.Step08_RestartServerService);
					uiUpdater.enableStep(UpdateStep.Step05_DownloadJava);
					uiUpdater.printlog("Java-Update: " + Utils.humanReadableByteCount(updatesJavaBytes, false));
				}
				if (updatesAcu > 0) {
					totalSteps++;
					uiUpdater.enableStep(UpdateStep.Step08_RestartServerService);
					uiUpdater.enableStep(UpdateStep.Step06_DownloadAcu);
					uiUpdater.printlog("ACU-Update: " + Utils.humanReadableByteCount(updatesAcuBytes, false));
				}
				if (updatesClient > 0) {
					totalSteps++;
					uiUpdater.enableStep(UpdateStep.Step07_DownloadClient);
					uiUpdater.printlog("Client-Update: " + Utils.humanReadableByteCount(updatesClientBytes, false));
				}
				if (updatesDMS > 0) {
					dmsUpdatesAvbl = true;
					// Each DMS update counts as two overall steps. For example, core 1, plugins 3
					// and dms 2 give 1 + 1 + 4 = 6.
					totalSteps += updatesDMS * 2;
					if (dmsNeedLock) {
						uiUpdater.enableStep(UpdateStep.Step09_LockDMS);
					}
					uiUpdater.enableStep(UpdateStep.Step10_DownloadDMSUpdate);
					uiUpdater.printlog("" + updatesDMS + " DMS-Updates: " + Utils.humanReadableByteCount(updatesDMSBytes, false));
					// Starts the DMS counter at 0 of updatesDMS.
					uiUpdater.setDMSStepXOfY(0, updatesDMS);
					uiUpdater.printlog("Einholen von Detailinfos über anstehende DMS-Updates");
					DMSUpdateBean[] dmsUpdates = new DMSUpdateBean[updatesDMS];
					int overallTimeForDeployment = 0;
					String response = null;
					try{
						// Indexes run from 0 to updatesDMS - 1. Each index costs seven request
						// round trips, and their durations are summed for the notice below.
						for (int i = 0; i < dmsUpdates.length; i++) {
							dmsUpdates[i] = new DMSUpdateBean();
							response = request(con, "dms.get(" + i + ").getDmsVersion()");
							dmsUpdates[i].setVersion(response);
							response = request(con, "dms.get(" + i + ").getDmsBuildNr()");
							dmsUpdates[i].setBuild(Integer.parseInt(response));
							response = request(con, "dms.get(" + i + ").isHotDeployment()");
							dmsUpdates[i].setHotDeployment(Boolean.parseBoolean(response));
							response = request(con, "dms.get(" + i + ").getDeploymentDuration()");
							dmsUpdates[i].setDeploymentDuration(Integer.parseInt(response));
							overallTimeForDeployment += dmsUpdates[i].getDeploymentDuration();
							response = request(con, "dms.get(" + i + ").getDate()");
							dmsUpdates[i].setReleaseDate(new Date(Long.parseLong(response)));
							response = request(con, "dms.get(" + i + ").getDownloadInformation().getSize()");
							dmsUpdates[i].setUpdateSize(Long.parseLong(response));
							response = request(con, "dms.get(" + i + ").getDescription()");
							// The regex \\n matches a literal backslash followed by n in the
							// server text, which becomes a real line break.
							dmsUpdates[i].setDescription(response.replaceAll("\\\\n", "\n"));
						}
					}catch(Throwable e){
						throw new UpdateException(e);
					}
					String message = "<html>";
					boolean displayMessage = false;
					// Summed durations of 100 or more give the strong notice, and 10 to 99 the
					// milder one. For example, 40 + 70 = 110 selects the strong one.
					if(overallTimeForDeployment >= 100){
						message += "<b><u>Wichtiger Hinweis!</u></b><p>Die Installationsdauer der DMSUpdates <b>kann sehr lange</b> dauern!</p><br>";
						displayMessage = true;
					}else if(overallTimeForDeployment >= 10){
						message += "<u>Hinweis!</u><p>Die Installationsdauer der DMSUpdates kann etwas länger dauern!</p><br>";
						displayMessage = true;
					}
					if(dmsNeedLock){
						message += "<p>Für die Installation der DMSUpdates müssen alle Anwender das Programm verlassen.<br>Bitte beachten Sie, dass Sie während der Updateprozedur nicht mit dem Programm arbeiten können!</p>";
						displayMessage = true;
					}
					// The closing html tag is appended only when a dialog is actually shown.
					if(displayMessage){
						message += "</html>";
						UIUtils.showMessageDialog(uiUpdater.getUpdaterPanel(), message, "Hinweis", 3);
					}
					// The info window opens whenever DMS updates exist. JFrame.setVisible does not
					// block, so the flow continues to the trigger wait while it is open.
					DMSUpdateInfoFrame frame = new DMSUpdateInfoFrame(dmsUpdates);
					frame.setTitle("DMS-Updates - Informationen");
					frame.setHeaderTitle("Informationen über DMS-Updates");
					frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
					frame.setSize(600, 500);
					frame.setLocationRelativeTo(uiUpdater.getUpdaterPanel());
					frame.setVisible(true);
				}

				// Zero only when every count is zero, since any DMS update alone adds two steps.
				if (totalSteps == 0) {
					uiUpdater.printlog("Es wurden keine Updates gefunden");
					UIUtils.showMessageDialog(stateModel.getUiUpdater().getUpdaterPanel(), "Ihr System ist auf dem neuesten Stand!", "System aktuell", 2, IconUtils.loadIcon("/icons/48x48/status/dialog-ok-apply.png"));
					return null;
				}

				uiUpdater.setOverallProgressbarMaximum(totalSteps);
				// The first step is closed before waiting for the user. Cancelling returns null
				// before "install updates" is ever sent.
				uiUpdater.finishCurrentStep();
				try {
					uiUpdater.waitForUpdateTrigger();
					uiUpdater.setClosebuttonEnabled(false);
				} catch (CancelException e1) {
					return null;
				}

				// The lock flag, DMS count and processing state are stored on the shared model
				// before installation starts.
				stateModel.setDmsNeedLock(dmsNeedLock);
				stateModel.setUpdatesDMS(updatesDMS);
				stateModel.setUpdateProcessState(UpdateStateListener.UpdateProcessState.Processing);

				con.println("install updates");
				msg = con.readMessage();
				// An immediate "update finished" needs no further state. A ProcessingMessage names
				// which update group the server starts with.
				if (msg instanceof OKMessage && "update finished".equals(msg.getMessage())) {
					return null;
				} else if (msg instanceof ProcessingMessage) {
					uiUpdater.printlog(msg.toStringRAW());
					p = Pattern.compile("(server|dms) updates");
					m = p.matcher(msg.getMessage());
					if (m.matches()) {
						if ("server".equals(m.group(1))) {
							return new ServerUpdateState(stateModel);
						} else if ("dms".equals(m.group(1))) {
							return new DMSUpdateState(stateModel);
						} else {
							throw new StateException("Nicht behandelter State: " + m.group(1));
						}
					} else {
						throw new UpdateException("Unerwartete Antwort vom Server: " + msg.toStringRAW());
					}
				} else {
					throw new UpdateException("Unerwartete Antwort vom Server: " + msg.toStringRAW());
				}
			} else {
				throw new UpdateException("Unerwartete Antwort vom Server: " + msg.toStringRAW());
			}
		} catch (final IOException e) {
			// IOExceptions become UpdateException and interruptions become StateException, both
			// with the original message appended.
			throw new UpdateException("Kommunikationsfehler mit dem Server: " + e.getLocalizedMessage(), e);
		} catch (final InterruptedException e) {
			throw new StateException("Fehler während der Verarbeitung: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Closes the current UI step when the state is left.
	 */
	@Override
	protected void doLeaveTasks() throws StateException {
		stateModel.getUiUpdater().finishCurrentStep();
	}
}
