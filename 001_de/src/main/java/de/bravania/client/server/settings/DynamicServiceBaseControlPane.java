/*
 * Builds and shows a document-modal dialog for one server service. In it the user can start or
 * stop the service, choose its logger level and debugging flag, and open service-specific
 * settings. editSettings is the only entry point. The private constructor first fetches the
 * current parameters via "Core::Service" getCurrentParameter; initUI then wires the listeners,
 * builds the dialog and fills the controls from those parameters; doShow finally displays it. The
 * running flag is seeded from the "enabled" field and updated after successful start or stop
 * calls. It drives revalidateFields, which enables or disables the controls. Every server call
 * runs synchronously inside the listener that triggered it.
 */
package de.bravania.client.server.settings;

import de.pridanex.api.comm.endpoint.ServiceException;
import de.bravania.client.Client;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.settings.ui.DynamicServiceBaseControlPanel;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.ExceptionHandler;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import org.json.JSONObject;

public class DynamicServiceBaseControlPane extends DynamicServiceBaseControlPanel {
	private StandardDialog dialog;
	private Client client;
	private LoginSession loginSession;
	private Frame owner;
	private String serviceID;
	private String serviceName;
	private String serviceDescription;
	private DynamicServiceSettings serviceSettings;
	private JSONObject currentSettings;
	private ButtonPanel buttonPanel;
	
	/**
	 * If fetching the current parameters fails, the exception propagates and no dialog is shown.
	 * Because the dialog is document-modal, setVisible in doShow returns only after the dialog
	 * closes.
	 */
	public static void editSettings(Client client, LoginSession loginSession, Frame owner, String serviceID, String serviceName, String serviceDescription, DynamicServiceSettings serviceSettings) throws ServiceException, GenericException, IOException {
		DynamicServiceBaseControlPane pane = new DynamicServiceBaseControlPane(client, loginSession, owner, serviceID, serviceName, serviceDescription, serviceSettings);
		pane.doShow();
	}

    /**
     * Mirrors whether the service is running; it is changed only after a start or stop call
     * returns without exception.
     */
    private boolean running = false;
	
	private DynamicServiceBaseControlPane(Client client, LoginSession loginSession, Frame owner, String serviceID, String serviceName, String serviceDescription, DynamicServiceSettings serviceSettings) throws ServiceException, GenericException, IOException {
		this.client = client;
		this.loginSession =loginSession;
		this.owner = owner;
		this.serviceID = serviceID;
		this.serviceName = serviceName;
		this.serviceDescription = serviceDescription;
		this.serviceSettings = serviceSettings;
		
		GenericRequest request = new GenericRequest("Core::Service");
		request.setMethod("getCurrentParameter");
		request.put("serviceId", serviceID);
		GenericResponse genericResponse = client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
		this.currentSettings = genericResponse.getResponse();
		
		// org.json getBoolean throws JSONException if "enabled" is missing or not a boolean, which
		// aborts construction.
		this.running = currentSettings.getBoolean("enabled");
		
		// initUI must run after currentSettings is assigned, because it reads "logger-level" and
		// "debugging" from it.
		initUI();
	}
	
