package de.bravania.client.tools.updater;

import de.bravania.client.AbstractEngine;
import de.bravania.client.Engine;
import de.bravania.client.EngineException;
import de.bravania.client.LifecycleService;
import de.bravania.client.beans.user.User;
import de.bravania.client.tools.updater.state.UpdateStateListener;
import de.bravania.client.tools.updater.state.UpdateStateModel;
import de.bravania.client.tools.updater.ui.UIUpdater;
import de.bravania.client.tools.updater.ui.UIUpdaterImpl;
import de.bravania.client.tools.updater.ui.UpdaterPanel;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.UnknownHostException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * Diese Klasse implemetiert die Client Applikation des neuen UpdateSystems.
 * Daten werden dabei über eine Verbindung mit dem Server ausgetauscht.
 */
public class UpdaterEngine extends AbstractEngine implements Engine,
		UpdateStateListener, ActionListener {

	private static Logger logger = Logger.getLogger(UpdaterEngine.class);

	/** Referenz auf das Lifecycle Objekt */
	private LifecycleService lifecycleService;

	/** User Objekt mit den Informationen des System Users */
	private User user;

	/** Host des Servers. Falls diese Angabe leer ist, versucht der Client einen lokalen Server oder fragt den Benutzer */
	private String endpointHost;

	/** Referenz auf den UIUpdater */
	private UIUpdater uiUpdater;

	/** Referenz auf den WorkerThread */
	private WorkerThread workerThread;

	/** Referenz auf die ServerConnection */
	private ServerConnection serverConnection;

	/** Referenz auf das StateModel */
	private UpdateStateModel stateModel;

	/** ButtonPanel der Dialoge */
	private ButtonPanel buttonPanel;

	/** Hauptfenster des Updaters */
	private StandardFrame frame;

	/** Updater-Panel zur Anzeige der eigentlichen Installationsschritte */
	private UpdaterPanel updatePanel;

	/**
	 * Erzeugt ein UpdaterEngine Objekt
	 * 
	 * @param lifecycleService
	 *            Referenz auf das LifeCycleService Objekt
	 * @param user
	 *            Das Userobjekt des Benutzers der UpdateEngine
	 * @param endpointHost
	 *            Host des Servers. Falls hier eine Angabe ist, stellt der
	 *            Updater nur einmal einen Verbindungsversuch mit diesem Server
	 *            her.
	 */
	public UpdaterEngine(LifecycleService lifecycleService, User user, String endpointHost) {
		this.lifecycleService = lifecycleService;
		this.user = user;
		this.endpointHost = endpointHost;

		this.frame = new StandardFrame();
		frame.setTitle("DMS Update-System");
		frame.setHeaderTitle("DMS Update-System");

		frame.addWindowListener(new MyWindowsListener(this));
		// Swing does not close the window itself. Closing is left to the window listener
		// registered above, so the window is not just disposed without the engine shutting down.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		updatePanel = new UpdaterPanel();
		frame.setMainComponent(updatePanel);

		buttonPanel = new ButtonPanel();
		buttonPanel.getButton1().setText("Update starten");
		buttonPanel.getButton1().setVisible(true);
		// The start button is visible but starts disabled.
		buttonPanel.getButton1().setEnabled(false);
		buttonPanel.getButton1().setIcon(
				IconUtils.loadIcon("/icons/16x16/actions/go-next.png"));

		buttonPanel.getButton2().setText("Beenden");
		buttonPanel.getButton2().setVisible(true);
		buttonPanel.getButton2().setEnabled(true);
		buttonPanel.getButton2().setIcon(
				IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
		// Only button 2 is wired to this engine, and any action on it runs a full shutdown.
		buttonPanel.getButton2().addActionListener(this);

		frame.setButtonPanel(buttonPanel);

		// Every constructed engine holds one lifecycle reference. shutdownEngine releases it in
		// its finally block, and shutdownEngine returns early once STOPPING or STOPPED, so the
		// reference is released at most once.
		lifecycleService.incrementLifecycleReference();
		setEngineState(EngineState.INITIALIZED);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.bravania.client.Engine#startEngine()
	 */
	@Override
	public void startEngine() throws EngineException {
		setEngineState(EngineState.STARTING);

		logger.info("Starte den UpdateClient");

		frame.setSize(750, 750);
		// Passing null centres the 750x750 frame on the screen.
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);

		// Den UIUpdater erst nachdem der Frame sichtbar ist anlegen
		uiUpdater = new UIUpdaterImpl(updatePanel, buttonPanel);

		boolean connectionSuccessful = false;

		// Zuerst versuchen wir uns mit dem PridaNex zu verbinden, bei dem wir
		// das Programm gestartet haben.
		try {
			// Connection order is the given host, then localhost, then hosts typed in by the user.
			// All attempts use port 37268, and each successful one sets connectionSuccessful so
			// later stages are skipped.
			if (endpointHost != null) {
				// Verbindung zum Server herstellen
				serverConnection = new ServerconnectionImpl(endpointHost,
                        37268, uiUpdater);
				uiUpdater.printlog("Verbindung mit dem lokalen PridaNex hergestellt");
				connectionSuccessful = true;
			}
		} catch (UnknownHostException e) {
			logger.info("Konnte keine Remote-Verbindung mit dem PridaNex herstellen: " + e.getLocalizedMessage());
		} catch (IOException e) {
			logger.info("Konnte keine Remote-Verbindung mit dem PridaNex herstellen: " + e.getLocalizedMessage());
		} catch (Exception e) {
			// Any other failure of the first attempt is only logged, and the localhost attempt
			// still follows.
			logger.error("Fehler bei der automatischen Ermittlung der Serveradresse", e);
		}

		// Als zweites versuchen wir uns mit einem lokalen PridaNex zu verbinden
		if (!connectionSuccessful) {
			// Only UnknownHostException and IOException are caught here. Any other exception
			// leaves startEngine with the state still STARTING.
			try {
				serverConnection = new ServerconnectionImpl("localhost", 37268, uiUpdater);
				uiUpdater.printlog("Verbindung mit dem lokalen PridaNex hergestellt");
				connectionSuccessful = true;
			} catch (UnknownHostException e) {
				logger.info("Konnte keine lokale Verbindung mit dem PridaNex herstellen: " + e.getLocalizedMessage());
			} catch (IOException e) {
				logger.info("Konnte keine lokale Verbindung mit dem PridaNex herstellen: " + e.getLocalizedMessage());
			}
		}

		// Wenn die Verbindung zum Remote Server fehlschlägt, fragen wir den Benutzer
		// nach dem Servernamen und versuchen eine Verbindung herzustellen
		// Dies wiederholen wir bis es geklappt hat oder der Benutzer abbricht
		while (!connectionSuccessful) {
			// This loop blocks until a connection exists or the dialog is cancelled. Cancel
			// returns null.
			String host = JOptionPane.showInputDialog("Bitte geben Sie den Namen oder die IP-Adresse des DMSServers ein");

			if (host == null) {
				// Der Benutzer möchte das Programm offensichtlich nicht mehr, also räumen wir auf und beenden uns
				shutdownEngine(false);
				return;
			}
			try {
				serverConnection = new ServerconnectionImpl(host, 37268, uiUpdater);
				connectionSuccessful = true;
			} catch (UnknownHostException e) {
				uiUpdater.printlog("Fehler bei der Verbindung: "
						+ e.getLocalizedMessage());
				uiUpdater.logException(e);
				UIUtils.showMessageDialog(frame, "Fehler bei der Verbindung: "
						+ e.getLocalizedMessage(), "Verbindungsfehler",
						JOptionPane.INFORMATION_MESSAGE);
			} catch (IOException e) {
				uiUpdater.printlog("Fehler bei der Verbindung: " + e.getLocalizedMessage());
				uiUpdater.logException(e);
				UIUtils.showMessageDialog(frame, "Fehler bei der Verbindung: "
						+ e.getLocalizedMessage(), "Verbindungsfehler",
						JOptionPane.INFORMATION_MESSAGE);
			}
		}

		// The state model is built only once a server connection exists.
		stateModel = new UpdateStateModel(uiUpdater, serverConnection, user);
		stateModel.addUpdateStateListener(this);

		// The listener is registered before the worker starts, so no state change from the worker
		// is missed.
		workerThread = new WorkerThread(stateModel);
		workerThread.start();

		setEngineState(EngineState.STARTED);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.bravania.client.tools.updater.state.UpdateStateListener
	 * #setCurrentUpdateProcessState (java.lang.Enum)
	 */
	@Override
	public void setCurrentUpdateProcessState(UpdateProcessState state) {
		// Each UI change is posted with invokeLater so it runs on the Swing event thread,
		// whichever thread reports the state.
		switch (state) {
		// While the update is processing, the exit button is disabled so a shutdown cannot
		// interrupt it.
		case Processing:
			/* Button für den Abbruch deaktivieren */
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					buttonPanel.getButton2().setEnabled(false);
				}
			});
			break;

		case Aboard:
			/* Der Update wurde abgebrochen */
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					buttonPanel.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-cancel.png"));
					buttonPanel.getButton2().setEnabled(true);
				}
			});
			break;

		case Finished:
			/* Der Update wurde erfolgreich beendet */
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					buttonPanel.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok-apply.png"));
					buttonPanel.getButton2().setEnabled(true);
				}
			});
			break;

		// Other states leave the buttons unchanged.
		default:
			break;
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Shutdown errors are swallowed, so a click gives no feedback if shutdown fails.
			shutdownEngine(false);
		} catch (EngineException e1) {
			// Irgendwas ist beim shutdown schief gegangen
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.bravania.client.Engine#shutdownEngine(boolean)
	 */
	@Override
	public void shutdownEngine(boolean wait) throws EngineException {
		// Repeated calls are ignored once a shutdown has begun or finished.
		if (getEngineState() == EngineState.STOPPING
				|| getEngineState() == EngineState.STOPPED) {
			// Wir wurden schon beendet oder es läuft schon
			return;
		}

		// An INITIALIZED engine skips STOPPING and only reaches STOPPED in the finally block.
		if (getEngineState() != EngineState.INITIALIZED) {
			// Eine nie gestartete Engine geht direkt in den Zustand STOPPED
			setEngineState(EngineState.STOPPING);
		}

		try {
			// The connection is closed only if it is open, and an IOException on close is ignored.
			if (serverConnection != null && serverConnection.isConnected()) {
				try {
					serverConnection.closeConnection();
				} catch (IOException e) {
					// Kann nix machen
				}
			}

			// Als letztes das Fenster schließen.
			frame.dispose();
		} finally {
			// Runs even if closing or dispose throws, so the reference is always released and the
			// state always ends as STOPPED.
			lifecycleService.decrementLifecycleReference();
			setEngineState(EngineState.STOPPED);
		}
	}
}
