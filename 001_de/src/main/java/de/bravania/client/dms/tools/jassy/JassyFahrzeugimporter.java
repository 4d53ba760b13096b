/*
 * Lets a user search vehicle records in the Jassy system, show them in a sortable Swing table and
 * write the selected record to three semicolon-separated files. The record is written with its
 * equipment, addresses and contact data. getInstance creates one shared importer, whose
 * constructor first asks the server synchronously whether the company is set up. startImport then
 * builds the window, wires its controls and restores settings kept in the user's server
 * properties. Loading sends one asynchronous request and fills the table model on the Swing event
 * thread, while export runs the inner listener as a chain of three asynchronous calls that ends in
 * exportData. currentState records whether a load or export is running; refreshUI derives the
 * controls' enabled state from it, and callFailed resets it to normal after a failed call.
 */
package de.bravania.client.dms.tools.jassy;

import com.google.protobuf.InvalidProtocolBufferException;

import de.pridanex.api.comm.AsyncRecallListener;
import de.pridanex.api.comm.endpoint.RemoteException;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.shared.jassy.data.Fahrzeug;
import de.pridanex.shared.jassy.data.Fahrzeugsubjekt;
import de.pridanex.shared.jassy.data.Subjekt;
import de.pridanex.shared.jassy.proto.JassyMessages;
import de.bravania.client.ClientImpl;
import de.bravania.client.ServerProperties;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerEngine;
import de.bravania.client.ui.TableColumnAdjuster;
import de.bravania.client.ui.TableColumnListener;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.StandardFrame;
import de.bravania.share.Utils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * Klasse dient der Darstellung, Suche und dem anschließenden Import
 * von Fahrzeugen innerhalb des Jassy-Newcar-Systems. 
 *
 */
public class JassyFahrzeugimporter implements TableColumnListener {
    private static final Logger logger = Logger.getLogger(JassyFahrzeugimporter.class);
    
    /**
     * der Zustand entspricht keiner bestimmten Verarbeitung innerhalb des Kontrollers.
     */
    private static final int STATE_NORMAL = 0;
    
    /**
     * Der Zustand sagt aus, dass der Kontroller im Moment Daten vom Server
     * abruft.
     */
    private static final int STATE_LOAD = 1;
    
    
    /**
     * Der Zustand sagt aus, dass der Kontroller im Moment Daten aufbereitet
     * und exportiert.
     */
    private static final int STATE_EXPORT = 2;

    
    public static SimpleDateFormat df_aenderungsDatum = new SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss");

    /**
     * Date-only pattern used for the first registration and the birthday columns of the export, so
     * a date in March 2020 is written as 2020-03-05 style text without a time part.
     */
    public static SimpleDateFormat df_exportdatum = new SimpleDateFormat(
        "yyyy-MM-dd");
    
    /**
     * Pads to six integer and two fraction digits, so 1234.5 becomes 001234.50 and 0 becomes
     * 000000.00; the decimal separator follows the default locale of the JVM.
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("000000.00");
    

    /**
     * instance oder null, wenn noch nicht erstellt oder das Fenster
     * geschlossen wurde
     */
    private static JassyFahrzeugimporter instance;


    /**
     * Liefert die Instanz des Importers und erstellt sie bei Bedarf.
     * 
     * @param loginSession Serversession
     * @param endpointEngine Endpointengine
     * @param dmsEnvironment dmsenvironment
     * @param exportPrefix prefix
     * 
     * @return instance
     * 
     * @throws JassyException wenn die Instanz nicht erstellt werden konnte
     */
    public static JassyFahrzeugimporter getInstance(LoginSession loginSession, ServerEngine endpointEngine, 
        DMSEnvironment dmsEnvironment, String exportPrefix) throws JassyException {
        
        // The instance is set back to null by the window listener in startImport, so after the
        // window closes the next call builds a new importer and repeats the server configuration
        // check.
        if(instance == null) {
            instance = new JassyFahrzeugimporter(loginSession, endpointEngine
                , dmsEnvironment, exportPrefix);
        }
        return instance;
    }
    
    
    /**
     * Setzt die Nummer aus Vorwahl und Adresse zusammen; liefert null,
     * wenn beides fehlt.
     * 
     * @param vorwahl vorwahl
     * @param adresse adresse
     * 
     * @return
     */
    private static String getPhoneFromJassy(String vorwahl, String adresse) {
        // Examples: ("030", "12345") gives "030 12345", (null, "12345") gives "12345", ("030",
        // null) gives "030" and (null, null) gives null, which callers turn into an empty field
        // through getNotNullString.
        String nummer = null;
        
        if(vorwahl != null) {
            nummer = vorwahl;
            
            if(adresse != null) {
                nummer += " " + adresse;
            }
        } else {
            nummer = adresse;
        }
        
        return nummer;
    }
    
    
    /**
     * Hole aus dem JSONObject den String mit dem angegebenen Key und prüfe
     * dabei, dass der Wert nicht null ist ansonsten liefere null
     * 
     * @param object object
     * @param key key
     * 
     * @return
     */
    private static String getStringOrNullFromJSONObject(JSONObject object, String key) {
        // In org.json, isNull is true both when the key is absent and when it maps to JSON null,
        // so a missing key also yields null here.
        if(object.isNull(key)) {
            return null;
        }
        return object.getString(key);
    }
    
    
    /**
     * Hole aus dem JSONObject den String mit dem angegebenen Key und prüfe
     * dabei, dass der Wert nicht null ist ansonsten liefere den leeren String
     * 
     * @param object object
     * @param key key
     * 
     * @return
     */
    private static String getStringOrEmptyFromJSONObject(JSONObject object, String key) {
        // Same check as above, but used for CSV columns, where an absent or null value must become
        // an empty field rather than the text null.
        if(object.isNull(key)) {
            return "";
        }
        return object.getString(key);
    }
    
    
    /**
     * Callers wrap nullable getters with this before getCSVSafeString, because calling replace on
     * a null reference would throw a NullPointerException.
     */
    private static String getNotNullString(String value) {
        if(value == null) {
            return "";
        }
        return value;
    }
    
