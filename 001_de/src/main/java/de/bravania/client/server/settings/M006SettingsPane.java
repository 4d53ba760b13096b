/*
 * Shows a modal dialog for editing the M006 service configuration: global switches, a log level
 * and per-company EDMS and Speeder transfer settings. The constructor builds one tab per company
 * and then loads the configuration from the server as properties text. Clicking apply copies the
 * loaded configuration, overwrites it with the UI values and sends it back. The server's per-key
 * results then show or hide status icons, may offer a server reboot, and on success replace the
 * stored configuration. UI updates are moved onto the Swing event thread.
 */
package de.bravania.client.server.settings;

import de.pridanex.api.comm.endpoint.ServiceException;
import de.bravania.client.Client;
import de.bravania.client.dms.DMSException;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.settings.ui.M006CompanyPanel;
import de.bravania.client.server.settings.ui.M006Panel;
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
import de.bravania.shared.service.manufacturer.psa.ConfigurationParameter;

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
 * Tabbed settings panel that also owns the dialog it is shown in; instances are only created
 * through editSettings.
 */
public class M006SettingsPane extends M006Panel {

	private static final long serialVersionUID = 1450898093594001125L;

	private StandardDialog dialog;

	private Client client;

	/**
	 * Last configuration accepted by the server; getConfigFromUI copies it, so keys without a UI
	 * control keep their values.
	 */
	private Configuration config;

	private LoginSession loginSession;

	public static void editSettings(Client client, LoginSession loginSession, Frame owner)
			throws ServiceException, GenericException, IOException {
		M006SettingsPane pane = new M006SettingsPane(client, loginSession, owner);
		pane.doShow();
	}

	/**
	 * Maps a label's component name to a status icon label, filled by reflection in initUI; the
	 * names must match the "key" values in server results.
	 */
	private Map<String, JLabel> statusIconMap = new HashMap<>();
	private Frame owner;
	/**
	 * Company code to its tab panel, in the tab order given by the DMS company list.
	 */
	private Map<Integer, M006CompanyPanel> companySettings = new HashMap<>();

	/**
	 * initUI must run before doReloadData, because initSettings looks up the company panels that
	 * initUI registers.
	 */
	private M006SettingsPane(Client client, LoginSession loginSession, Frame owner)
			throws ServiceException, GenericException, IOException {
		this.client = client;
		this.loginSession = loginSession;
		this.owner = owner;
		initUI();
		doReloadData();
	}

	private void doShow() {
		dialog.setSize(650, 850);
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	/**
	 * The server returns the configuration as a properties-format string under "config".
	 * initSettings may be deferred to the event thread, but it receives the configuration as an
	 * argument, so assigning the field afterwards does not affect it.
	 */
	private void doReloadData() throws ServiceException, GenericException, IOException {
		GenericRequest request = new GenericRequest("core");
		request.setMethod("getConfiguration");
		request.put("serviceId", "M006");
		final GenericResponse genericResponse = client.getServerEngine().getGenericService()
				.sendMessageWithReturn(loginSession, request);

		JSONObject response = genericResponse.getResponse();
		Properties prop = new Properties();
		StringReader in = new StringReader(response.getString("config"));
		prop.load(in);
		Configuration config = new Configuration(prop, ConfigurationParameter.class);
		initSettings(config);

		this.config = config;
	}

	private void initUI() throws ServiceException {
		// Selecting a value in the "enabled" combo box enables or disables the company tabs.
		ActionListener selectionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				revalidateFields();
			}
		};

		try {
			for (CompanyDto company : client.getDMSEnvironment().getCompanies()) {
				M006CompanyPanel panel = new M006CompanyPanel();
				addTab("Firma " + company.getCompanyCode(), panel);
				setToolTipTextAt(getTabCount() - 1, company.getName());
				companySettings.put(company.getCompanyCode(), panel);
			}
		} catch (DMSException e) {
			throw new ServiceException(e);
		}

		// Called once here so the tab states match the combo box before any data is loaded.
		enabled.addActionListener(selectionListener);

		revalidateFields();

		dialog = new StandardDialog(owner);
		dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		ButtonPanel buttonPanel = new ButtonPanel();

		// Tells the buttons apart by comparing their action command with the texts set below, so a
		// renamed button also needs its string changed here.
		ActionListener l = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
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
		dialog.setTitle("PSA Schnittstellen");
		dialog.setHeaderTitle("Einstellungen zu den PSA-Schnittstellen pro Firma");
		UIUtils.installEscapeCloseOperation(dialog);
		dialog.setMainComponent(this);
		dialog.setButtonPanel(buttonPanel);

