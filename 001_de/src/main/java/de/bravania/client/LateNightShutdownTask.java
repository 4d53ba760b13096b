/*
 * Closes the client at night when nobody is using it. A timer task is scheduled for the next
 * 22:00, and every run first schedules the following night's run. It then checks all running DMS
 * sessions and stops if any session has no program or any application blocks automated shutdown.
 * Otherwise a modal dialog with a 30-minute countdown on the confirm button is shown, and only the
 * confirm button leads to the client's late-night shutdown.
 */
package de.bravania.client;

import de.bravania.client.dms.AbstractApplication;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class LateNightShutdownTask extends TimerTask {

	private static Logger logger = Logger.getLogger(LateNightShutdownTask.class);
	
	/**
	 * Schedules the first run for the next 22:00. At 21:30 the target is 22:00 today; at 22:05 it
	 * is 22:00 tomorrow.
	 */
	public static void InstallTask(Client client) {
		
		Calendar cal = Calendar.getInstance();
		if(cal.get(Calendar.HOUR_OF_DAY) >= 22) {
			cal.add(Calendar.DATE, 1);
		}
		cal.set(Calendar.HOUR_OF_DAY, 22);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		Utils.getTimer().schedule(new LateNightShutdownTask(client), cal.getTime());
	}
	
	/**
	 * Uses the same rule as InstallTask. Called during a run at 22:00:00, the hour is already 22,
	 * so the next run moves to tomorrow instead of the current moment.
	 */
	private static void RescheduleTask(Client client) {
		Calendar cal = Calendar.getInstance();
		if(cal.get(Calendar.HOUR_OF_DAY) >= 22) {
			cal.add(Calendar.DATE, 1);
		}
		cal.set(Calendar.HOUR_OF_DAY, 22);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		Utils.getTimer().schedule(new LateNightShutdownTask(client), cal.getTime());
	}
	
	private Client client;

	private LateNightShutdownTask(Client client) {
		this.client = client;
	}
	
	@Override
	public void run() {
		// Rescheduling comes first so the next night's check still happens when this run returns
		// early because something blocks the shutdown.
		RescheduleTask(client);
		logger.info("Automatischer nächtlicher Shutdown wird gestartet");
		Collection<DMSSession> sessions = client.getDMSEnvironment().getRunningSessions();
		// A single session without a program or a single blocking application cancels tonight's
		// shutdown for the whole client.
		for(DMSSession dmsSession : sessions) {
			if(dmsSession.getProgram() == null) {
				logger.info("Es läuft eine DMSSession ohne DMSProgramm. Shutdown kann nicht durchgeführt werden");
				return;
			}
			List<AbstractApplication> applications = dmsSession.getRunningApplications();
			for(AbstractApplication application : applications) {
				if(application.isBlockingAutomatedShutdown()) {
					logger.info("Es läuft ein blockierendes DMSProgramm (" + application.getName() + "). Shutdown kann nicht durchgeführt werden");
					return;
				}
			}
		}
		logger.info("Shutdown kann durchgeführt werden. Beginne Sequenz.");
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				// Reset for every dialog, so a button clicked on an earlier night cannot count as
				// tonight's choice.
				clickedButton = null;
				final StandardDialog dialog = new StandardDialog();
				dialog.setMainIcon(IconUtils.loadIcon("/icons/48x48/status/dialog-information.png"));
				dialog.setTitle("Automatisches beenden der Anwendung");
				dialog.setHeaderTitle("Automatisches beenden nicht geschlossener Anwendungen");
				// Because the dialog is modal, setVisible(true) blocks until a button listener
				// disposes it, and only then is clickedButton evaluated.
				dialog.setModal(true);
				
				JLabel message = new JLabel("<html><body>Um die nächtlich automatisch ablaufenden Prozesse nicht zu beeinträchtigen, werden Programme, welche unabsichtlich<br/>nicht geschlossen wurden, zu einer späten Uhrzeit automatisch geschlossen.<br/><br/>"
													  + "Sollte an diesem Programm noch jemand arbeiten, haben Sie die Möglichkeit diesen Prozess durch die Bestätigung des<br/>entsprechenden Buttons zu unterbrechen. Andernfalls wird nach Ablauf einer 30-Minuten-Frist das Programm automatisch beendet.<br/><br/>"
													  + "Sollten Sie diesen Prozess unterbrechen, erfolgt in den nächsten 24 Stunden keine weitere Benachrichtigung.</body></html>");
				dialog.setMainComponent(message);
				
				final ButtonPanel bp = new ButtonPanel();
				bp.getButton1().setText("Beenden (30:00)");
				bp.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok.png"));
				bp.getButton1().setVisible(true);
				bp.getButton2().setText("<html><body><b>Ich arbeite noch! Programm nicht beenden!</b></body></html>");
				bp.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-cancel.png"));
				bp.getButton2().setVisible(true);
				
				bp.getButton1().requestFocusInWindow();
				
				ActionListener l = new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						clickedButton = (JButton) e.getSource();
						dialog.dispose();
					}
				};
				
				bp.getButton1().addActionListener(l);
				bp.getButton2().addActionListener(l);
				
				// Ticks every 1000 ms with the value 1800, matching the 30:00 shown in the confirm
				// button's label.
				CountdownTimer countdownTimer = new CountdownTimer(bp.getButton1(), 1800);
				Utils.getTimer().schedule(countdownTimer, 0, 1000);
				
				dialog.setButtonPanel(bp);
				dialog.pack();
				dialog.setLocationRelativeTo(null);
				
				dialog.setVisible(true);
				
				// The countdown is stopped once the dialog closes, whichever way it was closed.
				countdownTimer.cancel();
				
				// Only button 1 shuts down; button 2 or any other way of closing the dialog just
				// logs the cancellation.
				if(clickedButton == bp.getButton1()) {
					logger.info("Der Timer ist abgelaufen oder der Benutzer hat die Freigabe vorzeitig gegeben. Der Client wird herunter gefahren");
					client.getStatisticEngine().addClient_automatic_shutdowns();
					((ClientImpl) client).shutdownLateNight();
				}
				else {
					logger.info("Der Benutzer hat den Dialog abgebrochen.");
				}
			}
		});
	}

	/**
	 * Written by the button listener and read after the modal dialog returns, both on the Swing
	 * event thread.
	 */
	private JButton clickedButton = null;
	
	
}
