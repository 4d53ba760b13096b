package de.bravania.client.dms.tools;

import biweekly.Biweekly;
import biweekly.ICalendar;
import biweekly.component.VEvent;
import biweekly.component.VTimezone;
import biweekly.io.TimezoneAssignment;
import biweekly.io.TimezoneInfo;
import biweekly.io.text.ICalReader;
import biweekly.property.Organizer;
import biweekly.property.Summary;
import biweekly.property.TimezoneId;
import biweekly.property.ValuedProperty;
import biweekly.util.Duration;
import biweekly.util.IOUtils;

import de.renvofen.commons.FileUtils;
import de.renvofen.csv.driver.CSVDriver;
import de.renvofen.csv.driver.CSVMetaData;
import de.renvofen.csv.driver.CSVReader;
import de.renvofen.csv.driver.ValueFormatException;
import de.renvofen.csv.driver.parser.ParserException;
import de.bravania.client.ClientImpl;
import de.bravania.client.LoggerUtils;
import de.bravania.client.comm.generic.mail.MailServer;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.dms.tools.jlr.topix.TopixClient;
import de.bravania.client.dms.tools.onlineexporter.CSVOnlineExporter;
import de.bravania.client.dms.tools.onlineexporter.ExportException;
import de.bravania.client.dms.tools.onlineexporter.ExportFormat;
import de.bravania.client.dms.tools.onlineexporter.OnlineExporter;
import de.bravania.client.dms.tools.onlineexporter.SerialLetterExecuteAction;
import de.bravania.client.dms.tools.onlineexporter.SerialLetterExporter;
import de.bravania.client.nativetools.windows.ie.InternetExplorer;
import de.bravania.client.nativetools.windows.ie.ReadyState;
import de.bravania.client.nativetools.windows.office.Word;
import de.bravania.client.ui.ProgressDialogControl;
import de.bravania.client.ui.UIUtils;
import de.bravania.share.Utils;
import de.bravania.shared.communication.generic.server.mail.MailBodyPart;
import de.bravania.shared.communication.generic.server.mail.MailException;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.ParseException;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.apache.poi.POIXMLProperties;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLInputElement;

/**
 * Diese Klasse stellt verschiedene Funktionen bereit, auf die innerhalb des
 * DMS zugegriffen wird. So können beispielsweise Daten aus anderen Webanwendungen
 * geöffnet werden, oder versucht werden diese automatisch auszufüllen.
 */
public class DMSTools {

    /* ################################### *
     * STATISCH                            *
     * ################################### */

    private static final Logger                   logger               = Logger.getLogger(DMSTools.class);
    /**
     * The long pattern spells out weekday and month in the JVM default locale. Both formats are
     * shared by every calendar mail.
     */
    private static final SimpleDateFormat         format_date_verylong = new SimpleDateFormat("EEEE dd. MMMM yyyy");   
    private static final SimpleDateFormat         format_time_short    = new SimpleDateFormat("HH:mm");

    /* Zuordnung der Markenkürzel zu den Markennamen für die Parex-Abfrage */
    private static final Map<String, String>      ParexBrandMap        = new HashMap<>();

    static {
        // Keys are compared case-sensitively, so upper- and lower-case forms are separate entries;
        // "f" and "F" lead to different names.
        ParexBrandMap.put("a", "Chrysler");
        ParexBrandMap.put("???", "Volkswagen");
        ParexBrandMap.put("???", "Chery");
        ParexBrandMap.put("???", "Chrysler");
        ParexBrandMap.put("c", "Peugeot");
        ParexBrandMap.put("???", "Renault");
        ParexBrandMap.put("???", "Chrysler");
        ParexBrandMap.put("F", "Chrysler");
        ParexBrandMap.put("f", "Ford");
        ParexBrandMap.put("???", "Foton");
        ParexBrandMap.put("h", "Hyundai");
        ParexBrandMap.put("i", "Chrysler");
        ParexBrandMap.put("j", "Jaguar");
        ParexBrandMap.put("???", "Chrysler");
        ParexBrandMap.put("k", "Kia");
        ParexBrandMap.put("L", "Chrysler");
        ParexBrandMap.put("l", "Landrover");
        ParexBrandMap.put("???", "LDV");
        ParexBrandMap.put("???", "Toyota");
        ParexBrandMap.put("M", "Mazda");
        ParexBrandMap.put("???", "Mercedes");
        ParexBrandMap.put("m", "Mitsubishi");
        ParexBrandMap.put("n", "Nissan");
        ParexBrandMap.put("???", "PartFarm");
        ParexBrandMap.put("p", "Peugeot");
        ParexBrandMap.put("???", "Porsche");
        ParexBrandMap.put("???", "Renault");
        ParexBrandMap.put("E", "Volkswagen");
        ParexBrandMap.put("K", "Volkswagen");
        ParexBrandMap.put("???", "Mercedes");
        ParexBrandMap.put("???", "SsangYoung");
        ParexBrandMap.put("s", "Subaru");
        ParexBrandMap.put("z", "Suzuki");
        ParexBrandMap.put("???", "ThePart");
        ParexBrandMap.put("???", "Toyota");
        ParexBrandMap.put("V", "Volkswagen");
        ParexBrandMap.put("v", "Volvo");
    }

    /**
     * Ersetzt im Parameter alle Vorkommen des Platzhalters durch den angegebenen Wert.
     */
    public static String paramReplacePlaceholder(String param, String placeholder, String value) {
        // String.replace substitutes every literal occurrence, without regex. A null placeholder
        // or value throws NullPointerException. Example: ("a=%X%&b=%X%", "%X%", "1") gives
        // "a=1&b=1".
        return param.replace(placeholder, value);
    }
 
    /**
     * Diese Klasse wird benötigt um innerhalb einer Word Datei Platzhalter durch
     * einen bestimmten Text zu ersetzen. Das Ersetzen erfolgt über
     * {@link Word#findAndReplace(String, String)}.
     */
    public static class Placeholder {

        /**
         * Plain mutable key/value pair. The outer class reads both fields directly.
         */
        private String key;
        private String value;

        public Placeholder(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

    }

