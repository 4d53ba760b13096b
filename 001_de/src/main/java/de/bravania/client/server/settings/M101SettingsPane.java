/*
 * Shows a modal settings dialog for the M101 interface service: it loads the service's
 * configuration from the server, maps it onto the inherited panel's controls, and sends the edited
 * values back. The constructor builds the UI first and only then loads data, because the company
 * checkboxes' labels must already be set before their enabled state and selection are decided. On
 * save, the "Übernehmen" handler builds a new Configuration from the controls and sends it as
 * Properties text. The server's per-key results are then mapped onto status labels that are
 * collected by reflection from the panel's fields. The new configuration is kept only if no key
 * failed, and a server restart is offered when any key asks for one.
 */
package de.bravania.client.server.settings;

import de.pridanex.api.comm.endpoint.ServiceException;
import de.bravania.client.Client;
import de.bravania.client.dms.DMSException;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.settings.ui.M101Panel;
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
import de.bravania.shared.service.manufacturer.ag.ConfigurationParameter;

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
 * Holds the last configuration the server delivered or accepted in config, and uses it as the base
 * for every save.
 */
public class M101SettingsPane extends M101Panel {
	private StandardDialog dialog;
	private Client client;
	private Configuration config;
	private LoginSession loginSession;

	public static void editSettings(Client client, LoginSession loginSession, Frame owner) throws ServiceException, GenericException, IOException {
		M101SettingsPane pane = new M101SettingsPane(client, loginSession, owner);
		pane.doShow();
	}

	/**
	 * Maps a status label's component name to the label, so a result key returned by the server
	 * can show or hide the matching icon.
	 */
	private Map<String, JLabel> statusIconMap = new HashMap<>();

	private Frame owner;

	/**
	 * Runs a blocking server call, so construction fails with the service, generic or IO exception
	 * if loading fails, and no dialog is shown.
	 */
	private M101SettingsPane(Client client, LoginSession loginSession, Frame owner) throws ServiceException, GenericException, IOException {
		this.client = client;
		this.loginSession = loginSession;
		this.owner = owner;
		// Must run before doReloadData, which selects checkboxes that initUI has already labelled
		// and enabled.
		initUI();
		doReloadData();
	}

	/**
	 * On a modal dialog, setVisible(true) blocks until the dialog is closed, so editSettings
	 * returns only after the user closes it.
	 */
	private void doShow() {
		dialog.setSize(750, 550);
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	/**
	 * The response's "config" field holds Properties text, e.g. "enabled=true" and
	 * "birne.2.enabled=true", which selects index 1 in enabled and ticks company2 if company 2
	 * exists.
	 */
	private void doReloadData() throws ServiceException, GenericException, IOException {
		GenericRequest request = new GenericRequest("core");
		request.setMethod("getConfiguration");
		request.put("serviceId", "M101");
		GenericResponse genericResponse = client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
		JSONObject response = genericResponse.getResponse();
		Properties prop = new Properties();
		StringReader in = new StringReader(response.getString("config"));
		prop.load(in);
		Configuration config = new Configuration(prop, ConfigurationParameter.class);
		initCurrentSettings(config);
		// Assigned only after initCurrentSettings returns, so a failed load never leaves a
		// half-applied base configuration behind.
		this.config = config;
	}

	private void initUI() {
		ActionListener selectionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				revalidateFields();
			}
		};
		// Re-runs the enable rules whenever the enabled control fires an action event, so the
		// dependent fields follow the master switch.
		enabled.addActionListener(selectionListener);
		
