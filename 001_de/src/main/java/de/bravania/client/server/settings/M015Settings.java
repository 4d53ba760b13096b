/*
 * Builds a modal settings dialog with one tab per company, where each tab's panel drives the
 * per-company "company[{company}].wa.enabled" flag. startSettings creates the tabs and fills
 * companySettings. doReloadData then loads the configuration and initSettings copies the flags
 * into the panels. The apply button calls uploadConfiguration, and the getConfigFromUI and
 * handleServerReturn overrides turn panel state into a Configuration and process the server's
 * per-key results. The config field holds the last accepted configuration and is replaced only
 * when no result entry reports a failure. Both UI update paths move themselves onto the Swing
 * event thread before touching components.
 */
package de.bravania.client.server.settings;

import de.pridanex.api.comm.endpoint.ServiceException;
import de.bravania.client.Client;
import de.bravania.client.dms.DMSException;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.settings.ui.M015CompanyPanel;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.ExceptionHandler;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.service.manufacturer.hyundai.ConfigurationParameter;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

public class M015Settings extends AbstractDynamicServiceSettings implements ConfigurationParameter {

    /**
     * Keyed by company code and filled once in startSettings. getConfigFromUI and initSettings
     * both depend on it holding a panel for each company code they handle.
     */
    private Map<Integer, M015CompanyPanel> companySettings = new HashMap<>();
    private StandardDialog dialog;
    /**
     * Loaded in doReloadData and reassigned in handleServerReturn only when the server reports no
     * failure, so it always reflects the last accepted state.
     */
    private Configuration config;
    private Map<String,JLabel> statusIconMap = new HashMap<>();

    public M015Settings(Client client, LoginSession loginSession) {
        super(client, loginSession, "M015");
    }

    @Override
    public void startSettings(final StandardDialog owner) throws SettingsException {
        JTabbedPane tabbedPane = new JTabbedPane();
        try {
            // If two companies share a code, the later panel replaces the earlier one in the map,
            // and the earlier tab is no longer read or written.
            for (CompanyDto company : client.getDMSEnvironment().getCompanies()) {
                M015CompanyPanel panel = new M015CompanyPanel();
                tabbedPane.addTab("Firma " + company.getCompanyCode(), panel);
                tabbedPane.setToolTipTextAt(tabbedPane.getTabCount() - 1, company.getName());
                companySettings.put(company.getCompanyCode(), panel);
            }
        } catch (DMSException e) {
            // A failure listing companies aborts before the dialog exists, so the caller gets the
            // SettingsException instead of an empty dialog.
            throw new SettingsException(e);
        }

        dialog = new StandardDialog(owner);
        // The dialog is modal, so setVisible(true) at the end blocks until the dialog is disposed.
        dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);

        ButtonPanel buttonPanel = new ButtonPanel();
        // One listener serves both buttons and tells them apart by action command. This relies on
        // the command matching the button texts set below.
        final ActionListener l = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if ("Übernehmen".equals(e.getActionCommand())) {
                    try {
                        M015Settings.this.uploadConfiguration();
                    } catch (ServiceException | IOException | GenericException ex) {
                        // Upload errors are shown over this dialog, and the dialog stays open so
                        // the user can retry.
                        ExceptionHandler.showUnexpectedErrordialog(dialog, ex, null, "Unbekannter Fehler während des Uploads der neuen Konfiguration");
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

        dialog.setTitle("Hyundai Schnittstellen");
        dialog.setHeaderTitle("Einstellungen zu den Hyundai-Schnittstellen");
        UIUtils.installEscapeCloseOperation(dialog);
        dialog.setMainComponent(tabbedPane);
        dialog.setButtonPanel(buttonPanel);
        // This must run after the tab loop, because initSettings looks up each company's panel in
        // companySettings.
        doReloadData();

        dialog.setSize(700, 400);

        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);

    }

    @Override
    protected Configuration getConfigFromUI() {
        // The result is built from the loaded configuration, so entries without a UI control are
        // kept. The field itself is left untouched here.
        Configuration config = new Configuration(this.config);
        
        for (Integer company : companySettings.keySet()) {
            M015CompanyPanel companyPanel = companySettings.get(company);
            
            // Index 1 means enabled and any other index means disabled, mirroring initSettings,
            // which selects 1 for true and 0 for false. For example, company 3 with index 1 stores
            // true under that key for company 3.
            config.setBoolean(company, "company[{company}].wa.enabled", Boolean.valueOf(companyPanel.getWorkshopAutomationEnabled().getSelectedIndex() == 1));
        }
        return config;
    }