		// Dynamisch die StatusIcon-Labels rausfiltern
		try {
			// Collects every JLabel field declared in M006Panel whose field name starts with
			// "statusIcon", keyed by the label's component name. Any failure during the scan is
			// ignored, which leaves the map incomplete.
			for (Field field : M006Panel.class.getDeclaredFields()) {
				if (field.getType().equals(JLabel.class) && field.getName().startsWith("statusIcon")) {
					JLabel label = (JLabel) field.get(this);
					statusIconMap.put(label.getName(), label);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Copies configuration values into the controls. When called off the event thread it
	 * reschedules itself with invokeLater and returns at once.
	 */
	private void initSettings(final Configuration config) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					initSettings(config);
				}
			});
			return;
		}

		// Combo boxes for flags use index 0 for false and index 1 for true.
		if (config.getBoolean("enabled")) {
			enabled.setSelectedIndex(1);
		} else {
			enabled.setSelectedIndex(0);
		}

		// A level other than INFO, DEBUG or TRACE leaves the current selection unchanged.
		if ("INFO".equals(config.getString("logger.level"))) {
			logLevel.setSelectedIndex(0);
		} else if ("DEBUG".equals(config.getString("logger.level"))) {
			logLevel.setSelectedIndex(1);
		} else if ("TRACE".equals(config.getString("logger.level"))) {
			logLevel.setSelectedIndex(2);
		}

		if (config.getBoolean("debugging")) {
			debugging.setSelectedIndex(1);
		} else {
			debugging.setSelectedIndex(0);
		}

		try {
			// Fetches the company list again and expects a panel in companySettings for each
			// company code.
			for (CompanyDto company : client.getDMSEnvironment().getCompanies()) {
				int firma = company.getCompanyCode();
				M006CompanyPanel companyPanel = companySettings.get(firma);

				// Missing per-company flags default to false, so a new company starts with EDMS
				// and Speeder off.
				if (config.getBoolean(firma, "company[{company}].edms.enabled", false)) {
					companyPanel.getEdmsEnabled().setSelectedIndex(1);
				} else {
					companyPanel.getEdmsEnabled().setSelectedIndex(0);
				}

				if (config.getBoolean(firma, "company[{company}].speeder.enabled", false)) {
					companyPanel.getSpeederEnabled().setSelectedIndex(1);
				} else {
					companyPanel.getSpeederEnabled().setSelectedIndex(0);
				}

				// A missing or unknown commtype falls back to index 0 (PSABOX). For example,
				// "TEST" is displayed as PSABOX, and applying without changes writes PSABOX back.
				switch (config.getString(firma, "company[{company}].speeder.commtype", "PSABOX")) {
				case "PSABOX":
					companyPanel.getSpeederCommunicationType().setSelectedIndex(0);
					break;
				case "SFTP":
					companyPanel.getSpeederCommunicationType().setSelectedIndex(1);
					break;
				default:
					companyPanel.getSpeederCommunicationType().setSelectedIndex(0);
					break;
				}

				companyPanel.getPsaboxPath().setText(config.getString(firma, "company[{company}].speeder.psabox.path"));
				companyPanel.getSftpUsername().setText(config.getString(firma, "company[{company}].speeder.sftp.login"));
				companyPanel.getSftpPassword()
						.setText(config.getString(firma, "company[{company}].speeder.sftp.password"));
				companyPanel.getSftpRRDINumber().setText(config.getString(firma, "company[{company}].speeder.sftp.rrdi"));

			}
		} catch (DMSException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each result entry has a "key", an int "result" and an optional "message". The value 1 means
	 * accepted but a reboot is needed, and -1 means rejected. With results 0 and 1, no error
	 * occurs, the new configuration is stored and the reboot prompt appears.
	 */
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

		for (int i = 0; i < resultEntries.length(); i++) {
			JSONObject resultEntry = resultEntries.getJSONObject(i);
			String key = resultEntry.getString("key");
			String message = null;
			JLabel statusLabel = statusIconMap.get(key);

			if (resultEntry.has("message")) {
				message = resultEntry.getString("message");
			}
			int result = resultEntry.getInt("result");

			if (result == 1) {
				// Ein Neustart ist erforderlich
				rebootRequired = true;
			}

			// A rejected key without a status icon gets its own message dialog, and the method
			// returns at once. Later entries are then not processed and config stays unchanged.
			if (result == -1) {
				errorOccured = true;
				if (statusLabel == null) {
					UIUtils.showMessageDialog(this,
							"Fehler bei der Übernahme der Konfiguration.\nSchlüssel: " + key + "\nMeldung: " + message,
							"Fehler bei der Übernahme", 1);
					return;
				} else {
					statusLabel.setVisible(true);
					statusLabel.setToolTipText(message);
				}
			} else {
				// Fehleranzeige entsprechend ausblenden
				if (statusLabel != null) {
					statusLabel.setVisible(false);
				}
			}
		}
		// After any error the stored config is not replaced, so the next apply again starts from
		// the last accepted values.
		if (errorOccured) {
			UIUtils.showMessageDialog(this,
					"Fehler bei der Übernahme der Konfiguration. Bitte überprüfen Sie die Einstellungen",
					"Fehler bei der Übernahme", 1);
		} else {
			config = newConfig;
			if (rebootRequired) {
				int answer = UIUtils.showConfirmDialog(this,
						"Die Konfiguration wurde erfolgreich übernommen.\n\n"
								+ "Um die Einstellungen zu aktivieren ist ein Neustart erforderlich.\nEin Neustart des DMSServers während der normalen Arbeitszeit ist in der Regel unkritisch und dauert normalerweise nur wenige Sekunden. Manche Dienste stehen in der Zwischenzeit jedoch nicht zur Verfügung.\n"
								+ "Soll der Neustart jetzt durchgeführt werden?",
						"Neustart erforderlich", "Neustart zur Aktivierung erforderlich",
						3, 4);
				// Only answer value 1 sends the reboot request. A failed reboot request is
				// reported through ExceptionHandler and does not undo the stored configuration.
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
				UIUtils.showMessageDialog(this, "Die Konfiguration wurde erfolgreich übernommen und ist ab sofort aktiv",
						"Erfolg", 2);
			}
		}
	}

	/**
	 * Tab 0 always stays enabled. Every tab from index 1 onward is enabled only while "enabled"
	 * shows index 1.
	 */
	private void revalidateFields() {
		final boolean enabledBool = enabled.getSelectedIndex() == 1;

		if (enabledBool) {
			for (int i = 1; i < this.getTabCount(); i++) {
				setEnabledAt(i, true);
			}
		} else {
			for (int i = 1; i < this.getTabCount(); i++) {
				setEnabledAt(i, false);
			}
		}
	}

	/**
	 * Triggered by the apply button, so it runs on the event thread and waits there for the
	 * server's answer. The configuration travels as Properties.store text alongside version 1 and
	 * the service id.
	 */
	private void uploadConfiguration() {
		try {
			Configuration newConfig = getConfigFromUI();
			GenericRequest request = new GenericRequest("core");
			request.setMethod("setConfiguration");
			StringWriter writer = new StringWriter();
			newConfig.getBaseConfig().getProperties().store(writer, null);
			JSONObject params = new JSONObject();
			params.put("version", 1);
			params.put("config", writer.toString());
			params.put("serviceId", "M006");
			request.setParams(params);

			final GenericResponse genericResponse = client.getServerEngine().getGenericService()
					.sendMessageWithReturn(loginSession, request);
			JSONObject response = genericResponse.getResponse();
			handleServerReturn(newConfig, response.getJSONArray("resultEntries"));
		} catch (RuntimeException | ServiceException | GenericException | IOException e) {
			ExceptionHandler.showUnexpectedErrordialog(dialog, e);
		}
	}

	private Configuration getConfigFromUI() {
		// Starts from a copy of the last accepted configuration, so values the UI does not write
		// are kept.
		Configuration config = new Configuration(this.config);

		config.setBoolean("enabled", enabled.getSelectedIndex() == 1);

		// Any other index writes nothing, leaving the copied level as it was.
		switch (logLevel.getSelectedIndex()) {
		case 0:
			config.setString("logger.level", "INFO");
			break;
		case 1:
			config.setString("logger.level", "DEBUG");
			break;
		case 2:
			config.setString("logger.level", "TRACE");
			break;
		}

		config.setBoolean("debugging", debugging.getSelectedIndex() == 1);

		// The keys follow HashMap order, which does not matter because each company's keys are
		// written independently.
		for (Integer company : companySettings.keySet()) {
			M006CompanyPanel companyPanel = companySettings.get(company);
			config.setBoolean(company, "company[{company}].edms.enabled", companyPanel.getEdmsEnabled().getSelectedIndex() == 1);
			// Only the chosen transport's keys are written; keys of the other transport keep their
			// previous values.
			if (companyPanel.getSpeederEnabled().getSelectedIndex() == 1) {
				config.setBoolean(company, "company[{company}].speeder.enabled", true);
				switch (companyPanel.getSpeederCommunicationType().getSelectedIndex()) {
				case 0:
					config.setString(company, "company[{company}].speeder.commtype", "PSABOX");
					config.setString(company, "company[{company}].speeder.psabox.path",
							companyPanel.getPsaboxPath().getText());
					break;
				case 1:
					config.setString(company, "company[{company}].speeder.commtype", "SFTP");
					config.setString(company, "company[{company}].speeder.sftp.login",
							companyPanel.getSftpUsername().getText());
					config.setString(company, "company[{company}].speeder.sftp.password",
							companyPanel.getSftpPassword().getText());
					config.setString(company, "company[{company}].speeder.sftp.rrdi",
							companyPanel.getSftpRRDINumber().getText());
					break;
				// Index 2 writes TEST, but initSettings never selects index 2.
				case 2:
					config.setString(company, "company[{company}].speeder.commtype", "TEST");
					break;
				default:
					throw new RuntimeException("Unbekannter Index für SpeederCommunicationType");
				}
			} else {
				// Speeder deaktiviert
				config.setBoolean(company, "company[{company}].speeder.enabled", false);
			}
		}

		return config;
	}

}