		// Infos
		infos.setBorder(null);
		infos.setText("<html><head><style>"+UIUtils.getDefaultHTMLBodyStyleForSemiTransparentJEditorPanes()+
			"</style></head>"
			+ "<body>Schnittstelle zum Werksattplaner Birne (<a href=\"https://www.birne.net\">https://www.birne.net</a>)<br>"
			+ "Die einzige Konfiguration die Erfolgen muss ist die Aktivierung f\u00fcr die jeweiligen Firmen in dieser Maske.<br>"
			+ "Die URL die anschlie\u00dfend in Birne hinterlegt werden muss lautet dabei schematisch:<br>"
			+ "http://[servername]:37269/services/ag/WPlaner<br>"
			+ "<br>"
			+ "Birne fragt anschlie\u00dfend \u00fcber diese URL die aktivierten Firen ab und arbeitet mehrmandantenf\u00e4hig."
			+ "</body></html>");
		UIUtils.installStandardHyperlinkListener(infos);
		UIUtils.installStandardRightClickMenu(infos);
		
		
		// Welche Firmen sind verfügbar?
		try {
			// Labels the nine fixed company slots from the DMS company map keyed 1 to 9. Key 2
			// named "X" gives "Firma 2 [X]", and a missing key gives "N/A", which revalidateFields
			// later reads to keep that checkbox disabled.
			Map<Integer, CompanyDto> companyHash = client.getDMSEnvironment().getCompanyHash();
			if(companyHash.containsKey(1)) {
				company1.setText("Firma 1 ["+companyHash.get(1).getName()+"]");
			} else {
				company1.setText("N/A");
			}
			if(companyHash.containsKey(2)) {
				company2.setText("Firma 2 ["+companyHash.get(2).getName()+"]");
			} else {
				company2.setText("N/A");
			}
			if(companyHash.containsKey(3)) {
				company3.setText("Firma 3 ["+companyHash.get(3).getName()+"]");
			} else {
				company3.setText("N/A");
			}
			if(companyHash.containsKey(4)) {
				company4.setText("Firma 4 ["+companyHash.get(4).getName()+"]");
			} else {
				company4.setText("N/A");
			}
			if(companyHash.containsKey(5)) {
				company5.setText("Firma 5 ["+companyHash.get(5).getName()+"]");
			} else {
				company5.setText("N/A");
			}
			if(companyHash.containsKey(6)) {
				company6.setText("Firma 6 ["+companyHash.get(6).getName()+"]");
			} else {
				company6.setText("N/A");
			}
			if(companyHash.containsKey(7)) {
				company7.setText("Firma 7 ["+companyHash.get(7).getName()+"]");
			} else {
				company7.setText("N/A");
			}
			if(companyHash.containsKey(8)) {
				company8.setText("Firma 8 ["+companyHash.get(8).getName()+"]");
			} else {
				company8.setText("N/A");
			}
			if(companyHash.containsKey(9)) {
				company9.setText("Firma 9 ["+companyHash.get(9).getName()+"]");
			} else {
				company9.setText("N/A");
			}
		} catch (DMSException e) {
			// ignore
		}
		// Applies the enable rules once to the initial selection, before any data is loaded.
		revalidateFields();

