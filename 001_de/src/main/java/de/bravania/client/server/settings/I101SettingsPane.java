/*
 * Shows a settings dialog for the service with id I101. It fetches that service's configuration
 * from the server as properties text, puts each value into the inherited panel's controls, and on
 * apply writes the controls back into a configuration and sends it to the server. The server
 * answers with one result entry per key, and handleServerReturn turns these into per-field status
 * icons, an error message or a prompt to reboot the server. initUI must run before doReloadData,
 * because the latter fills the controls and sets the config field that getConfigFromUI builds on.
 */
package de.bravania.client.server.settings;

import de.pridanex.api.comm.endpoint.ServiceException;
import de.bravania.client.Client;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.settings.ui.I101Panel;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.ExceptionHandler;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.service.individual.i101.ConfigurationParameter;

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

public class I101SettingsPane extends I101Panel {

    /**
     * Created in initUI and used as the parent for error dialogs; the close button disposes it.
     */
    private StandardDialog dialog;
    private Client client;
    /**
     * Last configuration known to be on the server: set after loading, and replaced only when an
     * apply comes back with no failed entry.
     */
    private Configuration config;
    private LoginSession loginSession;

    /**
     * Builds the pane, which loads its data from the server in the constructor, then shows it; any
     * load failure propagates from here before the dialog becomes visible.
     */
    public static void editSettings(Client client, LoginSession loginSession, Frame owner)
            throws ServiceException, GenericException, IOException {
        I101SettingsPane pane = new I101SettingsPane(client, loginSession, owner);
        pane.doShow();
    }

    /**
     * Maps a status label's component name to the label. These names must equal the configuration
     * keys the server reports, because handleServerReturn looks labels up by those keys.
     */
    private Map<String, JLabel> statusIconMap = new HashMap<>();
    private Frame owner;
    
	private I101SettingsPane(Client client, LoginSession loginSession, Frame owner) throws ServiceException, GenericException, IOException {
        this.client = client;
        this.loginSession = loginSession;
        this.owner = owner;
        // initUI creates the dialog and wires the listeners; doReloadData then sets the controls
        // and the config field, so this order matters.
        initUI();
        doReloadData();
    }

    private void doShow() {
    	dialog.setSize(600, 500);
    	dialog.setLocationRelativeTo(owner);
    	dialog.setVisible(true);
    }

	/**
	 * Asks the core service for the I101 configuration, parses the returned config string as Java
	 * properties and wraps it with the ConfigurationParameter class. A reply without a config
	 * entry makes getString throw, which aborts construction.
	 */
	private void doReloadData() throws ServiceException, GenericException, IOException {
		GenericRequest request = new GenericRequest("core");
        request.setMethod("getConfiguration");
        request.put("serviceId", "I101");

		GenericResponse genericResponse = client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
        JSONObject response = genericResponse.getResponse();
        
        Properties prop = new Properties();
        StringReader in = new StringReader(response.getString("config"));
        prop.load(in);

        Configuration config = new Configuration(prop, ConfigurationParameter.class);

        initCurrentSettings(config);
        this.config = config;
	}