    /**
     * Öffnet das Fahrzeug Daten Blatt von ford navistar und trägt bekannte Daten ein und komplettiert den Workflow
     * entsprechend.
     *
     * @param customerName   Name des Kunden
     * @param company        Firmenbezeichung
     * @param address1       Adresszeile 1
     * @param address2       Adresszeile 2
     * @param address3       Adresszeile 3
     * @param address4       Adresszeile 4
     * @param telephone      Telefonnummer des Kunden
     * @param vin            Fahrgestellnummer
     * @param repairNumber   Auftragsnummer
     * @param registrationNumber Kennzeichen
     * @param registrationDate   Erstzulassungsdatum der Vorlage "yyyyMMdd"
     * @param vehicleMileage Kilometerstand
     * @param radioCode      Radiocode
     */
    public static void openFordChecksheet(String customerName, String company, String address1, String address2, String address3, String address4,
                                          String telephone, String vin, String repairNumber, String registrationNumber, String registrationDate,
                                          String vehicleMileage, String radioCode) {

        /* Überprüfen der Fahrgestellnummer */
        if (vin == null || vin.length() != 17) {
            // A VIN must be exactly 17 characters long. Null or any other length stops here,
            // before the browser is touched. The characters themselves are not checked.
            logger.error("[openFordChecksheet] Ungültige VIN: " + vin);
            UIUtils.showMessageDialog(null, "Die angegeben Fahrgestellnummer ist ungültig", "Fehler", 1);
            return;
        }

        /* Sicherstellen, dass der Kilometerstand nur Ganz-Zahlig aufgebaut ist */
        try {
            // Normalises the mileage to a plain integer string, e.g. "012345" becomes "12345".
            // Input that is non-numeric, null or outside the int range fails the parse and is
            // passed on unchanged.
            vehicleMileage = "" + Integer.parseInt(vehicleMileage);
        } catch (Exception e) {
            logger.error("Fehler beim darstellen des Kilometerstands: " + vehicleMileage, e);
        }

        /* Das Erstzulassungsdatum muss auf dd.MM.yyyy formatiert werden */
        try {
            // "0" and "00000000" mean "no registration date" and pass through unchanged. Anything
            // else is read as yyyyMMdd and written as dd.MM.yyyy. A value that cannot be parsed
            // stays as it was.
            if (!"0".equals(registrationDate) && !"00000000".equals(registrationDate)) {
                SimpleDateFormat readDate = new SimpleDateFormat("yyyyMMdd");
                SimpleDateFormat printDate = new SimpleDateFormat("dd.MM.yyyy");
                registrationDate = printDate.format(readDate.parse(registrationDate));
            }
        } catch (Exception e) {
            logger.error("Fehler beim darstellen des Erstzulassungsdatums: " + registrationDate, e);
        }

        InternetExplorer ie = null;
        ProgressDialogControl ctl = null;

        try {

            /* Sichern, dass der Browser gestartet ist */
            ie = InternetExplorer.getInstance();
            ctl = UIUtils.createProgressDialog(null, "Bitte warten...", "Verbindung mit dem Browser wird hergestellt");
            ctl.setVisible(true);

            /* Liste öffnen und Fahrgestellnummer übergeben */
            ie.navigateTo("http://etis.dealerconnection.com/vehicleSelection.do?vin=" + vin + "&lookupType=vin");

            Document doc = ie.getDocument();

            // The page title decides where the browser landed. The login page means the user must
            // sign in manually and rerun the query. Any title other than the vehicle overview
            // stops with an error. In both cases finally still shows the browser.
            if ("Web Single Login".equalsIgnoreCase(ie.getTitle())) {

                ctl.dispose();

                UIUtils.showMessageDialog(null, "Bitte loggen Sie sich mit Ihren Zugangsdaten im Extranet ein.\nAnschließend lassen Sie das Fenster für den Zugang geöffnet " +
                        "und führen Sie die Abfrage erneut aus.", "Bitte einloggen", 2);

                return;

            } else if (!"Fahrzeugübersicht".equalsIgnoreCase(ie.getTitle())) {

                ctl.dispose();

                logger.error("[openFordChecksheet] Unbekannte Seite: " + ie.getTitle());

                UIUtils.showMessageDialog(null, "Der Seitentitel wurde nicht erkannt: " + ie.getTitle(), "Fehler", 1);
                return;
            }

            /* Seite für die Kundendaten aufrufen */
            ie.navigateTo("http://etis.dealerconnection.com/csg/checksheet.do");

            // The customer-data page does not always appear. When the checksheet opens on it, the
            // customer form is filled and submitted first. Otherwise the method goes straight to
            // the vehicle form on the current page.
            if ("Kundendaten".equalsIgnoreCase(ie.getTitle())) {

                /* Das Formular befindet sich auf der Seite */
                doc = ie.getDocument();
                NodeList elems = doc.getElementsByTagName("form");
                if (elems.getLength() != 0) {

                    /* Kundendaten ausfüllen und Seite verlassen sobald die neue Seite geladen wurde */
                    HTMLFormElement form = (HTMLFormElement) elems.item(0);
                    HTMLCollection col = form.getElements();
                    // namedItem yields null for a field the page does not have. setValue on it
                    // then throws NullPointerException, which ends in the RuntimeException handler
                    // below.
                    HTMLInputElement formCustomerName = (HTMLInputElement) col.namedItem("customerName");
                    HTMLInputElement formCompany = (HTMLInputElement) col.namedItem("company");
                    HTMLInputElement formAddress1 = (HTMLInputElement) col.namedItem("address1");
                    HTMLInputElement formAddress2 = (HTMLInputElement) col.namedItem("address2");
                    HTMLInputElement formAddress3 = (HTMLInputElement) col.namedItem("address3");
                    HTMLInputElement formAddress4 = (HTMLInputElement) col.namedItem("address4");
                    HTMLInputElement formTelephone = (HTMLInputElement) col.namedItem("telephone");
                    formCustomerName.setValue(customerName);
                    formCompany.setValue(company);
                    formAddress1.setValue(address1);
                    formAddress2.setValue(address2);
                    formAddress3.setValue(address3);
                    formAddress4.setValue(address4);
                    formTelephone.setValue(telephone);
                    // The vehicle form is only present once the page loaded by this submit has
                    // finished, hence the wait below.
                    form.submit();

                    /* Wir warten bis die Seite vollständig geladen ist */
                    while (ie.isBusy() || ie.getReadyState() != ReadyState.COMPLETE) {
                        // Polls every 100 ms until the browser is idle and the document is
                        // complete. There is no timeout, and interruptions are swallowed, so the
                        // loop keeps waiting.
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            // Ignorieren
                        }
                    }

                } else {
                    if (ctl != null) ctl.dispose();
                    logger.error("[openFordChecksheet] Wir müssten uns auf der richtigen Seite für die Kundendaten befinden, ich erhielt aber kein Formular zum ausfüllen!");
                    UIUtils.showMessageDialog(null, "Die Seite entsprach nicht dem erwarteten Inhalt", "Fehler", 1);
                }
            }

            /* Das Formular befindet sich auf der Seite */
            doc = ie.getDocument();
            // The vehicle form is taken as the first form of whatever page is current now. Its
            // fields are filled but the form is not submitted, leaving the final step to the user
            // in the browser brought forward in finally.
            NodeList elems = doc.getElementsByTagName("form");
            if (elems.getLength() != 0) {

                /* Fahrzeugdaten ausfüllen */
                HTMLFormElement form = (HTMLFormElement) elems.item(0);
                HTMLCollection col = form.getElements();
                HTMLInputElement formRepairNumber = (HTMLInputElement) col.namedItem("repairNumber");
                HTMLInputElement formRegistrationNumber = (HTMLInputElement) col.namedItem("registrationNumber");
                HTMLInputElement formRegistrationDate = (HTMLInputElement) col.namedItem("registrationDate");
                HTMLInputElement formVehicleMileage = (HTMLInputElement) col.namedItem("vehicleMileage");
                HTMLInputElement formRadioCode = (HTMLInputElement) col.namedItem("radioCode");
                formRepairNumber.setValue(repairNumber);
                formRegistrationNumber.setValue(registrationNumber);
                formRegistrationDate.setValue(registrationDate);
                formVehicleMileage.setValue(vehicleMileage);
                formRadioCode.setValue(radioCode);

            } else {
                if (ctl != null) ctl.dispose();
                logger.error("[openFordChecksheet] Wir müssten uns auf der richtigen Seite befinden, ich erhielt aber kein Formular!");
                UIUtils.showMessageDialog(null, "Die Seite entsprach nicht dem erwarteten Inhalt", "Fehler", 1);
            }

        } catch (RuntimeException e) {
            // Any runtime failure in the browser automation, including a missing form field, is
            // shown to the user here instead of propagating to the caller.
            logger.error("[openFordChecksheet] Unvorhergesehender Fehler: " + e.getLocalizedMessage(), e);
            if (ctl != null) ctl.dispose();
            UIUtils.showMessageDialog(null, "Ein unvorhergesehender Fehler trat auf: " + e.getLocalizedMessage(), "Fehler", 1);
        } finally {

            /* Internetexplorer wieder einblenden */
            if (ie != null) {
                // Runs on every exit, including the early returns for the login page and unknown
                // titles, so the user always ends up looking at the browser. disconnect comes last
                // because the two calls before it still use the instance.
                ie.setVisible(true);
                ie.bringToFront();
                ie.disconnect();
            }

            if (ctl != null) ctl.dispose();
        }
    }

