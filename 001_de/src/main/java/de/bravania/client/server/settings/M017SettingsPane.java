/*
 * Builds a tabbed settings dialog for service M017 and keeps it in step with the server
 * configuration. Construction lays out one tab per company with its initial-export buttons, then
 * fetches the properties via the core getConfiguration request and fills the widgets on the event
 * dispatch thread. Pressing Übernehmen reads the widgets back into a new Configuration, sends it
 * with setConfiguration, and hands the per-key result list to handleServerReturn. That method
 * marks failed keys with the status labels, replaces the held config only when no entry failed,
 * and may offer a server restart. The fields config, companySettings and statusIconMap are shared
 * by these steps, so initUI must run before any data is loaded.
 */
package de.bravania.client.server.settings;

import de.pridanex.api.comm.endpoint.ServiceException;
import de.renvofen.commons.crypt.CrypterException;
import de.bravania.client.Client;
import de.bravania.client.dms.DMSException;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.settings.ui.M017CompanyPanel;
import de.bravania.client.server.settings.ui.M017InitialMessagePanel;
import de.bravania.client.server.settings.ui.M017Panel;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.ExceptionHandler;
import de.bravania.shared.Brand;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.service.manufacturer.jlr.ConfigurationParameter;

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
 * Zeigt die Einstellungen für die Schnittstelle zu Jaguar Land Rover an.
 *
 */
public class M017SettingsPane extends M017Panel {
	/** SVUID */
	private static final long serialVersionUID = 1450898093594001125L;

	/**
	 * Öffnen der Einstellungseingaben für die Schnittstelle
	 *
	 * @param client   Gesamtclient
	 * @param session  Aktive Session für den Remotezugriff
	 * @param owner    Das übergeordnete Fenster
	 *
	 * @throws ServiceException      Bei Fehlern in der Kommunikation mit Servern
	 * @throws GenericException      Bei Fehlern in der Verarbeitung der Anfrage auf dem Server
	 * @throws IOException           Bei Fehlern während einer Daten E/A-Operation
	 */
	public static void editSettings(final Client client, final LoginSession session, final Frame owner) throws ServiceException, GenericException, IOException {
		// Constructing the pane already loads the server data, so doShow only sizes and opens the
		// dialog; any load error leaves editSettings before a dialog appears.
		M017SettingsPane pane = new M017SettingsPane(client, session, owner);
		pane.doShow();
	}

	/** Interner Konstruktor */
	private M017SettingsPane(final Client client, final LoginSession loginSession, final Frame owner) throws ServiceException, GenericException, IOException {
		// The fields are set before initUI because initUI reads client and owner to build the tabs
		// and the dialog.
		this.client = client;
		this.loginSession = loginSession;
		this.owner = owner;

		// initUI must come first: doReloadData fills the company panels that initUI puts into
		// companySettings.
		initUI();
		doReloadData();
	}

	/** Zeigt den Dialog an, daten müssen schon geladen worden sein */
	private void doShow() {
		// setVisible blocks here because the dialog is DOCUMENT_MODAL, so editSettings returns
		// only once the dialog is closed.
		dialog.setSize(650, 850);
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	/** Lädt die Konfiguration vom Server neu */
	private void doReloadData() throws ServiceException, GenericException, IOException {
		// Asks the core service for the stored configuration of M017; the response carries it as a
		// properties text under the key config.
		GenericRequest request = new GenericRequest("core");
		request.setMethod("getConfiguration");
		request.put("serviceId", "M017");

		GenericResponse genericResponse = client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
		JSONObject response = genericResponse.getResponse();

		Properties prop = new Properties();
		// A response without a config string makes getString throw, and the exception leaves the
		// constructor.
		StringReader in = new StringReader( response.getString( "config"));
		prop.load(in);

		// ConfigurationParameter.class is handed in alongside the raw properties and is also the
		// source of the PSK key used for passwords.
		Configuration config = new Configuration(prop, ConfigurationParameter.class);
		this.initSettings(config);
		// When initSettings was called off the event thread it has only been queued, so config is
		// set here before the widgets actually show these values.
		this.config = config;
	}

	/** Interner Client für Kommunikation mit dem Server */
	private Client client;

	/** Aktuelle Konfiguration */
	private Configuration config;

	/** Aktuelle Session für den Remotezugriff */
	private LoginSession loginSession;

	/** Dialog, in dem das Panel angezeigt wird */
	private StandardDialog dialog;

	/** Label für Statusmeldungen */
	private Map<String, JLabel> statusIconMap = new HashMap<>();

	/** Elternfenster der UI */
	private Frame owner;

	/** Panels für die einzelnen Firmen */
	private Map<Integer, M017CompanyPanel> companySettings = new HashMap<>();

	/** Initialisiert die UI */
	private void initUI() throws ServiceException {
		// Every change of the enabled combo box re-runs revalidateFields, so the tabs after the
		// first follow the global switch.
		ActionListener selectionListener = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				revalidateFields();
			}
		};