    private void initUI() {
        ActionListener selectionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                revalidateFields();
            }
        };

        // Changing the enabled selection enables or disables the dependent controls; the direct
        // call sets their state before any data is loaded.
        enabled.addActionListener(selectionListener);
        revalidateFields();
        
		dialog = new StandardDialog(owner);
        dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);

        ButtonPanel buttonPanel = new ButtonPanel();

        ActionListener l = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Both buttons share this listener and are told apart by their action command,
                // which equals the button text set below.
                if ("Übernehmen".equals(e.getActionCommand())) {
                    try {
                        Configuration newConfig = getConfigFromUI();

                        GenericRequest request = new GenericRequest("core");
                        request.setMethod("setConfiguration");
                        StringWriter writer = new StringWriter();
                        // The edited configuration is written in properties format, the same
                        // format doReloadData parses, and sent as the config parameter together
                        // with the service id.
                        newConfig.getBaseConfig().getProperties().store(writer, null);
                        JSONObject params = new JSONObject();
                        params.put("version", 1);
                        params.put("config", writer.toString());
                        params.put("serviceId", "I101");

                        request.setParams(params);
                        
                        GenericResponse genericResponse = client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
                        JSONObject response = genericResponse.getResponse();

                        // The reply carries a resultEntries array with one object per key;
                        // handling it may re-post itself to the event thread.
                        handleServerReturn(newConfig, response.getJSONArray("resultEntries"));
                    } catch (RuntimeException | ServiceException | GenericException | IOException e1) {
                        ExceptionHandler.showUnexpectedErrordialog(dialog, e1);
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

        dialog.setTitle("Interfaceeinstellungn I101");
        dialog.setHeaderTitle("Interfaceeinstellungn I101");
        UIUtils.installEscapeCloseOperation(dialog);
        dialog.setMainComponent(this);
        dialog.setButtonPanel(buttonPanel);
        
        // collect the panel's status icon labels, keyed by their component name
        try {
	        // Only fields declared on I101Panel itself are scanned, and only those typed exactly
	        // JLabel whose field name starts with statusIcon; each is keyed by its component name,
	        // not by its field name.
	        for (Field field : I101Panel.class.getDeclaredFields()) {
	        	if (field.getType().equals(JLabel.class) && field.getName().startsWith("statusIcon")) {
	        		JLabel label = (JLabel) field.get(this);
	        		statusIconMap.put(label.getName(), label);
	        	}
	        }
        } catch (Exception e) {}
    }

    private void initCurrentSettings(Configuration config) {
        // Index 1 means enabled and 0 disabled, the same mapping that revalidateFields and
        // getConfigFromUI use.
        if (config.getBoolean("enabled")) {
            enabled.setSelectedIndex(1);
        } else {
            enabled.setSelectedIndex(0);
        }

        // A level other than the three listed leaves logLevel on whatever it already had selected,
        // and getConfigFromUI then writes that selection back on apply.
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

        String updateTimeString = config.getString("export.time");
        // The index counts hours after 21:00 and wraps at midnight: 22:00 gives 1, 00:00 gives 3,
        // 05:00 gives 8. A time not listed here leaves the combo's current selection unchanged.
        if ("21:00".equals(updateTimeString)) {
            exportTime.setSelectedIndex(0);
        } else if ("22:00".equals(updateTimeString)) {
            exportTime.setSelectedIndex(1);
        } else if ("23:00".equals(updateTimeString)) {
            exportTime.setSelectedIndex(2);
        } else if ("00:00".equals(updateTimeString)) {
            exportTime.setSelectedIndex(3);
        } else if ("01:00".equals(updateTimeString)) {
            exportTime.setSelectedIndex(4);
        } else if ("02:00".equals(updateTimeString)) {
            exportTime.setSelectedIndex(5);
        } else if ("03:00".equals(updateTimeString)) {
            exportTime.setSelectedIndex(6);
        } else if ("04:00".equals(updateTimeString)) {
            exportTime.setSelectedIndex(7);
        } else if ("05:00".equals(updateTimeString)) {
            exportTime.setSelectedIndex(8);
        }

        exportPath.setText(config.getString("export.path"));
    }

    private void handleServerReturn(final Configuration newConfig, final JSONArray resultEntries) {
        // Swing components and dialogs are touched below, so a call from another thread re-posts
        // itself to the event dispatch thread and returns at once.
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

        // Result 1 marks a key that needs a reboot and -1 a failed key; any other value only hides
        // that key's status icon.
        for (int i = 0; i < resultEntries.length(); i++) {
        	JSONObject resultEntry = resultEntries.getJSONObject(i);
            String key = resultEntry.getString("key");
            String message = null;
            
            JLabel statusLabel = statusIconMap.get(key);
            if (resultEntry.has("message")) message = resultEntry.getString("message");
            int result = resultEntry.getInt("result");

            if (result == 1) {
                rebootRequired = true;
            }
            if (result == -1) {
                errorOccured = true;
                // A failing key with no status label is reported alone in a dialog and the method
                // returns. The remaining entries are skipped and config stays unchanged.
                if (statusLabel == null) {
                    UIUtils.showMessageDialog(this, "Fehler bei der Übernahme der Konfiguration.\nSchlüssel: " + key + "\nMeldung: " + message, "Fehler bei der Übernahme", 1);
                    return;
                }
                // The tooltip carries the server's message, which is null when the entry had none.
                statusLabel.setVisible(true);
                statusLabel.setToolTipText(message);
            } else {
                if (statusLabel != null) {
                    statusLabel.setVisible(false);
                }
            }
        }

        // One failed key is enough to keep the old config; any reboot flag set by other keys is
        // then ignored.
        if (errorOccured) {
            UIUtils.showMessageDialog(this, "Fehler bei der Übernahme der Konfiguration. Bitte überprüfen Sie die Einstellungen", "Fehler bei der Übernahme", 1);
        } else {
            // Adopted only at this point, so a later apply starts from what the server accepted.
            config = newConfig;

            if (rebootRequired) {
                int answer = UIUtils.showConfirmDialog(this, "Die Konfiguration wurde erfolgreich übernommen.\n\nUm die Einstellungen zu aktivieren ist ein Neustart erforderlich.\nEin Neustart des DMSServers während der normalen Arbeitszeit ist in der Regel unkritisch und dauert normalerweise nur wenige Sekunden. Manche Dienste stehen in der Zwischenzeit jedoch nicht zur Verfügung.\nSoll der Neustart jetzt durchgeführt werden?", "Neustart erforderlich", "Neustart zur Aktivierung erforderlich", 3, 4);

                // Only answer 1 sends the reboot request; a failure there is logged through
                // ExceptionHandler and not shown to the user.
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

    private void revalidateFields() {
        // At index 0 (disabled) the four dependent controls are greyed out but keep their values,
        // and getConfigFromUI still writes them.
        if (enabled.getSelectedIndex() == 1) {
            logLevel.setEnabled(true);
            debugging.setEnabled(true);
            exportTime.setEnabled(true);
            exportPath.setEnabled(true);
        } else {
            logLevel.setEnabled(false);
            debugging.setEnabled(false);
            exportTime.setEnabled(false);
            exportPath.setEnabled(false);
        }
    }

    private Configuration getConfigFromUI() {
        // Starts from a Configuration built from the loaded one and overwrites only the keys the
        // panel edits, so other keys keep their loaded values.
        Configuration config = new Configuration(this.config);

        config.setBoolean("enabled", enabled.getSelectedIndex() == 1);
        // A selected index outside 0..2, such as -1 for no selection, matches no case and leaves
        // the loaded level in place.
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

        // This reverses the mapping in initCurrentSettings: index 3 is 21 + 3 = 24 hours, which
        // wraps to 00:00.
        switch (exportTime.getSelectedIndex()) {
            case 0:
                config.setString("export.time", "21:00");
                break;
            case 1:
                config.setString("export.time", "22:00");
                break;
            case 2:
                config.setString("export.time", "23:00");
                break;
            case 3:
                config.setString("export.time", "00:00");
                break;
            case 4:
                config.setString("export.time", "01:00");
                break;
            case 5:
                config.setString("export.time", "02:00");
                break;
            case 6:
                config.setString("export.time", "03:00");
                break;
            case 7:
                config.setString("export.time", "04:00");
                break;
            case 8:
                config.setString("export.time", "05:00");
                break;
        }

        config.setString("export.path", exportPath.getText());

        return config;
    }
}