    @Override
    protected void handleServerReturn(final Configuration newConfig, final JSONArray resultEntries) {
        
        
        // This may be called off the event thread, so it re-posts itself with the same arguments
        // and returns at once.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    M015Settings.this.handleServerReturn(newConfig, resultEntries);
                }
            });
            return;
        }

        boolean rebootRequired = false;
        boolean errorOccured = false;

        // Each entry carries a "key", an int "result" and an optional "message". Results other
        // than 1 and -1 count as success with no reboot.
        for (int i = 0; i < resultEntries.length(); i++) {
            JSONObject resultEntry = resultEntries.getJSONObject(i);
            String key = resultEntry.getString("key");
            String message = null;
            JLabel statusLabel = statusIconMap.get(key);
            if (resultEntry.has("message")) {
                message = resultEntry.getString("message");
            }
            int result = resultEntry.getInt("result");

            // 1: saved, reboot required; -1: saving failed
            if (result == 1) {
                rebootRequired = true;
            }

            if (result == -1) {
                errorOccured = true;
                // A failing key with no status label stops processing at once: remaining entries
                // are skipped, config is not replaced and the summary dialog below is not shown. A
                // missing message appears as "null" in the text.
                if (statusLabel == null) {
                    UIUtils.showMessageDialog(dialog, "Fehler bei der Übernahme der Konfiguration.\nSchlüssel: " + key + "\nMeldung: " + message,
                            "Fehler bei der Übernahme", 1);
                    return;
                } else {
                    statusLabel.setVisible(true);
                    statusLabel.setToolTipText(message);

                }
            } else if (statusLabel != null) {
                // Any non-failing result hides a label left visible by an earlier failed attempt.
                statusLabel.setVisible(false);
            }
        }
        // A single failure keeps the old configuration, so the user can correct the settings and
        // apply again.
        if (errorOccured) {
            UIUtils.showMessageDialog(dialog, "Fehler bei der Übernahme der Konfiguration. Bitte überprüfen Sie die Einstellungen",
                    "Fehler bei der Übernahme", 1);
        } else {
            config = newConfig; // make the switch-over
            if (rebootRequired) {

                int answer = UIUtils.showConfirmDialog(dialog,
                        "Die Konfiguration wurde erfolgreich übernommen.\n"
                        + "\n"
                        + "Um die Einstellungen zu aktivieren ist ein Neustart erforderlich.\n"
                        + "Ein Neustart des DMSServers während der normalen Arbeitszeit ist in der Regel unkritisch und dauert normalerweise nur wenige Sekunden. Manche Dienste stehen in der Zwischenzeit jedoch nicht zur Verfügung.\n"
                        + "Soll der Neustart jetzt durchgeführt werden?", "Neustart erforderlich",
                        "Neustart zur Aktivierung erforderlich", 3, 4);

                // Only an answer of 1 sends the reboot request. Any other answer leaves the new
                // configuration stored but not yet active.
                if (answer == 1) {
                    GenericRequest request = new GenericRequest("core");
                    request.setMethod("rebootServer");
                    request.put("reason", "Aktivierung neuer Einstellungen");
                    try {
                        client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
                    } catch (Exception e) {
                        // A failed reboot request is only printed and not shown to the user.
                        ExceptionHandler.printException("Beim Neustart des DMSServers kam es zu einem Fehler", e);
                    }
                }
            } else {
                UIUtils.showMessageDialog(dialog,
                        "Die Konfiguration wurde erfolgreich übernommen und ist ab sofort aktiv",
                        "Erfolg", 2);
            }
        }
    }

    /**
     * Loads the configuration and pushes it into the panels. If loading fails, the error is shown,
     * config keeps its previous value and the panels keep their current selections.
     */
    private void doReloadData() {

        try {
            config = loadConfiguration(ConfigurationParameter.class);
            initSettings(config);
        } catch (ServiceException | GenericException | IOException e1) {
            ExceptionHandler.showUnexpectedErrordialog(dialog, e1);
        }
    }
    
    private void initSettings(final Configuration config) {
        // Like handleServerReturn, this re-posts itself to the event thread so combo boxes are
        // only changed there.
        if (!SwingUtilities.isEventDispatchThread()) {
            
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    M015Settings.this.initSettings(config);
                }
            });
            return;
            
        }
        
        try {
            for (CompanyDto company : client.getDMSEnvironment().getCompanies()) {
                int firma = company.getCompanyCode();
              
                
                M015CompanyPanel companyPanel = companySettings.get(firma);
                
                // A missing key defaults to false, so the panel shows index 0 until the flag is
                // set.
                if (config.getBoolean(firma, "company[{company}].wa.enabled", Boolean.valueOf(false))) {
                    companyPanel.getWorkshopAutomationEnabled().setSelectedIndex(1);
                } else {
                    companyPanel.getWorkshopAutomationEnabled().setSelectedIndex(0);
                }
            }
        } catch (DMSException e) {
            // A failure listing companies is only printed, which leaves the remaining panels
            // unchanged.
            e.printStackTrace();
        }
    }
}