		// Dialog erstellen
		dialog = new StandardDialog(owner);
		// Document modality blocks input to the owner's window hierarchy while the dialog is open.
		dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);

		// Actions
		ButtonPanel buttonPanel = new ButtonPanel();

		// One listener serves both buttons and tells them apart by action command, so these
		// strings must match the texts set on button1 and button2.
		ActionListener l = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("\u00dcbernehmen".equals(e.getActionCommand())) {
					try {
						Configuration newConfig = getConfigFromUI();
						GenericRequest request = new GenericRequest("core");
						request.setMethod("setConfiguration");

						StringWriter writer = new StringWriter();
						// Properties.store writes the configuration as text, the same format
						// doReloadData parses with Properties.load.
						newConfig.getBaseConfig().getProperties().store(writer, null);

						JSONObject params = new JSONObject();
						params.put("version", 1);
						params.put("config", writer.toString());
						params.put("serviceId", "M101");
						request.setParams(params);

						GenericResponse genericResponse = client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
						JSONObject response = genericResponse.getResponse();
						// Nothing is applied locally at this point: config is only replaced in
						// handleServerReturn, after the server reports no errors.
						handleServerReturn(newConfig, response.getJSONArray("resultEntries"));
					} catch (RuntimeException | ServiceException | GenericException | IOException e1) {
						// Any failure while building or sending the request is shown as an error
						// dialog, and the current config stays as it was.
						ExceptionHandler.showUnexpectedErrordialog(dialog, e1);
					}
				} else if ("Schlie\u00dfen".equals(e.getActionCommand())) {
					dialog.dispose();
				}
			}
		};

		buttonPanel.getButton1().setVisible(true);
		buttonPanel.getButton1().setText("\u00dcbernehmen");
		buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok-apply.png"));
		buttonPanel.getButton1().addActionListener(l);

		buttonPanel.getButton2().setVisible(true);
		buttonPanel.getButton2().setText("Schlie\u00dfen");
		buttonPanel.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
		buttonPanel.getButton2().addActionListener(l);

		dialog.setTitle("Interfaceeinstellungn Birne");
		dialog.setHeaderTitle("Interfaceeinstellungn Birne");
		// Escape closes the dialog, like the close button.
		UIUtils.installEscapeCloseOperation(dialog);
		dialog.setMainComponent(this);
		dialog.setButtonPanel(buttonPanel);
		
		// Status-Icons per Reflection einsammeln
		try {
			// Picks every JLabel field of the panel whose name starts with "statusIcon". Each
			// label is keyed by its component name, which has to equal the server's result key for
			// the icon to be found. Any exception ends the collection and is ignored, leaving the
			// map with whatever was added so far.
			for (Field field : M101Panel.class.getDeclaredFields()) {
				if (field.getType().equals(JLabel.class) && field.getName().startsWith("statusIcon")) {
					JLabel label = (JLabel) field.get(this);
					statusIconMap.put(label.getName(), label);
				}
			}
		} catch (Exception e) {
			// ignore
		}
	}

	


	/**
	 * Only selects controls and never clears them. An unknown logger.level leaves logLevel as it
	 * is, and a company is ticked only if it is both enabled in the config and exists in the DMS.
	 */
	private void initCurrentSettings(Configuration config) {
		if (config.getBoolean("enabled")) {
			enabled.setSelectedIndex(1);
		} else {
			enabled.setSelectedIndex(0);
		}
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
			// Nur auswählen, wenn die Firma verfügbar ist
			if(config.getBoolean("birne.1.enabled") && client.getDMSEnvironment().isCompanyExistent(1)) {
				company1.setSelected(true);
			}
			if(config.getBoolean("birne.2.enabled") && client.getDMSEnvironment().isCompanyExistent(2)) {
				company2.setSelected(true);
			}
			if(config.getBoolean("birne.3.enabled") && client.getDMSEnvironment().isCompanyExistent(3)) {
				company3.setSelected(true);
			}
			if(config.getBoolean("birne.4.enabled") && client.getDMSEnvironment().isCompanyExistent(4)) {
				company4.setSelected(true);
			}
			if(config.getBoolean("birne.5.enabled") && client.getDMSEnvironment().isCompanyExistent(5)) {
				company5.setSelected(true);
			}
			if(config.getBoolean("birne.6.enabled") && client.getDMSEnvironment().isCompanyExistent(6)) {
				company6.setSelected(true);
			}
			if(config.getBoolean("birne.7.enabled") && client.getDMSEnvironment().isCompanyExistent(7)) {
				company7.setSelected(true);
			}
			if(config.getBoolean("birne.8.enabled") && client.getDMSEnvironment().isCompanyExistent(8)) {
				company8.setSelected(true);
			}
			if(config.getBoolean("birne.9.enabled") && client.getDMSEnvironment().isCompanyExistent(9)) {
				company9.setSelected(true);
			}
		} catch (DMSException e) {
			// ignore
		}
	}

	private void handleServerReturn(final Configuration newConfig, final JSONArray resultEntries) {
		// Re-posts itself to the event dispatch thread, because it updates labels and opens
		// dialogs.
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

		// Each entry carries a key, an int result and an optional message. Result 1 marks that a
		// restart is needed, -1 marks an error, and any other value counts as success.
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
				rebootRequired = true;
			}

			if (result == -1) {
				errorOccured = true;

				// An error whose key has no status label shows the key and message in a dialog and
				// ends the method. The remaining entries are not processed and config keeps its
				// old value.
				if (statusLabel == null) {
					UIUtils.showMessageDialog(this, "Fehler bei der \u00dcbernahme der Konfiguration.\nSchl\u00fcssel: " + key + "\nMeldung: " + message, "Fehler bei der \u00dcbernahme", 1);
					return;
				}

				statusLabel.setVisible(true);
				statusLabel.setToolTipText(message);
			} else {
				// Success hides a status icon that an earlier failed save may have shown.
				if (statusLabel != null) {
					statusLabel.setVisible(false);
				}
			}
		}

		// A single failed key rejects the whole save: config is not replaced, and the visible
		// status icons with their tooltips show which fields failed.
		if (errorOccured) {
			UIUtils.showMessageDialog(this, "Fehler bei der \u00dcbernahme der Konfiguration. Bitte \u00fcberpr\u00fcfen Sie die Einstellungen", "Fehler bei der \u00dcbernahme", 1);
		} else {
			// Config ist angenommen
			config = newConfig;

			if (rebootRequired) {
				int answer = UIUtils.showConfirmDialog(this, "Die Konfiguration wurde erfolgreich \u00fcbernommen.\n" + "\n" + "Um die Einstellungen zu aktivieren ist ein Neustart erforderlich.\n"
						+ "Ein Neustart des DMSServers w\u00e4hrend der normalen Arbeitszeit ist in der Regel unkritisch und dauert normalerweise nur wenige Sekunden. Manche Dienste stehen in der Zwischenzeit jedoch nicht zur Verf\u00fcgung.\n"
						+ "Soll der Neustart jetzt durchgef\u00fchrt werden?", "Neustart erforderlich", "Neustart zur Aktivierung erforderlich", 3,
						4);
				// Only an answer of 1 sends the rebootServer request. Errors from that request are
				// only logged, and the new configuration stays accepted either way.
				if (answer == 1) {
					// Neustart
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
				UIUtils.showMessageDialog(this, "Die Konfiguration wurde erfolgreich \u00fcbernommen und ist ab sofort aktiv", "Erfolg", 2);
			}
		}
	}

	/**
	 * While enabled is at index 1, logLevel and debugging are enabled, and each company checkbox
	 * only if its label is not "N/A". Otherwise every dependent control is disabled.
	 */
	private void revalidateFields() {
		if (enabled.getSelectedIndex() == 1) {
			logLevel.setEnabled(true);
			debugging.setEnabled(true);
			
			// Nur aktivieren, wenn die Firma verfügbar ist
			company1.setEnabled(!"N/A".equals(company1.getText()));
			company2.setEnabled(!"N/A".equals(company2.getText()));
			company3.setEnabled(!"N/A".equals(company3.getText()));
			company4.setEnabled(!"N/A".equals(company4.getText()));
			company5.setEnabled(!"N/A".equals(company5.getText()));
			company6.setEnabled(!"N/A".equals(company6.getText()));
			company7.setEnabled(!"N/A".equals(company7.getText()));
			company8.setEnabled(!"N/A".equals(company8.getText()));
			company9.setEnabled(!"N/A".equals(company9.getText()));
		} else {
			logLevel.setEnabled(false);
			debugging.setEnabled(false);
			company1.setEnabled(false);
			company2.setEnabled(false);
			company3.setEnabled(false);
			company4.setEnabled(false);
			company5.setEnabled(false);
			company6.setEnabled(false);
			company7.setEnabled(false);
			company8.setEnabled(false);
			company9.setEnabled(false);
		}
	}

	/**
	 * Starts from the last loaded or accepted configuration instead of an empty one, then
	 * overwrites only the keys this pane edits.
	 */
	private Configuration getConfigFromUI() {
		Configuration config = new Configuration(this.config);
		
		config.setBoolean("enabled", (enabled.getSelectedIndex() == 1));
		// With no log level selected, no case matches, so logger.level keeps the value from the
		// base configuration.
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
		config.setBoolean("debugging", (debugging.getSelectedIndex() == 1));

		// Writes all nine company flags, including false for unticked or unavailable slots.
		config.setBoolean("birne.1.enabled", company1.isSelected());
		config.setBoolean("birne.2.enabled", company2.isSelected());
		config.setBoolean("birne.3.enabled", company3.isSelected());
		config.setBoolean("birne.4.enabled", company4.isSelected());
		config.setBoolean("birne.5.enabled", company5.isSelected());
		config.setBoolean("birne.6.enabled", company6.isSelected());
		config.setBoolean("birne.7.enabled", company7.isSelected());
		config.setBoolean("birne.8.enabled", company8.isSelected());
		config.setBoolean("birne.9.enabled", company9.isSelected());
		
		return config;
	}
}