    /**
     * Öffnet eine Seite von Ford / Navistar im Internet Explorer
     * bzw. blendet diesen ein
     */
    public static void openFordSite(final String url) {

        // Navigation blocks until the page has loaded, and this method opens dialogs. A call on
        // the Swing event thread is therefore handed to a new thread and returns at once. The
        // recursive call then runs the code below off the event thread.
        if (SwingUtilities.isEventDispatchThread()) {

            new Thread("OpenFordSite") {

                @Override
                public void run() {
                    openFordSite(url);
                }

            }.start();

            return;
        }

        InternetExplorer ie = null;
        ProgressDialogControl ctl = null;

        try {
            /* Sichern, dass der Browser bereits gestartet ist */
            ie = InternetExplorer.getInstance();
            ctl = UIUtils.createProgressDialog(null, "Bitte warten...", "Verbindung mit dem Browser wird hergestellt");
            ctl.setVisible(true);

            ie.navigateTo(url);            

            // Any page other than the login page counts as done, including the browser's own error
            // pages. Only the login page prompts the user.
            if (!"Web Single Login".equalsIgnoreCase(ie.getTitle())) {

                /* Wenn wir bis hierher kommen gehen wir davon aus, dass alles klappte oder
                 * ein Fehler angezeigt wird, der vom Endanwender behandelt werden muss ... wie
                 * zum Beispiel "Seite nicht erreichbar"
                 */
                return;

            } else {

            	ctl.dispose();
                UIUtils.showMessageDialog(null, "Bitte loggen Sie sich mit Ihren Zugangsdaten im Extranet ein.\nAnschließend lassen Sie das Fenster für den Zugang geöffnet " +
                        "und führen Sie die Abfrage erneut aus.", "Bitte einloggen", 2);
            }

        }  finally {

            /* Internetexplorer wieder einblenden */
            if (ie != null && ie.isInstanceValid()) {

                // Each browser call is guarded on its own, so a failure in setVisible still lets
                // disconnect run. The progress dialog is disposed whatever happened.
                try {
                    ie.setVisible(true);
                } catch (Exception e) {
                    logger.error("Fehler bei der Ausführung von ie.setVisible(): " + e.getLocalizedMessage(), e);
                }

                try {
                    ie.disconnect();
                } catch (Exception e) {
                    logger.error("Fehler bei der Ausführung von ie.disconnect(): " + e.getLocalizedMessage(), e);
                }                
            }
            if (ctl != null) ctl.dispose();
        }

    }

    /**
     * Öffnet ein Dokument in Microsoft Word und ersetzt die Platzhalter im Dokument.
     *
     * @param document       Das Word-Dokument das geöffnet, und in welchem die Platzhalter ersetzt werden sollten
     * @param savepath       Der Speicherpfad an den das Dokument gespeichert werden sollte. Existiert dieser nicht, wird versucht ihn anzulegen. Ist er null oder konnte nicht angelegt werden, wird kein Pfad gesetzt
     * @param placeholders   Eine Liste mit den Platzhaltern, welche im geöffneten Dokument ersetzt werden sollen. Wenn dieser null ist, wird kein Platzhalter ersetzt.
     */
    public static void openDocumentInWordAndReplacePlaceholder(File document, File savepath, Placeholder[] placeholders) {

        // A null document is ignored silently. A missing file is reported to the user below.
        if (document == null) return;

        LoggerUtils.debug(logger, "Öffnen des Dokuments ''{0}'' und ersetzen der Platzhalter in Word. Angabe des Speicherpfads: {1}", document.getAbsolutePath(), savepath != null ? savepath.getAbsoluteFile() : "<nicht angegeben>");

        if (!document.exists()) {
            logger.error("[openWordDocumentAndReplace] Das angegebene Dokument existiert nicht: " + document.getAbsolutePath());
            UIUtils.showMessageDialog(null, "Die angegebene Word-Vorlage existiert nicht: " + document.getAbsolutePath(), "Fehler", 1);
            return;
        }

        ProgressDialogControl ctl = null;
        Word word = null;

        try {

            /* Fortschrittsdialog anzeigen */
            ctl = UIUtils.createProgressDialog(null, "Bitte warten...", "Verbindung mit Office wird hergestellt");
            ctl.setVisible(true);

            /* Starten von Word */
            logger.trace("Es wird versucht die Word.Application ActiveXComponent zu starten");
            word = Word.getInstance();
            logger.trace("Laden von Word ActiveX erfolgreich.");
            logger.trace("Word-Version: " + word.getVersionString());

            /* Öffnen des Dokuments */
            logger.trace("Öffnen des Dokuments in Word");
            word.addDocument(document.getAbsolutePath());

            /* Prüfen, ob der Speicherpfad verwendet werden kann */
            if (savepath != null) {

                // An existing file path is reduced to its folder. A missing path is created
                // together with its parents. If creation fails, no documents path is set at all.
                if (savepath.exists()) {
                    /* Verweist der Pfad auf eine Datei, wird deren Ordner verwendet */
                    if (!savepath.isDirectory()) {
                        logger.trace("Der angegeben Pfad für den Speicherort verweist auf eine Datei. Es wird der Parent-Pfad ausgewählt.");
                        savepath = savepath.getParentFile();
                    }
                } else {
                    /* Der Pfad muss erst noch erstellt werden */
                    logger.trace("Der angegebene Speicherpfad existiert nicht. Es wird versucht diesen anzulegen.");
                    if (!savepath.mkdirs()) {
                        LoggerUtils.error(logger, "Der angegeben Speicherpfad '{0}'' konnte nicht angelegt werden!", savepath.getAbsoluteFile());
                        savepath = null;
                    }
                }
            }

            /* Hinterlegen des Dokument Pfads (und das auch nur, wenn wir einen Pfad verwenden können) */
            if (savepath != null) {
                logger.trace("Setzen des Standard-Ausgabepfads auf " + savepath.getAbsolutePath());
                word.setDocumentsPath(savepath.getAbsolutePath());
            }

            /* Ersetzen aller Platzhalter */
            if (placeholders != null) {
                logger.trace("Ersetzen von " + placeholders.length + " Platzhalter im Dokument:");
                // Placeholders are handled in array order, so a later key can also match text
                // inserted by an earlier value.
                for (Placeholder placeholder : placeholders) {
                    LoggerUtils.trace(logger, "\tErsetzen von ''{0}'' durch ''{1}''", placeholder.key, placeholder.value);
                    word.findAndReplace(placeholder.key, placeholder.value);
                }
            }

            /* Cursor bewegen falls dies per Platzhalter erwünscht ist */
            word.placeCursor("%CURSOR%");

        } catch (Exception e) {
            logger.error("Fehler während der Kommunikation mit Word: " + e.getLocalizedMessage(), e);
            ctl.dispose();
            JOptionPane.showMessageDialog(null, "Word konnte nicht aufgerufen werden. Bitte stellen Sie sicher, dass Microsoft " +
                    "Word richtig installiert wurde!", "Fehler", JOptionPane.ERROR_MESSAGE);
            // The finally block still runs after this return, so Word is made visible even after
            // an error.
            return;
        } finally {

            /* Word wieder einblenden */
            if (word != null) {
                // Word is shown and brought forward on every exit once it was started, leaving the
                // document open for the user.
                word.setVisible(true);
                word.bringToFront();
            }
            ctl.dispose();
        }
    }

    public static enum SpreadsheedFormat {
        XLS,
        XLSX
    }

