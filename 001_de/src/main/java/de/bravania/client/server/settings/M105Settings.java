/*
 * Edits a service's archive-export database settings in a document-modal dialog. startSettings
 * builds the dialog around an M105Panel, loads the current Configuration into it through
 * doReloadData and initSettings, and then blocks in setVisible until the dialog is closed. The
 * Übernehmen button calls uploadConfiguration. getConfigFromUI and handleServerReturn override
 * superclass methods: the first turns the panel back into a Configuration, the second reacts to
 * the per-key results. The field config is the shared baseline: it is set on load, copied for each
 * upload, and replaced only after an upload with no errors. initSettings and handleServerReturn
 * both move their UI work onto the event dispatch thread.
 */
package de.bravania.client.server.settings;

import de.pridanex.api.comm.endpoint.ServiceException;
import de.renvofen.commons.FormatException;
import de.bravania.client.Client;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.settings.ui.M105Panel;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.ExceptionHandler;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.service.manufacturer.triumphadler.ConfigurationParameter;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation zum Bearbeiten der Einstellungen von TriumphAder
 */
public class M105Settings extends AbstractDynamicServiceSettings implements ConfigurationParameter{

	/**
	 * Created anew in each startSettings call. The button listener, the error dialogs and the
	 * result handling all use it as parent, so they need startSettings to have run first.
	 */
	private StandardDialog dialog;

	// aktuelle Config
	private Configuration config;

	/**
	 * Maps a result key to the label that flags its field as failed. handleServerReturn looks
	 * labels up by each entry's key string, and a key with no label is reported in a separate
	 * dialog instead.
	 */
	private Map<String,JLabel> statusIconMap=new HashMap<>();
	
	/**
	 * Holds the form fields and is built in startSettings, so getConfigFromUI and initSettings
	 * must not run before that.
	 */
	private M105Panel globalSettings;
	
	/***
	 * 
	 * @param client
	 *            Aktuelle Client-Instanz
	 * @param loginSession
	 *            Aktuelle Login-Session
	 */
	public M105Settings(Client client, LoginSession loginSession) {
		// client and loginSession come back as inherited fields in handleServerReturn, where the
		// restart request is sent.
		super(client, loginSession, "M105");
	}

	@Override
	public void startSettings(StandardDialog owner) throws SettingsException {
		
		// A fresh panel on each call, so values typed during an earlier open never carry over.
		globalSettings=new M105Panel();
		
		dialog = new StandardDialog(owner);
		// DOCUMENT_MODAL blocks input only to windows that share the owner's top-level ancestor,
		// and it makes setVisible(true) below wait until the dialog is disposed.
		dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);

		final ButtonPanel buttonPanel = new ButtonPanel();

