/*
 * Builds a settings dialog with one tab per company from the client environment, keeping each
 * tab's company panel in companySettings under its company code. startSettings creates the tabs
 * and buttons, then doReloadData loads the stored Configuration into config and initSettings
 * copies each company's enabled flag, login and password into its panel on the event thread. The
 * Übernehmen button calls the inherited uploadConfiguration. getConfigFromUI turns the panels back
 * into a Configuration based on config. handleServerReturn reads per-key results, replaces config
 * only when no key was rejected, and may request a server reboot. Each tab also offers a manual
 * export, which doDateExport runs on a worker thread.
 */
package de.bravania.client.server.settings;

import com.github.lgooddatepicker.components.DatePicker;
import com.github.lgooddatepicker.components.DatePickerSettings;
import com.github.lgooddatepicker.components.TimePicker;
import com.github.lgooddatepicker.components.TimePickerSettings;

import de.pridanex.api.comm.endpoint.ServiceException;
import de.renvofen.commons.DateUtils;
import de.bravania.client.Client;
import de.bravania.client.dms.DMSException;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.settings.ui.M044CompanyPanel;
import de.bravania.client.server.settings.ui.M044ManualExportPanel;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.ExceptionHandler;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.service.manufacturer.toyota.ConfigurationParameter;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The implemented interface type is what doReloadData hands to loadConfiguration.
 */
public class M044Settings extends AbstractDynamicServiceSettings implements ConfigurationParameter {
	
	/**
	 * Company code to tab panel, filled once per company in startSettings and read by
	 * getConfigFromUI and initSettings, so both work on the same companies as the tabs.
	 */
	private Map<Integer, M044CompanyPanel> companySettings = new HashMap<Integer, M044CompanyPanel>();
	/**
	 * The main dialog, created in startSettings before doReloadData runs; it is the parent of the
	 * manual export dialog and of every message box shown here.
	 */
	private StandardDialog dialog;
	/**
	 * Configuration last accepted by the server: set on load and replaced only after an upload
	 * with no rejected key, and used by getConfigFromUI as the base for the new one.
	 */
	private Configuration config;
	/**
	 * Status label per configuration key, used by handleServerReturn to flag rejected keys; a
	 * rejected key with no label here takes the message dialog path instead.
	 */
	private Map<String, JLabel> statusIconMap = new HashMap<String, JLabel>();

	public M044Settings(Client client, LoginSession loginSession) {
		super(client, loginSession, "M044");
	}