	private void doShow() {
		dialog.setSize(600, 500);
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	private void initUI() {
		startButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				GenericRequest request = new GenericRequest("Core::Service");
				request.put("serviceId", serviceID);
				request.setMethod("startService");
				
				try {
					// The response is ignored; reaching the next line without an exception is
					// taken as success.
					client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
					running = true;
					revalidateFields();
				} catch (ServiceException | GenericException e1) {
					ExceptionHandler.showUnexpectedErrordialog(dialog, e1);
				}		
			}
		});
		
		stopButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				int result = UIUtils.showConfirmDialog(dialog, "<html><u>Achtung:</u> Damit werden sämtliche Dienste die dieser Service anbietet angehalten und anschließend nicht mehr ausgeführt!<br><br><b>Soll dieser Service wirklich angehalten werden?</b></html>", "Stopp von '" + serviceName + "'", "Anhalten von '" + serviceName + "'", 3, 3);
				
				// Only a confirm result of 1 sends stopService; any other result leaves the
				// service and the controls unchanged.
				if (result == 1) {
					GenericRequest request = new GenericRequest("Core::Service");
					request.put("serviceId", serviceID);
					request.setMethod("stopService");
					
					try {
						client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
						running = false;
						revalidateFields();
					} catch (ServiceException | GenericException e1) {
						ExceptionHandler.showUnexpectedErrordialog(dialog, e1);
					}
				}
			}
		});
		
		serviceSettingsButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// With no service settings, the click does nothing; the button is also hidden in
				// that case further below.
				if (serviceSettings != null) {
					try {
						serviceSettings.startSettings(dialog);
					} catch (SettingsException e1) {
						ExceptionHandler.showUnexpectedErrordialog(dialog, e1, null, "Unerwarteter Fehler beim Starten der Konfigurationsparameter");
					}
				}
			}
		});
		
		// The dialog is created after the listeners above are attached. This works because those
		// listeners read the dialog field only when fired, by which time it is set.
		dialog = new StandardDialog(owner);
		dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		
		buttonPanel = new ButtonPanel();
		
		// One listener serves both buttons and tells them apart by action command, matched against
		// the texts given to the buttons below.
		ActionListener l = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("Übernehmen".equals(e.getActionCommand())) {
					try {
						GenericRequest request = new GenericRequest("Core::Service");
						request.setMethod("setParameter");
						request.put("serviceId", serviceID);
						JSONObject newParameter = new JSONObject();
						// Combo index maps 0 to INFO, 1 to DEBUG and 2 to TRACE; any other index
						// leaves "logger-level" out of the parameters. For example, index 2 with
						// debugging index 1 sends params
						// {"logger-level":"TRACE","debugging":true}.
						switch (logLevel.getSelectedIndex()) {
						case 0:
							newParameter.put("logger-level", "INFO");
							break;
						case 1:
							newParameter.put("logger-level", "DEBUG");
							break;
						case 2:
							newParameter.put("logger-level", "TRACE");
							break;
						}
						newParameter.put("debugging", debugging.getSelectedIndex() == 1);
						request.put("params", newParameter);
						// Applying does not close the dialog; only the close button or Escape
						// does.
						client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);						
					} catch (ServiceException | GenericException e1) {
						ExceptionHandler.showUnexpectedErrordialog(dialog, e1);
					}
				} else if ("Schließen".equals(e.getActionCommand())) {
					dialog.dispose();
				}
			}
		};
		
		this.buttonPanel.getButton1().setVisible(true);
		this.buttonPanel.getButton1().setText("Übernehmen");
		this.buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok-apply.png"));
		this.buttonPanel.getButton1().addActionListener(l);
		this.buttonPanel.getButton2().setVisible(true);
		this.buttonPanel.getButton2().setText("Schließen");
		this.buttonPanel.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
		this.buttonPanel.getButton2().addActionListener(l);
		
		dialog.setTitle("Interfaceeinstellungen " + serviceName);
		dialog.setHeaderTitle("Interfaceeinstellungen " + serviceName);
		
		if (serviceDescription != null) {
			this.descriptionLabel.setText(serviceDescription);
		}		
		
		UIUtils.installEscapeCloseOperation(dialog);
		dialog.setMainComponent(this);
		dialog.setButtonPanel(this.buttonPanel);
		
		// A level other than INFO, DEBUG or TRACE leaves the combo's selection unchanged; a
		// missing key makes getString throw.
		String logLevelString = currentSettings.getString("logger-level");
		if ("INFO".equals(logLevelString)) {
			this.logLevel.setSelectedIndex(0);
		} else if ("DEBUG".equals(logLevelString)) {
			this.logLevel.setSelectedIndex(1);
		} else if ("TRACE".equals(logLevelString)) {
			this.logLevel.setSelectedIndex(2);
		}
		// Debugging index 1 means on and 0 means off, the same mapping used when applying.
		if (currentSettings.getBoolean("debugging")) {
			this.debugging.setSelectedIndex(1);
		} else {
			this.debugging.setSelectedIndex(0);
		}
		
		if (this.serviceSettings != null) {
			this.serviceSettingsButton.setVisible(true);
		} else {
			this.serviceSettingsButton.setVisible(false);
		}
		
		// Must run after buttonPanel exists, because it toggles the apply button.
		revalidateFields();
	}
	
	/**
	 * A running service enables stop, log level, debugging, service settings and apply, and
	 * disables start; a stopped service reverses all of these, so parameters can only be applied
	 * while the service runs.
	 */
	private void revalidateFields() {
		if (running) {
			this.startButton.setEnabled(false);
			this.stopButton.setEnabled(true);
			this.currentStateLabel.setText("Service läuft");
			this.currentStateLabel.setIcon(IconUtils.loadIcon("/icons/Basic/16x16/execute.png"));
			this.logLevel.setEnabled(true);
			this.debugging.setEnabled(true);
			this.serviceSettingsButton.setEnabled(true);
			this.buttonPanel.getButton1().setEnabled(true);
		} else {
			this.startButton.setEnabled(true);
			this.stopButton.setEnabled(false);
			this.currentStateLabel.setText("Service läuft nicht");
			this.currentStateLabel.setIcon(IconUtils.loadIcon("/icons/Basic/16x16/stop.png"));
			this.logLevel.setEnabled(false);
			this.debugging.setEnabled(false);
			this.serviceSettingsButton.setEnabled(false);
			this.buttonPanel.getButton1().setEnabled(false);
		}
	}
}
