/*
 * Builds and shows a modal settings dialog for one server-side service configuration, with global
 * fields and one tab per company from the DMS environment, and converts between those widgets and
 * a key-based Configuration. startSettings creates the panel, the company tabs, the
 * default-company combo box and the two buttons, then calls doReloadData, which loads the
 * configuration, fills the widgets through initSettings and asks the server for the certificate
 * state. getConfigFromUI and handleServerReturn override base-class hooks: the first turns the
 * widgets into a Configuration, the second evaluates the server's per-key results. startSettings
 * must run first, because every other method uses the panels it creates.
 */
package de.bravania.client.server.settings;

import de.pridanex.api.comm.endpoint.ServiceException;
import de.renvofen.commons.DateUtils;
import de.renvofen.commons.FormatException;
import de.renvofen.commons.JSONUtils;
import de.bravania.client.Client;
import de.bravania.client.dms.DMSException;
import de.bravania.client.dms.ui.ComboboxFirma;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.settings.ui.M012CompanyPanel;
import de.bravania.client.server.settings.ui.M012Panel;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.ExceptionHandler;
import de.bravania.share.Utils;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.service.manufacturer.ford.ConfigurationParameter;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

public class M012Settings extends AbstractDynamicServiceSettings implements ConfigurationParameter
{

	/*
	 * Variablen
	 */
	private Map<Integer, M012CompanyPanel> companySettings = new HashMap<>();
	private StandardDialog dialog;
	/**
	 * Last configuration loaded from the server, or accepted after an apply with no failing key;
	 * getConfigFromUI uses it as the starting point for the configuration it returns.
	 */
	private Configuration config;
	/**
	 * Keyed by configuration key; handleServerReturn shows the matching label with the server
	 * message on failure and hides it otherwise.
	 */
	private Map<String, JLabel> statusIconMap = new HashMap<>();
	/**
	 * Root panel with the global fields and the company tabs; it is created in startSettings, so
	 * the other methods need startSettings to have run.
	 */
	private M012Panel globalSettings;

	/*
	 * Methoden
	 */
	public M012Settings(Client client, LoginSession loginSession)
	{
		super(client, loginSession, "M012");
	}

