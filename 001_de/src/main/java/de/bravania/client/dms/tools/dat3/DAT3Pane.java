/*
 * Swing pane through which a user logs in to the remote services behind DAT3Interface, lists and
 * filters contracts per network, creates calculations and valuations, and identifies a vehicle by
 * VIN, by KBA or by manual selection. The chosen result goes back to the caller as an XML file
 * inside a DAT3Return. The constructor derives feature flags from the CallOrigin and builds the
 * UI. showDialog then opens a StandardFrame and, when download or identification is allowed,
 * blocks its caller on syncObject. Every result path writes a temp file, sets dat3Return and
 * disposes the frame, which wakes showDialog through windowClosed. Login fills the network list,
 * and selecting a network loads its saved status filter and reloads the contracts, with
 * per-network status caches and filters kept in maps keyed by network name.
 */
package de.bravania.client.dms.tools.dat3;

import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ClaimAttributes;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractDetails;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractOverview;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractStatus;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.CreateOrUpdateContractResponse;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.NetworkType;
import _external.dat3.valuationservice.eu.dat.myclaim.soap.v2.valuationservice.CreateValuationResponse;
import _external.dat3.valuationservice.eu.dat.myclaim.soap.v2.valuationservice.GetValuationResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.GetVehicleIdentificationByKbaResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.GetVehicleIdentificationByVinResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.GetVehicleIdentificationResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.ReleaseRestriction;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Dossier;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.FieldString17;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.TechInfo;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.VINEquipment;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Vehicle;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.ConstructionTimePeriod;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.GetVehicleDataResponse;
import _external.dat3.vehicleselectionservice.de.dat.vxs.Dossiers;

import de.renvofen.commons.ReturnObject;
import de.renvofen.commons.crypt.CrypterException;
import de.renvofen.commons.ui.JScrollPopupMenu;
import de.bravania.client.Client;
import de.bravania.client.dms.tools.dat3.ui.DAT3Panel;
import de.bravania.client.dms.tools.dat3.ui.ErrorMessagePanel;
import de.bravania.client.dms.tools.dat3.ui.KBASelectionDialog;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerConfig;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.StandardFrame;
import de.bravania.share.Environment;
import de.bravania.share.ExceptionHandler;
import de.bravania.share.Utils;
import de.bravania.shared.basedata.Customer;
import de.bravania.shared.basedata.CustomerType;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;

/**
 * Extends DAT3Panel and drives the components it inherits from it, such as contracts,
 * datNetzwerke, statusBar, the login toggle and the action buttons.
 */
public class DAT3Pane extends DAT3Panel {
	
	/**
	 * Where the pane was opened from. The constructor turns each value into the show and allow
	 * flags, and initui uses it again for the import button text and for whether localImportButton
	 * is visible; vehiclePurchase is rejected with a DAT3Exception.
	 */
	public enum CallOrigin {
		editVehicleBasedata,
		showVehicleBasedata,
		showSalesVehicleBasedata,
		newVehicle,
		newSalesVehicle,
		workshopOrder,
		editSalesVehicle,
		vehiclePurchase
	}
	
	
	private static Logger 				logger = Logger.getLogger(DAT3Panel.class);
	/**
	 * Module name passed to getServerConfig; the PARAM_ constants are keys read and written
	 * through the resulting config.
	 */
	private static final String 		MODULE_NAME="DAT3";
	private static final String 		PARAM_USERNAME="username";
	private static final String 		PARAM_PASSWORD="password";
	private static final String 		PARAM_SAVE_PASSWORD="password-save";
	private static final String 		PARAM_NETWORK="network";
	/**
	 * Suffix of a per-network key: the full key is the network name, a colon and this suffix, so
	 * network N uses N:status-filter.
	 */
	private static final String 		PARAM_NETWORK_FILTER_STATUS="status-filter";
	protected static final String 		PARAM_MANUFACTURER_FAVORITES="manufacturer-favorites";
	/**
	 * Static, so after a successful login every later pane in the same JVM reuses this password
	 * until logoutClicked clears it; initui prefers it over the encrypted copy in the config.
	 */
	private static String 				lastPassword = null;

	private Client client;
	private LoginSession loginSession;
	private String datCustomerNumber;
	private ServerConfig config;
	/**
	 * Connection to the remote services; null until tryLogin succeeds, and replaced by a fresh
	 * DAT3Interface on each login.
	 */
	private DAT3Interface dat3;
	/**
	 * Result handed back by showDialog; stays null when the frame closes without a choice, which
	 * showDialog maps to cancelledReturn or asynchronReturn.
	 */
	private DAT3Return dat3Return;
	/**
	 * Monitor on which showDialog waits and windowClosed calls notifyAll.
	 */
	private Object syncObject = new Object();
	/**
	 * Set once by the constructor from CallOrigin: the show flags choose which contract types are
	 * listed, the allowCreate flags which add buttons are visible, and allowDownload and
	 * allowIdentification which result paths exist and whether showDialog blocks.
	 */
	private boolean showCalculation;
	private boolean showValuation;
	private boolean allowCreateNewCalculation;
	private boolean allowCreateNewValuation;
	/**
	 * Set by tryLogin once the network list was fetched; setVehicleBean enables the identification
	 * buttons only while it is true.
	 */
	private boolean loggedIn = false;
	private boolean allowDownload;
	private boolean allowIdentification;
	/**
	 * Last vehicle passed to setIdentifiedVehicle; this object is what gets marshalled into the
	 * identification result file.
	 */
	private Vehicle identifiedVehicle = null;
	/**
	 * Model behind datNetzwerke holding network names as strings; reset replaces it with an empty
	 * one.
	 */
	private DefaultComboBoxModel<String> datNetworks;
	private ContractTableModel contractTableModel;
	private Customer customer;
	private VehicleBean vehicleBean;
	private CallOrigin dmsProgramOrigin;
	private StandardFrame frame;
	/**
	 * True while tryLogin refills the network model, so the combo box's action events do not call
	 * switchNetwork for each intermediate selection.
	 */
	private boolean ignoreNetworkSelectionEvents=false;
	/**
	 * Possible contract statuses per network name, fetched once by reloadContractData and reused;
	 * the header filter popup sorts these lists in place.
	 */
	private Map<String, List<ContractStatus>>	networkContractStatusCache=new HashMap<String, List<ContractStatus>>();
	/**
	 * The same statuses keyed by status id, built alongside the cache; mouseOnTableClicked uses it
	 * to find the status name of a row.
	 */
	private Map<String, Map<Long,ContractStatus>>	networkContractStatusPerIDMap=new HashMap<String, Map<Long,ContractStatus>>();
	/**
	 * The user's status filter per network name, where an absent entry means no filtering;
	 * applyStatusFilter mirrors it into ServerConfig.
	 */
	private Map<String, Set<Long>> networkContractStatusFilter=new HashMap<String, Set<Long>>();

	/**
	 * All four arguments are mandatory; requireNonNull throws NullPointerException before any
	 * field is set.
	 */
	public DAT3Pane(Client client, LoginSession loginSession, String datCustomerNumber, CallOrigin dmsProgramOrigin ) throws DAT3Exception {
		Objects.requireNonNull(client);
		Objects.requireNonNull(loginSession);
		Objects.requireNonNull(datCustomerNumber);
		Objects.requireNonNull(dmsProgramOrigin);
		this.client=client;
		this.loginSession=loginSession;
		this.datCustomerNumber=datCustomerNumber;
		this.dmsProgramOrigin=dmsProgramOrigin;
		// Maps the origin to the feature flags. The show origins may list and create but neither
		// download nor identify, so showDialog returns without waiting. The new-vehicle origins
		// list only valuations and cannot create anything. workshopOrder lists only calculations
		// and cannot identify.
		switch (dmsProgramOrigin) {
			case editVehicleBasedata:{
				this.showCalculation=true;
				this.showValuation=true;
				this.allowCreateNewCalculation=true;
				this.allowCreateNewValuation=true;
				this.allowDownload=true;
				this.allowIdentification=true;
				break;
			}
			case showVehicleBasedata:
			case showSalesVehicleBasedata:{
				this.showCalculation=true;
				this.showValuation=true;
				this.allowCreateNewCalculation=true;
				this.allowCreateNewValuation=true;
				this.allowDownload=false;
				this.allowIdentification=false;
				break;
			}
			case newVehicle:{
				this.showCalculation=false;
				this.showValuation=true;
				this.allowCreateNewCalculation=false;
				this.allowCreateNewValuation=false;
				this.allowDownload=true;
				this.allowIdentification=true;
				break;
			}
			case workshopOrder:{
				this.showCalculation=true;
				this.showValuation=false;
				this.allowCreateNewCalculation=true;
				this.allowCreateNewValuation=false;
				this.allowDownload=true;
				this.allowIdentification=false;
				break;
			}
			case newSalesVehicle:{
				this.showCalculation=false;
				this.showValuation=true;
				this.allowCreateNewCalculation=false;
				this.allowCreateNewValuation=false;
				this.allowDownload=true;
				this.allowIdentification=true;
				break;
			}
			
			case editSalesVehicle:{
				this.showCalculation=true;
				this.showValuation=true;
				this.allowCreateNewCalculation=true;
				this.allowCreateNewValuation=true;
				this.allowDownload=true;
				this.allowIdentification=true;
				break;
			}
			case vehiclePurchase:{
				throw new DAT3Exception("Nicht implementierte Funktion");
			}
			// Only reachable for an enum constant that has no case here.
			default:{
				throw new DAT3Exception("Unbekannte Quelle des Aufrufs: "+dmsProgramOrigin);
			}
		}
		// The config must be loaded before initui, which reads the saved username, the password
		// and its save flag from it.
		this.config=client.getServerEngine().getServerConfig(MODULE_NAME, loginSession);
		initui();
	}	

