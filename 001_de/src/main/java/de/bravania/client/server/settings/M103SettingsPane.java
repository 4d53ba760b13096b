/*
 * Shows a document-modal dialog for editing the M103 service configuration on the server, with one
 * tab per company from the DMS environment. Construction builds the UI first and then loads the
 * configuration via core/getConfiguration, because filling the widgets walks the company panels
 * that initUI creates. "Übernehmen" reads the widgets into a Configuration and sends it via
 * core/setConfiguration, then marks each key the server rejected. A result with no rejected key
 * replaces the cached config and may offer a server reboot. The cached config field is the base
 * that every upload starts from.
 */
package de.bravania.client.server.settings;

import de.pridanex.api.comm.endpoint.ServiceException;
import de.bravania.client.Client;
import de.bravania.client.dms.DMSException;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.settings.ui.M103CompanyPanel;
import de.bravania.client.server.settings.ui.M103Panel;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.ExceptionHandler;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.service.manufacturer.snapon.ConfigurationParameter;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Einstellungen der Snapon-Schnittstelle (M103)
 */
public class M103SettingsPane extends M103Panel {

	private static final long serialVersionUID = 1L;

	/**
	 * Any failure while reading companies or loading the configuration leaves the constructor, so
	 * no dialog is shown in that case. Because the dialog is modal, doShow blocks in setVisible
	 * until the dialog is closed.
	 */
	public static void editSettings(Client client, LoginSession loginSession, Frame owner) throws ServiceException, GenericException, IOException {
		M103SettingsPane pane = new M103SettingsPane(client, loginSession, owner);
		pane.doShow();
	}

	private StandardDialog dialog;
	private Client client;
	private Configuration config;
	private LoginSession loginSession;
	private Frame owner;
	/**
	 * Maps each status label's component name, which is the configuration key it reports on, to
	 * the label; it is filled by reflection at the end of initUI and read in handleServerReturn.
	 */
	private Map<String, JLabel> statusIconMap = new HashMap<>();
	/**
	 * Holds the panel for each company code; its key set drives both initSettings and
	 * getConfigFromUI, so only companies known when the dialog opened are read or written.
	 */
	private Map<Integer, M103CompanyPanel> companySettings = new HashMap<>();

	private M103SettingsPane(Client client, LoginSession loginSession, Frame owner) throws ServiceException, GenericException, IOException {
		this.client = client;
		this.loginSession = loginSession;
		this.owner = owner;
		initUI();
		// Must follow initUI: initSettings iterates companySettings, which stays empty until
		// initUI has added the company tabs.
		doReloadData();
	}