	@Override
	public void startSettings(StandardDialog owner) throws SettingsException
	{
		this.globalSettings = new M012Panel();

		/* Create Actions */
		globalSettings
		        .getFsaCertificateUploadButton()
		        .addActionListener(
		                (e) -> {
			                // Upload handler: the user picks a zip file, files over 10000 bytes
			                // are refused, and the content is sent Base64-encoded to
			                // "uploadCertificate" before the data is reloaded.
			                JFileChooser chooser = new JFileChooser();
			                chooser.setDialogTitle("Zertifikatsdateien wählen");
			                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			                chooser.setFileFilter(new FileFilter()
			                {

				                @Override
				                public String getDescription()
				                {
					                return "Gepackte Zertifikatsdateien (*.zip)";
				                }

				                @Override
				                public boolean accept(File f)
				                {
					                // Directories must be accepted so the user can move through
					                // folders; for files the name is lowercased first, so
					                // "CERTS.ZIP" passes just like "certs.zip".
					                if (f.isDirectory())
					                {
						                return true;
					                }
					                String name = f.getName()
					                        .toLowerCase();
					                return name.endsWith(".zip");
				                }
			                });
			                // Without this the chooser would offer an "all files" filter that
			                // bypasses the zip-only rule.
			                chooser.setAcceptAllFileFilterUsed(false);
			                int result = chooser.showOpenDialog(globalSettings);

			                if (result == JFileChooser.APPROVE_OPTION)
			                {
				                // A file of exactly 10000 bytes is still accepted; 10001 bytes
				                // triggers the dialog and the handler returns without sending
				                // anything.
				                File keyFile = chooser.getSelectedFile();
				                // Zu grosse Dateien ablehnen
				                if (keyFile.length() > 10000L)
				                {
					                UIUtils.showMessageDialog(globalSettings,
					                        "Die ausgewählte Datei ist zu groß. Falsche Datei gewählt?",
					                        "Datei zu groß",
					                        1);
					                return;
				                }
				                try
				                {
					                // Base64 turns the binary zip content into text so it can be
					                // put into the request as a string value.
					                String encoded = new String(Base64.encodeBase64(Utils.readFileContentAsByteArray(keyFile)));
					                // Datei auf den Server hochladen
					                GenericRequest request = new GenericRequest("Ford::FSA", "uploadCertificate");
					                request.put("certificate", encoded);
					                client.getServerEngine()
					                        .getGenericService()
					                        .sendMessageWithReturn(loginSession, request);
					                // Reached only after the request returned without an
					                // exception, so the certificate labels show the new state; on
					                // failure they keep their old text.
					                doReloadData();
				                }
				                catch (IOException ioException)
				                {
					                ExceptionHandler.showUnexpectedErrordialog(globalSettings,
					                        ioException,
					                        null,
					                        "Fehler beim Einladen der ZIP-Datei");
				                }
				                catch (ServiceException | GenericException requestException)
				                {
					                ExceptionHandler.showUnexpectedErrordialog(globalSettings,
					                        requestException,
					                        null,
					                        "Fehler beim Einladen der Zertifikate");

				                }
			                }
		                });
		/*
		 * Dynamisch Tabs für Companys hinzu
		 */
		UIUtils.adjustScrollPaneWheelSpeed(globalSettings.getScollPane());
		try
		{
			// Each company gets a tab titled with its company code and a tooltip with its name,
			// and the panel is stored under that code so getConfigFromUI and initSettings can find
			// it; if two companies shared a code, the later panel would replace the earlier one in
			// the map while both tabs stay.
			for (CompanyDto company : client.getDMSEnvironment()
			        .getCompanies())
			{
				M012CompanyPanel panel = new M012CompanyPanel();
				globalSettings.addTab("Firma " + company.getCompanyCode(), panel);
				// The tab added just above is the last one, so getTabCount() - 1 addresses it.
				globalSettings.setToolTipTextAt(globalSettings.getTabCount() - 1,
				        company.getName());

				companySettings.put(company.getCompanyCode(), panel);
				UIUtils.adjustScrollPaneWheelSpeed(panel);
			}
		}
		catch (DMSException e)
		{
			// Failing to read the companies aborts startSettings before the dialog is created.
			throw new SettingsException(e);
		}

		try
		{
			// Filled in the same company order as the tabs; initSettings later selects the entry
			// whose code equals "ecat.default.firma".
			DefaultComboBoxModel<ComboboxFirma> firmen = new DefaultComboBoxModel<>();
			for (CompanyDto company : client.getDMSEnvironment()
			        .getCompanies())
			{
				firmen.addElement(new ComboboxFirma(company));
			}
			globalSettings.getEcatDefaultCompany()
			        .setModel(firmen);
		}
		catch (DMSException e)
		{
			throw new SettingsException("Fehler beim Beziehen der Firmen", e);
		}
		/*
		 * Create dialog
		 */
		this.dialog = new StandardDialog(owner);
		// Document modality blocks input only to windows in the owner's hierarchy, not to the
		// whole application.
		this.dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		ButtonPanel buttonPanel = new ButtonPanel();

		// One listener serves both buttons and tells them apart by action command; since no
		// command is set, a JButton uses its text, so changing the labels below also changes this
		// dispatch.
		ActionListener listener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if ("Übernehmen".equals(e.getActionCommand()))
				{
					try
					{
						uploadConfiguration();
					}
					catch (ServiceException | IOException | GenericException ex)
					{
						ExceptionHandler.showUnexpectedErrordialog(dialog,
						        ex,
						        null,
						        "Unbekannter Fehler während des Uploads der neuen Konfiguration");
					}
				}
				else if ("Schließen".equals(e.getActionCommand()))
				{
					// Closing discards unapplied edits; nothing is uploaded here.
					dialog.dispose();
				}
			}
		};

		buttonPanel.getButton1()
		        .setVisible(true);
		buttonPanel.getButton1()
		        .setText("Übernehmen");
		buttonPanel.getButton1()
		        .setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok-apply.png"));
		buttonPanel.getButton1()
		        .addActionListener(listener);

		buttonPanel.getButton2()
		        .setVisible(true);
		buttonPanel.getButton2()
		        .setText("Schließen");
		buttonPanel.getButton2()
		        .setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
		buttonPanel.getButton2()
		        .addActionListener(listener);

		this.dialog.setTitle("Ford Schnittstellen");
		this.dialog.setHeaderTitle("Einstellungen zu den Ford-Schnittstellen");
		UIUtils.installEscapeCloseOperation(this.dialog);
		this.dialog.setMainComponent(globalSettings);
		this.dialog.setButtonPanel(buttonPanel);

		// Data is loaded before measuring and packing, so the preferred size reflects the filled
		// fields.
		doReloadData();

		// The vertical scroll bar's width is added so the content is not cut off sideways when
		// that bar appears.
		Dimension preferredSize = globalSettings.getPreferredSize();
		preferredSize.width += globalSettings.getScollPane()
		        .getVerticalScrollBar()
		        .getPreferredSize().width;
		globalSettings.setPreferredSize(preferredSize);

		this.dialog.pack();
		this.dialog.setLocationRelativeTo(owner);
		// For a modal dialog this call blocks until the dialog is closed.
		this.dialog.setVisible(true);
	}

	/**
	 * Maps widgets to configuration keys: empty text fields remove their key instead of storing an
	 * empty string, and every yes/no combo box means true only at index 1, any other index false.
	 */
	@Override
	protected Configuration getConfigFromUI() throws FormatException
	{
		Configuration config = new Configuration(this.config);
		ComboboxFirma selectedDefaultEcatFirma = (ComboboxFirma) this.globalSettings.getEcatDefaultCompany()
		        .getSelectedItem();

		/* Allgemeine Einstellungen */
		if (this.globalSettings.getDealerNumberCertificate()
		        .getText()
		        .isEmpty())
		{
			config.delete("certificate.dealer-number");
		}
		else
		{
			config.setString("certificate.dealer-number", this.globalSettings.getDealerNumberCertificate()
			        .getText().length() > 0
			                ? this.globalSettings.getDealerNumberCertificate()
			                        .getText()
			                : null);
		}

		// Index 1 becomes true and index 0 false; initSettings writes the same 1/0 back, so the
		// order of the combo box items must not change.
		config.setBoolean("fordstar.traces.enable",
		        Boolean.valueOf(this.globalSettings.getFordstarTracelogs()
		                .getSelectedIndex() == 1));
		config.setBoolean("certificate.auto-download.enable",
		        Boolean.valueOf(this.globalSettings.getAutomaticCertificateDownload()
		                .getSelectedIndex() == 1));
		// Stores the company code of the selected entry, not its position in the list.
		config.setInteger("ecat.default.firma",
		        Integer.valueOf(selectedDefaultEcatFirma.getFirma()
		                .getCompanyCode()));
		try
		{
			// parseInt refuses empty text, letters, surrounding blanks such as "30 " and values
			// outside the int range; the error is rethrown as FormatException with a readable
			// message.
			config.setInteger("ecat.session.timeout",
			        Integer.valueOf(Integer.parseInt(this.globalSettings.getEcatSessionTimeout()
			                .getText())));
		}
		catch (NumberFormatException e)
		{
			throw new FormatException("Falsches Format für den Ecat-Session-Timeout", e);
		}

		/* Companyspezifische Einstellungen */
		for (Integer company : this.companySettings.keySet())
		{
			// The map key is the company code; it is passed together with the "{company}" key
			// template for every per-company setting below.
			M012CompanyPanel companyPanel = this.companySettings.get(company);
			if (companyPanel.getDealerNumber()
			        .getText()
			        .isEmpty())
			{
				config.delete(company.intValue(), "company[{company}].dealer-number");
			}
			else
			{
				config.setString(company.intValue(),
				        "company[{company}].dealer-number",
				        companyPanel.getDealerNumber()
				                .getText());
			}
			if (companyPanel.getOAuthClientId()
			        .getText()
			        .isEmpty())
			{
				config.delete(company.intValue(), "company[{company}].oauth.client-id");
			}
			else
			{
				config.setString(company.intValue(),
				        "company[{company}].oauth.client-id",
				        companyPanel.getOAuthClientId()
				                .getText());
			}
			if (companyPanel.getOAuthSecret()
			        .getText()
			        .isEmpty())
			{
				config.delete(company.intValue(), "company[{company}].oauth.secret");
			}
			else
			{
				config.setString(company.intValue(),
				        "company[{company}].oauth.secret",
				        companyPanel.getOAuthSecret()
				                .getText());
			}

			// Each service flag per company follows the same rule: true only when its combo box is
			// at index 1.
			config.setBoolean(company.intValue(),
			        "company[{company}].fsa.enable",
			        Boolean.valueOf(companyPanel.getFsaEnabled()
			                .getSelectedIndex() == 1));
			config.setBoolean(company.intValue(),
			        "company[{company}].ecat.enable",
			        Boolean.valueOf(companyPanel.getEcatEnabled()
			                .getSelectedIndex() == 1));
			config.setBoolean(company.intValue(),
			        "company[{company}].fhdsales.enable",
			        Boolean.valueOf(companyPanel.getFhdsalesEnabled()
			                .getSelectedIndex() == 1));
			config.setBoolean(company.intValue(),
			        "company[{company}].lds.enable",
			        Boolean.valueOf(companyPanel.getLdsEnabled()
			                .getSelectedIndex() == 1));
			config.setBoolean(company.intValue(),
			        "company[{company}].vmi.enable",
			        Boolean.valueOf(companyPanel.getVmiEnabled()
			                .getSelectedIndex() == 1));
			config.setBoolean(company.intValue(),
			        "company[{company}].ows.enable",
			        Boolean.valueOf(companyPanel.getOwsEnabled()
			                .getSelectedIndex() == 1));
			config.setBoolean(company.intValue(),
			        "company[{company}].uvs.enable",
			        Boolean.valueOf(companyPanel.getUvsEnabled()
			                .getSelectedIndex() == 1));
		}

		// The field config is not reassigned here; that happens in handleServerReturn once the
		// server reported no failing key.
		return config;
	}

	@Override
	protected void handleServerReturn(Configuration newConfig, JSONArray resultEntries)
	{
		// Swing components may only be touched on the event dispatch thread, so a call from
		// another thread re-posts itself there and returns at once.
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable()
			{

				@Override
				public void run()
				{
					handleServerReturn(newConfig, resultEntries);
				}
			});
			return;
		}

		boolean rebootRequired = false;
		boolean errorOccured = false;

		// Each entry has a key, an optional message and a result: 1 means a reboot is needed, -1 a
		// failure, any other value success without reboot. Example: results 0 and 1 end in the
		// reboot prompt; results 1 and -1 end in the error dialog and the new configuration is not
		// adopted.
		for (int i = 0; i < resultEntries.length(); i++)
		{
			JSONObject resultEntry = resultEntries.getJSONObject(i);
			String key = resultEntry.getString("key");
			String message = null;
			JLabel statusLabel = this.statusIconMap.get(key);
			if (resultEntry.has("message"))
			{
				message = resultEntry.getString("message");
			}
			int result = resultEntry.getInt("result");
			if (result == 1)
			{
				rebootRequired = true;
			}
			if (result == -1)
			{
				errorOccured = true;
				// A failing key without a status label stops processing at once: the remaining
				// entries are skipped, no summary dialog is shown and the configuration is not
				// adopted.
				if (statusLabel == null)
				{
					UIUtils.showMessageDialog(this.dialog,
					        "Fehler bei der Übernahme der Konfiguration.\nSchlüssel: " + key
					                + "\nMeldung: " + message,
					        "Fehler bei der Übernahme",
					        1);
					return;
				}
				statusLabel.setVisible(true);
				statusLabel.setToolTipText(message);
			}
			else if (statusLabel != null)
			{
				// A non-failing key hides its label, clearing an error shown by an earlier apply.
				statusLabel.setVisible(false);
			}
		}

		if (errorOccured)
		{
			UIUtils.showMessageDialog(this.dialog,
			        "Fehler bei der Übernahme der Konfiguration. Bitte überprüfen Sie die Einstellungen",
			        "Fehler bei der Übernahme",
			        1);
		}
		else
		{
			// Adopted only when no key failed, so the next getConfigFromUI builds on what the
			// server accepted.
			this.config = newConfig;

			if (rebootRequired)
			{
				int answer = UIUtils.showConfirmDialog(this.dialog,
				        "Die Konfiguration wurde erfolgreich übernommen.\n\nUm die Einstellungen zu aktivieren ist ein Neustart erforderlich.\nEin Neustart des DMSServers während der normalen Arbeitszeit ist in der Regel unkritisch und dauert normalerweise nur wenige Sekunden. Manche Dienste stehen in der Zwischenzeit jedoch nicht zur Verfügung.\nSoll der Neustart jetzt durchgeführt werden?",
				        "Neustart erforderlich",
				        "Neustart zur Aktivierung erforderlich",
				        3,
				        4);
				// Only an answer of 1 sends the reboot request; any other answer leaves the server
				// running with the new settings not yet active.
				if (answer == 1)
				{
					GenericRequest request = new GenericRequest("core");
					request.setMethod("rebootServer");
					request.put("reason", "Aktivierung neuer Einstellungen");
					try
					{
						this.client.getServerEngine()
						        .getGenericService()
						        .sendMessageWithReturn(this.loginSession, request);
					}
					catch (Exception e)
					{
						// A failing reboot request is only logged; the user gets no dialog.
						ExceptionHandler.printException("Beim Neustart des DMSServers kam es zu einem Fehler",
						        e);
					}
				}
			}
			else
			{
				UIUtils.showMessageDialog(this.dialog,
				        "Die Konfiguration wurde erfolgreich übernommen und ist ab sofort aktiv",
				        "Erfolg",
				        2);
			}
		}
	}

	/**
	 * Called from startSettings and after each successful certificate upload; reloads the
	 * configuration, refills the widgets and updates the certificate labels.
	 */
	private void doReloadData()
	{
		try
		{
			this.config = loadConfiguration(ConfigurationParameter.class);
			// Widgets are filled before the certificate query, so a failing query still leaves the
			// settings shown, while the certificate labels keep their previous text.
			initSettings(this.config);

			// State des Certificates ermitteln und anzeigen
			GenericRequest request = new GenericRequest("Ford::FSA", "getCertificateState");
			GenericResponse genericResponse = this.client.getServerEngine()
			        .getGenericService()
			        .sendMessageWithReturn(this.loginSession, request);
			JSONObject response = genericResponse.getResponse();
			if (response.getBoolean("certificate-loaded"))
			{
				this.globalSettings.getFsaCertificateState()
				        .setText("geladen");
				// Preset so the label stays "Unbekannt" when the server sends no timestamp or one
				// that LocalDateTime.parse cannot read in ISO local date-time form.
				this.globalSettings.getFsaCertificateLastUpload()
				        .setText("Unbekannt");
				String lastUploadString = JSONUtils.getStringOrNull(response, "last-certificate-upload");
				LocalDateTime lastUpload = null;
				if (lastUploadString != null)
				{
					try
					{
						lastUpload = LocalDateTime.parse(lastUploadString);
					}
					catch (DateTimeParseException e)
					{
						// Keine Ausgabe
					}
				}
				if (lastUpload != null)
				{
					this.globalSettings.getFsaCertificateLastUpload()
					        .setText(DateUtils.dateTimeFormatter_DefaultFullDateWithTime.format(lastUpload));
				}
			}
			else
			{
				this.globalSettings.getFsaCertificateState()
				        .setText("Nicht vorhanden");
				this.globalSettings.getFsaCertificateLastUpload()
				        .setText("-");
			}
		}
		catch (ServiceException | GenericException | IOException e)
		{
			ExceptionHandler.showUnexpectedErrordialog(this.dialog, e);
		}
	}

	/**
	 * Copies configuration values into the widgets, setting each yes/no combo box to index 1 for
	 * true and 0 for false; like handleServerReturn it moves itself onto the event dispatch thread
	 * first.
	 */
	private void initSettings(Configuration config)
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable()
			{

				@Override
				public void run()
				{
					initSettings(config);
				}
			});
			return;
		}

		this.globalSettings.getDealerNumberCertificate()
		        .setText(config.getString("certificate.dealer-number"));
		if (config.getBoolean("fordstar.traces.enable"))
		{
			this.globalSettings.getFordstarTracelogs()
			        .setSelectedIndex(1);
		}
		else
		{
			this.globalSettings.getFordstarTracelogs()
			        .setSelectedIndex(0);
		}
		if (config.getBoolean("certificate.auto-download.enable"))
		{
			this.globalSettings.getAutomaticCertificateDownload()
			        .setSelectedIndex(1);
		}
		else
		{
			this.globalSettings.getAutomaticCertificateDownload()
			        .setSelectedIndex(0);
		}

		// Default Firma aktivieren
		int index = 0;
		// Index stays 0, selecting the first company, when no entry matches "ecat.default.firma";
		// if several entries match, the last one wins because the loop does not stop.
		@SuppressWarnings("unchecked")
		DefaultComboBoxModel<ComboboxFirma> model = (DefaultComboBoxModel<ComboboxFirma>) this.globalSettings.getEcatDefaultCompany()
		        .getModel();
		for (int i = 0; i < model.getSize(); i++)
		{
			if (model.getElementAt(i)
			        .getFirma()
			        .getCompanyCode() == config.getInteger("ecat.default.firma")
			                .intValue())
			{
				index = i;
			}
		}
		this.globalSettings.getEcatDefaultCompany()
		        .setSelectedIndex(index);
		this.globalSettings.getEcatSessionTimeout()
		        .setText("" + config.getInteger("ecat.session.timeout"));
		try
		{
			// Companies are read again and their panels looked up by code, so this relies on the
			// same companies as when startSettings built the tabs.
			for (CompanyDto company : this.client.getDMSEnvironment()
			        .getCompanies())
			{
				int firma = company.getCompanyCode();
				M012CompanyPanel companyPanel = this.companySettings.get(firma);
				companyPanel.getDealerNumber()
				        .setText(config.getString(firma,
				                "company[{company}].dealer-number"));
				companyPanel.getOAuthClientId()
				        .setText(config.getString(firma,
				                "company[{company}].oauth.client-id"));
				companyPanel.getOAuthSecret()
				        .setText(config.getString(firma,
				                "company[{company}].oauth.secret"));

				if (config.getBoolean(firma,
				        "company[{company}].fsa.enable"))
				{
					companyPanel.getFsaEnabled()
					        .setSelectedIndex(1);
				}
				else
				{
					companyPanel.getFsaEnabled()
					        .setSelectedIndex(0);
				}
				if (config.getBoolean(firma,
				        "company[{company}].ecat.enable"))
				{
					companyPanel.getEcatEnabled()
					        .setSelectedIndex(1);
				}
				else
				{
					companyPanel.getEcatEnabled()
					        .setSelectedIndex(0);
				}
				if (config.getBoolean(firma,
				        "company[{company}].fhdsales.enable"))
				{
					companyPanel.getFhdsalesEnabled()
					        .setSelectedIndex(1);
				}
				else
				{
					companyPanel.getFhdsalesEnabled()
					        .setSelectedIndex(0);
				}
				if (config.getBoolean(firma,
				        "company[{company}].lds.enable"))
				{
					companyPanel.getLdsEnabled()
					        .setSelectedIndex(1);
				}
				else
				{
					companyPanel.getLdsEnabled()
					        .setSelectedIndex(0);
				}
				if (config.getBoolean(firma,
				        "company[{company}].vmi.enable"))
				{
					companyPanel.getVmiEnabled()
					        .setSelectedIndex(1);
				}
				else
				{
					companyPanel.getVmiEnabled()
					        .setSelectedIndex(0);
				}
				if (config.getBoolean(firma,
				        "company[{company}].ows.enable"))
				{
					companyPanel.getOwsEnabled()
					        .setSelectedIndex(1);
				}
				else
				{
					companyPanel.getOwsEnabled()
					        .setSelectedIndex(0);
				}
				if (config.getBoolean(firma,
				        "company[{company}].uvs.enable"))
				{
					companyPanel.getUvsEnabled()
					        .setSelectedIndex(1);
				}
				else
				{
					companyPanel.getUvsEnabled()
					        .setSelectedIndex(0);
				}
			}
		}
		catch (DMSException e)
		{
			// A failure to read the companies is only printed; the company tabs keep their
			// previous values while the global fields above are already filled.
			e.printStackTrace();
		}
	}

}