		try {
			// One tab is appended per company, titled with its company code and with the company
			// name as tooltip; the panel is stored under the code so initSettings and
			// getConfigFromUI can find it again.
			for( CompanyDto company: this.client.getDMSEnvironment().getCompanies()) {
				M017CompanyPanel panel = new M017CompanyPanel();
				this.addTab("Firma " + company.getCompanyCode(), panel);
				this.setToolTipTextAt(this.getTabCount()-1, company.getName());
				this.companySettings.put(company.getCompanyCode(), panel);

				// Each button captures its company and brand, so a click exports only that
				// company's data for that brand.
				panel.getRimJaguarInitialExport().addActionListener(new ActionListener() {
					/** @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent) */
					@Override
					public void actionPerformed(final ActionEvent e) {
						doInitExport(company.getCompanyCode(), Brand.JAGUAR);
					}
				});

				panel.getRimLandroverInitialExport().addActionListener(new ActionListener() {
					/** @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent) */
					@Override
					public void actionPerformed(final ActionEvent e) {
						doInitExport(company.getCompanyCode(), Brand.LANDROVER);
					}
				});
			}
		} catch (DMSException e) {
			// A DMSException while listing companies is wrapped so the constructor only declares
			// ServiceException, GenericException and IOException.
			throw new ServiceException (e);
		}

		enabled.addActionListener(selectionListener);
		// Sets the initial tab state before any configuration has been loaded.
		this.revalidateFields();

		dialog = new StandardDialog(owner);
		dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		final ButtonPanel buttonPanel = new ButtonPanel();