	@Override
	public void startSettings(StandardDialog owner) throws SettingsException {

		// Tabs are built before the dialog exists, so a DMSException while listing companies
		// aborts with SettingsException and no dialog is shown.
		JTabbedPane tabbedPane = new JTabbedPane();

		try {
			for (CompanyDto company:client.getDMSEnvironment().getCompanies()) {
				M044CompanyPanel panel = new M044CompanyPanel();
				// Tab title uses the company code, e.g. code 3 gives "Firma 3", and the tooltip of
				// that newly added last tab shows the company name.
				tabbedPane.addTab("Firma " + company.getCompanyCode(), panel);
				tabbedPane.setToolTipTextAt(tabbedPane.getTabCount()-1, company.getName());
				companySettings.put(company.getCompanyCode(), panel);
				
				// The listener captures this loop's company, so each tab's export button exports
				// only its own company code.
				panel.getEfaManualExport().addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						doDateExport(company.getCompanyCode());
					}
				});
			}
		} catch (DMSException e) {
			throw new SettingsException(e);
		}
		
		dialog = new StandardDialog(owner);
		dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		
		ButtonPanel buttonPanel = new ButtonPanel();
		// One listener serves both buttons and tells them apart by action command, relying on it
		// matching the button texts set below; changing a text without this check disconnects that
		// button.
		ActionListener l = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("Übernehmen".equals(e.getActionCommand())) {
					try {
						uploadConfiguration();
					} catch (ServiceException | IOException | GenericException e1) {
						// An upload failure only shows an error, and the dialog stays open with
						// its entries.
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
		
		dialog.setTitle("Toyota Schnittstellen");
		dialog.setHeaderTitle("Einstellungen zu den Toyota-Schnittstellen");
		UIUtils.installEscapeCloseOperation(dialog);
		dialog.setMainComponent(tabbedPane);
		dialog.setButtonPanel(buttonPanel);
		
		// Data are loaded after all panels exist and before pack, so initSettings finds a panel
		// per company; on failure an error dialog appears and the fields keep their defaults.
		doReloadData();
		
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		// With the document modality set above, this call blocks until the dialog is disposed.
		dialog.setVisible(true);
	}

	@Override
	protected Configuration getConfigFromUI() {
		// Builds a new Configuration from the loaded one and then overwrites just the three keys
		// per company, leaving other loaded settings as they were.
		Configuration config = new Configuration(this.config);
		
		for (Integer company:companySettings.keySet()) {
			M044CompanyPanel companyPanel = companySettings.get(company);
			// Choice index 1 means enabled, matching initSettings, which selects 1 for true and 0
			// for false.
			config.setBoolean(company, "company[{company}].efa.enabled", companyPanel.getEfaEnabled().getSelectedIndex() == 1);
			config.setString(company, "company[{company}].efa.login", companyPanel.getEfaUsername().getText());
			config.setString(company, "company[{company}].efa.password", companyPanel.getEfaPassword().getText());
		}
		
		return config;
	}
	
	@Override
	protected void handleServerReturn(Configuration newConfig, JSONArray resultEntries) {
		// Results may arrive off the event thread; the call is then re-posted to it and this run
		// returns, so every Swing update below happens on the event thread.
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
		
		// Each entry has key, result and optional message; result 1 marks a needed reboot, -1 a
		// rejection, and any other value sets neither flag.
		for (int i = 0; i < resultEntries.length(); i++) {
			JSONObject resultEntry = resultEntries.getJSONObject(i);
			String key = resultEntry.getString("key");
			String message = null;
			
			JLabel statusLabel = statusIconMap.get(key);
			
			if (resultEntry.has("message")) {
				message = resultEntry.getString("message");
			}
			
			int result = resultEntry.getInt("result");
			
			// 1: reboot needed to activate the setting
			if (result == 1) {
				rebootRequired = true;
			}
			
			// -1: setting was rejected by the server
			if (result == -1) {
				errorOccured = true;

				// A rejected key without a status label ends the method here after showing key and
				// message, so config is not replaced and later entries are not examined.
				if (statusLabel == null) {
					UIUtils.showMessageDialog(dialog, "Fehler bei der Übernahme der Konfiguration.\n" + 
							"Schlüssel: " + key + "\nMeldung: " + message, "Fehler bei der Übernahme", 1);
					return;					
				}
				
				statusLabel.setVisible(true);
				statusLabel.setToolTipText(message);
			} else if (statusLabel != null) {
				statusLabel.setVisible(false);
			}
		}
		
		// Any rejection keeps the old config, so the next getConfigFromUI still builds on the last
		// accepted state.
		if (errorOccured) {
			UIUtils.showMessageDialog(dialog, "Fehler bei der Übernahme der Konfiguration. Bitte überprüfen Sie die Einstellungen", 
					"Fehler bei der Übernahme", 1);
		} else {
			config = newConfig;
			
			if (rebootRequired) {
				int answer = UIUtils.showConfirmDialog(dialog, "Die Konfiguration wurde erfolgreich übernommen.\n\n" +
						"Um die Einstellungen zu aktivieren ist ein Neustart erforderlich.\n" +
						"Ein Neustart des DMSServers während der normalen Arbeitszeit ist in der Regel unkritisch und dauert normalerweise nur wenige " +
						"Sekunden. Manche Dienste stehen in der Zwischenzeit jedoch nicht zur Verfügung.\n" + 
						"Soll der Neustart jetzt durchgeführt werden?", "Neustart erforderlich", "Neustart zur Aktivierung erforderlich", 
						3, 4);
				
				// Only an answer of 1 sends the reboot request; its failure is just logged, since
				// the settings were already accepted.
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
				UIUtils.showMessageDialog(dialog, "Die Konfiguration wurde erfolgreich übernommen und ist ab sofort aktiv", "Erfolg", 2);
			}
		}
	}
	
	/**
	 * Opens a child dialog of the main dialog to export one company's data from a chosen date and
	 * time.
	 */
	private void doDateExport(int company) {
		final StandardDialog dialog = new StandardDialog(this.dialog);
		final M044ManualExportPanel panel = new M044ManualExportPanel();
		
		dialog.setTitle("Manueller Export");
		dialog.setHeaderTitle("Geben Sie das Datum des Exports an und starten Sie den Vorgang");
		
		TimePicker timePicker = panel.getDateTime().getTimePicker();
		DatePicker datePicker = panel.getDateTime().getDatePicker();
		DatePickerSettings datePickerSettings = datePicker.getSettings();
		datePickerSettings.setAllowEmptyDates(false);
		// No lower bound and today as the upper bound, so future dates cannot be picked; with
		// empty dates and keyboard editing disallowed, the picker starts at today and keeps a
		// date.
		datePickerSettings.setDateRangeLimits(null, LocalDate.now());
		datePickerSettings.setAllowKeyboardEditing(false);
		datePicker.setDate(LocalDate.now());
		
		TimePickerSettings timePickerSettings = timePicker.getSettings();
		timePickerSettings.setAllowEmptyTimes(false);
		timePickerSettings.setFormatForDisplayTime("HH:mm:ss");
		timePickerSettings.setSizeTextFieldMinimumWidth(50);
		// Default time is 12:00:00, displayed in the HH:mm:ss pattern.
		timePicker.setTime(LocalTime.NOON);

		UIUtils.installEscapeCloseOperation(dialog);
		UIUtils.installDisposeListener(dialog, panel.getCancelButton());
		
		panel.getExecuteButton().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// getDateTimeStrict can yield null, which the else branch answers with a message
				// instead of starting the export.
				final LocalDateTime selectedDatetime = panel.getDateTime().getDateTimeStrict();
				
				if (selectedDatetime != null) {
					// Every control, cancel included, is disabled before the request starts, so
					// the user cannot close or resubmit while the worker runs.
					panel.getProgressBar().setIndeterminate(true);
					panel.getProgressBar().setString("Abstellung wird durchgeführt...");
					panel.getCancelButton().setEnabled(false);
					panel.getExecuteButton().setEnabled(false);
					panel.getApproveCheckBox().setEnabled(false);
					panel.getDateTime().setEnabled(false);
				
					(new Thread() {
						public void run() {
							try {
								// The datetime goes out as text formatted with
								// DateUtils.dateTimeFormatter_yyyyMMddHHmmss, together with the
								// company code captured from the tab.
								GenericRequest request = new GenericRequest("Toyota::EFA", "doExportFromDate")
										.put("company", company)
										.put("datetime", DateUtils.dateTimeFormatter_yyyyMMddHHmmss.format(selectedDatetime));
								
								client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
							} catch (GenericException e) {
								ExceptionHandler.showUnexpectedErrordialog(dialog, e, e.getErrorCode().getErrorCode(), 
										"Fehler bei der Durchführung des Exports\n\nDie Fehlermeldung lautete: " + e.getLocalizedMessage());
							} catch (ServiceException | RuntimeException e) {
								ExceptionHandler.showUnexpectedErrordialog(dialog, e, null,
										"Unvorhergesehener Fehler bei der Durchführung des Exports");
							}
							
							// Whether the export succeeded or failed, the dialog is disposed
							// afterwards, posted to the event thread.
							StandardDialog dialog1 = dialog;
							SwingUtilities.invokeLater(() -> dialog1.dispose());
						};
					}).start();
				} else {
					UIUtils.showMessageDialog(dialog, "Bitte ein gültiges Datum angeben", "Kein Datum ausgewählt", 1);
				}
			}
		});
		
		dialog.setMainComponent(panel);
		dialog.pack();
		dialog.setLocationRelativeTo(this.dialog);
		dialog.setVisible(true);
	}
	
	private void doReloadData() {
		try {
			// Passes the ConfigurationParameter type, which this class implements, to the
			// inherited loader.
			config = loadConfiguration(ConfigurationParameter.class);
			initSettings(config);
		} catch (ServiceException | GenericException | IOException e) {
			ExceptionHandler.showUnexpectedErrordialog(dialog, e);
		} 
	}
	
	private void initSettings(Configuration config) {
		// Like handleServerReturn, re-posts itself to the event thread before touching any panel.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					initSettings(config);
				}
			});
			return;
		}		
		
		try {
			for (CompanyDto company:client.getDMSEnvironment().getCompanies()) {
				int firma = company.getCompanyCode();
				// The company list is read again and each panel is looked up by the code it was
				// registered under in startSettings.
				M044CompanyPanel companyPanel = companySettings.get(firma);
		
				// A missing enabled key reads as false, so the choice then shows index 0.
				if (config.getBoolean(firma, "company[{company}].efa.enabled", false)) {
					companyPanel.getEfaEnabled().setSelectedIndex(1);
				} else {
					companyPanel.getEfaEnabled().setSelectedIndex(0);
				}
				companyPanel.getEfaUsername().setText(config.getString(firma, "company[{company}].efa.login"));
				companyPanel.getEfaPassword().setText(config.getString(firma, "company[{company}].efa.password"));
			}
		} catch (DMSException e) {
			// A DMSException here is only printed, and panels not yet reached keep the values they
			// already had.
			e.printStackTrace();
		}
	}

}