	private void doShow() {
		dialog.setSize(650, 500);
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	private void doReloadData() throws ServiceException, GenericException, IOException {
		GenericRequest request = new GenericRequest("core");
		request.setMethod("getConfiguration");
		request.put("serviceId", "M103");
		GenericResponse genericResponse = client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
		JSONObject response = genericResponse.getResponse();
		Properties prop = new Properties();
		// The server returns the properties as one text block under "config"; if that key is
		// absent, getString throws and the exception leaves the constructor.
		prop.load(new StringReader(response.getString("config")));
		Configuration config = new Configuration(prop, ConfigurationParameter.class);
		initSettings(config);
		// this.config is assigned right away, even when initSettings was only queued for the event
		// thread, so the cached base is set before the widgets show its values.
		this.config = config;
	}

	private void initUI() throws ServiceException {
		try {
			for (CompanyDto company : client.getDMSEnvironment().getCompanies()) {
				M103CompanyPanel panel = new M103CompanyPanel();
				// The tab text shows the company code and the tooltip shows the company name; the
				// same code is the key into companySettings.
				addTab("Firma " + company.getCompanyCode(), panel);
				setToolTipTextAt(getTabCount() - 1, company.getName());
				companySettings.put(company.getCompanyCode(), panel);
			}
		} catch (DMSException e) {
			// A DMSException is wrapped, so callers only handle ServiceException for UI setup.
			throw new ServiceException(e);
		}

		enabled.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				revalidateFields();
			}
		});
		// Called once here, so the enabled state of the tabs and fields matches the combo's
		// initial selection before any data is loaded.
		revalidateFields();

		dialog = new StandardDialog(owner);
		dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		ButtonPanel buttonPanel = new ButtonPanel();

		ActionListener l = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Both buttons share this listener and are told apart by their action command,
				// which for a JButton defaults to its text, so the button texts set below must
				// match these strings.
				if ("Übernehmen".equals(e.getActionCommand())) {
					uploadConfiguration();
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

		dialog.setTitle("Snapon Schnittstelle");
		dialog.setHeaderTitle("Einstellungen zur Snapon-Schnittstelle pro Firma");
		UIUtils.installEscapeCloseOperation(dialog);
		dialog.setMainComponent(this);
		dialog.setButtonPanel(buttonPanel);

		try {
			// Only fields declared on M103Panel itself are scanned, so status labels inside the
			// company panels are never registered. A JLabel whose field name starts with
			// statusIcon is stored under label.getName(). Any reflection failure is swallowed,
			// which can leave the map partly filled.
			for (Field field : M103Panel.class.getDeclaredFields()) {
				if (field.getType().equals(JLabel.class) && field.getName().startsWith("statusIcon")) {
					field.setAccessible(true);
					JLabel label = (JLabel) field.get(this);
					statusIconMap.put(label.getName(), label);
				}
			}
		} catch (Exception e) {
			// ignorieren
		}
	}

	private void initSettings(final Configuration config) {
		// Widgets may only be touched on the event dispatch thread; from any other thread, the
		// call is requeued there with the same config and returns at once.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					initSettings(config);
				}
			});
			return;
		}

		// Combo indices encode booleans: 0 is off and 1 is on.
		enabled.setSelectedIndex(config.getBoolean("enabled") ? 1 : 0);
		// A logger.level of DEBUG selects index 1, TRACE selects index 2, and any other value
		// selects index 0.
		if ("DEBUG".equals(config.getString("logger.level"))) {
			logLevel.setSelectedIndex(1);
		} else if ("TRACE".equals(config.getString("logger.level"))) {
			logLevel.setSelectedIndex(2);
		} else {
			logLevel.setSelectedIndex(0);
		}
		debugging.setSelectedIndex(config.getBoolean("debugging") ? 1 : 0);

		for (Integer company : companySettings.keySet()) {
			// Each company key is looked up with the company code and defaults to false, so a
			// company with no entry starts as disabled.
			companySettings.get(company).getSnaponEnabled()
					.setSelectedIndex(config.getBoolean(company, "company[{company}].enabled", false) ? 1 : 0);
		}
	}

	private void revalidateFields() {
		// The loop starts at 1, so the first tab always stays enabled. Every later tab, and the
		// log level and debugging fields, can only be used while enabled has index 1.
		for (int i = 1; i < getTabCount(); i++) {
			setEnabledAt(i, enabled.getSelectedIndex() == 1);
		}
		logLevel.setEnabled(enabled.getSelectedIndex() == 1);
		debugging.setEnabled(enabled.getSelectedIndex() == 1);
	}

	private Configuration getConfigFromUI() {
		// Starts from a Configuration built on the cached config, so keys this dialog does not
		// edit are taken from the last loaded or accepted state.
		Configuration config = new Configuration(this.config);
		config.setBoolean("enabled", enabled.getSelectedIndex() == 1);
		// The log level is written as the selected item's text, not its index, and initSettings
		// reads it back by comparing that text with DEBUG and TRACE.
		config.setString("logger.level", (String) logLevel.getSelectedItem());
		config.setBoolean("debugging", debugging.getSelectedIndex() == 1);
		for (Integer company : companySettings.keySet()) {
			config.setBoolean(company, "company[{company}].enabled", companySettings.get(company).getSnaponEnabled().getSelectedIndex() == 1);
		}
		return config;
	}

	private void uploadConfiguration() {
		try {
			Configuration newConfig = getConfigFromUI();
			StringWriter writer = new StringWriter();
			// Properties.store writes the key-value text plus a timestamp comment line; the result
			// is sent as "config" together with version 1 and the service id.
			newConfig.getBaseConfig().getProperties().store(writer, null);
			JSONObject params = new JSONObject();
			params.put("version", 1);
			params.put("config", writer.toString());
			params.put("serviceId", "M103");
			GenericRequest request = new GenericRequest("core");
			request.setMethod("setConfiguration");
			request.setParams(params);

			// Runs on the thread of the button event, so the dialog waits for the server's answer.
			GenericResponse genericResponse = client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
			handleServerReturn(newConfig, genericResponse.getResponse().getJSONArray("resultEntries"));
		} catch (RuntimeException | ServiceException | GenericException | IOException e) {
			ExceptionHandler.showUnexpectedErrordialog(dialog, e);
		}
	}

	private void handleServerReturn(final Configuration newConfig, final JSONArray resultEntries) {
		if (!SwingUtilities.isEventDispatchThread()) {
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
		// For each entry, result 1 flags a reboot and -1 flags an error. An error shows the key's
		// status label with the server message as its tooltip; any other result hides the label.
		for (int i = 0; i < resultEntries.length(); i++) {
			JSONObject resultEntry = resultEntries.getJSONObject(i);
			String key = resultEntry.getString("key");
			String message = resultEntry.has("message") ? resultEntry.getString("message") : null;
			JLabel statusLabel = statusIconMap.get(key);
			int result = resultEntry.getInt("result");
			if (result == 1) {
				rebootRequired = true;
			}
			if (result == -1) {
				errorOccured = true;
				// A rejected key without a registered label shows the key and message and returns
				// at once, so later entries are not evaluated and the cached config stays
				// unchanged.
				if (statusLabel == null) {
					UIUtils.showMessageDialog(this, "Fehler bei der Übernahme der Konfiguration.\nSchlüssel: " + key + "\nMeldung: " + message,
							"Fehler bei der Übernahme", 1);
					return;
				}
				statusLabel.setVisible(true);
				statusLabel.setToolTipText(message);
			} else if (statusLabel != null) {
				statusLabel.setVisible(false);
			}
		}

		// The cached config is only replaced when no key was rejected; after an error, the widgets
		// keep the edited values for correction.
		if (errorOccured) {
			UIUtils.showMessageDialog(this, "Fehler bei der Übernahme der Konfiguration. Bitte überprüfen Sie die Einstellungen",
					"Fehler bei der Übernahme", 1);
		} else {
			config = newConfig;
			if (rebootRequired) {
				int answer = UIUtils.showConfirmDialog(this,
						"Die Konfiguration wurde erfolgreich übernommen.\n\nUm die Einstellungen zu aktivieren ist ein Neustart erforderlich.\n"
								+ "Soll der Neustart jetzt durchgeführt werden?",
						"Neustart erforderlich", "Neustart zur Aktivierung erforderlich", 3, 4);
				// The reboot request is only sent when the confirm dialog returns 1. If the
				// request fails, the error is printed but not shown to the user.
				if (answer == 1) {
					GenericRequest request = new GenericRequest("core");
					request.setMethod("rebootServer");
					request.put("reason", "Aktivierung neuer Einstellungen");
					try {
						client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
					} catch (Exception e) {
						ExceptionHandler.printException("Beim Neustart des DMSServers kam es zu einem Fehler", e);
					}
				}
			} else {
				UIUtils.showMessageDialog(this, "Die Konfiguration wurde erfolgreich übernommen und ist ab sofort aktiv", "Erfolg", 2);
			}
		}
	}
}