		// One listener serves both buttons and tells them apart by their action command, which is
		// the button text; renaming a button text without changing these strings would make it do
		// nothing.
		ActionListener buttonListener = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				if( "Übernehmen".equals(e.getActionCommand())) {
					uploadConfiguration();
				} else if( "Schließen".equals(e.getActionCommand())) {
					dialog.dispose();
				}
			}
		};

		buttonPanel.getButton1().setVisible(true);
		buttonPanel.getButton1().setText("Übernehmen");
		buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok-apply.png"));
		buttonPanel.getButton1().addActionListener(buttonListener);

		buttonPanel.getButton2().setVisible(true);
		buttonPanel.getButton2().setText("Schließen");
		buttonPanel.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
		buttonPanel.getButton2().addActionListener(buttonListener);

		dialog.setTitle("JLR Schnittstellen");
		dialog.setHeaderTitle("Einstellungen zu den JLR-Schnittstellen pro Firma");

		// Escape closes the dialog as well, without saving, like Schließen.
		UIUtils.installEscapeCloseOperation(dialog);
		dialog.setMainComponent(this);
		dialog.setButtonPanel(buttonPanel);

		try {
			// Collects the statusIcon labels declared in M017Panel by reflection and keys them by
			// their component name, which handleServerReturn compares with the keys the server
			// reports; any failure here is swallowed, so the map may be left partial.
			for( Field field: M017Panel.class.getDeclaredFields()) {
				if( field.getType().equals(JLabel.class) && field.getName().startsWith("statusIcon")) {
					JLabel label = (JLabel)field.get(this);
					statusIconMap.put(label.getName(), label);
				}
			}
		} catch (Exception e) {
			// Ignorieren
		}
	}


	/** Führt den Initialexport für die Firma und Brand aus.
	 * @param company Betroffene Firma
	 * @param brand Betroffene Brand
	 */
	private void doInitExport(final int company, final Brand brand) {
		// The confirmation dialog is owned by the settings dialog and placed over it.
		final StandardDialog dialog = new StandardDialog(this.dialog);

		M017InitialMessagePanel panel = new M017InitialMessagePanel();

		dialog.setTitle("Initialmeldung für " + brand.getBrand());
		dialog.setHeaderTitle("Bitte bestätigen Sie die Initialmeldung");
		UIUtils.installEscapeCloseOperation(dialog);
		UIUtils.installDisposeListener(dialog, panel.getCancelButton());

		panel.getExecuteButton().addActionListener(new ActionListener() {
			/** @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent) */
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Sends doInitialExport with the company code and the enum name of the brand; the
				// response is not evaluated.
				try {
					client.getServerEngine().getGenericService().sendMessageWithReturn(
						loginSession,
						new GenericRequest("JLR::RIM", "doInitialExport")
							.put("company", company)
							.put("brand", brand.name())
					);
				} catch (GenericException e1) {
					// Server-side errors show their error code in the dialog, while communication
					// or runtime errors are shown without one.
					ExceptionHandler.showUnexpectedErrordialog(dialog, e1, e1.getErrorCode().getErrorCode(), "Fehler bei der Durchführung des Initialexports für " + brand.getBrand() + "\n\nDie Fehlermeldung lautete: " + e1.getLocalizedMessage());
				} catch (ServiceException
						| RuntimeException e1
					) {
					ExceptionHandler.showUnexpectedErrordialog(dialog, e1, null, "Unvorhergesehener Fehler bei der Durchführung des Initialexports für " + brand.getBrand());
				}

				// The confirmation dialog closes after the request whether it succeeded or failed.
				dialog.dispose();
			}
		});

		dialog.setMainComponent(panel);
		dialog.pack();
		dialog.setLocationRelativeTo(this.dialog);
		dialog.setVisible(true);
	}

	/** Setzt die Konfiguration */
	private void initSettings(final Configuration config){
		// Swing widgets are only touched on the event dispatch thread; from any other thread the
		// same call is queued there and this call returns at once.
		if( !SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run() {
					initSettings(config);
				}
			});

			return;
		}

		// Combo box index 1 means on and 0 means off; logger levels INFO, DEBUG and TRACE map to
		// indices 0, 1 and 2, and any other stored level leaves the combo box as it was.
		if( config.getBoolean( "enabled")) {
			this.enabled.setSelectedIndex(1);
		} else {
			this.enabled.setSelectedIndex(0);
		}

		// EAI Logging
		if( "INFO".equals(config.getString( "logger.level"))){
			this.logLevel.setSelectedIndex(0);
		} else if( "DEBUG".equals(config.getString( "logger.level"))) {
			this.logLevel.setSelectedIndex(1);
		} else if( "TRACE".equals(config.getString("logger.level"))) {
			this.logLevel.setSelectedIndex(2);
		}

		if( config.getBoolean( "debugging")) {
			this.debugging.setSelectedIndex(1);
		} else {
			this.debugging.setSelectedIndex(0);
		}

		// Firmenbezogene Daten setzen.
		try {
			// The company list is fetched again rather than read from companySettings, so each
			// company it returns is expected to have a panel built by initUI.
			for ( CompanyDto company : this.client.getDMSEnvironment().getCompanies() ) {
				int firma = company.getCompanyCode();
				final M017CompanyPanel companyPanel = companySettings.get( firma);

				// Company-specific keys take the company code as first argument; the rim.enabled
				// lookup passes false as the value to use when the key is absent.
				if( config.getBoolean(firma, "company[{company}].rim.enabled", false)) {
					companyPanel.getRimEnabled().setSelectedIndex(1);
				} else {
					companyPanel.getRimEnabled().setSelectedIndex(0);
				}

				// RIM-Einstellungen Jaguar
				companyPanel.getRimJaguarEnabled().setSelected(config.getBoolean(firma, "company[{company}].rim.jaguar.enabled"));

				// Username, password and the initial-export button are only filled or enabled when
				// the brand checkbox is ticked; otherwise they keep their state from the panel.
				if( companyPanel.getRimJaguarEnabled().isSelected()) {
					companyPanel.getRimJaguarUsername().setText( config.getString(firma, "company[{company}].rim.jaguar.username"));
					if( config.isNotEmpty(firma, "company[{company}].rim.jaguar.password")) {
						// The stored password is read as bytes with the PSK key and turned into
						// text with the platform default charset, matching the pw.getBytes() used
						// when saving.
						companyPanel.getRimJaguarPassword().setText( new String(config.getByteArray(firma, "company[{company}].rim.jaguar.password", ConfigurationParameter.PSK)));
					} else {
						companyPanel.getRimJaguarPassword().setText("");
					}
					companyPanel.getRimJaguarInitialExport().setEnabled(true);
				}

				// RIM-Einstellungen Land Rover
				companyPanel.getRimLandroverEnabled().setSelected(config.getBoolean(firma, "company[{company}].rim.landrover.enabled"));

				if( companyPanel.getRimLandroverEnabled().isSelected()) {
					companyPanel.getRimLandroverUsername().setText( config.getString(firma, "company[{company}].rim.landrover.username"));
					if( config.isNotEmpty(firma,  "company[{company}].rim.landrover.password")) {
						companyPanel.getRimLandroverPassword().setText( new String(config.getByteArray(firma, "company[{company}].rim.landrover.password", ConfigurationParameter.PSK)));
					} else {
						companyPanel.getRimLandroverPassword().setText("");
					}
					companyPanel.getRimLandroverInitialExport().setEnabled(true);
				}
			}
		} catch (DMSException e) {
			// A failing company lookup or decryption is only printed, so the remaining widgets may
			// stay unfilled.
			e.printStackTrace();
		} catch (CrypterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wertet die Ergebnismeldung des Servers aus und setzt die Konfiguration lokal
	 *
	 * @param newConfig Zu übernehmende Konfiguration
	 * @param resultEntries Meldung des Servers in JSON-Format
	 */
	private void handleServerReturn( final Configuration newConfig, final JSONArray resultEntries) {
		if( !SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run() {
					handleServerReturn(newConfig, resultEntries);
				}
			});

			return;
		}

		// In each result entry, 1 means the key was accepted but needs a restart and -1 means it
		// was rejected; any other value counts as accepted without restart.
		boolean rebootRequired = false;
		boolean errorOccured = false;

		for( int i=0; i<resultEntries.length(); i++) {
			JSONObject resultEntry = resultEntries.getJSONObject(i);
			String key = resultEntry.getString( "key");
			String message = null;

			// The key is looked up among the status labels; keys without a matching label name get
			// no marker.
			JLabel statusLabel = statusIconMap.get(key);

			if( resultEntry.has("message")) {
				message = resultEntry.getString("message");
			}

			int result = resultEntry.getInt("result");
			if( result == 1) {
				rebootRequired = true;
			}

			if( result == -1) {
				errorOccured = true;

				// A rejected key without a status label shows its message and ends the method at
				// once, so later entries are not processed and the held config is not replaced.
				if( statusLabel == null) {
					UIUtils.showMessageDialog(this, "Fehler bei der Übernahme der Konfiguration.\nSchlüssel: " + key + "\nMeldung: " + message, "Fehler bei der Übernahme", 1);
					return;
				}

				// The status label marks the rejected field and carries the server message as
				// tooltip.
				statusLabel.setVisible(true);
				statusLabel.setToolTipText(message);
			} else {
				// Accepted keys hide a marker left over from an earlier attempt.
				if( statusLabel != null) {
					statusLabel.setVisible(false);
				}
			}
		}

		// A single rejected entry is enough to keep the old config.
		if( errorOccured) {
			UIUtils.showMessageDialog(this, "Fehler bei der Übernahme der Konfiguration. Bitte überprüfen Sie die Einstellungen", "Fehler bei der Übernahme", 1);
		} else {
			// The new configuration becomes the base for the next getConfigFromUI only after the
			// server accepted every entry.
			this.config = newConfig;

			if( rebootRequired) {
				int answer = UIUtils.showConfirmDialog(
					this,
					"Die Konfiguration wurde erfolgreich übernommen.\n\nUm die Einstellungen zu aktivieren ist ein Neustart erforderlich.\nEin Neustart des DMSServers während der normalen Arbeitszeit ist in der Regel unkritisch und dauert normalerweise nur wenige Sekunden. Manche Dienste stehen in der Zwischenzeit jedoch nicht zur Verfügung.\nSoll der Neustart jetzt durchgeführt werden?",
					"Neustart erforderlich",
					"Neustart zur Aktivierung erforderlich",
					3,
					4
				);

				// Only an answer of 1 sends the core rebootServer request; errors from it are
				// printed and not shown to the user.
				if( answer == 1) {
					// Reboot ausführen...

					GenericRequest request = new GenericRequest("core");
					request.setMethod("rebootServer");
					request.put("reason", "Aktivierung neuer Einstellungen");

					try {
						client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
					} catch( Exception e) {
						ExceptionHandler.printException("Beim Neustart des DMSServers kam es zu einem Fehler", e);
					}
				}
			} else {
				// Without any entry of result 1 the settings are reported as active at once.
				UIUtils.showMessageDialog(this, "Die Konfiguration wurde erfolgreich übernommen und ist ab sofort aktiv", "Erfolg", 2);
			}
		}
	}

	/** Revalidiert den Zustand der Felder der UI */
	private void revalidateFields() {
		if( this.enabled.getSelectedIndex() == 1) {
			// Tab 0 is left alone; only the tabs from index 1 onward follow the enabled combo box.
			for( int i=1; i<this.getTabCount(); i++) {
				this.setEnabledAt(i, true);
			}
		} else {
			for( int i=1; i<this.getTabCount(); i++) {
				this.setEnabledAt(i, false);
			}
		}
	}

	/** Setzt die Konfiguration auf den Server und verarbeitet die Antwort. */
	private void uploadConfiguration() {
		try {
			// Reading the widgets can throw a CrypterException while a password is encrypted,
			// which is caught below like the communication errors.
			final Configuration newConfig = this.getConfigFromUI();
			final GenericRequest request = new GenericRequest("core");
			request.setMethod("setConfiguration");

			// The configuration travels as a properties text, the same form doReloadData reads
			// back from getConfiguration.
			StringWriter sw = new StringWriter();
			newConfig.getBaseConfig().getProperties().store(sw, null);

			JSONObject params = new JSONObject();
			params.put("version", 1);
			params.put("config", sw.toString());
			params.put("serviceId", "M017");
			request.setParams(params);

			// The request is sent on the calling thread, which is the event thread for button
			// clicks, so the UI waits for the server's answer.
			final GenericResponse genericResponse = this.client.getServerEngine().getGenericService().sendMessageWithReturn(this.loginSession, request);
			final JSONObject response = genericResponse.getResponse();

			// The server answers with resultEntries, an array of objects with key, result and an
			// optional message.
			this.handleServerReturn(newConfig, response.getJSONArray("resultEntries"));
		} catch( RuntimeException | ServiceException | GenericException | IOException | CrypterException e) {
			ExceptionHandler.showUnexpectedErrordialog( dialog, e);
		}
	}

	/** Liest die Konfiguration aus der UI aus und gibt diese zurück
	 *
	 * @throws CrypterException Bei Fehlern beim Verschlüsseln der Passwörter
	 */
	private Configuration getConfigFromUI() throws CrypterException {
		// Built from the current config, so every key not set below keeps its loaded value.
		Configuration config = new Configuration( this.config);

		// EAI Basics erstellen
		config.setBoolean( "enabled", (enabled.getSelectedIndex() == 1));

		// EAI Logging
		switch( logLevel.getSelectedIndex()) {
			// Indices 0, 1 and 2 mirror the mapping in initSettings; any other index leaves
			// logger.level as loaded.
			case 0:
				config.setString( "logger.level", "INFO");
				break;
			case 1:
				config.setString( "logger.level", "DEBUG");
				break;
			case 2:
				config.setString( "logger.level", "TRACE");
				break;
		}

		config.setBoolean( "debugging", (debugging.getSelectedIndex() == 1));

		// Firmenbezogene Einstellungen vornehmen
		for( final Integer company: this.companySettings.keySet()) {
			// Iterates companySettings, so only companies that got a tab in initUI are written.
			final M017CompanyPanel companyPanel = companySettings.get(company);
			config.setBoolean(company, "company[{company}].rim.enabled", companyPanel.getRimEnabled().getSelectedIndex() == 1);

			// RIM-Einstellungen Jaguar
			config.setBoolean(company, "company[{company}].rim.jaguar.enabled", companyPanel.getRimJaguarEnabled().isSelected());
			// Username and password are written only for a ticked brand; an unticked brand keeps
			// its stored credentials and only its enabled flag changes.
			if( companyPanel.getRimJaguarEnabled().isSelected()){
				config.setString(company, "company[{company}].rim.jaguar.username", companyPanel.getRimJaguarUsername().getText());
				String pw = companyPanel.getRimJaguarPassword().getText();

				// An empty password field leaves the stored password key untouched instead of
				// saving an empty value.
				if (pw.length() > 0){
					// The password text is turned into bytes with the platform default charset and
					// stored with the PSK key.
					config.setByteArray(company, "company[{company}].rim.jaguar.password", pw.getBytes(), ConfigurationParameter.PSK);
				}
			}

			// RIM-Einstellungen Land Rover
			config.setBoolean(company, "company[{company}].rim.landrover.enabled", companyPanel.getRimLandroverEnabled().isSelected());
			if( companyPanel.getRimLandroverEnabled().isSelected()) {
				config.setString(company, "company[{company}].rim.landrover.username", companyPanel.getRimLandroverUsername().getText());
				String pw = companyPanel.getRimLandroverPassword().getText();
				if (pw.length() > 0) {
					config.setByteArray(company, "company[{company}].rim.landrover.password", pw.getBytes(), ConfigurationParameter.PSK);
				}
			}
		}

		// The result is not sent here; uploadConfiguration sends it and handleServerReturn decides
		// whether it replaces config.
		return config;
	}
}
