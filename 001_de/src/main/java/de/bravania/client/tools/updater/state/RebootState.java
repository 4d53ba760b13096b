/*
 * Moves the update past a server restart. Entering the state opens the restart step in the UI and
 * closes the current connection. The main task then waits, reconnects and logs in again, and
 * resumes the interrupted update. The server's reply to the resume request decides between
 * returning no successor state and a DMSUpdateState. Leaving the state closes the restart step in
 * the UI.
 */
package de.bravania.client.tools.updater.state;

import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.tools.updater.ServerConnection;
import de.bravania.client.tools.updater.UpdateException;
import de.bravania.client.tools.updater.UpdateStep;
import de.bravania.client.tools.updater.messages.Message;
import de.bravania.client.tools.updater.messages.OKMessage;
import de.bravania.client.tools.updater.messages.ProcessingMessage;
import de.bravania.client.tools.updater.ui.UIUpdater;

import java.io.IOException;

public class RebootState extends UpdateState {

	/**
	 * Number of reconnect attempts. Each attempt is preceded by a 30000 ms wait, so 6 × 30 s gives
	 * up to 180 s of waiting before the state gives up.
	 */
	public static final int MAX_TRIES = 6;

	public RebootState(final UpdateStateModel stateModel) {
		super(stateModel);
	}

	@Override
	protected void doEnterTasks() throws StateException, UpdateException {
		stateModel.getUiUpdater().startStep(UpdateStep.Step08_RestartServerService);
		try {
			// A failure while closing is wrapped in UpdateException, which aborts the state before
			// any reconnect is tried.
			stateModel.getConnection().closeConnection();
		} catch (IOException e) {
			throw new UpdateException(e);
		}
	}

	@Override
	protected UpdateState doStateTasks() throws StateException, UpdateException {
		ServerConnection con = stateModel.getConnection();
		UIUpdater ui = stateModel.getUiUpdater();
		KFZUser user = (KFZUser) stateModel.getUser();

		int retry = 0;
		for (retry = 0; retry < MAX_TRIES; retry++) {
			// Object.wait needs this instance's monitor, or it throws
			// IllegalMonitorStateException. A notify on this instance can end the 30 s wait early.
			synchronized (this) {
				try {
					ui.printlog("Automatischer Verbindungsversuch in 30 Sekunden");
					ui.switchSingleStepProgressbarToIndeterminate();
					this.wait(30000);
				} catch (final InterruptedException e) {
					throw new UpdateException(e);
				}
			}
			try {
				ui.printlog("Versuche eine Verbindung mit dem Server herzustellen...");
				// On success, break leaves retry below MAX_TRIES. On an IOException, the failure
				// is logged and the loop waits again.
				con.reconnect();
				ui.printlog("Verbindung erfolgreich hergestellt. Fahre mit dem Update fort");
				break;
			} catch (final IOException e) {
				stateModel.getUiUpdater().printlog("Verbindungsversuch fehlgeschlagen");
			}
		}
		// Only true when every attempt failed. A success on the sixth attempt breaks with retry at
		// 5.
		if (retry == MAX_TRIES) {
			throw new UpdateException("Verbindungsversuche nach 3 Wiederholungen nicht erfolgreich! Bitte setzten Sie sich mit dem Support in Verbindung!");
		}

		// Login
		try {
			// Same login exchange as in StartState: "auth" must get an OK, then the user and pass
			// lines are both sent before one reply is read for the pair.
			con.println("auth");
			Message msg = con.readMessage();
			if (!(msg instanceof OKMessage)) {
				throw new UpdateException("Fehler während des Logins auf dem Server " + msg.toStringRAW());
			}
			con.println("user " + user.getKuerzel() + "#" + user.getFirma().getCompanyCode());
			con.println("pass " + user.getPassword().toUpperCase());

			msg = con.readMessage();
			if (!(msg instanceof OKMessage)) {
				throw new UpdateException("Fehler während des Logins auf dem Server " + msg.toStringRAW());
			}

			con.println("update");

			msg = con.readMessage();
			if (!(msg instanceof OKMessage)) {
				throw new UpdateException("Fehler beim Wechsel in das Update-System " + msg.toStringRAW());
			}

			// The server must first confirm with a ProcessingMessage. The following message picks
			// the outcome: OK "update finished" returns null, Processing "dms updates" continues
			// with DMSUpdateState, and anything else raises UpdateException.
			con.println("resume update");
			msg = con.readMessage();
			if (!(msg instanceof ProcessingMessage)) {
				throw new UpdateException("Unbekannte Antwort auf die 'resume update' Anfrage" + msg.toStringRAW());
			}
			msg = con.readMessage();
			if (msg instanceof OKMessage) {
				if ("update finished".equals(msg.getMessage())) {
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

		} catch (final IOException e) {
			throw new UpdateException("Fehler während der Kommunikation mit der Gegenstelle", e);
		}

	}

	@Override
	protected void doLeaveTasks() throws StateException, UpdateException {
		stateModel.getUiUpdater().finishCurrentStep();
	}

}