	/**
	 * Must run off the event dispatch thread because it may block until the frame closes; a call
	 * on the EDT throws at once.
	 */
	public DAT3Return showDialog(VehicleBean vehicle, Customer customer) throws DAT3Exception {
		if(SwingUtilities.isEventDispatchThread())
			throw new DAT3Exception("Diese Methode muss über einen eigenen Thread aufgerufen werden");
		setVehicleBean(vehicle);
		setCustomer(customer);
		// With a remembered username and password, the login starts before the frame is shown;
		// tryLogin does its remote work on a worker thread.
		if(Utils.ensureNotEmpty(getDATCustomerName(), new String(password.getPassword()))) {
			tryLogin();
		}
		frame=new StandardFrame();
		// The close button does nothing by itself. windowClosing routes it to cancelButtonClicked,
		// which disposes the frame and so fires windowClosed.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.setTitle("DAT3 Schnittstelle");
		frame.setHeaderTitle("DAT3 Schnittstelle");
		frame.setMainComponent(this);
		UIUtils.installEscapeOperation(frame,cancelButton);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancelButtonClicked();
			}
			@Override
			public void windowClosed(WindowEvent e) {
				// windowClosed fires after dispose on any path, cancel or a finished result, and
				// wakes the waiting showDialog.
				synchronized (syncObject) {
					syncObject.notifyAll();	
				}
			}
		});	
		frame.setSize(1000, 650);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		if(!UIUtils.bringToFrontNative(frame))
			logger.warn("Konnte das DAT3-Fenster nicht in den Vordergrund bringen");
		// Only origins that can produce a result wait here. View-only origins return right after
		// showing the frame, and the window then stays open on its own.
		if(allowDownload || allowIdentification) {
			synchronized (syncObject) {
				try {
					syncObject.wait();
				} catch (InterruptedException e) {
					logger.error(e);
				}
			}	
		}
		// A null result means nothing was chosen: cancelledReturn when a result was possible,
		// asynchronReturn otherwise. For example, showVehicleBasedata gets asynchronReturn
		// immediately while its frame is still visible.
		if(dat3Return==null) {
			if(allowDownload || allowIdentification)
				return DAT3Return.cancelledReturn;
			else
				return DAT3Return.asynchronReturn;
		}
		else
			return dat3Return;
	}

	protected ServerConfig getConfig() {
		return config;
	}

	/**
	 * Shows the vehicle's fields in the header labels, using an italic HTML "unbekannt" for any
	 * missing value.
	 */
	private void setVehicleBean(VehicleBean vehicle) {
		this.vehicleBean=vehicle;
		String unbekannt="<html><body><i>unbekannt</i></body></html>";
		if(vehicle!=null) {
			kennzeichen.setText(Utils.getStringOrDefault(vehicle.getKennzeichen(), unbekannt));
			kba.setText(Utils.getStringOrDefault(vehicle.getKba(), unbekannt));
			vin.setText(Utils.getStringOrDefault(vehicle.getVin(), unbekannt));
			datECode.setText(Utils.getStringOrDefault(vehicle.getDatEuropaCode(), unbekannt));
			// A VIN or KBA enables its identification button only after login. A missing one
			// always disables it, while a present one before login leaves the button as reset set
			// it.
			if(vehicle.getVin()!=null) {
				if(loggedIn)
					vinIdentificationButton.setEnabled(true);
			}
			else
				vinIdentificationButton.setEnabled(false);
			if(vehicle.getKba()!=null) {
				if(loggedIn)
					kbaIdentificationButton.setEnabled(true);
			}
			else
				kbaIdentificationButton.setEnabled(false);
			// The name is manufacturer plus type when both exist, the manufacturer alone, or
			// "unbekannt / " plus the type when only the type is known. Empty strings count as
			// missing, so manufacturer M with type T gives "M T".
			String fahrzeugName=unbekannt;
			if(vehicle.getHersteller()!=null && !"".equals(vehicle.getHersteller())) {
				fahrzeugName = vehicle.getHersteller();
				if(vehicle.getTyp()!=null && !"".equals(vehicle.getTyp())) {
					fahrzeugName+=" "+vehicle.getTyp();
				}
			}
			else {
				if(vehicle.getTyp()!=null && !"".equals(vehicle.getTyp())) {
					fahrzeugName="unbekannt / "+vehicle.getTyp();
				}
			}
			fahrzeug.setText(fahrzeugName);
		}
		else {
			kennzeichen.setText(unbekannt);
			vin.setText(unbekannt);
			kba.setText(unbekannt);
			fahrzeug.setText(unbekannt);
			datECode.setText(unbekannt);
		}
	}

	/**
	 * Private customers show first and last name, only the last name when the first is empty, or
	 * "-" when both are empty. Other customer types show the company name or "-". A first name A
	 * with no last name shows "A " with a trailing blank.
	 */
	private void setCustomer(Customer customer) {
		this.customer=customer;
		if(customer!=null) {
			if(customer.getCustomerType()==CustomerType.PRIVAT) {
				String vorname = customer.getFirstName()!=null?customer.getFirstName():"";
				String nachname = customer.getLastName()!=null?customer.getLastName():"";
				if("".equals(vorname) && "".equals(nachname))
					kundenname.setText("-");
				else if("".equals(vorname))
					kundenname.setText(nachname);
				else		
					kundenname.setText(vorname+" "+nachname);
			}
			else
				kundenname.setText(customer.getCompanyName()!=null?customer.getCompanyName():"-");
		}
		else
			kundenname.setText("-");
	}
	
	/**
	 * Called once from the constructor. reset must run first because it creates the combo box and
	 * table models that the later steps and listeners use.
	 */
	private void initui() {
		reset();
		// Internal admins get an editable customer-number text field and everyone else a fixed
		// label; getDATCustomerNumber reads whichever of the two applies.
		if(loginSession.getUser().isInternalAdmin()) {
			((CardLayout)datKDNRCardLayoutPanel.getLayout()).show(datKDNRCardLayoutPanel, "textfield");
		}
		else {
			((CardLayout)datKDNRCardLayoutPanel.getLayout()).show(datKDNRCardLayoutPanel, "label");
		}
		if(dmsProgramOrigin==CallOrigin.editVehicleBasedata || dmsProgramOrigin==CallOrigin.editSalesVehicle) {
			importButton.setText("Stammdaten mit bestehendem Vorgang aktualisieren");
			importButton.setToolTipText("Veranlasst die Aktualisierung der Fahrzeugstammdaten mit dem selektierten Vorgang aus der Liste");
		}
		else if (dmsProgramOrigin == CallOrigin.newVehicle || dmsProgramOrigin==CallOrigin.newSalesVehicle) {
			importButton.setText("Fahrzeug mit bestehendem Vorgang anlegen");
			importButton.setToolTipText("Veranlasst die Anlage des Fahrzeugs mit dem selektierten Vorgang aus der Liste");
		}
		datKDNRLabel.setText(datCustomerNumber);
		datKDNRTextField.setText(datCustomerNumber);
		username.setText(config.getString(PARAM_USERNAME, ""));
		// Without a saved username the password is not restored. The static lastPassword wins over
		// the encrypted copy, which is read only when the save flag was stored as true.
		if(getDATCustomerName().length()>0) {
			savePassword.setSelected(config.getBoolean(PARAM_SAVE_PASSWORD, Boolean.FALSE));
			if(lastPassword!=null)
				password.setText(lastPassword);
			else if(savePassword.isSelected()) {
				try{
					// The copy is stored encrypted with Environment.ENCRYPTION_PASSWORD; a
					// decryption failure is logged and leaves the password field unchanged.
					byte[] b=config.getByteArray(PARAM_PASSWORD, Environment.ENCRYPTION_PASSWORD);
					if(b!=null)
						password.setText(new String(b));
				}
				catch(CrypterException e){
					logger.error("Fehler beim entschlüsseln des Passworts aus der Konfiguration", e);
				}
			}			
		}
		// Visibility is fixed by the origin flags; enabling is handled separately by reset,
		// tryLogin, reloadContractData and row clicks.
		addCalulation.setVisible(allowCreateNewCalculation);
		addValuation.setVisible(allowCreateNewValuation);
		importButton.setVisible(allowDownload);
		// The local file import is offered only for workshop orders.
		localImportButton.setVisible(dmsProgramOrigin==CallOrigin.workshopOrder && allowDownload);
		if(allowIdentification) {
			vinIdentificationButton.setVisible(true);
			kbaIdentificationButton.setVisible(true);
			vinSelectionButton.setVisible(true);
		}
		else {
			vinIdentificationButton.setVisible(false);
			kbaIdentificationButton.setVisible(false);
			vinSelectionButton.setVisible(false);
		}
		addCalulation.addActionListener((e)->addCalculationButtonClicked(e));
		addValuation.addActionListener((e)->addValuationButtonClicked(e));
		importButton.addActionListener((e)->importButtonClicked(e));
		localImportButton.addActionListener((e)->localImportButtonClicked(e));
		cancelButton.addActionListener((e)->cancelButtonClicked());
		// A single toggle button: its text, set by reset and tryLogin, decides whether a click
		// logs in or logs out.
		loginLogoutButton.addActionListener((e)->{
			if("Login".equals(loginLogoutButton.getText()))
				loginClicked();
			else
				logoutClicked();
		});
		contractsReload.addActionListener((e)->reloadContractData());
		vinIdentificationButton.addActionListener((e)->identVinStartClicked());
		kbaIdentificationButton.addActionListener((e)->identKbaStartClicked());
		// Passing null clears the status filter of the current network.
		filterDeleteButton.addActionListener((e)->applyStatusFilter(null));
		vinSelectionButton.addActionListener((e)->{
			// Returns the DAT-E code chosen in the selection pane, or null when none was chosen.
			// reset disables the button and tryLogin enables it, so a connection and a network
			// list exist when it is clicked.
			String datECode = VehicleIdentificationPane.showIdentificationPane(this, dat3, datNetworks.getSelectedItem().toString(), config);
			if(datECode!=null) {
				startStatusBarStartIndenterminate("Laden der Fahrzeugdaten...");
				// The two remote lookups in loadVehicleDataByDATECode run on a worker thread. The
				// outer catch covers their failure and the inner one the writing of the result
				// file.
				new Thread() {
					@Override
					public void run() {
						try {
							Vehicle vehicle = loadVehicleDataByDATECode(datECode);
							setIdentifiedVehicle(vehicle);
							endStatusBarWithSuccess();
							try {
								// The identified vehicle, with TechInfo attached, is marshalled to
								// a formatted temp file that becomes the APPROVED_IDENTIFICATION
								// result; disposing the frame then releases showDialog.
								File tmpFile=File.createTempFile("dat3", ".xml");
								tmpFile.deleteOnExit();
								Marshaller marshaller = dat3.getVehicleIdentificationJAXB().createMarshaller();
								marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
								marshaller.marshal(identifiedVehicle, tmpFile);
								dat3Return=DAT3Return.CreateDAT3Return(DAT3Return.ReturnType.APPROVED_IDENTIFICATION, null, tmpFile);
								frame.dispose();
							} catch (JAXBException | IOException e1) {
								ExceptionHandler.showUnexpectedErrordialog(frame, e1);
							} 
							catch (DAT3Exception e1) {
								handleDAT3Exception(e1);
							}
						}
						catch (DAT3Exception e1) {
							handleDAT3Exception(e1);
						}					
					}
				}.start();
			}			
		});
		savePassword.addChangeListener((e)->savePasswordChanged());
		// Selecting a network persists it, loads its saved filter and reloads the contracts,
		// except while tryLogin refills the list.
		datNetzwerke.addActionListener((e)->{
			if(ignoreNetworkSelectionEvents)
				return;
			switchNetwork(getSelectedNetworkType());
		});
		contracts.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				mouseOnTableClicked(e);
			}
		});
		// Columns 0 to 3, 5 and 6 get fixed widths; column 4 is not fixed.
		UIUtils.adjustFixedTableColumnWidth(contracts, 0, 110);
		UIUtils.adjustFixedTableColumnWidth(contracts, 1, 100);
		UIUtils.adjustFixedTableColumnWidth(contracts, 2, 100);
		UIUtils.adjustFixedTableColumnWidth(contracts, 3, 100);
		UIUtils.adjustFixedTableColumnWidth(contracts, 5, 130);
		UIUtils.adjustFixedTableColumnWidth(contracts, 6, 130);
		
		// A header click may open the status filter popup; see mouseOnTableHeaderClicked.
		contracts.getTableHeader().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				mouseOnTableHeaderClicked(e);
			}
		});				
	}
	
	/**
	 * Saves the network name in the config so the next login preselects it, then restores that
	 * network's saved status filter.
	 */
	private void switchNetwork(String netzwerkname) {
		config.setString(PARAM_NETWORK,netzwerkname);
				
		// Filters are stored per network as a long array. For example, network N with ids 3 and 7
		// stored gives the set {3, 7}, and no stored array clears the filter. applyStatusFilter
		// also queues a structure change and a reload on the EDT.
		long[] filterArray = config.getLongArray(netzwerkname+":"+PARAM_NETWORK_FILTER_STATUS);
		if(filterArray!=null) {
			Set<Long> filterList = new HashSet<Long>();
			for (long value : filterArray)
				filterList.add(value);
			applyStatusFilter(filterList);
		}	
		else
			applyStatusFilter(null);
		// Rebuilds the columns and reloads right away; reloadContractData clears the current list
		// before loading.
		contractTableModel.fireTableStructureChanged();
		reloadContractData();
	}
	
	/**
	 * Copies manufacturer, type, KBA and DAT-E code from the remote vehicle into the local
	 * VehicleBean, or into a new one when none was given. It redisplays the bean and enables the
	 * import button. It also edits the remote vehicle itself, which is marshalled as the result
	 * afterwards.
	 */
	private void setIdentifiedVehicle(Vehicle vehicle) {
		this.identifiedVehicle=vehicle;
		VehicleBean vehicleBean=this.vehicleBean;
		if(this.vehicleBean==null)
			vehicleBean=new VehicleBean();
		String vin=null;
		if(vehicleBean!=null)
		vin=vehicleBean.getVin();
		// A local VIN overwrites the vehicle's ident number, so the result file carries the VIN
		// the caller already had.
		if(Utils.ensureNotEmpty(vin)) {
			vehicleBean.setVin(vin);
			FieldString17 _vin = new FieldString17();
			_vin.setValue(vin);
			vehicle.setVehicleIdentNumber(_vin);
		}
		vehicleBean.setHersteller(vehicle.getManufacturerName().getValue());
		// The type is base model and submodel joined by a blank, so base B and submodel S give "B
		// S".
		vehicleBean.setTyp(vehicle.getBaseModelName().getValue()+" "+vehicle.getSubModelName().getValue());
		// A single KBA candidate is taken as is. With several, a local KBA found among them,
		// ignoring case, is kept and the method returns early, leaving all candidates in the
		// vehicle's list. Otherwise the user picks one and the list is cut to it, or emptied when
		// the dialog returns null.
		if(vehicle.getKbaNumbersN()!=null && vehicle.getKbaNumbersN().getKbaNumber().size()>0) {
			if(vehicle.getKbaNumbersN().getKbaNumber().size()==1)
				vehicleBean.setKba(vehicle.getKbaNumbersN().getKbaNumber().get(0));
			else {
				// Keep the own KBA number if DAT delivers it among several candidates
				if(Utils.ensureNotEmpty(vehicleBean.getKba())) {
					String ourKBA=vehicleBean.getKba();
					for(String datKBA : vehicle.getKbaNumbersN().getKbaNumber()) {
						if(ourKBA.equalsIgnoreCase(datKBA)) {
							vehicleBean.setDatEuropaCode(vehicle.getDatECode().getValue());
							setVehicleBean(vehicleBean);
							importButton.setEnabled(true);
							return;
						}
					}
				}
				String kbaNumber=userSelectKBANumer(vehicle.getKbaNumbersN().getKbaNumber());
				vehicleBean.setKba(kbaNumber);
				vehicle.getKbaNumbersN().getKbaNumber().clear();
				if(kbaNumber!=null)
					vehicle.getKbaNumbersN().getKbaNumber().add(kbaNumber);
			}
		}
		vehicleBean.setDatEuropaCode(vehicle.getDatECode().getValue());
		setVehicleBean(vehicleBean);
		importButton.setEnabled(true);
	}
	
	/**
	 * Identifies by the local KBA number, which must be exactly 8 characters. Unlike
	 * identVinStartClicked, its remote calls run on the calling thread, here the button's
	 * listener.
	 */
	private void identKbaStartClicked() {
		String kba=vehicleBean!=null?vehicleBean.getKba():null;
		if(kba!=null && kba.length()==8) {
			try {
				startStatusBarStartIndenterminate("Fahrzeugidentifizierung...");
				GetVehicleIdentificationByKbaResponse.VXS identified = dat3.getVehicleIdentificationByKba(kba, ReleaseRestriction.REPAIR);
				Dossier dossier=null;
				// No hit ends with a hint to check the number and sets no result. Several hits let
				// the user choose, and choosing none ends without a result. A single hit is used
				// directly.
				if(identified.getDossier().size()==0) {
					endStatusBarWithSuccess();
					logger.info("Die DAT lieferte keine Treffer zu KBA "+kba);
					UIUtils.showMessageDialog(frame,
							"Die DAT lieferte keine Treffer zu dieser KBA-Nummer.\nBitte kontrollieren Sie die Nummer und versuchen Sie es erneut.",
							"Keine Ergebnisse",2);
					return;
				}
				else if (identified.getDossier().size()>1) {
					endStatusBarWithSuccess();
					dossier=VehicleSelectionPane.showSelectionPane(this, dat3, identified.getDossier());
					if(dossier==null)
						return;
				}
				else
					dossier=identified.getDossier().get(0);
				// Any target-country AV number other than 99954 is reported as a reimport. The
				// vehicle data is still taken after the warning.
				VINEquipment vinEquipment = dat3.findTargetCountryInformation(dossier.getVehicle());
				if(vinEquipment!=null && !vinEquipment.getAvNumberDat().getValue().equals("99954")) {
					String reimportCountry = dat3.getCountryFromAvNumberDat(vinEquipment);
					logger.warn("Es handelt sich um einen Reimport aus "+reimportCountry+". Verwendete VIN: "+vehicleBean.getVin());
					UIUtils.showMessageDialog(frame,
							"Bei diesem Fahrzeug handelt es sich um einen Reimport aus "+reimportCountry+
							".<br>Die Informationen die wir aus dieser Abfrage erhalten haben basieren auf dem deutschen Modell.<p>"+
							"Bitte prüfen Sie die Fahrzeugdaten nach der Übernahme auf ihren Korrekten Inhalt!",
							"Reimport aus "+reimportCountry,3);
				}
				Vehicle vehicle = dossier.getVehicle();
				// When the response carries no TechInfo, it is fetched through the selection
				// service and attached before the vehicle is stored.
				if(vehicle.getTechInfo()==null)
					appendTechInfo(vehicle, null);
				setIdentifiedVehicle(vehicle);
				endStatusBarWithSuccess();
				try {
					// Same result path as the other identification routes: temp XML file,
					// APPROVED_IDENTIFICATION, then dispose.
					File tmpFile=File.createTempFile("dat3", ".xml");
					tmpFile.deleteOnExit();
					Marshaller marshaller = dat3.getVehicleIdentificationJAXB().createMarshaller();
					marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
					marshaller.marshal(identifiedVehicle, tmpFile);
					dat3Return=DAT3Return.CreateDAT3Return(DAT3Return.ReturnType.APPROVED_IDENTIFICATION, null, tmpFile);
					frame.dispose();
				} catch (JAXBException | IOException e1) {
					ExceptionHandler.showUnexpectedErrordialog(frame, e1);
				} 
				catch (DAT3Exception e1) {
					handleDAT3Exception(e1);
				}
			}
			catch (DAT3Exception e1) {
				handleDAT3Exception(e1);
			}
		}
		else
			UIUtils.showMessageDialog(frame, "Die KBA-Nummer muss 8-Stellig sein", "Fehlerhafte KBA", 1);
	}
	
	/**
	 * The VIN must be exactly 17 characters. The user must confirm first, since the dialog warns
	 * that the query may cause costs, and only a confirm result of 1 proceeds.
	 */
	private void identVinStartClicked() {
		String vin=vehicleBean!=null?vehicleBean.getVin():null;
		if(vin!=null && vin.length()==17) {
			int result=UIUtils.showConfirmDialog(frame, "Hierdurch können kosten entstehen. Abfrage starten?", "Bitte bestätigen", "DAT VIN-Abfrage", 3, 3);
			if(result==1) {
				new Thread() {
					@Override
					public void run() {
						try {
							startStatusBarStartIndenterminate("Fahrzeugidentifizierung...");
							GetVehicleIdentificationByVinResponse.VXS identified = dat3.getVehicleIdentificationByVin(vin, ReleaseRestriction.REPAIR);
							Dossier dossier = null;
							// Unlike the KBA route, no hit is raised as a DAT3Exception, so
							// handleDAT3Exception reports it as an error.
							if(identified.getDossier().size()==0) {
								throw new DAT3Exception("Die DAT lieferte keine Treffer");
							}
							else if (identified.getDossier().size()>1) {
								dossier=VehicleSelectionPane.showSelectionPane(DAT3Pane.this, dat3, identified.getDossier());
								// Choosing no dossier ends the status bar and returns without a
								// result, and the frame stays open.
								if(dossier==null) {
									endStatusBarWithSuccess();
									return;
								}
							}
							else
								dossier=identified.getDossier().get(0);
							VINEquipment vinEquipment = dat3.findTargetCountryInformation(dossier.getVehicle());
							if(vinEquipment!=null && !vinEquipment.getAvNumberDat().getValue().equals("99954")) {
								String reimportCountry = dat3.getCountryFromAvNumberDat(vinEquipment);
								logger.warn("Es handelt sich um einen Reimport aus "+reimportCountry+". Verwendete VIN: "+vin);
								UIUtils.showMessageDialog(frame,
										"Bei diesem Fahrzeug handelt es sich um einen Reimport aus "+reimportCountry+
										".<br>Die Informationen die wir aus dieser Abfrage erhalten haben basieren auf dem deutschen Modell.<p>"+
										"Bitte prüfen Sie die Fahrzeugdaten nach der Übernahme auf ihren Korrekten Inhalt!",
										"Reimport aus "+reimportCountry,3);
							}
							Vehicle vehicle = dossier.getVehicle();
							if(vehicle.getTechInfo()==null)
								appendTechInfo(vehicle, null);
							setIdentifiedVehicle(vehicle);
							endStatusBarWithSuccess();
							try {
								File tmpFile=File.createTempFile("dat3", ".xml");
								tmpFile.deleteOnExit();
								Marshaller marshaller = dat3.getVehicleIdentificationJAXB().createMarshaller();
								marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
								marshaller.marshal(identifiedVehicle, tmpFile);
								dat3Return=DAT3Return.CreateDAT3Return(DAT3Return.ReturnType.APPROVED_IDENTIFICATION, null, tmpFile);
								frame.dispose();
							} catch (JAXBException | IOException e1) {
								ExceptionHandler.showUnexpectedErrordialog(frame, e1);
							} 
							catch (DAT3Exception e1) {
								handleDAT3Exception(e1);
							}
						}
						catch (DAT3Exception e1) {
							handleDAT3Exception(e1);
						}					
					}
				}.start();				
			}
		}
		else
			UIUtils.showMessageDialog(frame, "Die Fahrgestellnummer muss 17-Stellig sein", "Fehlerhafte VIN", 1);
	}
	
	/**
	 * Offers the candidate KBA numbers in a KBASelectionDialog and returns the one confirmed with
	 * OK; skip or escape leave it null. The ReturnObject holder lets the OK listener pass the
	 * choice out of the lambda.
	 */
	private String userSelectKBANumer(List<String> datKBANumbers) {
		KBASelectionDialog dialog=new KBASelectionDialog(frame);
		ReturnObject<String> selectedKBANumber = new ReturnObject<String>();
		
		DefaultComboBoxModel<String> kbaModel = new DefaultComboBoxModel<String>(datKBANumbers.toArray(new String[0]));
		dialog.getKbaComboBox().setModel(kbaModel);
		
		UIUtils.installEscapeCloseOperation(dialog);
		
		dialog.getSkipButton().addActionListener((e)->{
			dialog.dispose();
		});
		
		dialog.getOkButton().addActionListener((e)->{
			selectedKBANumber.setObject((String)dialog.getKbaComboBox().getSelectedItem());
			dialog.dispose();
		});
		
		dialog.pack();
		dialog.setLocationRelativeTo(frame);
		dialog.setVisible(true);
			
		// Returns whatever the OK listener had stored by the time setVisible returned, otherwise
		// null.
		return selectedKBANumber.getObject();
	}
	
	/**
	 * The UI part always runs on the EDT, and the method re-posts itself when called from another
	 * thread. It clears the table and disables the contract controls, loads on a worker thread,
	 * and re-enables the controls on success.
	 */
	private void reloadContractData() {
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(()->reloadContractData());
			return;
		}
		contractTableModel.setContractOverview(null);
		addCalulation.setEnabled(false);
		addValuation.setEnabled(false);
		importButton.setEnabled(false);
		contractsReload.setEnabled(false);
		contracts.setEnabled(false);
		filterDeleteButton.setEnabled(false);
		localImportButton.setEnabled(false);
		// Without a selected network, as before login or after reset, the table simply stays empty
		// and disabled.
		if(datNetzwerke.getSelectedItem()!=null) {
			String networkType = getSelectedNetworkType();
			startStatusBarStartIndenterminate("Abfrage offener Vorgänge ...");
			new Thread() {
				@Override
				public void run() {
					try {						
						// The first load for a network fetches its possible statuses and builds
						// the id map; later loads reuse both.
						List<ContractStatus> possibleNetworkStatus = networkContractStatusCache.get(networkType);
						if(possibleNetworkStatus==null) {
							possibleNetworkStatus=dat3.getPossibleNetworkStatuses(networkType);
							networkContractStatusCache.put(networkType, possibleNetworkStatus);
							Map<Long,ContractStatus> idMap = new HashMap<Long,ContractStatus>();
							for(ContractStatus contractStatus : possibleNetworkStatus) 
								idMap.put(contractStatus.getStatusId(), contractStatus);
							networkContractStatusPerIDMap.put(networkType, idMap);
						}	
						Set<Long> userFilterStatus = networkContractStatusFilter.get(networkType);
						List<ContractStatus> statusList = null;
						// A stored filter becomes the matching ContractStatus objects. For
						// example, filter {3} over statuses with ids 1, 3 and 5 gives the single
						// status 3. With no filter, statusList stays null and is passed on as
						// null.
						if(userFilterStatus!=null) {
							statusList = new ArrayList<ContractStatus>();
							for(ContractStatus contractStatus : possibleNetworkStatus) {
								if(userFilterStatus.contains(contractStatus.getStatusId()))
									statusList.add(contractStatus);
							}
						}
						ClaimAttributes attributes = new ClaimAttributes();
						attributes.setVin(vehicleBean!=null?vehicleBean.getVin():null);
						// The local VIN, or null, goes into the claim attributes. Contract types
						// follow the origin flags, so workshopOrder lists only
						// Fahrzeuginstandsetzung contracts.
						List<ContractType> contractTypes = new ArrayList<ContractType>();
						if(showCalculation)
							contractTypes.add(ContractType.Fahrzeuginstandsetzung);
						if(showValuation)
							contractTypes.add(ContractType.Bewertung);
						
						List<ContractOverview> list = dat3.listContracts(statusList, contractTypes, Arrays.asList(networkType), null, null, null, 20, 0, attributes);
						// Back on the EDT the list is shown and the controls re-enabled.
						// importButton is not among them and waits for a row click.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								contractTableModel.setContractOverview(list);
								addCalulation.setEnabled(true);
								addValuation.setEnabled(true);
								contractsReload.setEnabled(true);
								contracts.setEnabled(true);
								filterDeleteButton.setEnabled(true);
								localImportButton.setEnabled(true);
								endStatusBarWithSuccess();
							}
						});
					}
					catch (DAT3Exception e) {
						// On failure the controls disabled above stay disabled, and
						// handleDAT3Exception reports the error.
						handleDAT3Exception(e);
					}					
				}
			}.start();
		}
	}
	
	/**
	 * Returns the filter of the selected network, or null when no network is selected or it has no
	 * filter.
	 */
	protected Set<Long> getCurrentStatusFilter() {
		String netzwerk = getSelectedNetworkType();
		if(netzwerk!=null)
			return networkContractStatusFilter.get(netzwerk);
		return null;
	}
	
	/**
	 * A right click on header column 2 opens a checkbox popup with the network's possible
	 * statuses, ticking those already in the current filter.
	 */
	private void mouseOnTableHeaderClicked(MouseEvent evt) {
		if(!contracts.isEnabled())
			return;
		int col=contracts.getTableHeader().columnAtPoint(evt.getPoint());
		if(col==2 && evt.getButton()==MouseEvent.BUTTON3) {	
			String network = getSelectedNetworkType();			
			List<ContractStatus> possibleNetworkStatus = networkContractStatusCache.get(network);			
			Set<Long> currentFilter = networkContractStatusFilter.get(network);
			// Sorts the cached list in place by name, so every later use of the cache sees this
			// order.
			Collections.sort(possibleNetworkStatus, new Comparator<ContractStatus>() {
				@Override
				public int compare(ContractStatus o1, ContractStatus o2) {
					return o1.getName().compareTo(o2.getName());
				}
			});
			List<JCheckBoxMenuItem> filterElements = new ArrayList<JCheckBoxMenuItem>();
			
			JScrollPopupMenu popupMenu = new JScrollPopupMenu();
			for(ContractStatus contractStatus : possibleNetworkStatus) {
				JCheckBoxMenuItem filterElement = new JCheckBoxMenuItem(contractStatus.getName());
				filterElement.setUI(new StayOpenCheckBoxMenuItemUI());
				// The status id travels as the item's action command string and is parsed back to
				// a Long when the popup closes.
				filterElement.setActionCommand(contractStatus.getStatusId().toString());
				if(currentFilter!=null && currentFilter.contains(contractStatus.getStatusId()))
					filterElement.setSelected(true);
				popupMenu.add(filterElement);
				filterElements.add(filterElement);
			}
			
			// Apply the selected status filter once the popup closes
			popupMenu.addPropertyChangeListener("visible", (e1)->{
				if((boolean)e1.getNewValue()==false) {
					// Unticking everything gives an empty set, which applyStatusFilter treats like
					// clearing the filter.
					Set<Long> filter = new HashSet<Long>();
					for(JCheckBoxMenuItem jCheckBoxMenuItem : filterElements) {
						if(jCheckBoxMenuItem.isSelected()) {
							filter.add(Long.parseLong(jCheckBoxMenuItem.getActionCommand()));
						}
					}
					applyStatusFilter(filter);
				} 
			});
			
			popupMenu.show(contracts.getTableHeader(), evt.getX(), evt.getY());
		}
		
	}
	
	/**
	 * A non-empty set is stored for the selected network and persisted as a long array. null or an
	 * empty set removes both the map entry and the config key.
	 */
	private void applyStatusFilter(Set<Long> filter) {
		String network = getSelectedNetworkType();
		if(filter!=null && filter.size()>0) {
			networkContractStatusFilter.put(network, filter);
			// Copies the boxed set into a primitive array in the set's iteration order.
			long[] filterArray=new long[filter.size()];
			Long[] longArray = filter.toArray(new Long[0]);
			for(int i = 0;i<filterArray.length;i++)
			      filterArray[i]=longArray[i];
			config.setLongArray(network+":"+PARAM_NETWORK_FILTER_STATUS, filterArray);
		}
		else {
			networkContractStatusFilter.remove(network);
			config.delete(network+":"+PARAM_NETWORK_FILTER_STATUS);
		}
		// Shows the filter warning panel exactly when a filter is active, then refreshes the table
		// structure and reloads the list.
		SwingUtilities.invokeLater(()->{
			if(filter!=null && filter.size()>0)
				filterWarnPanel.setVisible(true);
			else
				filterWarnPanel.setVisible(false);
			contractTableModel.fireTableStructureChanged();
			reloadContractData();
		});
	}
	
	private void mouseOnTableClicked(MouseEvent e) {
		// Only left clicks on an existing row count; a click below the last row gives -1 and is
		// ignored.
		if(e.getButton() != MouseEvent.BUTTON1)
			return;
		int row = contracts.rowAtPoint(e.getPoint());
		if(row==-1)
			return;
		ContractOverview contract = contractTableModel.getContractOverviewAt(row);
		if(contract!=null) {
			ContractType contractType = ContractType.findValue(contract.getClaimType());
			// A single click decides whether import is possible. A calculation contract whose
			// status name is "erfasst", in any case, cannot be imported. Every other calculation
			// status and every valuation can.
			if(e.getClickCount()==1) {
				if(contractType == ContractType.Fahrzeuginstandsetzung) {
					Map<Long, ContractStatus> idMap = networkContractStatusPerIDMap.get(getSelectedNetworkType());					
					ContractStatus contractStatus = idMap.get(contract.getStatusId());
					if("erfasst".equalsIgnoreCase(contractStatus.getName()))
						importButton.setEnabled(false);
					else
						importButton.setEnabled(true);
				}
				else
					importButton.setEnabled(true);
			}
			else if(e.getClickCount()==2) {
				// A double click opens the contract in the browser; any failure is only logged.
				try {
					String url = dat3.createClaimURL(getSelectedNetworkType(),contract.getContractId(),contractType,false);
					UIUtils.browse(url);
				} catch (DAT3Exception | IOException | URISyntaxException e1) {
					logger.error("Konnte die Website nicht öffnen",e1);
				}
			}
		}
	}
	
	/**
	 * On a worker thread, creates a calculation contract named by the current timestamp with the
	 * local vehicle and customer, opens it in the browser and reloads the list.
	 */
	private void addCalculationButtonClicked(ActionEvent e) {
		new Thread() {
			@Override
			public void run() {
				try {
					String contractName = Utils.df_yyyyMMddHHmmss.format(new Date());
					CreateOrUpdateContractResponse response = dat3.createOrUpdateContract(0L, ContractType.Fahrzeuginstandsetzung, getSelectedNetworkType(), contractName, vehicleBean, customer);
					// A browser failure is logged and the reload still happens; a DAT3Exception
					// from the creation skips both.
					try {
						String url = dat3.createClaimURL(getSelectedNetworkType(),response.getReturn(),ContractType.Fahrzeuginstandsetzung,false);
						UIUtils.browse(url);
					} catch (IOException | URISyntaxException e) {
						logger.error("Konnte die Website nicht öffnen",e);
					}
					reloadContractData();
				} catch (DAT3Exception e) {
					handleDAT3Exception(e);
				}
			}
		}.start();
		
	}
	
	/**
	 * Network names are the NetworkType values that tryLogin put into datNetworks; the result is
	 * null before login.
	 */
	private String getSelectedNetworkType() {
		if(datNetzwerke.getSelectedItem() != null)
			return datNetzwerke.getSelectedItem().toString();
		return null;
	}
	
	/**
	 * Works like addCalculationButtonClicked, but the URL's id is the first dossier's id parsed as
	 * an int. A missing dossier, a missing id or a non-numeric id is only logged, and the list is
	 * still reloaded.
	 */
	private void addValuationButtonClicked(ActionEvent e) {
		new Thread() {
			@Override
			public void run() {
				String contractName = Utils.df_yyyyMMddHHmmss.format(new Date());
				CreateValuationResponse response;
				try {
					response = dat3.createValuation(getSelectedNetworkType(), contractName, vehicleBean, customer);
					if( response.getVXS()!=null && response.getVXS().getDossier()!=null && response.getVXS().getDossier().size()>0) {
						_external.dat3.valuationservice.de.dat.vxs.Dossier dossier = response.getVXS().getDossier().get(0);
						if(dossier.getDossierId()!=null) {
							try {
								int dossierId = Integer.parseInt(response.getVXS().getDossier().get(0).getDossierId().getValue());
								String url = dat3.createClaimURL(getSelectedNetworkType(),dossierId, ContractType.Bewertung, false);
								UIUtils.browse(url);
							}
							catch(NumberFormatException e) {
								logger.error("Nach erfolgreicher Anlage einer Bewertung lieferte die DAT keine verwertbare DossierID zurück. Kann den Browser nicht öffnen",e);
							}
							catch(IOException | URISyntaxException e) {
								logger.error("Konnte die Website nicht öffnen",e);
							}							
						}
						else
							logger.error("Nach erfolgreicher Anlage einer Bewertung lieferte die DAT keine DossierID zurück. Kann den Browser nicht öffnen");
					}
					else
						logger.error("Nach erfolgreicher Anlage einer Bewertung lieferte die DAT kein Dossier zurück. Kann den Browser nicht öffnen");
					reloadContractData();
				} catch (DAT3Exception e1) {
					handleDAT3Exception(e1);
				}
			}
		}.start();
		
	}
	
	/**
	 * Downloads the selected contract and turns it into an APPROVED_CONTRACT result file.
	 * Valuations come from getValuation and other types from getContract. The two branches use
	 * different generated Dossier classes and JAXB contexts.
	 */
	private void importButtonClicked(ActionEvent e) {
		if(contracts.getSelectedRow()==-1)
			return;
		ContractOverview contract = contractTableModel.getContractOverviewAt(contracts.getSelectedRow());
		if(contract==null)
			return;
		ContractType contractType = ContractType.findValue(contract.getClaimType());
		try {
			if(contractType == ContractType.Bewertung) {
				GetValuationResponse.VXS vxs = dat3.getValuation(contract.getContractId(),true);
				// An empty result is an error; with several hits the first one is used after a
				// warning in the log.
				if(vxs.getDossier().size()==0)
					throw new DAT3Exception("DAT gab ein leeres Ergebnis zurück");
				else if(vxs.getDossier().size()>1)
					logger.warn("Für die contractID "+contract.getContractId()+" gab es mehr als einen Treffer!");
				_external.dat3.valuationservice.de.dat.vxs.Dossier downloadDossier = vxs.getDossier().get(0);
				_external.dat3.valuationservice.de.dat.vxs.Vehicle vehicle = downloadDossier.getVehicle();
				// With several KBA candidates, the local KBA wins when a candidate equals it
				// ignoring case, and otherwise the user chooses. The list is cut to that number,
				// or emptied when none is chosen, and the bean gets the same value.
				if(vehicle.getKbaNumbersN()!=null && vehicle.getKbaNumbersN().getKbaNumber().size()>1) {
					String kbaNumber=null;
					if(Utils.ensureNotEmpty(vehicleBean.getKba())) {
						String ourKBA=vehicleBean.getKba();
						for(String datKBA : vehicle.getKbaNumbersN().getKbaNumber()) {
							if(ourKBA.equalsIgnoreCase(datKBA)) {
								kbaNumber = ourKBA;
							}
						}
					}
					if(kbaNumber==null)
						kbaNumber=userSelectKBANumer(vehicle.getKbaNumbersN().getKbaNumber());
					vehicleBean.setKba(kbaNumber);
					vehicle.getKbaNumbersN().getKbaNumber().clear();
					if(kbaNumber!=null)
						vehicle.getKbaNumbersN().getKbaNumber().add(kbaNumber);
				}
				
				File tmpFile = File.createTempFile("dat3", ".xml");
				tmpFile.deleteOnExit();
				Marshaller marshaller = DAT3ValuationHelper.getVXSJAXB().createMarshaller();
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
				// Wrapping the dossier in a JAXBElement gives the marshaller an explicit root
				// element named Dossier in the given namespace.
				marshaller.marshal(new JAXBElement<_external.dat3.valuationservice.de.dat.vxs.Dossier>(new QName("http://www.dat.de", "Dossier"), _external.dat3.valuationservice.de.dat.vxs.Dossier.class, downloadDossier), tmpFile);
				dat3Return=DAT3Return.CreateDAT3Return(DAT3Return.ReturnType.APPROVED_CONTRACT, contractType,tmpFile);
			}
			else {
				ContractDetails contractDetails = dat3.getContract(contract.getContractId());
				_external.dat3.myclaimexternalservice.de.dat.vxs.Dossier downloadDossier = contractDetails.getDossier();
				_external.dat3.myclaimexternalservice.de.dat.vxs.Vehicle vehicle = downloadDossier.getVehicle();
				if(vehicle.getKbaNumbersN()!=null && vehicle.getKbaNumbersN().getKbaNumber().size()>1) {
					String kbaNumber=null;
					if(Utils.ensureNotEmpty(vehicleBean.getKba())) {
						String ourKBA=vehicleBean.getKba();
						for(String datKBA : vehicle.getKbaNumbersN().getKbaNumber()) {
							if(ourKBA.equalsIgnoreCase(datKBA)) {
								kbaNumber = ourKBA;
							}
						}
					}
					if(kbaNumber==null)
						kbaNumber=userSelectKBANumer(vehicle.getKbaNumbersN().getKbaNumber());
					vehicleBean.setKba(kbaNumber);
					vehicle.getKbaNumbersN().getKbaNumber().clear();
					if(kbaNumber!=null)
						vehicle.getKbaNumbersN().getKbaNumber().add(kbaNumber);
				}
				
				File tmpFile = File.createTempFile("dat3", ".xml");
				tmpFile.deleteOnExit();
				Marshaller marshaller = DAT3MyClaimHelper.getVXSJAXB().createMarshaller();
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
				marshaller.marshal(new JAXBElement<_external.dat3.myclaimexternalservice.de.dat.vxs.Dossier>(new QName("http://www.dat.de", "Dossier"), _external.dat3.myclaimexternalservice.de.dat.vxs.Dossier.class, downloadDossier), tmpFile);
				dat3Return=DAT3Return.CreateDAT3Return(DAT3Return.ReturnType.APPROVED_CONTRACT, contractType,tmpFile);				
			}
			// Only reached once the result is built. On any exception the frame stays open, so the
			// user can retry or cancel.
			frame.dispose();
		} catch (JAXBException | IOException e1) {
			ExceptionHandler.showUnexpectedErrordialog(this, e1);
		} catch (DAT3Exception e1) {
			handleDAT3Exception(e1);
		}
	}
	
	/**
	 * Lets a workshop order use a local file instead of a downloaded contract; the file becomes an
	 * APPROVED_CONTRACT of type Fahrzeuginstandsetzung_Extern.
	 */
	private void localImportButtonClicked(ActionEvent e) {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("DAT-Datei einladen");
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return "DAT-Datei (*.szf, *.xml)";
			}
			@Override
			public boolean accept(File f) {
				String name = f.getName().toLowerCase();
				// Directories are accepted so the chooser can navigate into them.
				return name.endsWith(".szf") || name.endsWith(".xml") || f.isDirectory();
			}
		});
		chooser.setAcceptAllFileFilterUsed(false);
		int result = chooser.showOpenDialog(this);
		if(result==JFileChooser.APPROVE_OPTION) {
			File datFile = chooser.getSelectedFile();
			if(datFile.exists()) {
				// .szf files are passed on unchanged. An XML file must unmarshal to a Dossiers
				// root, and it is then written again, formatted, into a temp file; that copy is
				// what the caller receives.
				if(datFile.getName().toLowerCase().endsWith("xml")) {
					try {
						Unmarshaller u = dat3.getVehicleSelectionVXSJAXB().createUnmarshaller();
						Marshaller m = dat3.getVehicleSelectionVXSJAXB().createMarshaller();
						m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
						Object o=u.unmarshal(datFile);
						if(!(o instanceof Dossiers))
							throw new DAT3Exception("Der Inhalt enthält kein Dossiers-Element als Startpunkt");
						datFile=File.createTempFile("dat3", ".xml");
						m.marshal(o, datFile);
										
					} catch (JAXBException | DAT3Exception | IOException e1) {
						// Any failure shows an error and returns without a result, leaving the
						// frame open.
						ExceptionHandler.showUnexpectedErrordialog(this, e1, "Bein Einladen der Daten kam es zu einem Fehler", "Fehler beim Ladevorgang", "Fehler beim Ladevorgang");
						return;
					}					
				}
				dat3Return=DAT3Return.CreateDAT3Return(DAT3Return.ReturnType.APPROVED_CONTRACT,ContractType.Fahrzeuginstandsetzung_Extern,datFile);
				frame.dispose();
			}
		}
	}
	
	/**
	 * Sets no result, so showDialog returns cancelledReturn or asynchronReturn once windowClosed
	 * fires.
	 */
	private void cancelButtonClicked() {
		frame.dispose();
	}

	/**
	 * Unticking removes the stored password at once; ticking stores nothing until the next
	 * successful login.
	 */
	private void savePasswordChanged() {
		if(!savePassword.isSelected()) {
			config.delete(PARAM_PASSWORD);
		}
	}
	
	/**
	 * Returns the UI to the logged-out state, forgets the shared static password and deletes the
	 * save-password flag from the config.
	 */
	private void logoutClicked() {
		reset();
		loggedIn=false;
		lastPassword=null;
		config.delete(PARAM_SAVE_PASSWORD);
		
	}
	
	/**
	 * Requires both a username and a password; the customer number is not checked here.
	 */
	private void loginClicked() {
		if(Utils.ensureNotEmpty(getDATCustomerName(), new String(password.getPassword()))) {
			tryLogin();
		}
		else
			UIUtils.showMessageDialog(this, "Benutzername und Passwort müssen angegeben werden", "Fehlende Angaben", 1);		
	}
	
	/**
	 * Puts the pane into the logged-out state. Fresh empty models drop any networks and contracts,
	 * the login inputs are enabled, the action buttons disabled and the status area hidden.
	 */
	@SuppressWarnings("unchecked")
	private void reset() {
		datNetworks = new DefaultComboBoxModel<String>();
		contractTableModel = new ContractTableModel(this);
		datNetzwerke.setModel(datNetworks);
		contracts.setModel(contractTableModel);
		contracts.setEnabled(false);
		contractsReload.setEnabled(false);
		datNetzwerke.setEnabled(false);
		filterDeleteButton.setEnabled(false);
		vinIdentificationButton.setEnabled(false);
		kbaIdentificationButton.setEnabled(false);
		vinSelectionButton.setEnabled(false);
		loginLogoutButton.setEnabled(true);
		loginLogoutButton.setSelected(false);
		loginLogoutButton.setText("Login");
		username.setEnabled(true);
		password.setEnabled(true);
		savePassword.setEnabled(true);
		datKDNRTextField.setEnabled(true);
		// Clears the save checkbox. initui restores it from the config afterwards, while after
		// logoutClicked it stays cleared.
		savePassword.setSelected(false);
		addCalulation.setVisible(allowCreateNewCalculation);
		addValuation.setVisible(allowCreateNewValuation);
		importButton.setVisible(allowDownload);
		addCalulation.setEnabled(false);
		addValuation.setEnabled(false);
		importButton.setEnabled(false);	
		localImportButton.setEnabled(false);
		statusInfoLabel.setVisible(false);
		statusLabel.setVisible(false);
		statusBar.setVisible(false);				
	}
	
	/**
	 * Admins may override the number in the text field; everyone else uses the value passed to the
	 * constructor, which initui put into the label.
	 */
	private String getDATCustomerNumber() {
		if(loginSession.getUser().isInternalAdmin())
			return getDatKDNRTextField().getText();
		else
			return datKDNRLabel.getText();		
	}
	
	private String getDATCustomerName() {
		return username.getText().trim();
	}
	
	/**
	 * Locks the login inputs and connects on a worker thread. On success it fills the network list
	 * and enables the controls; on failure it unlocks the inputs for another try.
	 */
	private void tryLogin() {
		loginLogoutButton.setEnabled(false);
		username.setEnabled(false);
		password.setEnabled(false);
		savePassword.setEnabled(false);
		datKDNRTextField.setEnabled(false);		
		startStatusBarStartIndenterminate("Verbindungsaufbau ...");
		new Thread() {
			@Override
			public void run() {
				try {
					// The username and the save flag are persisted before connecting, so they are
					// kept even when the login fails.
					config.setString(PARAM_USERNAME, getDATCustomerName());
					config.setBoolean(PARAM_SAVE_PASSWORD, savePassword.isSelected());
					DAT3Interface dat3 = new DAT3Interface(getDATCustomerNumber(), getDATCustomerName(),  new String(password.getPassword()));
					// A DAT3Exception from creating the connection or from this first call ends
					// the login before lastPassword, loggedIn or the stored password change.
					List<NetworkType> networkTypes = dat3.listAvailableNetworkTypes(ContractType.Fahrzeuginstandsetzung,ContractType.Bewertung);					
					// lastPassword is static, so this password also prefills panes opened later.
					lastPassword=new String(password.getPassword());
					loggedIn=true;
					if(savePassword.isSelected())
						config.setByteArray(PARAM_PASSWORD, (new String(password.getPassword())).getBytes(), Environment.ENCRYPTION_PASSWORD);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							loginLogoutButton.setText("Logout");	
							loginLogoutButton.setEnabled(true);
							contractsReload.setEnabled(true);
							addCalulation.setEnabled(true);
							addValuation.setEnabled(true);
							filterDeleteButton.setEnabled(true);
							// Refilling the model fires selection events. The flag keeps them from
							// calling switchNetwork, and setSelectedIndex(-1) clears any automatic
							// selection.
							ignoreNetworkSelectionEvents=true;
							datNetworks.removeAllElements();
							for(NetworkType networkType : networkTypes)
								datNetworks.addElement(networkType.value());
							datNetzwerke.setSelectedIndex(-1);
							// Preselects the network saved by switchNetwork, or the first one; for
							// example, networks [A, B] with B saved give index 1. This selection
							// runs with events enabled, so it triggers switchNetwork and the first
							// contract load.
							int index=0;
							String lastSelectedDATNetwork = config.getString(PARAM_NETWORK);
							if(lastSelectedDATNetwork!=null) {
								for(int i=0;i<datNetworks.getSize();i++) {
									if(datNetworks.getElementAt(i).equals(lastSelectedDATNetwork)) {
										index=i;
										break;
									}
								}
							}
							ignoreNetworkSelectionEvents=false;
							datNetzwerke.setSelectedIndex(index);
							datNetzwerke.setEnabled(true);
							vinSelectionButton.setEnabled(true);
							// The VIN and KBA buttons follow the vehicle's data, as in
							// setVehicleBean.
							if(vehicleBean!=null) {
								if(vehicleBean.getVin()!=null)
									vinIdentificationButton.setEnabled(true);
								if(vehicleBean.getKba()!=null)
									kbaIdentificationButton.setEnabled(true);
							}
							else {
								vinIdentificationButton.setEnabled(false);
								kbaIdentificationButton.setEnabled(false);
							}	
							endStatusBarWithSuccess();
						}
					});
					
					DAT3Pane.this.dat3=dat3;
				} catch (DAT3Exception e) {
					logger.error("Fehler beim Verbindungsaufbau mit der DAT",e);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							loginLogoutButton.setText("Login");	
							loginLogoutButton.setSelected(false);
							loginLogoutButton.setEnabled(true);
							username.setEnabled(true);
							password.setEnabled(true);
							savePassword.setEnabled(true);
							datKDNRTextField.setEnabled(true);							
						}
					});
					handleDAT3Exception(e);
				} catch (CrypterException e) {
					logger.error("Unbekannter Fehler",e);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							loginLogoutButton.setText("Login");	
							loginLogoutButton.setSelected(false);
							loginLogoutButton.setEnabled(true);
							username.setEnabled(true);
							password.setEnabled(true);
							savePassword.setEnabled(true);
							datKDNRTextField.setEnabled(true);							
							statusInfoLabel.setVisible(true);
							statusInfoLabel.setText(e.getLocalizedMessage());
							statusBar.setString("Fehler!");
							statusBar.setIndeterminate(false);
							statusBar.setValue(0);
						}
					});
				}					
			}
		}.start();	
	}
	
	/**
	 * Looks up the construction periods for a DAT-E code and identifies the vehicle at the
	 * earliest construction time. It then attaches TechInfo using the same period, so no second
	 * period lookup is needed.
	 */
	private Vehicle loadVehicleDataByDATECode(String datECode) throws DAT3Exception {
		ConstructionTimePeriod constructionTimePeriod = dat3.getConstructionPeriods(Restriction.ALL, datECode, null);
		GetVehicleIdentificationResponse.VXS vxs = dat3.getVehicleIdentification(Restriction.ALL, datECode, constructionTimePeriod.getConstructionTimeMin(), null);
		Vehicle vehicle = vxs.getVehicle();
		appendTechInfo(vehicle,constructionTimePeriod);
		return vehicle;
	}
	
	/**
	 * Fetches vehicle data for the code at the earliest construction time, looking up the period
	 * first when none is given.
	 */
	private void appendTechInfo(Vehicle vehicle, ConstructionTimePeriod constructionTimePeriod) throws DAT3Exception {
		String datECode=vehicle.getDatECode().getValue();
		logger.debug("Abrufen der technischen Daten zu DAT-E-Code "+datECode);
		if(constructionTimePeriod == null)
			constructionTimePeriod = dat3.getConstructionPeriods(Restriction.ALL, datECode, null);
		GetVehicleDataResponse.VXS vehicleData = dat3.getVehicleData(Restriction.ALL, datECode, null, constructionTimePeriod.getConstructionTimeMin());
		try {
			// Convert the TechInfo of the selection service into the identification service's type via XML
			StringWriter writer = new StringWriter();
			// The selection-side TechInfo is written as XML text and read back as the
			// identification-side type, so both JAXB contexts must map the same XML. A
			// JAXBException becomes a DAT3Exception.
			Marshaller m=dat3.getVehicleSelectionJAXB().createMarshaller();
			m.marshal(vehicleData.getVehicle().getTechInfo(), writer);
			StringReader reader = new StringReader(writer.toString());
			Unmarshaller u = dat3.getVehicleIdentificationJAXB().createUnmarshaller();
			TechInfo techInfo = (TechInfo)u.unmarshal(reader);
			vehicle.setTechInfo(techInfo);
		} catch (JAXBException e) {
			throw new DAT3Exception(e);
		}
	}
	
	/**
	 * Can be called from worker threads: off the EDT it re-posts itself. It hides the error label
	 * and shows an indeterminate bar with the given text.
	 */
	private void startStatusBarStartIndenterminate(String status) {
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(()->startStatusBarStartIndenterminate(status));
			return;
		}
		statusInfoLabel.setVisible(false);
		statusLabel.setVisible(true);
		statusBar.setVisible(true);
		statusBar.setString(status);
		statusBar.setIndeterminate(true);
	}
	
	/**
	 * Re-posts itself the same way and hides the whole status area again.
	 */
	private void endStatusBarWithSuccess() {
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(()->endStatusBarWithSuccess());
			return;
		}		
		statusBar.setString("Fertig");
		statusBar.setIndeterminate(false);
		statusBar.setValue(100);
		statusInfoLabel.setVisible(false);
		statusLabel.setVisible(false);
		statusBar.setVisible(false);
	}

	/**
	 * Re-posts to the EDT, then maps known SOAP fault codes from the cause to status messages or
	 * dialogs; everything else gets a generic error dialog.
	 */
	private void handleDAT3Exception(DAT3Exception e) {
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(()->handleDAT3Exception(e));
			return;
		}		
		statusBar.setIndeterminate(false);
		statusBar.setValue(0);
		if(e.getCause() instanceof SOAPFaultException) {
			boolean handled=false;
			SOAPFaultException ex2 = (SOAPFaultException)e.getCause();
			SOAPFault fault = ex2.getFault();
			String code = fault.getFaultCode();
			String string = fault.getFaultString();
			String actor = fault.getFaultActor();
			// Authorization faults are told apart by fault string. An invalid signature means a
			// wrong password, the AuthorizationException string means a wrong username or customer
			// number, and anything else is shown with its raw text. All three cases only update
			// the status area, without a dialog.
			if( "dat:Server.authorizationFailed".equalsIgnoreCase(code) ) {
				if(  "Signature is not valid".equalsIgnoreCase(string)) {
					logger.error("Authentifizierungsfehler: Falsches Passwort");
					statusInfoLabel.setText("Authentifizierungsfehler: Falsches Passwort");
					statusInfoLabel.setVisible(true);
					statusBar.setString("Fehler!");
					statusBar.setIndeterminate(false);
					statusBar.setValue(0);
					handled=true;
				}
				else if ( "de.dat.sphinx.global.exception.AuthorizationException".equalsIgnoreCase(string)) {
					logger.error("Authentifizierungsfehler: Benutzername und/oder Kundennummer falsch");
					statusInfoLabel.setText("Authentifizierungsfehler: Benutzername und/oder Kundennummer falsch");
					statusInfoLabel.setVisible(true);
					statusBar.setString("Fehler!");
					statusBar.setIndeterminate(false);
					statusBar.setValue(0);
					handled=true;
				}
				else {
					logger.error("Unbekannter Authentifizierungsfehler: "+string);
					statusInfoLabel.setText("Unbekannter Authentifizierungsfehler: "+string);
					statusInfoLabel.setVisible(true);
					statusBar.setString("Fehler!");
					statusBar.setIndeterminate(false);
					statusBar.setValue(0);
					handled=true;
				}
			}
			else if("dat:validation.WrongCoverage".equalsIgnoreCase(code) ) {
				if( "Coverage COMPLETE not allowed with Incomplete Valuation".equalsIgnoreCase(string))  {
					logger.error("Download einer unvollständigen Bewertung");
					UIUtils.showMessageDialog(frame,
							"Der Download der Bewertung konnte nicht durchgeführt werden.\nDie Bewertung wurde in der DAT noch nicht vollständig durchgeführt",
							"Download abgebrochen",3);
					handled=true;					
				}
			}				
			// Unhandled SOAP faults show their code, string and actor in an ErrorMessagePanel
			// inside the generic error dialog.
			if(!handled) {
				statusInfoLabel.setVisible(true);
				statusInfoLabel.setText(e.getLocalizedMessage());
				statusBar.setString("Fehler!");
				
				logger.error(e.getLocalizedMessage(),e);
				ErrorMessagePanel errorPanel = new ErrorMessagePanel();
				errorPanel.getErrorCode().setText(code);
				errorPanel.getErrorMessage().setText(string);
				errorPanel.getErrorActor().setText(actor);
				ExceptionHandler.showUnexpectedErrordialog(DAT3Pane.this, e, errorPanel, null, null);
			}
		}
		else {
			// Failures without a SOAP fault cause, such as the no-hit exception from the VIN
			// route, put the message in the status area and open the generic dialog.
			statusInfoLabel.setVisible(true);
			statusInfoLabel.setText(e.getLocalizedMessage());
			statusBar.setString("Fehler!");
			logger.error(e.getLocalizedMessage(),e);
			ExceptionHandler.showUnexpectedErrordialog(DAT3Pane.this, e);
		}
	}	
}