    /**
     * Konvertiert einfache CSV-Dateien (Trennzeichen: Semikolon (;), Spaltennamen in der ersten Zeile optional) in Tabellenkalkulationen
     * mit dem angegebenen Format.
     *
     * @param inputFile                Die Eingabedatei
     * @param inputFileCharset         Der zu verwendende Zeichensatz für die Eingabedateien
     * @param fistLineContainsHeader   Ermittle die Spaltennamen aus der ersten Zeile
     * @param outputFile               Pfad zur Ausgabedatei
     * @param format                   Format das die Datei haben sollte
     * @param deleteOnExit             Wird derzeit nicht ausgewertet
     *
     * @throws ParserException    Wenn ein CSV Formatfehler aufgetreten ist
     * @throws IOException        Bei E/A Fehlern
     */
    public static void csv2SpreadsheedConverter(File inputFile, String inputFileCharset, boolean fistLineContainsHeader, File outputFile, SpreadsheedFormat format, boolean deleteOnExit) throws ParserException, IOException, ValueFormatException {

        /* Erzeugen der Arbeitsmappe in Abhängigkeit von dem Format */
        Workbook workbook = null;
        // Only the two SpreadsheedFormat values create a workbook. XLS records the author in its
        // summary information, XLSX the creator in its core properties.
        switch (format) {
            case XLS:
                workbook = new HSSFWorkbook();
                ((HSSFWorkbook) workbook).createInformationProperties();

                SummaryInformation summaryInfo = ((HSSFWorkbook) workbook).getSummaryInformation();
                summaryInfo.setAuthor("BRAVANIA");
                break;
            case XLSX:
                workbook = new XSSFWorkbook();

                POIXMLProperties xmlProps = ((XSSFWorkbook) workbook).getProperties();
                POIXMLProperties.CoreProperties coreProps = xmlProps.getCoreProperties();
                coreProps.setCreator("BRAVANIA");
                break;
            default:
                break;
        }

        // Everything goes into one sheet. An XLS sheet holds at most 65536 rows, so with a header
        // line at most 65535 data rows fit. XLSX allows 1048576.
        Sheet sheet = workbook.createSheet("Tabelle1");

        /* Es wäre zu überlegen ob hier nicht ein locale Formatter verwendet werden sollte */
        DataFormatter defaultFormatter = new DataFormatter(true);

        /* Auslesen der CSV */
        CSVDriver csvDriver = new CSVDriver(inputFile, '"' ,';', fistLineContainsHeader, inputFileCharset); 
        // Fields are separated by ';' and quoted with '"'. The header flag tells the driver
        // whether the first line names the columns.
        CSVReader reader = csvDriver.start();
        CSVMetaData metaData = reader.getCSVMetaData();
        String col;
        Cell cell;
        int rowIndex = 0;
        Row row = null;

        /* Wenn die Überschriften in der ersten Zeile stehen, dann sollen Sie als erstes in die Tabelle geschrieben werden. */
        if (fistLineContainsHeader) {
            row = sheet.createRow(rowIndex++);
            for (int i = 0; i < metaData.getColumnCount(); i++) {
                // CSV column indexes are 1-based while POI cell indexes are 0-based, hence i + 1
                // for the reader and i for the cell.
                col = metaData.getColumnNameFor(i + 1);
                cell = row.createCell(i);
                /* Anwenden des Standard Formatters zum setzen des passenden BaseTypen */
                defaultFormatter.formatCellValue(cell);
                // Every value, header or data, is stored as a string cell. Numbers and dates are
                // not converted to numeric cells.
                cell.setCellValue(col);
            }
        }

        /* Zeilenweises Übertragen der Daten */
        while (reader.next()) {
            // Data rows start at row 1 when a header row was written, otherwise at row 0.
            row = sheet.createRow(rowIndex++);
            for (int i = 0; i < reader.getColumnCount(); i++) {
                col = reader.getString(i + 1);

                cell = row.createCell(i);

                /* Anwenden des Standard Formatters zum setzen des passenden BaseTypen */
                defaultFormatter.formatCellValue(cell);
                cell.setCellValue(col);
            }
        }

        reader.close();

        /* Schreiben der Excel Datei */
        FileOutputStream fileOut = new FileOutputStream(outputFile);
        // FileOutputStream replaces any existing file at outputFile.
        workbook.write(fileOut);
        fileOut.flush();
        fileOut.close();
    }