    /** 
     * ersetze Semikolons durch Kommas und Zeilenumbrüche durch die Zeichenfolge \n
     * 
     * @param value string
     * 
     * @return
     */
    private static String getCSVSafeString(String value) {
        // The replacement text is the two characters backslash and n, so "a;b\r\nc" becomes
        // "a,b\nc" on one line; this keeps each record on one CSV line and stops a value from
        // creating an extra column.
        return value.replace(';', ',').replaceAll("\r?\n", "\\\\n");
    }
    

    /**
     * Stays null until startImport builds the window; refreshUI and the listeners dereference it,
     * so they must only run after startImport.
     */
    private JassyFahrzeugimporterPanel panel = null;
    /**
     * Created once with the importer; startLoadData clears it before each search, and the load
     * callback refills it on the event thread.
     */
    private CarTableModel tableModel = new CarTableModel();
    private StandardFrame frame = null;
    private TableColumnAdjuster columnAdjuster;
    /**
     * Holds STATE_NORMAL, STATE_LOAD or STATE_EXPORT; it is written by startLoadData, startExport,
     * the load callback and callFailed, and read only by refreshUI to enable or disable controls.
     */
    private int currentState = STATE_NORMAL;
    private ServerProperties userProperties;
    private LoginSession loginSession;
    private ServerEngine endpointEngine;
    private String exportPrefix;
    private DMSEnvironment dmsEnvironment;
    /**
     * Time of the last vehicle import with live update; it comes from the server in the
     * constructor and is set to now after a load that requested a live update. Null means no
     * import has happened yet.
     */
    private Date lastLiveUpdate;
    