		// One listener serves both buttons and picks its branch by action command. A JButton uses
		// its text as the command when none is set, so changing a button's text without changing
		// these strings would disconnect it.
		ActionListener l = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("Übernehmen".equals(e.getActionCommand())) {
					try {
						uploadConfiguration();
					} catch (ServiceException | IOException | GenericException e1) {
						// A failed upload only shows an error, and the dialog stays open for
						// another try.
						ExceptionHandler.showUnexpectedErrordialog(dialog, e1, null, "Unbekannter Fehler während des Uploads der neuen Konfiguration");
					}
				} else if ("Schließen".equals(e.getActionCommand())) {
					dialog.dispose();
				}
			}
		};
		buttonPanel.getButton1().setVisible(true);
		buttonPanel.getButton1().setText("Übernehmen");
		buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok-apply.png"));
		buttonPanel.getButton1().addActionListener(l);

		buttonPanel.getButton2().setVisible(true);
		buttonPanel.getButton2().setText("Schließen");
		buttonPanel.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
		buttonPanel.getButton2().addActionListener(l);

		dialog.setTitle("TriumphAder Schnittstellen");
		dialog.setHeaderTitle("Einstellungen zu den TriumphAder-Schnittstellen");
		UIUtils.installEscapeCloseOperation(dialog);
		dialog.setMainComponent(globalSettings);
		dialog.setButtonPanel(buttonPanel);

		// Daten laden
		doReloadData();

		// Fensterbreite anpassen
		Dimension preferredSize = globalSettings.getPreferredSize();
		// Adds the vertical scroll bar's width so the content keeps its full width when a bar
		// appears. For example, 480 px of content plus a 15 px bar gives 495 px.
		preferredSize.width += globalSettings.getScollPane().getVerticalScrollBar().getPreferredSize().width;
		globalSettings.setPreferredSize(preferredSize);

		// pack sizes the dialog from the adjusted preferred size, so the width change has to come
		// first.
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);

	}

	/**
	 * Liest die aktuelle Konfiguration aus den GUI-Elementen
	 * 
	 * @return Konfiguration
	 * @throws FormatException
	 */
	@Override
	protected Configuration getConfigFromUI() throws FormatException {
		Configuration config = new Configuration(this.config); // Kopie der initialen Konfiguration, damit nicht im UI vertretene Parameter erhalten bleiben

		// Index 1 writes true. Any other index, including -1 for no selection, writes false.
		config.setBoolean("archive-export.enabled", globalSettings.getArchiveExportEnabled().getSelectedIndex() == 1);

		// Empty fields are skipped, so the key keeps its copied value. Clearing a field in the UI
		// does not clear the stored value. The same rule applies to each text field below.
		if (globalSettings.getArchiveExportDBHost().getText().length() > 0) {
			config.setString("archive-export.db-host", globalSettings.getArchiveExportDBHost().getText());
		}
		if (globalSettings.getArchiveExportDBPort().getText().length() > 0) {
			try {
				// For example, "5432" stores 5432. Text such as "54a", or a number beyond int
				// range, throws: a dialog is shown, the copied port stays, and the method still
				// returns normally.
				int port = Integer.parseInt(globalSettings.getArchiveExportDBPort().getText());
				config.setInteger("archive-export.db-port", port);
			} catch (NumberFormatException e) {
				ExceptionHandler.showUnexpectedErrordialog(dialog, e);
			}
		}
		if (globalSettings.getArchiveExportDBName().getText().length() > 0) {
			config.setString("archive-export.db-name", globalSettings.getArchiveExportDBName().getText());
		}
		if (globalSettings.getArchiveExportUsername().getText().length() > 0) {
			config.setString("archive-export.db-login", globalSettings.getArchiveExportUsername().getText());
		}
		if (globalSettings.getArchiveExportPassword().getText().length() > 0) {
			config.setString("archive-export.db-password", globalSettings.getArchiveExportPassword().getText());
		}
		
		return config;
	}

	/**
	 * Übernimmt das Ergebnis des Konfigurationsuploads
	 * 
	 * @param newConfig
	 *            Die hochgeladene Konfiguration
	 * @param resultEntries
	 *            Ergebnis (Liste von Results)
	 */
	@Override
	protected void handleServerReturn(final Configuration newConfig, final JSONArray resultEntries) {
		// If called off the event dispatch thread, it re-posts itself there so that all label and
		// dialog work runs on that thread. The return stops the off-thread call from going any
		// further.
		if (!SwingUtilities.isEventDispatchThread()) {
			// Wenn nicht im Event-Dispatch-Thread, dann dorthin umschalten
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					handleServerReturn(newConfig, resultEntries);
				}
			});
			return;
		}

		boolean rebootRequired = false;
		boolean errorOccured = false;
		// Entries are handled in order. For example, results 1, 0, 1 set only rebootRequired,
		// while a single -1 anywhere sets errorOccured, which takes precedence over any restart
		// request.
		for (int i = 0; i < resultEntries.length(); i++) {
			JSONObject resultEntry = resultEntries.getJSONObject(i);
			String key = resultEntry.getString("key");
			String message = null;
			JLabel statusLabel = statusIconMap.get(key);
			if (resultEntry.has("message")) {
				message = resultEntry.getString("message");
			}
			// 1 means applied but a restart is needed, and -1 means rejected. Every other value
			// counts as applied and hides the key's label.
			int result = resultEntry.getInt("result");
			if (result == 1) {
				rebootRequired = true;
			}
			if (result == -1) {
				errorOccured = true;
				if (statusLabel == null) {
					// Fehlermeldung, die sich nicht einem einzelnen Feld zuordnen lässt
					UIUtils.showMessageDialog(dialog, "Fehler bei der Übernahme der Konfiguration.\n" + "Schlüssel: " + key + "\n" + "Meldung: " + message, "Fehler bei der Übernahme",
						1);
					// Returns at once: later entries are not processed, config is not replaced and
					// no summary message follows.
					return;
				} else {
					statusLabel.setVisible(true);
					statusLabel.setToolTipText(message);
				}
			} else {
				if (statusLabel != null) {
					statusLabel.setVisible(false);
				}
			}
		}

		// config keeps the old baseline here, so the next upload again starts from a copy of the
		// loaded values.
		if (errorOccured) {
			// Wenn ein Fehler vorliegt, können wir noch nicht weiter
			UIUtils.showMessageDialog(dialog, "Fehler bei der Übernahme der Konfiguration. Bitte überprüfen Sie die Einstellungen", "Fehler bei der Übernahme",
				1);
		} else {
			// Konfiguration übernehmen
			this.config = newConfig;
			if (rebootRequired) {
				// Reboot anbieten
				int answer = UIUtils.showConfirmDialog(dialog, "Die Konfiguration wurde erfolgreich übernommen.\n" + "\n"
					+ "Um die Einstellungen zu aktivieren ist ein Neustart erforderlich.\n"
					+ "Ein Neustart des DMSServers während der normalen Arbeitszeit ist in der Regel unkritisch und dauert normalerweise nur wenige Sekunden. Manche Dienste stehen in der Zwischenzeit jedoch nicht zur Verfügung.\n"
					+ "Soll der Neustart jetzt durchgeführt werden?", "Neustart erforderlich", "Neustart zur Aktivierung erforderlich", 3,
					4);
				// Only answer 1 starts the restart. Any other answer leaves the new settings
				// stored but inactive.
				if (answer == 1) {
					// Neustart des Servers anstoßen
					GenericRequest request = new GenericRequest("core");
					request.setMethod("rebootServer");
					request.put("reason", "Aktivierung neuer Einstellungen");
					try {
						// A failed restart is only printed and is not shown to the user.
						client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
					} catch (Exception e) {
						ExceptionHandler.printException("Beim Neustart des DMSServers kam es zu einem Fehler", e);
					}
				}
			} else {
				UIUtils.showMessageDialog(dialog, "Die Konfiguration wurde erfolgreich übernommen und ist ab sofort aktiv", "Erfolg", 2);
			}
		}
	}

	/**
	 * Lädt die Daten neu
	 */
	private void doReloadData() {
		try {
			// On failure an error is shown, the panel keeps its defaults and config keeps its
			// earlier value, which is null on the first open.
			config = loadConfiguration(ConfigurationParameter.class);
			initSettings(config);
		} catch (ServiceException | GenericException | IOException e) {
			ExceptionHandler.showUnexpectedErrordialog(dialog, e);
		}
	}

	/**
	 * Initialisiert die Einstellungen der UI-Komponenten
	 * 
	 * @param config
	 *            Konfiguration
	 */
	private void initSettings(final Configuration config) {
		// Uses the same thread hand-off as handleServerReturn. The final parameter lets the
		// deferred Runnable capture it, and the panel may then be filled after the dialog has been
		// packed.
		if (!SwingUtilities.isEventDispatchThread()) {
			// Wenn nicht im Event-Dispatch-Thread, dann dorthin umschalten
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					initSettings(config);
				}
			});
			return;
		}
		
		// true selects index 1; anything else selects index 0.
		globalSettings.getArchiveExportEnabled().setSelectedIndex(config.getBoolean("archive-export.enabled") ? 1 : 0);
		globalSettings.getArchiveExportDBHost().setText(config.getString("archive-export.db-host"));
		// The port text is set only when a value exists, for example 5432 becomes "5432".
		// Otherwise the field keeps its current text.
		if (config.getInteger("archive-export.db-port") != null) {
			globalSettings.getArchiveExportDBPort().setText("" + config.getInteger("archive-export.db-port"));
		}
		globalSettings.getArchiveExportDBName().setText(config.getString("archive-export.db-name"));
		globalSettings.getArchiveExportUsername().setText(config.getString("archive-export.db-login"));
		globalSettings.getArchiveExportPassword().setText(config.getString("archive-export.db-password"));

	}
}