    /**
     * Speichert eine CSV Datei im CSV/Excel-Format.<br>
     * Es wird ein Speicher-Dialog geöffnet
     *
     * @param inputFile                Die Eingabedatei
     * @param inputFileCharset         Das Charset der Eingabedatei
     * @param fistLineContainsHeader   Die erste Zeile enthält die Spaltennamen
     * @param deleteOnExit             true wenn die Eingabedatei nach dem Speichern gelöscht werden sollte
     *
     * @throws ParserException    Wenn ein CSV Formatfehler aufgetreten ist
     * @throws IOException        Bei E/A Fehlern
     */
    public static void csvtools_saveas(File inputFile, String inputFileCharset, boolean fistLineContainsHeader, boolean deleteOnExit) throws ParserException, IOException, ValueFormatException {

        JFileChooser chooser = null;

        /* Zu Beginn wird der zuletzt verwendete Pfad vorgeschlagen, sofern vorhanden */
        String lastPath = ClientImpl.getInstance().getLocalUserConfig().getProperty("csvtools.saveas.lastpath");
        // The last directory is shared with csvtools_onlineexport through the same key, so both
        // dialogs open where the last save went.
        if (lastPath != null) {
            chooser = new JFileChooser(new File(lastPath));
        } else {
            /* Fallback um Java's Standard-Verhalten zu nutzen */
            chooser = new JFileChooser();
        }

        /* Formatfilter adden, das aktuelle Excel Standardformat (xlsx wird vorgeschlagen) */
        FileNameExtensionFilter excel97 = new FileNameExtensionFilter("Excel 97-2003 Arbeitsmappe (*.xls)", "xls");
        FileNameExtensionFilter excel07 = new FileNameExtensionFilter("Excel Arbeitsmappe (*.xlsx)", "xlsx");
        FileNameExtensionFilter csv = new FileNameExtensionFilter("CSV (MS-DOS) (*.csv)", "csv");

        chooser.setFileFilter(excel07);
        chooser.addChoosableFileFilter(excel97);
        chooser.addChoosableFileFilter(excel07);
        chooser.addChoosableFileFilter(csv);

        // Open file dialog
        int returnVal = UIUtils.showSaveDialogOnTop(chooser, "Speichern unter...");
        if (returnVal == JFileChooser.APPROVE_OPTION) {

            /* Wir ermitteln welcher Filter gewählt wurde. */
            FileFilter selectedFileFilter = chooser.getFileFilter();
            // The last directory is stored before the file is written, so it is kept even if
            // writing fails.
            File selectedFile = chooser.getSelectedFile();

            /* Aktualisieren des letzten verwendeten Pfads */
            ClientImpl.getInstance().getLocalUserConfig().setProperty("csvtools.saveas.lastpath", selectedFile.getParent());

            /* Im ersten Schritt prüfen wir anhand des Filters das Format. */
            int internalFormat = 0;
            // Filters are compared by reference, so the same instances created above must be used
            // here. The accept-all filter matches none of them and leaves the format to the file
            // name.
            if (selectedFileFilter == excel97) {
                internalFormat = 1;
            } else if (selectedFileFilter == excel07) {
                internalFormat = 2;
            } else if (selectedFileFilter == csv) {
                internalFormat = 3;
            }

            /* Wenn kein Filter Type erfasst wurde, beziehen wir uns auf den Dateinamen */
            String fileName = selectedFile.getName().toLowerCase();
            if (internalFormat == 0) {
                // Only reached with a filter outside the three above. Example: "liste.xlsx" gives
                // XLSX, "liste.xls" gives XLS, and any other name, such as "liste.txt", is saved
                // as CSV.
                if (fileName.endsWith("xls")) {
                    internalFormat = 1;
                } else if (fileName.endsWith("xlsx")) {
                    internalFormat = 2;
                } else {
                    internalFormat = 3;
                }
            }

            switch (internalFormat) {
                case 1:
                    /* Sicherstellen, dass der Datei-Name gültig ist */
                    if (!fileName.endsWith(".xls")) {
                        // The extension is appended, never replaced: "bericht" becomes
                        // "bericht.xls".
                        selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + ".xls");
                    }
                    csv2SpreadsheedConverter(inputFile, inputFileCharset, fistLineContainsHeader, selectedFile, SpreadsheedFormat.XLS, false);
                    break;
                case 2:
                    /* Sicherstellen, dass der Datei-Name gültig ist */
                    if (!fileName.endsWith(".xlsx")) {
                        selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + ".xlsx");
                    }
                    csv2SpreadsheedConverter(inputFile, inputFileCharset, fistLineContainsHeader, selectedFile, SpreadsheedFormat.XLSX, false);
                    break;
                // The CSV path copies the input file byte for byte. The saved file keeps the input
                // charset and layout, and the header flag has no effect here.
                default:
                    /* Es ist keine Konvertierung erforderlich. Wir speichern es als Classic CSV ohne erweiterte Feld-Formatierungen etc. */
                    if (!fileName.endsWith(".csv")) {
                        selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + ".csv");
                    }
                    FileUtils.copy(inputFile, selectedFile);
                    break;
            }

            /* Falls erbeten, wird die Eingabedatei nun gelöscht */
            if (deleteOnExit) {
                // The input is deleted only after a successful save. Cancelling the dialog, or an
                // exception from the conversion or the copy, keeps it.
                inputFile.delete();
            }
        }
    }

    /**
     * Öffnet eine CSV Datei als Excel-Datei im Standardprogramm. Ist dies nicht möglich,
     * wird ein Speichern-unter-Dialog angezeigt.
     *
     * @param inputFile                Die Eingabedatei
     * @param inputFileCharset         Das Charset der Eingabedatei
     * @param fistLineContainsHeader   Die erste Zeile enthält die Spaltennamen
     * @param deleteOnExit             true wenn die Eingabedatei anschließend gelöscht werden sollte
     *
     * @throws IOException        Bei E/A Fehlern
     */
    public static void csvtools_open(File inputFile, String inputFileCharset, boolean fistLineContainsHeader, boolean deleteOnExit) throws IOException, ParserException, ValueFormatException {

        /* Erstellen einer temporären Datei */
        File tmpFile = File.createTempFile("tmp", ".xls");
        // The temporary XLS is only removed when the JVM exits, so it stays available while the
        // spreadsheet program has it open.
        tmpFile.deleteOnExit();

        csv2SpreadsheedConverter(inputFile, inputFileCharset, fistLineContainsHeader, tmpFile, SpreadsheedFormat.XLS, false);

        /* Direktes öffnen der Excel Datei */
        try {
            // The file is handed to the program registered for .xls, and the call does not wait
            // for that program.
            Desktop.getDesktop().open(tmpFile);
        } catch (IOException e) {
            logger.error("[csvtools_openCSV] Das Standardprogramm zum Öffnen von '" + tmpFile.getAbsolutePath() + "' konnte nicht gefunden oder nicht gestartet werden. Bringe \"Speichern unter...\" Dialog");
            // deleteOnExit is false here, so the input is deleted only once, below, after the
            // fallback dialog has used it.
            csvtools_saveas(inputFile, inputFileCharset, fistLineContainsHeader, false);
        }

        /* Falls erbeten, wird die Eingabedatei anschließend gelöscht */
        if (deleteOnExit) {
            // Runs after both the direct open and the fallback dialog.
            inputFile.delete();
        }

    }

    /**
     * Erzeugt einen Exporter für den Word-Seriendruck.
     *
     * @param dmsSession               Die aktuelle Instanz der DMSSession welches für den Export verwendet werden sollte
     * @param wordDocument             Das Word-Dokument welches für den Word-Seriendruck verwendet werden sollte
     * @param serialLetterTitle        Ein Titel für den Serienbrief
     * @param executeAction            Optional: Eine feste Aktion die nach Abschluss durchgeführt werden sollte
     */
    public static OnlineExporter serielLetterExport(DMSSession dmsSession, File wordDocument, String serialLetterTitle, SerialLetterExecuteAction executeAction) throws ExportException {

        SerialLetterExporter exporter = new SerialLetterExporter(dmsSession, wordDocument, serialLetterTitle);
        if (executeAction != null) exporter.setFixedExecuteAction(executeAction);

        return exporter;
    }


    /**
     * Erzeugt einen Exporter für CSV Daten. Beim Speichern per Dialog stehen XLS, XLSX, CSV und TXT zur Auswahl,
     * sonst wird in eine temporäre XLS-Datei exportiert.
     *
     * @param saveAs             true wenn die Datei mit einem Dialog gespeichert werden sollte. false wenn es direkt geöffnet werden soll.
     * @param rows               Anzahl der zu exportierenden Zeilen
     *
     * @throws ExportException      Wenn dieser Exportprozess nicht durchgeführt werden konnte
     */
    public static OnlineExporter csvtools_onlineexport(boolean saveAs, int rows) throws ExportException {

        CSVOnlineExporter csvExporter = null;

        if (saveAs) {

            JFileChooser chooser = null;

            /* Zu Beginn wird der zuletzt verwendete Pfad vorgeschlagen, sofern vorhanden */
            String lastPath = ClientImpl.getInstance().getLocalUserConfig().getProperty("csvtools.saveas.lastpath");
            if (lastPath != null) {
                chooser = new JFileChooser(new File(lastPath));
            } else {
                /* Fallback um Java's Standard-Verhalten zu nutzen */
                chooser = new JFileChooser();
            }

            /* Formatfilter adden, das aktuelle Excel Standardformat (xlsx wird vorgeschlagen) */
            FileNameExtensionFilter excel97 = new FileNameExtensionFilter("Excel 97-2003 Arbeitsmappe (*.xls)", "xls");
            FileNameExtensionFilter excel07 = new FileNameExtensionFilter("Excel Arbeitsmappe (*.xlsx)", "xlsx");
            FileNameExtensionFilter csv = new FileNameExtensionFilter("CSV (MS-DOS) (*.csv)", "csv");
            FileNameExtensionFilter txt = new FileNameExtensionFilter("TXT (MS-DOS) (*.txt)", "txt");

            chooser.setFileFilter(excel07);
            chooser.addChoosableFileFilter(excel97);
            chooser.addChoosableFileFilter(excel07);
            chooser.addChoosableFileFilter(csv);
            chooser.addChoosableFileFilter(txt);

            // retry is reset at the start of every pass, so only an explicit request from the size
            // warning repeats the dialog. Closing the chooser without approving leaves csvExporter
            // null and ends the loop.
            boolean retry = false;
            do {
                retry = false;
                // Open file dialog
                int returnVal = UIUtils.showSaveDialogOnTop(chooser, "Speichern unter...");
                if (returnVal == JFileChooser.APPROVE_OPTION) {

                    /* Wir ermitteln welcher Filter gewählt wurde. */
                    FileFilter selectedFileFilter = chooser.getFileFilter();
                    File selectedFile = chooser.getSelectedFile();

                    /* Aktualisieren des letzten verwendeten Pfads */
                    ClientImpl.getInstance().getLocalUserConfig().setProperty("csvtools.saveas.lastpath", selectedFile.getParent());

                    /* Im ersten Schritt prüfen wir anhand des Filters das Format. */
                    int internalFormat = 0;
                    if (selectedFileFilter == excel97) {
                        internalFormat = 1;
                    } else if (selectedFileFilter == excel07) {
                        internalFormat = 2;
                    } else if (selectedFileFilter == csv) {
                        internalFormat = 3;
                    } else if (selectedFileFilter == txt) {
                        internalFormat = 4;
                    }

                    /* Wenn kein Filter Type erfasst wurde, beziehen wir uns auf den Dateinamen */
                    String fileName = selectedFile.getName().toLowerCase();
                    if (internalFormat == 0) {
                        if (fileName.endsWith("xls")) {
                            internalFormat = 1;
                        } else if (fileName.endsWith("xlsx")) {
                            internalFormat = 2;
                        } else {
                            internalFormat = 3;
                        }
                    }

                    /* Wir weisen den Nutzer darauf hin, dass er einen sehr großen Excel export durchführen möchte, der zu Speicherproblemen führen kann */
                    if (internalFormat == 1 && rows > 20000) {
                        // The size warning applies only to the XLS format and only above 20000
                        // rows. Exactly 20000 rows, or any XLSX, CSV or TXT export, goes ahead
                        // without asking. Example: 25000 rows with the xls filter shows this
                        // dialog; 25000 rows with xlsx does not.
                        int answer = UIUtils.showConfirmDialog(null, "{wrapAtColumn:80}<html><body><b>Bitte beachten:</b> Sie möchten einen sehr großen Export (über 20.000 Datensätze) in das alte Excel-Format durchführen. Exporte dieser Größenordnung können zu einem Speicherüberlauf führen und werden daher nicht empfohlen!<br>" +
                                "Bitte prüfen Sie ob ein Export in das neuere Excel-Format ebenfalls möglich wäre, da dort hinsichtlich der Größe wesentlich höhere Datenmengen unterstützt werden.<br><br>" +
                                "Möchten Sie den Export dennoch durchführen?</body></html>", "Großer Datenexport", "Sehr großer Export", 11, 3);
                        // Answer 2 reopens the file choice. Answer 8 abandons the export and
                        // returns null. Any other answer carries on with the XLS export as chosen.
                        if (answer == 2) {
                            /* Der Nutzer möchte die Auswahl erneut treffen */
                            retry = true;
                            // Inside a do-while, continue jumps to the loop condition, not past
                            // the loop. retry is true here, so the save dialog opens again with
                            // the chooser still set to its last directory and filter.
                            continue;
                        } else if (answer == 8) {
                            /* Der Nutzer möchte keinen Export durchführen. Wir verlassen die Exportmöglichkeit */
                            return csvExporter;
                        }
                    }

                    switch (internalFormat) {
                        case 1:
                            /* Sicherstellen, dass der Datei-Name gültig ist */
                            if (!fileName.endsWith(".xls")) {
                                selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + ".xls");
                            }

                            csvExporter = new CSVOnlineExporter(ExportFormat.XLS, selectedFile, rows, false);
                            break;
                        case 2:
                            /* Sicherstellen, dass der Datei-Name gültig ist */
                            if (!fileName.endsWith(".xlsx")) {
                                selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + ".xlsx");
                            }
                            csvExporter = new CSVOnlineExporter(ExportFormat.XLSX, selectedFile, rows, false);
                            break;
                        case 4:
                            /* Sicherstellen, dass der Datei-Name gültig ist */
                            if (!fileName.endsWith(".txt")) {
                                selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + ".txt");
                            }
                            csvExporter = new CSVOnlineExporter(ExportFormat.TXT, selectedFile, rows, false);
                            break;
                        default:
                            /* Sicherstellen, dass der Datei-Name gültig ist */
                            if (!fileName.endsWith(".csv")) {
                                selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + ".csv");
                            }
                            csvExporter = new CSVOnlineExporter(ExportFormat.CSV, selectedFile, rows, false);
                            break;
                    }
                }
            } while (retry);

        } else {

            try {
                /* Erstellen einer temporären Datei */
                File exportFile = File.createTempFile("export", ".xls");
                exportFile.deleteOnExit();
                // Without a dialog the export always goes to a temporary XLS file, whatever the
                // row count, and the size warning is never shown. The JVM removes the file on
                // exit.
                csvExporter = new CSVOnlineExporter(ExportFormat.XLS, exportFile, rows, true);
            } catch (IOException e) {
                throw new ExportException(e);
            }
        }

        // With saveAs, null is returned when the user cancelled the dialog or declined the large
        // export. Callers must treat null as "no export" rather than as an error.
        return csvExporter;
    }

    /* ################################### *
     * DYNAMISCH                           *
     * ################################### */

    private DMSSession dmsSession;

    private TopixClient landroverVINService      = null;
    private TopixClient jaguarVINService         = null;

    public DMSTools(DMSSession dmsSession) {
        this.dmsSession = dmsSession;
    }

    /**
     * Liefert eine Instanz des Topix Interfaces für Landrover
     */
    public TopixClient getLandroverVINService() {
        // Created on first use and then reused for the lifetime of this DMSTools, bound to the
        // session user at that moment. The Jaguar service differs only in the last constructor
        // argument.
        if (landroverVINService == null) {
            landroverVINService = new TopixClient(ClientImpl.getInstance(), dmsSession.getUser(), false);
        }
        return landroverVINService;
    }

    /**
     * Liefert eine Instanz des Topix Interfaces für Jaguar
     */
    public TopixClient getJaguarVINService() {
        if (jaguarVINService == null) {
            jaguarVINService = new TopixClient(ClientImpl.getInstance(), dmsSession.getUser(), true);
        }
        return jaguarVINService;
    }

    /**
     * Derzeit ohne Funktion.
     */
    public void shutdown() {

    }

    /**
     * Prüft ob ein Teil mit der angegebenen Nummer bei Parex verfügbar ist, und gibt "true"
     * zurück wenn das Teil in einem Lager in Deutschland geführt wird.
     */
    public boolean parexCheckPart(String brand, String partNo) {

        // A new client and cookie store are built for each call, so no session or cookie carries
        // over between checks. The client is closed in finally on every path.
        BasicCookieStore cookieStore = new BasicCookieStore();
        CloseableHttpClient httpclient = HttpClients.custom()
                .setDefaultCookieStore(cookieStore)
                .build();

        // Create a custom response handler
        ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

            @Override
            public String handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
                int status = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                return entity != null ? EntityUtils.toString(entity) : null;
            }

        };

        // The brand argument is a short code, looked up case-sensitively in ParexBrandMap and
        // replaced by the name sent in the query. An unknown or null code returns false before any
        // request is made.
        if ((brand = ParexBrandMap.get(brand)) == null) return false;

        try {

            HttpUriRequest search = RequestBuilder.get()
                    .setUri(new URI("http://www.parexparts.com/SearchParts.aspx"))
                    .addParameter("partno", partNo)
                    .addParameter("brand", brand)
                    .addParameter("displaybrand", brand)
                    .build();

            search.addHeader("Accept-Language", "de,en-US");
            search.addHeader("User-Agent", "Beispielfirma BRAVANIA " + dmsSession.getDMSEnvironment().getVersion());

            String responseBody = httpclient.execute(search, responseHandler);
            org.jsoup.nodes.Document doc = Jsoup.parse(responseBody);

            // jsoup's :eq(1) matches a table whose sibling index is 1, counted from zero, inside
            // the results span. If the page layout or that element id changes, nothing is found
            // and the method returns false.
            Element result = doc.select("span#ctl00_ContentLeft_lb_results table:eq(1)").first();
            if (result != null) {

                Elements results = result.select("tbody tr");
                for (int i = 0; i < results.size(); i++) {
                    // Only the first cell of each row is checked, case-insensitively, for
                    // "germany". The first matching row ends the search with true.
                    Element td = results.get(i).select("td:eq(0)").first();
                    if (td != null) {
                        if (td.text().toLowerCase().contains("germany")) return true;
                    }
                }

            }

        } catch (ClientProtocolException e) {
            logger.error("Während der Parex/Edix-Abfrage kam es zu einer Ausnahme", e);
        } catch (IOException e) {
            logger.error("Während der Parex/Edix-Abfrage kam es zu einer Ausnahme", e);
        } catch (URISyntaxException e) {
            logger.error("Während der Parex/Edix-Abfrage kam es zu einer Ausnahme", e);
        } finally {
            try {
                httpclient.close();
            } catch (IOException e) {
                // Ignorieren
            }
        }
        // false covers both "no German stock found" and every failure logged above, so a caller
        // cannot tell the two apart.
        return false;
    }

    /* ################################### *
     * KALENDER                            *
     * ################################### */

    /**
     * Definiert die Methode welche in einer Kalendereinladung verwendet werden muss
     */
    public enum CalendarMethod {
        PUBLISH, CANCEL
    }

    /**
     * Erzeugt eine einfache iCalendar Instanz mit den vom Nutzer angegebenen Informationen.
     *
     * @param sequence           Die Änderungsnummer des Termins
     * @param uid                (optional) UID des Termins
     * @param summaryString      Betreff der Einladung
     * @param descriptionString  Textbasierte Beschreibung dessen was Grund der Einladung ist
     * @param startDate          Datum und Uhrzeitangabe des Beginns der Einladung
     * @param durationSeconds    Dauer in Sekunden
     *
     * @return ICalendar das erzeugte ICal Element
     */
    public static ICalendar createSimpleICalendar(int sequence, String uid, String summaryString, String descriptionString, Date startDate, int durationSeconds, String location, String organizerName, String organizerEmail) {

        // Create an ICalendar object to hold our component.
        ICalendar ical = new ICalendar();

        // Global timezone settings of the iCalendar
        TimezoneInfo tzinfo = ical.getTimezoneInfo();

        // Use the Europe/Berlin timezone definition as default timezone
        tzinfo.setDefaultTimezone(CreateBerlinTimezoneAssignment());

        // Create an event that occurs at a fixed date/time.
        VEvent event = new VEvent();

        // Define an UID (for updating the event later)
        if (uid != null) {
            // Without a uid, the event keeps the UID biweekly generated for it. Passing the UID of
            // an earlier mail lets the receiving calendar treat this one as an update of that
            // event.
            event.setUid(uid);
        }

        // Define a SUMMARY for the event
        Summary summary = event.setSummary(summaryString);
        summary.setLanguage("de-DE");

        // Define a DESCRIPTION of the event
        event.setDescription(descriptionString);

        // Define a START DATE for the event
        event.setDateStart(startDate);

        // Define a CATEGORY for the event
        event.addCategories(new String[]{"Business"});

        // Definine a LOCATION where the event is occuring
        event.setLocation(location);

        // Create an ORGANIZER object
        Organizer organizer = new Organizer(organizerName, organizerEmail);

        // Add the ORGANIZER property to the event
        event.setOrganizer(organizer);

        // The length is written as a DURATION rather than an end time. Example: 5400 seconds is a
        // 90-minute event; 0 is accepted and gives a zero-length event.
        Duration duration = new Duration.Builder().seconds(durationSeconds).build();
        event.setDuration(duration);

        // With the same UID, a higher sequence marks this version as newer than earlier ones. A
        // new event uses 0.
        event.setSequence(sequence);

        // Add the event and that's it!
        ical.addEvent(event);
        // The calendar has Europe/Berlin as its default timezone, so its date-time values are
        // written in Berlin local time together with the VTIMEZONE read from the resource.
        return ical;
    }

    /**
     * Versendet Einladungen, Verschiebungen bzw. Absagen von Terminen als iCalendar per Mail
     * auf Basis der Mail-Templates.
     *
     * @param mailServer
     * @param method
     * @param uid                Optional: Definiert die UID des Termins für Änderungen an der Einladung (bspw. Verschieben eines Termins).
     *                           Erforderlich, wenn sequence größer 0 ist.
     * @param sequence           Definiert die Zahl der Änderungen an diesem Termin
     * @param title              Überschrift der Einladung (SUMMARY)
     * @param description        Beschreibung die der Benutzer wissen muss (DESCRIPTION)
     * @param startDate          Startdatum und Uhrzeit
     * @param previousStartDate  Optional: Bisheriges Startdatum und Uhrzeit. Dieses ist nur erforderlich, wenn die Methode eine Verschiebung erkennt
     * @param duration           Dauer des Termins in Sekunden
     * @param location           Ort der Veranstaltung
     * @param organizerName      Name des Organisators welcher eine Termineinladung an einen anderen Benutzer zugesendet hat (normalerweise eingeloggter Nutzer)
     * @param organizerMail      E-Mail Adresse des Organisators welcher diese Einladung erstellt hat
     * @param receiverName       Name des Empfängers der Einladung
     * @param receiverMail       E-Mail des Empfängers
     * @return die UID des Termins
     */
    public static String sendCalendarByMail(MailServer mailServer, CalendarMethod method, String uid, int sequence, String title, String description, Date startDate, Date previousStartDate, int duration, String location, String organizerName, String organizerMail, String receiverName, String receiverMail) throws CalendarException, MailException {

        int reason = 0; // 0=PUBLISH+sequence is 0, 1=PUBLISH+sequence is > 0, 2=CANCEL

        InternetAddress organizerMailAddress = null;
        InternetAddress receiverMailAddress = null;

        try {

            if (!Utils.ensureNotEmpty(title, description, location, organizerName, organizerMail, receiverName, receiverMail)) {
                throw new CalendarException("Fehlende Parameter");
            }

            if (method == null) throw new CalendarException("Fehlende Parameter");
            // A duration of 0 is accepted. It produces a mail that shows only the start time,
            // without an end time.
            if (duration < 0) throw new CalendarException("Parameterfehler (Duration <= 0)");
            if (sequence < 0) throw new CalendarException("Parameterfehler (Sequence < 0)");
            // A sequence above 0 marks a change to an existing event, so it needs that event's
            // UID. Sequence 0 may go without one, and the event then gets a fresh UID.
            if (sequence > 0 && (uid == null || "".equals(uid))) throw new CalendarException("Fehlender Parameter uid (Sequence > 0)");

            // CANCEL always becomes reason 2, whatever the sequence. PUBLISH with sequence 0 is a
            // new invitation (reason 0). PUBLISH with any higher sequence is treated as a moved
            // appointment (reason 1).
            switch (method) {
                case CANCEL:
                    reason = 2;
                    break;
                case PUBLISH:
                    if (sequence == 0) reason = 0;
                    else reason = 1;
                    break;
                default:
                    throw new CalendarException("Parameterfehler (Unbekannte Methode: " + method + ")");
            }

            // The moved-appointment mail shows the old start time, so previousStartDate is
            // mandatory for reason 1. For the other reasons it is optional and only fills
            // %STARTDATE_PREVIOUS% when given.
            if (reason == 1 && previousStartDate == null) throw new CalendarException("Fehlender Parameter previousStartDate");

            /* Erstellen des Organizer */
            organizerMailAddress = new InternetAddress(organizerMail, true);
            // Both addresses are parsed in strict mode. A malformed organizer or receiver address
            // raises ParseException, which is rethrown as MailException.
            organizerMailAddress.setPersonal(organizerName);
            receiverMailAddress = new InternetAddress(receiverMail, true);
            receiverMailAddress.setPersonal(receiverName);

            // The organizer's address string, not the parsed display form, goes into the event.
            // The title, description, location and start also flow into the mail text below.
            ICalendar ical = createSimpleICalendar(sequence, uid, title, description, startDate, duration, location, organizerName, organizerMail.toString());

            /* Publish = Neuer Termin (oder Änderung eines Termins), CANCEL = Absage eines Termins */
            ical.setMethod(method.name());

            String subject = null;
            String htmlMail = null;
            String textMail = null;
            if (reason == 0) {

                /* Neuer Termin */
                subject = "Einladung";
                htmlMail = Utils.getResourceStringContent("/res/templates/mail/calendar/event_new.html");
                textMail = Utils.getResourceStringContent("/res/templates/mail/calendar/event_new.txt");

            } else if (reason == 1) {

                subject = "Verschoben";
                htmlMail = Utils.getResourceStringContent("/res/templates/mail/calendar/event_moved.html");
                textMail = Utils.getResourceStringContent("/res/templates/mail/calendar/event_moved.txt");

            } else if (reason == 2) {

                subject = "Abgesagt";
                htmlMail = Utils.getResourceStringContent("/res/templates/mail/calendar/event_deleted.html");
                textMail = Utils.getResourceStringContent("/res/templates/mail/calendar/event_deleted.txt");

            } else {
                /* Es ist nicht klar, welche Art von Vorgang durchgeführt werden sollte */
                throw new CalendarException("Unbekannter Wert von 'reason' (" + reason + ")");
            }

            Calendar cal = Calendar.getInstance();
            cal.setTime(startDate);

            Date endDate = null;

            // The end time is derived only for a positive duration, in the JVM default time zone.
            // Example: a start at 14:00 with duration 5400 gives an end at 15:30, shown as
            // "<date>, 14:00 - 15:30".
            if (duration > 0) {
                cal.add(Calendar.SECOND, duration);
                endDate = cal.getTime();
            }

            // The template markers are HTML comments. A marker left unreplaced is invisible in the
            // HTML part but stays as literal text in the plain-text part. Each replace substitutes
            // every occurrence of its marker.
            htmlMail = htmlMail.replace("<!-- %ORGANIZER_NAME% -->", organizerMailAddress.getPersonal());
            textMail = textMail.replace("<!-- %ORGANIZER_NAME% -->", organizerMailAddress.getPersonal());

            htmlMail = htmlMail.replace("<!-- %ORGANIZER_MAIL% -->", organizerMailAddress.getAddress());
            textMail = textMail.replace("<!-- %ORGANIZER_MAIL% -->", organizerMailAddress.getAddress());

            htmlMail = htmlMail.replace("<!-- %TITLE% -->", title);
            textMail = textMail.replace("<!-- %TITLE% -->", title);

            htmlMail = htmlMail.replace("<!-- %LOCATION% -->", location);
            textMail = textMail.replace("<!-- %LOCATION% -->", location);

            // Without an end time, the start is written as "<date>, <HH:mm> Uhr". With one, the
            // "Uhr" suffix is dropped and the time range is shown instead.
            if (endDate == null) {

                htmlMail = htmlMail.replace("<!-- %STARTDATE% -->", MessageFormat.format("{0}, {1} Uhr", format_date_verylong.format(startDate), format_time_short.format(startDate)));
                textMail = textMail.replace("<!-- %STARTDATE% -->", MessageFormat.format("{0}, {1} Uhr", format_date_verylong.format(startDate), format_time_short.format(startDate)));

            } else {

                htmlMail = htmlMail.replace("<!-- %STARTDATE% -->", MessageFormat.format("{0}, {1} - {2}", format_date_verylong.format(startDate), format_time_short.format(startDate), format_time_short.format(endDate)));
                textMail = textMail.replace("<!-- %STARTDATE% -->", MessageFormat.format("{0}, {1} - {2}", format_date_verylong.format(startDate), format_time_short.format(startDate), format_time_short.format(endDate)));

            }

            // Line breaks, with or without a preceding carriage return, become <br> in the HTML
            // part only. The plain-text part keeps the description unchanged.
            htmlMail = htmlMail.replace("<!-- %DESCRIPTION% -->", description.replaceAll("\r?\n", "<br>"));
            textMail = textMail.replace("<!-- %DESCRIPTION% -->", description);

            // Only filled when a previous start is given. Otherwise the %STARTDATE_PREVIOUS%
            // marker stays in both templates.
            if (previousStartDate != null) {

                htmlMail = htmlMail.replace("<!-- %STARTDATE_PREVIOUS% -->", MessageFormat.format("{0}, {1} Uhr", format_date_verylong.format(previousStartDate), format_time_short.format(previousStartDate)));
                textMail = textMail.replace("<!-- %STARTDATE_PREVIOUS% -->", MessageFormat.format("{0}, {1} Uhr", format_date_verylong.format(previousStartDate), format_time_short.format(previousStartDate)));

            }

            // The calendar is serialised once and the same text feeds both the inline part and the
            // attachment, so both carry the same UID, sequence and method.
            String calendar = Biweekly.write(ical).go();

            /* Der Kalender wird sowohl als Teil der Nachricht als auch als Anhang gesendet */
            MailBodyPart calendarMessagePart = new MailBodyPart("text/calendar; charset=UTF-8", calendar.getBytes("UTF-8"));

            MailBodyPart[] messageParts = {
                MailBodyPart.buildPlainTextPart(textMail),
                MailBodyPart.buildHTMLTextPart(htmlMail),
                calendarMessagePart
            };

            MailBodyPart calendarAttachment = new MailBodyPart("application/ics; charset=UTF-8; method=PUBLISH; name=\"Servicetermin.ics\"", calendar.getBytes("UTF-8"));
            calendarAttachment.putHeader("Content-Class", "urn:content-classes:calendarmessage");

            MailBodyPart[] attachmentParts = {
                calendarAttachment
            };

            // The subject is the reason prefix plus the title, e.g. "Abgesagt: <title>" for a
            // cancellation. There is exactly one receiver and no CC or BCC.
            mailServer.sendMail(organizerMailAddress.toString(), new String[] { receiverMailAddress.toString() }, null, null, subject + ": " + title, messageParts, attachmentParts);

            // When no uid was passed, the value returned is the UID that biweekly gives every new
            // VEvent. Callers must keep it to send later changes or cancellations with a sequence
            // above 0.
            return ((VEvent) ical.getEvents().get(0)).getUid().getValue();

        } catch (ParseException e) {
            throw new MailException(e);
        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException is a subclass of IOException. This catch keeps encoding
            // failures from setPersonal or getBytes reported as MailException. Without it they
            // would turn into the template-reading CalendarException below.
            throw new MailException(e);
        } catch (IOException e) {
            throw new CalendarException("Fehler beim Einlesen der Templates zum senden der Mail", e);
        }
    }

    /**
     * Erzeugt die passende Timezone Assignment Instanz für Europe/Berlin
     */
    private static TimezoneAssignment CreateBerlinTimezoneAssignment() {
        // The Java zone supplies the rules for converting dates. The VTIMEZONE from the resource
        // is what gets written into the calendar, so both must describe the same zone.
        TimeZone timezone = TimeZone.getTimeZone("Europe/Berlin");
        ICalReader reader = null;
        ICalendar ical;

        // The timezone definition is read from an ICS resource file.
        try {
            // The resource is read again on every call, i.e. once per calendar created. Any I/O
            // failure becomes an unchecked RuntimeException, so an unreadable resource makes every
            // invitation fail.
            reader = new ICalReader(Utils.getResourceAsStream("/res/ical/Berlin.ics"));
            ical = reader.readNext();
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(reader);
        }

        // readNext returns null when the stream holds no calendar at all.
        if (ical == null) {
            throw new RuntimeException("ICAL wurde in /res/ical/Berlin.ics nicht gefunden");
        }

        TimezoneInfo tzinfo = ical.getTimezoneInfo();
        Collection<VTimezone> components = tzinfo.getComponents();
        // biweekly normally moves VTIMEZONE components into the timezone info when reading. The
        // direct component lookup covers a file where they stayed among the ordinary components.
        if (components.isEmpty()) {
            components = ical.getComponents(VTimezone.class);
            if (components.isEmpty()) {
                throw new RuntimeException("VTimezone wurde in /res/ical/Berlin.ics nicht gefunden");
            }
        }

        // Only the first VTIMEZONE is used; any further definitions in the file are ignored.
        VTimezone component = components.iterator().next();

        // A missing or blank TZID is set to "Europe/Berlin", so the id written next to date values
        // matches the Java zone used for conversion. A non-blank TZID from the file is kept as is.
        TimezoneId id = component.getTimezoneId();
        if (id == null) {
            component.setTimezoneId(timezone.getID());
        } else {
            String value = ValuedProperty.getValue(id);
            if (value == null || value.trim().length() == 0) {
                id.setValue(timezone.getID());
            }
        }

        // The copy keeps the assignment independent of the calendar just read, whose component may
        // have been changed above.
        return new TimezoneAssignment(timezone, component.copy());
    }

}