    /**
     * Konstruktor. 
     * 
     * @param loginSession loginsession
     * @param endpointEngine endpointengine 
     * @param dmsEnvironment dmsroot
     * @param exportPrefix export-prefix
     * 
     */
    private JassyFahrzeugimporter(LoginSession loginSession, ServerEngine endpointEngine
        , DMSEnvironment dmsEnvironment, String exportPrefix) throws JassyException {

        this.loginSession = loginSession;
        this.endpointEngine = endpointEngine;
        this.dmsEnvironment = dmsEnvironment;
        this.exportPrefix = exportPrefix;
        // The user properties persist window size, column widths, slider value, auto-width flag
        // and the status filter index between sessions.
        this.userProperties = ClientImpl.getInstance().getUserProperties();
        
        //teste, ob das Jassy-Plugin überhaupt für diese Firma aktiviert wurde
        //sende das Request
        JassyMessages.GetConfigurationStatusRequest request = JassyMessages.GetConfigurationStatusRequest.newBuilder()
            .setLoginSessionId(loginSession.getSessionId()).build();
        
        try {
            // Blocking remote call, method id 1 of JassyCommService. The protobuf reply is parsed
            // directly, and each of the four failure types is wrapped into a JassyException, so
            // getInstance fails and no instance is stored.
            JassyMessages.GetConfigurationStatusResponse response = JassyMessages.GetConfigurationStatusResponse.parseFrom(
                endpointEngine.getCommEngine().callRemoteMethod("JassyCommService", (short) 1, request.toByteArray())
            );
        
            // A company without Jassy activation cannot get an importer at all, because the
            // constructor aborts before any window exists.
            if(response.getSystemConfigured() != true) {
                throw new JassyException("Die angegebene Firma wurde nicht für Jassy aktiviert");
            }
            
            // The server sends the import time as epoch milliseconds, which Date takes directly.
            if(response.hasLastVehicleImport()) {
                lastLiveUpdate = new Date(response.getLastVehicleImport());
            }
        } catch(ServiceException e) {
            throw new JassyException("Serverabfrage schlug fehl", e);
        } catch(RemoteException e) {
            throw new JassyException("Serverabfrage schlug fehl", e);
        } catch(InterruptedException e) {
            throw new JassyException("Serverabfrage schlug fehl", e);
        } catch(InvalidProtocolBufferException e) {
            throw new JassyException("Serverabfrage schlug fehl", e);
        }
    }

    
    /**
     * Starte Suchdialog.
     * 
     */
    public void startImport() {
        // A second call while the window is open only raises the existing frame instead of
        // building another window and wiring the listeners twice.
        if(this.frame != null) {
            UIUtils.bringToFront(this.frame);
            return;
        }
        
        this.frame = new StandardFrame();
        this.frame.setTitle("Jassy Fahrzeugabfrage");
        this.frame.setHeaderTitle("Jassy Fahrzeugabfrage");
        
        // Escape closes the frame through UIUtils.
        UIUtils.installEscapeCloseOperation(this.frame);
        this.panel = new JassyFahrzeugimporterPanel();
        
        //setze das Datenmodell
        this.panel.getTable().setModel(this.tableModel);
        
        //verbreitere die Datumsfelder etwas, damit
        //sie sich von der Größe gut ins User Interface einfügen
        Dimension dim = this.panel.getDateFrom().getPreferredSize();
        // The same Dimension object is reused for both date fields, so from and to get identical
        // widths, 10 pixels wider than the from field's preferred width.
        dim.width += 10;
        this.panel.getDateFrom().setPreferredSize(dim);
        this.panel.getDateTo().setPreferredSize(dim);
        
        //setze die Aktion
        this.panel.getDateRangeSlider().addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                // The slider handler ignores intermediate drag values and reacts only when the
                // user releases the knob.
                dateRangeSliderStateChanged(e);
            }
        });
        
        this.panel.getDateJustification().addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                // Toggling the date filter only re-evaluates which date controls are enabled;
                // nothing is reloaded.
                refreshUI();
            }
        });
        
        this.panel.getLoadButton().addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                startLoadData();
            }
        });
        
        this.panel.getSearchField().addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Enter in the search field is routed through the load button, so both paths run
                // startLoadData, and a disabled button during loading does not fire.
                panel.getLoadButton().doClick();
            }
        });
        
        this.panel.getCloseButton().addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Sending WINDOW_CLOSING instead of hiding the frame makes the window listener
                // below run, so the size is saved and the singleton is released just as with the
                // title bar close.
                frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            }
        });
        
        this.panel.getImportButton().addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                startExport();
            }
        });
        
        this.panel.getTableAutoColumnWidth().addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                // The flag is stored right away; turning it on refits the columns at once, while
                // turning it off leaves the current widths for columnResized to persist.
                userProperties.setBoolean("tableAutoColumnWidth:enabled", panel.getTableAutoColumnWidth().isSelected());
                
                if(panel.getTableAutoColumnWidth().isSelected()) {
                    columnAdjuster.adjustColumns();
                }
            }
        });
        
        this.panel.getFahrzeugstatus().addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // Only the index is stored, and startLoadData sends the index itself as status id,
                // so the order of the combo box entries must match the server's status ids.
                userProperties.setInteger("fahrzeugstatus:selectedIndex", panel.getFahrzeugstatus().getSelectedIndex());
            }
        });
        
        this.panel.getTable().addMouseListener(new MouseAdapter() {

            //der Import-Button ist nur bei ausgewählter Zeile aktiv
            @Override
            public void mouseClicked(MouseEvent e) {
                // Selection is checked on every click because refreshUI only sets this button when
                // the state changes.
                panel.getImportButton().setEnabled(panel.getTable().getSelectedRow() != -1);
            }
        });
        
        
        this.frame.addWindowListener(new WindowAdapter() {
            
            @Override
            public void windowClosing(WindowEvent e) {
                userProperties.setDimension("window:size", frame.getSize());
                // Clearing the static reference lets getInstance build a fresh importer next time;
                // this object's frame field is not reset, which is why a new instance is needed.
                instance = null;
            }
        });        
        
        
        // With a sorter the view row order can differ from the model order, so
        // getSelectedFahrzeugsubjekt converts indexes before reading the model.
        TableRowSorter<CarTableModel> sorter = new TableRowSorter<CarTableModel>(this.tableModel);
        this.panel.getTable().setRowSorter(sorter);
        // Column reordering is disabled because saved widths are matched to columns by index and
        // columnMoved does nothing, so a moved column would receive another column's width.
        this.panel.getTable().getTableHeader().setReorderingAllowed(false);
        this.columnAdjuster = new TableColumnAdjuster(this.panel.getTable());
        
        // Registers this object so resizing a column calls columnResized, which stores the widths.
        UIUtils.installTableColumnListener(this.panel.getTable(), this);
        
        
        
        // The listeners are already attached, so restoring values here also fires them: the slider
        // and status combo write their values back and the auto-width box may refit columns.
        // refreshUI then runs directly because the frame is not yet visible.
        loadConfiguration();
        refreshUI();
        
        this.frame.setMainComponent(this.panel);
        
        
        // Falls back to 800 by 600 pixels when no size was saved, for example on first use.
        Dimension size = this.userProperties.getDimension("window:size");
        if(size != null) {
            this.frame.setSize(size);
        } else {
            this.frame.setSize(800, 600);
        }
        
        // Focus goes to the search field so the user can type a search and press Enter at once.
        this.panel.getSearchField().requestFocusInWindow();
        this.frame.setLocationRelativeTo(null);
        this.frame.setVisible(true);
    }
    
    /**
     * Lade die Konfiguration des Benutzers in das User Interface. 
     * 
     */
    private void loadConfiguration() {
        //lade die Konfiguration
        this.panel.getTableAutoColumnWidth().setSelected(
            this.userProperties.getBoolean("tableAutoColumnWidth:enabled", false));
        // The default slider value 3 maps to a four month window in refreshUI, because the month
        // count is 7 minus the slider value.
        this.panel.getDateRangeSlider().setValue(
            this.userProperties.getInteger("dateRangeSlider:value", 3));
        
        // Saved widths are only applied when auto width is off; otherwise the column adjuster
        // decides the widths.
        if(!this.panel.getTableAutoColumnWidth().isSelected()) {
            int[] widths = this.userProperties.getIntArray("table:column-widths");
            
            if(widths != null) {
                TableColumnModel model = this.panel.getTable().getColumnModel();
                // A stored array whose length differs from the current column count is deleted
                // rather than applied partly, so a changed table layout starts from default
                // widths.
                if(model.getColumnCount() == widths.length) {
                    for(int i = 0; i < widths.length; i++) {
                        model.getColumn(i).setPreferredWidth(widths[i]);
                    }
                } else {
                    logger.warn("Settings 'table:column-widths' stimmt nicht mehr mit dem aktuellen TableColumnModel überein und wird entfernt");
                    this.userProperties.delete("table:column-widths");
                }
            }
        }
        
        
        // Index 0 is the default and is not sent as a status filter by startLoadData, so it means
        // no status restriction.
        int fzgStatusSelectedIndex = this.userProperties.getInteger("fahrzeugstatus:selectedIndex", 0);
        this.panel.getFahrzeugstatus().setSelectedIndex(fzgStatusSelectedIndex);
        
    }
    
    
    /**
     * Starte den Exportierungsvorgang. 
     * 
     */
    private void startExport() {
        // Guards against an import click with no selected row, for example when the button was
        // enabled by refreshUI but the selection was cleared afterwards.
        if(this.panel.getTable().getSelectedRow() == -1) {
            return;
        }
        
        // The button is disabled before any remote call so a second click cannot start a parallel
        // export chain.
        this.panel.getImportButton().setEnabled(false);
        Fahrzeugsubjekt fahrzeugsubjekt = getSelectedFahrzeugsubjekt();
        
        try {
            // The state is set before the first asynchronous call, so the controls are locked
            // while the three lookups run.
            this.currentState = STATE_EXPORT;
            refreshUI();
        
            JassyAsyncRecallListener listener = new JassyAsyncRecallListener(fahrzeugsubjekt);
            // Only the first of the three requests is sent here; the listener issues the rest
            // itself from its callbacks.
            listener.start();
        } catch(RemoteException e) {
            // A failure when sending the first request resets the state through callFailed, which
            // unlocks the controls again.
            callFailed(e);
        }
    }
    
    
    /**
     * Ermittle das ausgewählte Fahrzeugsubjekt aus der Tabelle.
     * 
     * @return
     */
    private Fahrzeugsubjekt getSelectedFahrzeugsubjekt() {
        // -1 is the JTable value for no selection, and null is returned in that case.
        int selectedRowView = this.panel.getTable().getSelectedRow();
        if(selectedRowView == -1) {
            return null;
        }
        
        // The view index must be converted because the row sorter may show rows in a different
        // order than the model holds them.
        int selectedRowModel = this.panel.getTable().getRowSorter().convertRowIndexToModel(selectedRowView);
        return this.tableModel.getFahrzeugsubjektAt(selectedRowModel);
    }
    
    
    /**
     * Schreibt Fahrzeug, Ausstattungen und Kunde in CSV-Dateien im
     * temporären Verzeichnis und schließt anschließend das Fenster.
     * 
     */
    private void exportData(Fahrzeugsubjekt fahrzeugsubjekt, JSONArray ausstattungen, JSONArray anschriften, JSONArray kommunikationen) {
        // The selection is checked again because this runs at the end of the asynchronous chain;
        // the rows captured in the listener are used, not the current selection.
        if(this.panel.getTable().getSelectedRow() == -1) {
            return;
        }
        
        //sortiere die Ausstattungen nach ihrer Reihenfolge
        List<JSONObject> ausstattungenList = new ArrayList<>();
        // JSONArray is copied into a list because it cannot be sorted directly with
        // Collections.sort.
        for(int i = 0; i < ausstattungen.length(); i++) {
            ausstattungenList.add(ausstattungen.getJSONObject(i));
        }
        
        //sortiere die Liste
        Collections.sort(ausstattungenList, new Comparator<JSONObject>() {

            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                // An entry without a reihenfolge key sorts as order 0, so it comes before any
                // entry with a positive order.
                int order1 = 0;
                int order2 = 0;
                
                if(o1.has("reihenfolge")) {
                    order1 = o1.getInt("reihenfolge");
                }
                
                if(o2.has("reihenfolge")) {
                    order2 = o2.getInt("reihenfolge");
                }
                
                // Collections.sort is stable, so entries with equal order keep the order in which
                // the server returned them.
                return Integer.compare(order1, order2);
            }
        });
        
        //exportiere die Daten in die CSV-Dateien
        BufferedWriter out = null;
        try {
            //fahrzeug
            File csvFile = new File(this.dmsEnvironment.getTmpPath(), this.exportPrefix + "_fahrzeug.csv");
            out = new BufferedWriter(new FileWriter(csvFile));
            Fahrzeug fahrzeug = fahrzeugsubjekt.getFahrzeug();

            // The header has 15 columns, and the single data row below writes exactly 15 values
            // separated by 14 semicolons in the same order.
            out.write("Id;Hersteller;Modell;Typ;Bestellnummer;Farbe;Innenfarbe;FGA-Id;Kraftstoff;VIN;Co2;Erstzulassung;Hubraum;Leistung;Preis\n");
            out.write("" + fahrzeug.getId());
            out.write(";");
            // Manufacturer, model series and type are read through the type chain without null
            // checks, so a vehicle missing any link raises an exception that the outer catch
            // passes to callFailed.
            out.write(getCSVSafeString(fahrzeug.getTyp().getModellreihe().getHersteller().getHersteller()));
            out.write(";");
            out.write(getCSVSafeString(fahrzeug.getTyp().getModellreihe().getModellreihe()));
            out.write(";");
            out.write(getCSVSafeString(fahrzeug.getTyp().getTyp()));
            out.write(";");
            out.write(getCSVSafeString(getNotNullString(fahrzeug.getBestellnummer())));
            out.write(";");
            out.write(getCSVSafeString(getNotNullString(fahrzeug.getFarbe())));
            out.write(";");
            out.write(getCSVSafeString(getNotNullString(fahrzeug.getInnenfarbe())));
            out.write(";");
            out.write(getCSVSafeString(getNotNullString(fahrzeug.getFgaId())));
            out.write(";");
            out.write(getCSVSafeString(getNotNullString(fahrzeug.getKraftstoff())));
            out.write(";");
            out.write(getCSVSafeString(getNotNullString(fahrzeug.getVin())));
            out.write(";");
            // Nullable numbers become an empty field rather than the text null.
            out.write((fahrzeug.getCo2() == null)?(""):("" + fahrzeug.getCo2()));
            out.write(";");
            out.write((fahrzeug.getErstzulassung() == null)?(""):(df_exportdatum.format(fahrzeug.getErstzulassung())));
            out.write(";");
            out.write((fahrzeug.getHubraum() == null)?(""):("" + fahrzeug.getHubraum()));
            out.write(";");
            out.write((fahrzeug.getLeistung() == null)?(""):("" + fahrzeug.getLeistung()));
            out.write(";");
            // The price is converted to double before formatting, so it is written with exactly
            // two decimals, e.g. 19990 becomes 019990.00.
            out.write((fahrzeug.getPreis() == null)?(""):(decimalFormat.format(fahrzeug.getPreis().doubleValue())));
            out.write("\n");
            
            // Each file is flushed and closed before out is pointed at the next file; the finally
            // block only closes the writer that is current when an exception occurs.
            out.flush();
            out.close();
            
            //ausstattungen
            csvFile = new File(this.dmsEnvironment.getTmpPath(), this.exportPrefix + "_ausstattungen.csv");
            out = new BufferedWriter(new FileWriter(csvFile));
            
            // The header lists 20 columns, matching the 20 values each loop pass writes.
            out.write("id;fahrzeugFid;preislisten_gruppeFid;fahrzeug_preise_ausstattungenFid;gruppeFid;lieferantFid;"
                + "highlight;teilenummer;rabattierbar;entscheidung_notwendig;ausstattung_kurz;ausstattung;bemerkung;"
                + "reihenfolge;code;preis;serie;vorhanden;anzeigen;ts\n");
            
            // Only free-text fields go through getCSVSafeString; ids, flags and the timestamp are
            // written as returned by the server.
            for(JSONObject ausstattung: ausstattungenList) {
                out.write(getStringOrEmptyFromJSONObject(ausstattung, "id"));
                out.write(";");
                out.write(getStringOrEmptyFromJSONObject(ausstattung, "fahrzeugFid"));
                out.write(";");
                out.write(getStringOrEmptyFromJSONObject(ausstattung, "preislisten_gruppeFid"));
                out.write(";");
                out.write(getStringOrEmptyFromJSONObject(ausstattung, "fahrzeug_preise_ausstattungenFid"));
                out.write(";");
                out.write(getStringOrEmptyFromJSONObject(ausstattung, "gruppeFid"));
                out.write(";");
                out.write(getStringOrEmptyFromJSONObject(ausstattung, "lieferantFid"));
                out.write(";");
                out.write(getStringOrEmptyFromJSONObject(ausstattung, "highlight"));
                out.write(";");
                out.write(getCSVSafeString(getStringOrEmptyFromJSONObject(ausstattung, "teilenummer")));
                out.write(";");
                out.write(getStringOrEmptyFromJSONObject(ausstattung, "rabattierbar"));
                out.write(";");
                out.write(getStringOrEmptyFromJSONObject(ausstattung, "entscheidung_notwendig"));
                out.write(";");
                out.write(getCSVSafeString(getStringOrEmptyFromJSONObject(ausstattung, "ausstattung_kurz")));
                out.write(";");
                out.write(getCSVSafeString(getStringOrEmptyFromJSONObject(ausstattung, "ausstattung")));
                out.write(";");
                out.write(getCSVSafeString(getStringOrEmptyFromJSONObject(ausstattung, "bemerkung")));
                out.write(";");
                out.write(getStringOrEmptyFromJSONObject(ausstattung, "reihenfolge"));
                out.write(";");
                out.write(getStringOrEmptyFromJSONObject(ausstattung, "code"));
                out.write(";");
                // getDouble throws a JSONException when preis is missing or not numeric, which
                // aborts the whole export through the outer catch.
                out.write(decimalFormat.format(BigDecimal.valueOf(ausstattung.getDouble("preis"))));
                out.write(";");
                out.write(getStringOrEmptyFromJSONObject(ausstattung, "serie"));
                out.write(";");
                out.write(getStringOrEmptyFromJSONObject(ausstattung, "vorhanden"));
                out.write(";");
                out.write(getStringOrEmptyFromJSONObject(ausstattung, "anzeigen"));
                out.write(";");
                out.write(getStringOrEmptyFromJSONObject(ausstattung, "ts"));
                out.write("\n");
            }
            
            out.flush();
            out.close();
            
            //Kunde
            csvFile = new File(this.dmsEnvironment.getTmpPath(), this.exportPrefix + "_kunde.csv");
            out = new BufferedWriter(new FileWriter(csvFile));
            out.write("subjekt_id;kdnr;anrede;briefanrede;vorname;nachname;firma_name;"
                + "geburtstag;bank_blz;bank_iban;bank_konto;bank_name;adresse;plz;ort;land;telefon_privat;telefon_geschaeft;telefon_mobil;fax;email\n");
            
            Subjekt subjekt = fahrzeugsubjekt.getSubjekt();
            out.write("" + subjekt.getSubjektId());
            out.write(";");
            // A customer number of 0 is treated as no DMS customer number and written as an empty
            // field.
            out.write((subjekt.getDmsKdnr() != 0)?("" + subjekt.getDmsKdnr()):(""));
            out.write(";");
            out.write(getNotNullString(subjekt.getAnrede()));
            out.write(";");
            out.write(getCSVSafeString(getNotNullString(subjekt.getBriefanrede())));
            out.write(";");
            out.write(getCSVSafeString(getNotNullString(subjekt.getVorname())));
            out.write(";");
            out.write(getCSVSafeString(getNotNullString(subjekt.getNachname())));
            out.write(";");
            out.write(getCSVSafeString(getNotNullString(subjekt.getFirmaName())));
            out.write(";");
            out.write((subjekt.getGeburtstag() == null)?(""):(df_exportdatum.format(subjekt.getGeburtstag())));
            out.write(";");
            out.write(getCSVSafeString(getNotNullString(subjekt.getBankBlz())));
            out.write(";");
            out.write(getCSVSafeString(getNotNullString(subjekt.getBankIban())));
            out.write(";");
            out.write(getCSVSafeString(getNotNullString(subjekt.getBankKonto())));
            out.write(";");
            out.write(getCSVSafeString(getNotNullString(subjekt.getBankName())));
            out.write(";");
            
            // found tracks whether a standard address was written, so the column count stays the
            // same when none exists.
            boolean found = false;
            for(int i = 0; i < anschriften.length(); i++) {
                JSONObject anschrift = anschriften.getJSONObject(i);
                // Only the first address flagged with standardanschrift 1 is used; later ones are
                // skipped by the break.
                if(anschrift.getInt("standardanschrift") == 1) {
                    found = true;
                    out.write(getCSVSafeString(getStringOrEmptyFromJSONObject(anschrift, "adresse")));
                    out.write(";");
                    out.write(getCSVSafeString(getStringOrEmptyFromJSONObject(anschrift, "plz")));
                    out.write(";");
                    out.write(getCSVSafeString(getStringOrEmptyFromJSONObject(anschrift, "ort")));
                    out.write(";");
                    out.write(getCSVSafeString(getStringOrEmptyFromJSONObject(anschrift, "land")));
                    out.write(";");
                    
                    break;
                }
            }
            
            // Four semicolons stand for the empty adresse, plz, ort and land fields, the same
            // number of separators the found branch writes.
            if(!found) {
                out.write(";;;;");
            }
            
            // Each contact starts empty, so a customer without matching entries still gets all
            // five columns.
            String telefon_privat = "";
            String telefon_geschaeft = "";
            String telefon_mobil = "";
            String fax = "";
            String email = "";
            
            // Entries are assigned by type id and private flag, and a later entry of the same kind
            // replaces an earlier one. Type 1 fills the business or private phone, type 2
            // non-private fills fax, type 3 private fills mobile and type 4 fills email.
            // Combinations not listed are ignored.
            for(int i = 0; i < kommunikationen.length(); i++) {
                JSONObject kommunikation = kommunikationen.getJSONObject(i);
                int kommunikationstypFid = kommunikation.getInt("kommunikationstypFid");
                boolean privat = kommunikation.getInt("privat") == 1;
                String vorwahl = getStringOrNullFromJSONObject(kommunikation, "vorwahl");
                String adresse = getStringOrNullFromJSONObject(kommunikation, "adresse");
                
                if(kommunikationstypFid == 1 && !privat) {
                    telefon_geschaeft = getPhoneFromJassy(vorwahl, adresse);
                } else if(kommunikationstypFid == 1 && privat) {
                    telefon_privat = getPhoneFromJassy(vorwahl, adresse);
                } else if(kommunikationstypFid == 2 && !privat) {
                    fax = getPhoneFromJassy(vorwahl, adresse);
                } else if(kommunikationstypFid == 3 && privat) {
                    telefon_mobil = getPhoneFromJassy(vorwahl, adresse);
                } else if(kommunikationstypFid == 4) {
                    // A private email always replaces any value set before, while a non-private
                    // one only fills an empty email. So a private address wins when both exist,
                    // e.g. business a@x then private b@y gives b@y.
                    if(privat) {
                        email = adresse;
                    } else if(adresse != null) {
                        if("".equals(email)) {
                            email = adresse;
                        }
                    }
                }
            }
            
            // getNotNullString is needed because getPhoneFromJassy and the email branch can leave
            // null in these variables.
            out.write(getCSVSafeString(getNotNullString(telefon_privat)));
            out.write(";");
            out.write(getCSVSafeString(getNotNullString(telefon_geschaeft)));
            out.write(";");
            out.write(getCSVSafeString(getNotNullString(telefon_mobil)));
            out.write(";");
            out.write(getCSVSafeString(getNotNullString(fax)));
            out.write(";");
            out.write(getCSVSafeString(getNotNullString(email)));
            out.write(";");
            out.write("\n");
            
            
            out.flush();
            out.close();
            
            //Export abgeschlossen
            this.frame.dispatchEvent(new WindowEvent(this.frame, WindowEvent.WINDOW_CLOSING));
        } catch(Exception e) {
            // Any failure while writing, including JSON errors and missing fields, is shown in a
            // dialog through callFailed and leaves the window open.
            callFailed(e);
        } finally {
            // On success the writer is already closed, and closing a closed BufferedWriter has no
            // effect; this block matters when an exception stopped the writing halfway.
            if(out != null) {
                try {
                    out.close();
                } catch(IOException e) {
                    
                }
            }
        }
    }
    
    
    /**
     * Aktion nach dem einstellen des Slider zur Zeitüberdeckung.
     * 
     * @param e
     */
    private void dateRangeSliderStateChanged(ChangeEvent e) {
        // getValueIsAdjusting is true while the knob is being dragged, so the value is saved and
        // the UI refreshed once, when the user releases it.
        JSlider source = (JSlider)e.getSource();
        if(!source.getValueIsAdjusting()) {
            this.userProperties.setInteger("dateRangeSlider:value", this.panel.getDateRangeSlider().getValue());
            refreshUI();
        }
    }


    /**
     * Left empty because column reordering is disabled in startImport.
     */
    @Override
    public void columnMoved(int oldLocation, int newLocation) {
    }


    @Override
    public void columnResized(int column, int newWidth) {
        // Widths are saved only in manual mode; in auto mode the adjuster would overwrite them
        // anyway. All columns are read on every resize event, so the stored array always matches
        // the current column count.
        if(!this.panel.getTableAutoColumnWidth().isSelected()) {
            JTable table = this.panel.getTable();
            int[] widths = new int[table.getColumnCount()];
            for(int i = 0; i < table.getColumnCount(); i++) {
                widths[i] = table.getColumnModel().getColumn(i).getWidth();
            }
            
            this.userProperties.setIntArray("table:column-widths", widths);
        }
    }
    
    

    /**
     * Kommunikation Fehlgeschlagen. 
     * 
     * @param e exception
     */
    private void callFailed(final Exception e) {
        // Remote callbacks and the export chain may run on other threads, so the call is posted to
        // the event thread and repeated there before any Swing component is touched.
        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                
                @Override
                public void run() {
                    callFailed(e);
                }
            });
            return;
        }
        
        logger.error(e.getLocalizedMessage(), e);
        // The dialog shows the exception's localized message, and the same text is used for load
        // and export failures.
        UIUtils.showMessageDialog(this.frame, "Während des Ladens der Daten kam es zu einem Fehler:\n"
            + e.getLocalizedMessage(), "Fehler beim Laden", JOptionPane.INFORMATION_MESSAGE);
        // Resetting to normal re-enables the controls locked by STATE_LOAD or STATE_EXPORT.
        this.currentState = STATE_NORMAL;
        refreshUI();
    }
    
    /**
     * Erneuere die Anzeige in Abhängigkeit von den gespeicherten Werten. 
     * 
     */
    private void refreshUI() {
        // Off the event thread the call is posted to the event thread once the frame is visible.
        // Before that, for example during startImport, it runs directly.
        if(this.frame.isVisible() && !SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                
                @Override
                public void run() {
                    refreshUI();
                }
            });
            return;
        }
        
        // Without any earlier import the live-update box is forced on and disabled, so the first
        // load always asks the server for a live update.
        if(this.lastLiveUpdate != null) {
            this.panel.getLastJassyImportDate().setText(Utils.getSpeakingDateTime(this.lastLiveUpdate));
            this.panel.getUpdateFromJassy().setSelected(false);
            this.panel.getUpdateFromJassy().setEnabled(true);
        } else {
            this.panel.getLastJassyImportDate().setText("Bisher wurde noch kein Import durchgeführt");
            this.panel.getUpdateFromJassy().setSelected(true);
            this.panel.getUpdateFromJassy().setEnabled(false);
        }
        
        // Search inputs and the table are usable only in the normal state, so no new load or
        // selection change can start while a request is pending.
        this.panel.getLoadButton().setEnabled(this.currentState == STATE_NORMAL);
        this.panel.getTable().setEnabled(this.currentState == STATE_NORMAL);
        this.panel.getSearchField().setEnabled(this.currentState == STATE_NORMAL);
        this.panel.getFahrzeugstatus().setEnabled(this.currentState == STATE_NORMAL);
        this.panel.getDateJustification().setEnabled(this.currentState == STATE_NORMAL);
        this.panel.getStatusProgressbar().setVisible(this.currentState != STATE_NORMAL);
        
        // Load and export lock the slider, date fields and import button alike; only the status
        // text differs.
        if(this.currentState == STATE_LOAD) {
            this.panel.getStatusText().setText("Daten werden geladen...");
            this.panel.getDateRangeSlider().setEnabled(false);
            this.panel.getImportButton().setEnabled(false);
            this.panel.getDateFrom().setEnabled(false);
            this.panel.getDateTo().setEnabled(false);
        } else if(this.currentState == STATE_EXPORT) {
            this.panel.getStatusText().setText("Daten werden exportiert...");
            this.panel.getDateRangeSlider().setEnabled(false);
            this.panel.getImportButton().setEnabled(false);
            this.panel.getDateFrom().setEnabled(false);
            this.panel.getDateTo().setEnabled(false);
        } else {
            // Shows the number of rows now in the model; after a load this is read once the queued
            // row-adding runnable has run.
            this.panel.getStatusText().setText("Anzahl Fahrzeuge: " + this.tableModel.getRowCount());
            this.panel.getImportButton().setEnabled(this.panel.getTable().getSelectedRow() != -1);
            
            // With the date filter off, all date controls are disabled and the method returns
            // before the range label or dates are touched.
            if(!this.panel.getDateJustification().isSelected()) {
                this.panel.getDateRangeSlider().setEnabled(false);
                this.panel.getDateFrom().setEnabled(false);
                this.panel.getDateTo().setEnabled(false);
                return;
            }
            
            this.panel.getDateRangeSlider().setEnabled(true);
            
            int sliderValue = this.panel.getDateRangeSlider().getValue();
            // The slider is reversed: value 0 gives 7, which means manual dates, value 3 gives 4
            // months and value 6 gives 1 month.
            int month = 7 - sliderValue;
            
            // In manual mode the user's chosen from and to dates are kept, because nothing
            // overwrites them here.
            if(month == 7) {
                this.panel.getChoosenDateRangeLabel().setText("Manuelles Zeitfenster");
                this.panel.getDateFrom().setEnabled(true);
                this.panel.getDateTo().setEnabled(true);
            } else {
                if(month == 1) {
                    this.panel.getChoosenDateRangeLabel().setText("1 Monat");
                } else {
                    this.panel.getChoosenDateRangeLabel().setText("" + month + " Monate");
                }            
                
                this.panel.getDateFrom().setEnabled(false);
                this.panel.getDateTo().setEnabled(false);                
                
                // The range starts on the first day of the month that lies the chosen number of
                // months back. For example, with 4 months on 15 July the from date is 1 March and
                // the to date is now, both with the current time of day.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MONTH, month * -1);
                cal.set(Calendar.DATE, 1);

                this.panel.getDateFrom().setDate(cal.getTime());
                this.panel.getDateTo().setDate(new Date());
            }
        }
    }
    
    
    
    /**
     * Starte den Abruf der Daten von Jassy.
     * 
     */
    private void startLoadData() {
        // The request carries session, live-update flag and optional filters; unset optional
        // fields let the server apply no restriction.
        JassyMessages.GetFahrzeugsubjekteRequest.Builder request = JassyMessages.GetFahrzeugsubjekteRequest.newBuilder();
        request.setLoginSessionId(this.loginSession.getSessionId());
        request.setWithLiveUpdate(this.panel.getUpdateFromJassy().isSelected());
        
        // From and to are sent as epoch milliseconds and only when the date filter is on; in
        // slider mode refreshUI has already filled them.
        if(this.panel.getDateJustification().isSelected()) {
            request.setDateFrom(this.panel.getDateFrom().getDate().getTime());
            request.setDateTo(this.panel.getDateTo().getDate().getTime());
        }
        
        // The combo box index is sent directly as status id, and index 0 means no status filter.
        if(this.panel.getFahrzeugstatus().getSelectedIndex() != 0) {
            request.setStatusFid(this.panel.getFahrzeugstatus().getSelectedIndex());
        }
        
        // An empty search field sends no flexible search term at all instead of an empty string.
        if(!"".equals(this.panel.getSearchField().getText())) {
            request.setFlexibleSearch(this.panel.getSearchField().getText());
        }
        
        // Handles the reply to the asynchronous load; parse errors and both remote failure types
        // all end in callFailed.
        AsyncRecallListener recallListener = new AsyncRecallListener() {
            
            @Override
            public void remoteMethodInvocationFinished(Object context, byte[] result) {
                try {
                    final JassyMessages.GetFahrzeugsubjekteResponse response = JassyMessages.GetFahrzeugsubjekteResponse.parseFrom(result);
                    
                    // Rows are added on the event thread because the table model drives the
                    // visible JTable. Each protobuf entry is a JSON text turned into a
                    // Fahrzeugsubjekt.
                    SwingUtilities.invokeLater(new Runnable() {
                        
                        @Override
                        public void run() {
                            for(int i = 0; i < response.getFahrzeugsubjekteCount(); i++)
                            { 
                                Fahrzeugsubjekt fahrzeugsubjekt = new Fahrzeugsubjekt(new JSONObject(response.getFahrzeugsubjekte(i)));
                                tableModel.addFahrzeugsubjekt(fahrzeugsubjekt);
                            }
                            
                            if(panel.getTableAutoColumnWidth().isSelected()) {
                                columnAdjuster.adjustColumns();
                            }
                        }
                    });
                    
                    // request is the builder from the enclosing method, so this reads the
                    // live-update flag that was actually sent.
                    if(request.getWithLiveUpdate()) {
                        lastLiveUpdate = new Date();
                    }
                    
                    // refreshUI below posts itself to the event thread when called off it, and
                    // invokeLater runs tasks in order, so the vehicle count is computed after the
                    // rows were added.
                    currentState = STATE_NORMAL;
                    refreshUI();
                    
                } catch(InvalidProtocolBufferException e) {
                    callFailed(e);
                }
            }
            
            @Override
            public void remoteMethodInvocationFailed(Object context, RemoteException e) {
                callFailed(e);
            }
            
            @Override
            public void remoteMethodInvocationFailed(Object context, ServiceException e) {
                callFailed(e);
            }
        };
        
        try {
            // The controls are locked before the call is sent, so a fast reply cannot be overtaken
            // by this refresh.
            this.currentState = STATE_LOAD;
            refreshUI();
            
            // Old results are cleared before sending, so a failed load leaves an empty table
            // rather than stale rows.
            this.tableModel.clear();
            // Method id 3 of JassyCommService is called asynchronously, and this method returns at
            // once while the reply arrives in recallListener.
            this.endpointEngine.getCommEngine().callRemoteMethodAsync("JassyCommService", 
                (short) 3, request.build().toByteArray(), recallListener);
            
        } catch(ServiceException e) {
            callFailed(e);
        } catch(JSONException e) {
            callFailed(e);
        } catch(RemoteException e) {
            callFailed(e);
        }
    }
    
    
    /**
     * listener unterstützt das Erstellen einer Verarbeitungskette. 
     * <p>
     * Ablauf des Verarbeitungsprozesses:
     * <ul>
     * <li>Laden der Ausstattungen von Jassy</li>
     * <li>Laden der Anschriften von Jassy</li>
     * <li>Laden der Kommunikationen von Jassy</li>
     * <li>Export in die CSV-Dateien</li>
     * </ul>
     *
     */
    class JassyAsyncRecallListener implements AsyncRecallListener {
        /**
         * Step counter of the chain: -1 before start, then 0, 1 and 2 for the equipment, address
         * and communication replies. remoteMethodInvocationFinished reads it to decide how to
         * parse the reply and what to send next.
         */
        private int state = -1;
        private JSONArray anschriften;
        private JSONArray kommunikationen;
        private JSONArray ausstattungen;
        private Fahrzeugsubjekt fahrzeugsubjekt;
        
        
        /**
         * Konstruktor. 
         * 
         * @param fahrzeugsubjekt fahrzeugsubjekt
         */
        public JassyAsyncRecallListener(Fahrzeugsubjekt fahrzeugsubjekt) {
            // The vehicle subject is captured at creation, so the export uses the row selected
            // when the import began.
            this.fahrzeugsubjekt = fahrzeugsubjekt;
        }
        
        /**
         * Starte die Verarbeitungskette. 
         * @throws RemoteException 
         * 
         */
        public void start() throws RemoteException {
            //lade als erstes die Ausstattungen
            JassyMessages.SubmitMessageToJassyRequest.Builder request = JassyMessages.SubmitMessageToJassyRequest.newBuilder();
            request.setLoginSessionId(loginSession.getSessionId());
            
            JSONObject data = new JSONObject();

            // The first step asks for all equipment of the vehicle by its vehicle id; the action
            // name and JSON payload travel inside the protobuf request.
            request.setAction("getallFahrzeugeausstattungenByFahrzeugId");
            data.put("fahrzeugFid", this.fahrzeugsubjekt.getFahrzeugFid());
            
            request.setData(data.toString());
            
            // The state is set before sending, so the callback finds the right step even if the
            // reply comes back quickly.
            state = 0;
            // Method id 2 of JassyCommService is used for all three steps, and this listener
            // receives each reply.
            endpointEngine.getCommEngine().callRemoteMethodAsync("JassyCommService", 
                (short) 2, request.build().toByteArray(), this);
        }

        /**
         * A failure at any step ends the chain there; callFailed shows the error and unlocks the
         * controls, and no files are written.
         */
        @Override
        public void remoteMethodInvocationFailed(Object context,
            RemoteException e) {
            
            callFailed(e);
        }

        @Override
        public void remoteMethodInvocationFailed(Object context,
            ServiceException e) {
            
            callFailed(e);
        }

        @Override
        public void remoteMethodInvocationFinished(Object context, byte[] result) {
            try {
                JassyMessages.SubmitMessageToJassyResponse response = null;
                // A fresh builder and payload are prepared on each callback; they are only sent in
                // steps 0 and 1.
                JassyMessages.SubmitMessageToJassyRequest.Builder request = JassyMessages.SubmitMessageToJassyRequest.newBuilder();
                request.setLoginSessionId(loginSession.getSessionId());
                
                JSONObject data = new JSONObject();
                
                //prüfe, was als nächstes zu tun ist
                switch(state) {
                // Step 0 stores the equipment list and asks for the subject's addresses; the
                // payload key is subjekt_id for this action.
                case 0:
                    response = JassyMessages.SubmitMessageToJassyResponse.parseFrom(result);
                    this.ausstattungen = new JSONArray(response.getData());
                    
                    //fahre mit den Anschriften fort
                    request.setAction("getAnschriftenBySubjektId");
                    data.put("subjekt_id", this.fahrzeugsubjekt.getSubjektFid());
                    
                    request.setData(data.toString());
                    
                    // The counter moves on before the next async call, matching the order used in
                    // start.
                    state = 1;
                    endpointEngine.getCommEngine().callRemoteMethodAsync("JassyCommService", 
                        (short) 2, request.build().toByteArray(), this);
                    break;
                
                // Step 1 stores the addresses and asks for the communication entries; this action
                // takes the subject id under the key subjektFid.
                case 1:
                    response = JassyMessages.SubmitMessageToJassyResponse.parseFrom(result);
                    this.anschriften = new JSONArray(response.getData());
                    
                    //fahre mit den Kommunikationen fort
                    request.setAction("getKommunikationBySubjektId");
                    data.put("subjektFid", this.fahrzeugsubjekt.getSubjektFid());
                    
                    request.setData(data.toString());
                    
                    state = 2;
                    endpointEngine.getCommEngine().callRemoteMethodAsync("JassyCommService", 
                        (short) 2, request.build().toByteArray(), this);
                    break;
                    
                // Step 2 has all three lists, so it sends nothing further and passes everything to
                // exportData, which writes the files and closes the window.
                case 2:
                    response = JassyMessages.SubmitMessageToJassyResponse.parseFrom(result);
                    this.kommunikationen = new JSONArray(response.getData());
                    
                    //beende den Importiervorgang, indem die Daten exportiert werden.
                    exportData(this.fahrzeugsubjekt, this.ausstattungen, this.anschriften, this.kommunikationen);
                    break;
                    
                // Reached only if a reply arrives while state is still -1 or past 2; the exception
                // is caught below and reported.
                default:
                    throw new RuntimeException("Unbekannter Zustand. State: " + state);
                }
                
            } catch(Exception e) {
                // Parse errors, JSON errors and the unknown-state exception all go to callFailed,
                // which resets the importer to the normal state.
                callFailed(e);
            }
        }
        
    }
    
}
