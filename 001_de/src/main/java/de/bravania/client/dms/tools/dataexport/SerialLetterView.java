/*
 * Acts as an export listener that gathers the exported records into an in-memory table and drives
 * a three-step dialog: watching the export, choosing a follow-up action, and running that action.
 * The exporter calls started first. It then calls headerAppended or dataAppended for each value,
 * rowClosed after each row, and closed at the end. The first closed row becomes the header, and
 * later rows become selectable CSVRow entries. The same object is the paged table model for the
 * preview, so data, rowsPerPage and currentTablePage are shared by the listener callbacks, the
 * JTable and the navigation controls. On the last step a background thread writes the selected
 * rows to a temporary Excel file, runs a Word mail merge with the chosen template, and passes the
 * exported customers to a Cobol program for the customer history.
 */
package de.bravania.client.dms.tools.dataexport;

import com.jacob.com.ComFailException;

import de.bravania.client.ClientImpl;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.dms.cobol.CobolParameterList;
import de.bravania.client.dms.cobol.CobolRuntimeException;
import de.bravania.client.dms.cobol.CobolString;
import de.bravania.client.dms.tools.dataexport.ui.SerialLetterExporterUI;
import de.bravania.client.nativetools.windows.office.Word;
import de.bravania.client.server.LoginSession;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardFrame;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Ein {@link ExportListener}, der die fortschritte in einem Dialog zu Anzeige bringt
 */
@SuppressWarnings({ "unused" })
public class SerialLetterView extends AbstractTableModel implements ExportListener {

    private static final Logger logger = Logger.getLogger(SerialLetterView.class);

    /**
     * Das Cobol-Programm, das die Einträge in die Kundenhistorie schreibt
     */
    private static final String COBOL_PROGRAM_ADDHISTORY = "SetSerialLetterHistoryEntries.cob";

    /**
     * Der Einstiegspunkt
     */
    private static final int PAGE_START = 1;

    /**
     * Die Seite auf der die Nachfolgeaktion ausgewählt werden muss
     */
    private static final int PAGE_CHOOSE_ACTION = 2;

    /**
     * Die Seite auf der die Ausführung zu sehen ist
     */
    private static final int PAGE_EXECUTE_ACTION = 3;

    /**
     * Der Rahmen der UI
     */
    private StandardFrame frame = null;

    /**
     * Die UI, die den Fortschritt anzeigt
     */
    private SerialLetterExporterUI progressPanel = null;

    /**
     * Das Button-Panel unter {@link #progressPanel}
     */
    private ButtonPanel buttonPanel = null;

    /**
     * Der Exportkontext, in dem der Exporter läuft
     */
    private ExportContext context;

    /**
     * Der Kontext, in dem die Datensätze festgelegt werden
     */
    private LoginSession session;

    /**
     * Die Word-Datei
     */
    private File wordDocument;

    /**
     * Der Titel des Seriendrucks
     */
    private String serialLetterTitle;

    /**
     * Die optionale Nachfolgeaktion
     */
    private SerialLetterExecuteAction executeAction;

    /**
     * Die Spaltennummern der in der Vorschau angezeigten Spalten innerhalb der exportierten Daten
     */
    private int[] colNrForPreviewData = null;

    /**
     * Die Daten aus den CSV-Datei
     */
    private List<CSVRow> data = new ArrayList<CSVRow>();

    /**
     * Die Exportierten Kunden als Liste von {@link CustomerNumberAndVin}-Objekten
     */
    private List<CustomerNumberAndVin> exportedCustomers = new ArrayList<CustomerNumberAndVin>();

    /**
     * Die Header-Spalten
     */
    private String[] header;

    /**
     * Die Anzahl der Zeilen pro Seite, die in der Tabelle angezeigt werden sollen
     */
    private int rowsPerPage = 100;

    /**
     * Die aktuell angezeigte Tabellenseite
     */
    private int currentTablePage = 1;

    /**
     * Die Anzahl der Seiten, die die Tabelle an der maximalen Anzahl {@link #rowsPerPage} haben kann
     */
    private int totalPageCount = 1;

    /**
     * Gibt an, ob der Vorgang abgebrochen werden soll
     */
    private boolean aboardExport = false;

    /**
     * Gibt an, ob fahrzeugspezifische Daten vorhanden sind
     */
    private boolean vehicleData = false;

    /**
     * Gibt an, ob der Export fertig ist und keine Felder mehr eintreffen
     */
    private boolean exportFinished = false;

    /**
     * Die Anzahl der abgewählten Zeilen
     */
    private int excludedRows = 0;

    /**
     * Gibt an, welche Spalte aktuell sortiert ist
     */
    private int currentSortedColumn = 0;

    /**
     * Die aktuelle Seitenansicht
     */
    private int currentPage = 1;

    /**
     * Der Name des Standarddruckers
     */
    private String defaultPrinter = null;

    /**
     * Die aktuelle Zeile (hier wird in {@link #dataAppended(String)} eingetragen)
     */
    private List<String> currentRow = new ArrayList<String>();

    /**
     * Gibt an, ob die Kopfzeile exportiert wurde
     */
    private boolean headerExported = false;

    /**
     * Gibt an, dass der Vorgang gestartet wurde
     */
    private boolean started = false;

    /**
     * Erzeugt einen neuen Serienbriefexporter
     * 
     * @param context Der Exportkontext
     * @param session Der Datenbankkontext, mit dem die Adressen aus dem DMS hervorgeholt wurden
     * @param wordDocument Die zu verwendende word-Vorlage
     * @param serialLetterTitle Der im Exportdialog anzuzeigender Titel
     * @param executeAction die optionale Nachfolgeaktion
     * @throws ExportException Wenn das Serienbriefdokument nicht existiert
     * @see SerialLetterExecuteAction
     */
    public SerialLetterView(ExportContext context, LoginSession session, File wordDocument, String serialLetterTitle,
            SerialLetterExecuteAction executeAction) throws ExportException {
        // The context is stored before the template check, and the remaining fields are set only
        // after it. A missing template therefore aborts construction with an ExportException. The
        // UI is not built here but in started().
        this.context = context;
        if (!wordDocument.exists())
            throw new ExportException("Das angegebene Serienbriefdokument konnte nicht gefunden werden");
        this.session = session;
        this.wordDocument = wordDocument;
        this.serialLetterTitle = serialLetterTitle;
        this.executeAction = executeAction;
    }

    @Override
    public void started() {
        // Setting started lets the dataAppended and abort callbacks take effect; events before
        // this point are dropped. initUI builds the frame but does not show it. The frame is shown
        // by the first rowClosed, once the header is known.
        started = true;
        initUI();
    }

    @Override
    public void headerAppended(String name, int dataType, String javaFormat, String excelFormat) {
        // Unlike dataAppended, this does not check started. Header names go into the same
        // currentRow buffer, which the first rowClosed turns into the header array.
        currentRow.add(name);
    }

    @Override
    public void rowClosed() {
        // The first closed row is always treated as the header. Every later call adds a data row.
        if (!headerExported) {
            headerExported = true;
            // There are eight preview slots in the order number, name, street, postcode, town,
            // VIN, plate and address type. A value of -1 marks a column missing from the export;
            // getValueAt then shows "-" and performExportData skips the field.
            colNrForPreviewData = new int[8];
            for (int i = 0; i < colNrForPreviewData.length; i++) {
                colNrForPreviewData[i] = -1;
            }
            // The buffer is copied and then cleared, so the first data row starts from an empty
            // list.
            header = currentRow.toArray(new String[0]);
            currentRow.clear();
            for (int i = 0; i < header.length; i++) {
                // Names are matched case-insensitively. If a name occurs twice, the later column
                // index overwrites the earlier one.
                if ("NUMMER".equalsIgnoreCase(header[i]))
                    colNrForPreviewData[0] = i;
                else if ("NAME 1".equalsIgnoreCase(header[i]))
                    colNrForPreviewData[1] = i;
                else if ("STRAßE".equalsIgnoreCase(header[i]))
                    colNrForPreviewData[2] = i;
                else if ("PLZ".equalsIgnoreCase(header[i]))
                    colNrForPreviewData[3] = i;
                else if ("ORT".equalsIgnoreCase(header[i]))
                    colNrForPreviewData[4] = i;
                else if ("FAHRGESTELLNUMMER".equalsIgnoreCase(header[i]))
                    colNrForPreviewData[5] = i;
                else if ("AMTL.KENNZ".equalsIgnoreCase(header[i]))
                    colNrForPreviewData[6] = i;
                else if ("ADRESSART".equalsIgnoreCase(header[i]))
                    colNrForPreviewData[7] = i;
            }

            // The two vehicle columns appear only if both VIN and plate were found. This switches
            // the model between 9 and 7 columns and moves the checkbox column from index 8 to 6.
            if (colNrForPreviewData[5] != -1 && colNrForPreviewData[6] != -1)
                vehicleData = true;

            // The model is attached only now because getColumnCount and getColumnClass depend on
            // vehicleData, which is set just above.
            JTable table = progressPanel.getTable();
            table.setModel(this);

            // feste Breite auf die Tabelle aufdrücken
            int col = 0;
            // Widths are given as character counts and measured by setFixedColumnWidth. The col
            // counter follows the model's column order, so the vehicle widths are only applied
            // when those columns exist.
            setFixedColumnWidth(table, col++, 4); // #
            setFixedColumnWidth(table, col++, 5); // nr
            setFixedColumnWidth(table, col++, 20); // Name
            setFixedColumnWidth(table, col++, 20); // Straße
            setFixedColumnWidth(table, col++, 5); // PLZ
            setFixedColumnWidth(table, col++, 20); // ORT
            if (vehicleData) {
                setFixedColumnWidth(table, col++, 17); // VIN
                setFixedColumnWidth(table, col++, 10); // Kennz
            }

            // After the loop, col points at the checkbox column: index 8 with vehicle data, 6
            // without. Unlike the other columns, it gets only a preferred width and stays
            // resizable.
            table.getColumnModel().getColumn(col++).setPreferredWidth(50); // exclude

            // The viewport is sized to the fixed column widths and a height of 300 pixels.
            table.setPreferredScrollableViewportSize(new Dimension(table.getPreferredSize().width, 300));
            // The dialog becomes visible only after the header arrives, so the user sees the table
            // from the first record on.
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        } else {
            // Es ist gerade erst eine CSV-Zeile erstellt worden. Sie kommt jetzt in den Datenpuffer
            CSVRow row = new CSVRow();
            row.selected = true;
            // The buffered values are copied into the row before the buffer is cleared for the
            // next row.
            row.values = currentRow.toArray(new String[0]);
            currentRow.clear();
            data.add(row);
            // Table and label updates are posted to the Swing event thread because this callback
            // comes from the exporter.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    progressPanel.getExportedRows().setText("" + data.size());
                    // An insert event is fired only while the buffer holds fewer than rowsPerPage
                    // rows. Rows beyond that become visible through page navigation.
                    if (data.size() < rowsPerPage)
                        fireTableRowsInserted(data.size() - 1, data.size() - 1);
                    // The page count is the row count divided by rowsPerPage, rounded up. For
                    // example, 250 rows at 100 per page gives 250 / 100 + 1 = 3, while 200 rows
                    // gives exactly 2.
                    if (data.size() % rowsPerPage != 0) {
                        totalPageCount = data.size() / rowsPerPage + 1;
                        progressPanel.getNavigationPageCount().setText("von " + totalPageCount);
                    } else {
                        totalPageCount = data.size() / rowsPerPage;
                        progressPanel.getNavigationPageCount().setText("von " + totalPageCount);
                    }
                }
            });
        }
    }

    @Override
    public void dataAppended(String value) {
        // Values that arrive before started() are dropped.
        if (!started)
            return;
        currentRow.add(value);
    }

    @Override
    public void dataAppended(String value, int dataType, String javaFormat, String excelFormat) {
        if (!started)
            return;
        currentRow.add(value);
    }

    @Override
    public void aboarded(String reason) {
        if (!started)
            return;
        // Only the flag is set here, and the message is shown without a parent. The frame is
        // disposed later, when closed() sees the flag.
        aboardExport = true;
        UIUtils.showMessageDialog(null, "Der Vorgang wurde unterbrochen: " + reason, "Abbruch durch System",
                JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    public void aboardedInternal() {
        if (!started)
            return;
        // Setting the flag first makes closed() take its dispose-and-return branch.
        aboardExport = true;
        closed();
    }

    @Override
    public void closing() {

    }

    @Override
    public void closed() {
        // On abort the frame is closed, and any partially collected row is discarded.
        if (aboardExport) {
            frame.dispose();
            return;
        }
        // A last row that was never ended with rowClosed is still added to the data here.
        if (currentRow.size() > 0)
            rowClosed();

        // The flag switches validatePageNavigationButtons to the Weiter/Abbrechen layout and
        // changes the question that cancelDialog asks.
        exportFinished = true;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ///////////////////////////////
                // der Vorgang wurde beendet //
                ///////////////////////////////
                progressPanel.getNavigationCurrentPage().setEnabled(true);
                progressPanel.getNavigationHitsPerPage().setEnabled(true);
                validatePageNavigationButtons();

                progressPanel.getActionMessage().setText("Export abgeschlossen");
                progressPanel.getProgressBar().setIndeterminate(false);
                // The progress bar is switched from indeterminate to full to show completion.
                progressPanel.getProgressBar().setValue(progressPanel.getProgressBar().getMaximum());
                progressPanel.getProgressBar().setString("Fertig!");

                progressPanel.getExportedRows().setText("" + data.size());
                // The table was disabled in initUI, so the checkboxes only become usable now.
                progressPanel.getTable().setEnabled(true);
                progressPanel.getTable().invalidate();
                progressPanel.getTable().validate();

                progressPanel.getNavigationCurrentViewRange().setVisible(true);
                // This also sets the enabled state of the first/previous/next/last buttons for the
                // current page.
                refreshNavigationForCurrentPreviewPage();
            }
        });
    }

    /**
     * Initialisiert alle UI-Elemente und lädt diese (füllt die Comboboxen, bindet die Listener, etc.)
     */
    private void initUI() {
        // The frame, panel and buttons are created anew on each call. This runs once per started()
        // call.
        buttonPanel = new ButtonPanel();
        progressPanel = new SerialLetterExporterUI();
        frame = new StandardFrame(true);

        progressPanel.getSerialLetterTitle().setText(serialLetterTitle);

        // defaultPrinter stays null if the system reports no default print service.
        PrintService service = PrintServiceLookup.lookupDefaultPrintService();
        if (service != null)
            defaultPrinter = service.getName();
        // The printer names are listed in the order of the print services. The selection is then
        // cleared, so the user must choose a printer before printing is allowed.
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
        List<String> printers = new ArrayList<String>();
        int defaultPrinterIndex = -1;
        for (int i = 0; i < printServices.length; i++) {
            PrintService printer = printServices[i];
            if (printer.getName().equals(defaultPrinter))
                defaultPrinterIndex = i;
            printers.add(printer.getName());
        }

        progressPanel.getOutputPrinter().setModel(new DefaultComboBoxModel<String>(printers.toArray(new String[0])));
        progressPanel.getOutputPrinter().setSelectedIndex(-1);

        // One listener serves both comboboxes. For the action combobox it toggles the printer
        // controls, and for both it re-checks whether Weiter can be enabled.
        ItemListener listener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                itemStateInListChanged(e);
            }
        };

        // itemlistener für die Comboboxen
        progressPanel.getOutputPrinter().addItemListener(listener);
        progressPanel.getExecuteAction().addItemListener(listener);

        // Das Panel mit dem (beschäftigten) Balken anzeigen
        progressPanel.getCurrentStepContainer().add(progressPanel.getStep1Panel(), BorderLayout.CENTER);
        progressPanel.getOverallProgressProgressBar().setValue(1);
        progressPanel.getCurrentStepDescription().setText("Datenexport aus dem DMS");

        JTable table = progressPanel.getTable();
        table.getTableHeader().setReorderingAllowed(false);
        // A click on a header cell sorts by that column. orderColumn ignores the row-number and
        // checkbox columns.
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int col = progressPanel.getTable().columnAtPoint(e.getPoint());
                orderColumn(col);
            }
        });
        // The table stays disabled until closed() enables it, so rows cannot be excluded while the
        // export is still running.
        table.setEnabled(false);

        // Only String columns use this renderer. The Boolean checkbox column keeps the table's
        // default.
        table.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                Component renderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                        column);
                // The view row is converted to its index in data through the page offset. Rows
                // that are not selected are drawn in grey.
                CSVRow rowData = data.get(getRealRowNumber(row));
                if (!rowData.selected)
                    renderer.setForeground(new Color(172, 172, 172));
                else
                    renderer.setForeground(Color.BLACK);
                return renderer;
            }
        });

        // A preset follow-up action is selected by index and locked. Index 0 and 1 must be the
        // entries whose texts "Serienbrief öffnen" and "Serienbrief drucken" are compared
        // elsewhere.
        if (executeAction != null) {
            switch (executeAction) {
            case SerienbriefÖffnen:
                progressPanel.getExecuteAction().setSelectedIndex(0);
                break;
            case SerienbriefDrucken:
                progressPanel.getExecuteAction().setSelectedIndex(1);
                break;
            default:
                progressPanel.getExecuteAction().setSelectedIndex(-1);
                logger.error("Die angegebene Aktion '" + executeAction + "' ist unbekannt als Nachfolgeaktion");
            }

            progressPanel.getExecuteAction().setEnabled(false);
        } else {
            // Without a preset, nothing is selected and the user has to choose. The Weiter button
            // on step 2 stays disabled until then.
            progressPanel.getExecuteAction().setSelectedIndex(-1);
            progressPanel.getExecuteAction().setEnabled(true);
        }

        // Each navigation button calls gotToPreviewPage with a page computed from currentTablePage
        // or totalPageCount. Enabling the buttons in refreshNavigationForCurrentPreviewPage keeps
        // these pages within 1..totalPageCount.
        ActionListener navigationListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() == progressPanel.getNavigationGoFirst()) {
                    SerialLetterView.this.gotToPreviewPage(1);
                } else if (e.getSource() == progressPanel.getNavigationGoPrevious()) {
                    SerialLetterView.this.gotToPreviewPage(currentTablePage - 1);
                } else if (e.getSource() == progressPanel.getNavigationGoNext()) {
                    SerialLetterView.this.gotToPreviewPage(currentTablePage + 1);
                } else if (e.getSource() == progressPanel.getNavigationGoLast()) {
                    SerialLetterView.this.gotToPreviewPage(totalPageCount);
                } else if (e.getSource() == progressPanel.getNavigationCurrentPage()) {
                    // A typed page number that is not a number is ignored. A number outside
                    // 1..totalPageCount reaches gotToPreviewPage, which rejects it with an
                    // IllegalArgumentException.
                    try {
                        SerialLetterView.this.gotToPreviewPage(Integer.parseInt(progressPanel.getNavigationCurrentPage()
                                .getText()));
                    } catch (NumberFormatException ex) {
                        // ungültige Eingabe wird ignoriert
                    }
                }
            }
        };

        // The combobox fires for both deselection and selection. Both calls read the current
        // selected item, so both set the same value.
        progressPanel.getNavigationHitsPerPage().addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                setRowsPerPage(Integer.parseInt(progressPanel.getNavigationHitsPerPage().getSelectedItem().toString()));
            }
        });

        // All three buttons share one listener. The private actionPerformed dispatches on the
        // action command, which is compared with the texts that validatePageNavigationButtons
        // gives the buttons.
        ActionListener buttonListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SerialLetterView.this.actionPerformed(e);
            }
        };

        progressPanel.getNavigationGoFirst().addActionListener(navigationListener);
        progressPanel.getNavigationGoPrevious().addActionListener(navigationListener);
        progressPanel.getNavigationGoNext().addActionListener(navigationListener);
        progressPanel.getNavigationGoLast().addActionListener(navigationListener);
        progressPanel.getNavigationCurrentPage().addActionListener(navigationListener);
        // The page field and navigation buttons stay disabled until closed() enables them at the
        // end of the export.
        progressPanel.getNavigationCurrentPage().setEnabled(false);

        progressPanel.getNavigationGoFirst().setEnabled(false);
        progressPanel.getNavigationGoPrevious().setEnabled(false);
        progressPanel.getNavigationGoNext().setEnabled(false);
        progressPanel.getNavigationGoLast().setEnabled(false);
        progressPanel.getNavigationHitsPerPage().setEnabled(false);

        frame.setResizable(false);
        frame.setAlwaysOnTop(true);
        frame.setKeepAlwaysOnTopOnCollapse(false);

        buttonPanel.getButton1().addActionListener(buttonListener);
        buttonPanel.getButton2().addActionListener(buttonListener);
        buttonPanel.getButton3().addActionListener(buttonListener);

        // At this point currentPage is PAGE_START and exportFinished is false, so only a single
        // Abbrechen button is shown.
        validatePageNavigationButtons();

        // Closing the window does nothing by itself. windowClosing routes it to cancelDialog,
        // which asks before anything is discarded.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.setButtonPanel(buttonPanel);
        frame.setTitle("Seriendruck...");
        frame.setHeaderTitle("Seriendruck aus BRAVANIA");

        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancelDialog();
            }
        });
        frame.setMainComponent(progressPanel);
        frame.getMainPanel().setBorder(null);
    }

    /**
     * Eine Option in den auswahllisten wurde geändert
     * 
     * @param e Das Ereignis
     */
    private void itemStateInListChanged(ItemEvent e) {
        // The printer controls are enabled only while "Serienbrief drucken" is selected.
        if (e.getSource() == progressPanel.getExecuteAction()) {
            if ("Serienbrief drucken".equals(progressPanel.getExecuteAction().getSelectedItem())) {
                progressPanel.getOutputPrinterLabel().setEnabled(true);
                progressPanel.getOutputPrinter().setEnabled(true);
            } else {
                progressPanel.getOutputPrinterLabel().setEnabled(false);
                progressPanel.getOutputPrinter().setEnabled(false);
            }
        }
        // This runs for both comboboxes, so Weiter reacts to both the action and the printer
        // choice.
        validatePageNavigationButtons();
    }

    /**
     * Verarbeitet die Klicks auf die Buttons des Dialogs
     * 
     * @param e Das Ereignis
     */
    private void actionPerformed(ActionEvent e) {
        // Abbrechen first calls prepareInternalAboard on the export context, then asks the user
        // through cancelDialog.
        if ("Abbrechen".equals(e.getActionCommand())) {
            context.prepareInternalAboard();
            cancelDialog();
        } else if ("Schließen".equals(e.getActionCommand())) {
            // Schließen, the only button on step 3, closes the dialog without asking.
            frame.dispose();
        } else if ("Weiter".equals(e.getActionCommand())) {
            performNextStep();
        } else if ("Zurück".equals(e.getActionCommand())) {
            performPreviousStep();
        }
    }

    /**
     * Führt einen Schritt zurück
     */
    private void performPreviousStep() {
        // Going back is only possible from step 2, which returns to step 1 with its export table.
        // On any other page the call does nothing.
        switch (currentPage) {
        case PAGE_CHOOSE_ACTION:
            progressPanel.getCurrentStepContainer().remove(progressPanel.getStep2Panel());
            progressPanel.getCurrentStepContainer().add(progressPanel.getStep1Panel(), BorderLayout.CENTER);
            progressPanel.getOverallProgressProgressBar().setValue(1);
            progressPanel.getOverallProgressProgressBar().setString("Schritt 1 / 3");
            progressPanel.getCurrentStepDescription().setText("Datenexport aus dem DMS");
            // currentPage must be updated before validatePageNavigationButtons, because that
            // method chooses the button layout from it.
            currentPage = PAGE_START;
            validatePageNavigationButtons();
            frame.pack();
            return;
        default:
            return;
        }
    }

    /**
     * Validiert die Buttons und zeigt ihn je nach Status den richtigen Beschreibung und Aktion an
     */
    private void validatePageNavigationButtons() {
        switch (currentPage) {
        case PAGE_START:
            // Before the export finishes, only Abbrechen is offered. After it finishes, Weiter
            // leads to step 2 and Abbrechen moves to button 2.
            if (exportFinished) {
                buttonPanel.getButton1().setVisible(true);
                buttonPanel.getButton2().setVisible(true);
                buttonPanel.getButton3().setVisible(false);

                buttonPanel.getButton1().setEnabled(true);
                buttonPanel.getButton1().setText("Weiter");
                buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/go-next-view.png"));

                buttonPanel.getButton2().setEnabled(true);
                buttonPanel.getButton2().setText("Abbrechen");
                buttonPanel.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
            } else {
                buttonPanel.getButton1().setVisible(true);
                buttonPanel.getButton1().setEnabled(true);
                buttonPanel.getButton1().setText("Abbrechen");
                buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-cancel.png"));
                buttonPanel.getButton2().setVisible(false);
                buttonPanel.getButton3().setVisible(false);
            }
            break;
        case PAGE_CHOOSE_ACTION:
            // On step 2, button 1 keeps the Weiter text and icon from step 1. Buttons 2 and 3
            // become Zurück and Abbrechen.
            buttonPanel.getButton3().setVisible(true);
            buttonPanel.getButton3().setEnabled(true);
            buttonPanel.getButton3().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
            buttonPanel.getButton3().setText("Abbrechen");

            buttonPanel.getButton2().setVisible(true);
            buttonPanel.getButton2().setEnabled(true);
            buttonPanel.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/go-previous-view.png"));
            buttonPanel.getButton2().setText("Zurück");

            // Weiter is allowed for opening at any time, but for printing only once a printer is
            // selected (index >= 0). For example, choosing "Serienbrief drucken" with no printer
            // leaves it disabled.
            if ("Serienbrief öffnen".equals(progressPanel.getExecuteAction().getSelectedItem())
                    || ("Serienbrief drucken".equals(progressPanel.getExecuteAction().getSelectedItem()) && progressPanel
                            .getOutputPrinter().getSelectedIndex() >= 0)) {
                buttonPanel.getButton1().setEnabled(true);
            } else {
                buttonPanel.getButton1().setEnabled(false);
            }
            break;
        case PAGE_EXECUTE_ACTION:
            // On step 3, only a disabled Schließen button remains. startAction enables it when the
            // background work ends, whether it succeeded or failed.
            buttonPanel.getButton3().setVisible(false);
            buttonPanel.getButton2().setVisible(false);
            buttonPanel.getButton1().setVisible(true);
            buttonPanel.getButton1().setEnabled(false);
            buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
            buttonPanel.getButton1().setText("Schließen");
            break;
        }
    }

    /**
     * Führt den nächsten Schritt aus
     */
    private void performNextStep() {
        switch (currentPage) {
        case PAGE_START:
            // Step 1 to 2 swaps the panels, advances the overall progress to 2 of 3, and shows how
            // many letters will be produced.
            progressPanel.getStep2Panel().setPreferredSize(new Dimension(550, 175));
            progressPanel.getCurrentStepContainer().remove(progressPanel.getStep1Panel());
            progressPanel.getCurrentStepContainer().add(progressPanel.getStep2Panel(), BorderLayout.CENTER);
            progressPanel.getOverallProgressProgressBar().setValue(2);
            progressPanel.getOverallProgressProgressBar().setString("Schritt 2 / 3");
            progressPanel.getCurrentStepDescription().setText("Auswahl der Nachfolgeaktion");
            // The count is all buffered rows minus the deselected ones. For example, 250 rows with
            // 12 cleared checkboxes shows 238.
            progressPanel.getOutputExemplar().setText("" + (data.size() - excludedRows));
            currentPage = PAGE_CHOOSE_ACTION;
            validatePageNavigationButtons();
            progressPanel.revalidate();
            progressPanel.repaint();
            frame.pack();
            return;
        case PAGE_CHOOSE_ACTION:
            progressPanel.getStep3Panel().setPreferredSize(new Dimension(550, 175));
            // The chosen action is read before the panels change, and the final variable is
            // captured for the background thread.
            final boolean drucken = "Serienbrief drucken".equals(progressPanel.getExecuteAction().getSelectedItem());
            progressPanel.getCurrentStepContainer().remove(progressPanel.getStep2Panel());
            progressPanel.getCurrentStepContainer().add(progressPanel.getStep3Panel(), BorderLayout.CENTER);
            progressPanel.getOverallProgressProgressBar().setValue(3);
            progressPanel.getOverallProgressProgressBar().setString("Schritt 3 / 3");
            progressPanel.getCurrentStepDescription().setText("Aktion ausführen");
            // After this step there is no way back. performPreviousStep only handles
            // PAGE_CHOOSE_ACTION.
            currentPage = PAGE_EXECUTE_ACTION;
            validatePageNavigationButtons();
            progressPanel.revalidate();
            progressPanel.repaint();
            frame.pack();
            // The maximum of 5 matches the values 1 to 5 that performExportData and
            // performSerialLetter set as they progress.
            progressPanel.getProcessingProgressBar().setMaximum(5);

            startAction(drucken);
            return;
        default:
            return;
        }
    }

    /**
     * Führt in einem neuen Thread die Aktionen aus
     * 
     * @param serialPrint Gibt an, ob der Seriendruck gedruckt oder geöffnet werden soll
     */
    private void startAction(final boolean serialPrint) {
        // The work runs on a separate thread named "Serienbriefgenerator", so the dialog stays
        // responsive while Word runs. The three steps run in order, and a failure in one skips the
        // rest.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The Excel file must exist before the merge, and exportedCustomers is filled
                    // during the export, before the history step reads it.
                    File xlsFile = performExportData();
                    performSerialLetter(xlsFile, serialPrint);
                    performAddLogToCustomersHistory();
                    progressPanel.getStep3Icon().setIcon(IconUtils.loadIcon("/icons/64x64/actions/dialog-ok.png"));
                    progressPanel.getStep3ExtraLabel().setVisible(true);
                    progressPanel.getStep3ExtraLabel().setText("Ergebnis");
                    progressPanel.getStep3ExtraMessage().setVisible(true);
                    progressPanel.getStep3ExtraMessage().setText("Die Verarbeitung wurde erfolgreich abgeschlossen");
                } catch (Throwable e) {
                    logger.error("Es kam zu einem Fehler währen der Verarbeitung: " + e.getLocalizedMessage(), e);
                    progressPanel.getStep3ExtraLabel().setVisible(true);
                    progressPanel.getStep3ExtraLabel().setText("Fehler");
                    progressPanel.getStep3ExtraMessage().setVisible(true);
                    progressPanel.getStep3ExtraMessage().setText("Die Verarbeitung wurde erfolgreich abgeschlossen");
                    progressPanel
                            .getStep3ExtraMessage()
                            .setText(
                                    "<html><body>Während der Verarbeitung kam es zu einem Fehler:<br><b>"
                                            + e.getLocalizedMessage() + "</b></body></html>");
                    progressPanel.getStep3ExtraMessage().setVisible(true);
                } finally {
                    // Whatever the outcome, the Schließen button is enabled here, so the user can
                    // always leave step 3.
                    frame.disableFadeoutEffekt();
                    buttonPanel.getButton1().setEnabled(true);
                }
            }
        }, "Serienbriefgenerator").start();
    }

    /**
     * Exportiert die nicht abgewählten Daten nach Excel bzw. bereitet diese vor, damit Word diese ohne Probleme öffnet
     * 
     * @return Das Excel-Dokument
     * @throws IOException Dieses wird normalerweise vom POI-API geworfen, wenn es Probleme mit dem Schreiben gibt
     */
    private File performExportData() throws IOException {
        // The progress bar steps are posted to the Swing event thread because this method runs on
        // the worker thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                progressPanel.getProcessingProgressBar().setValue(1);
                progressPanel.getStep3CurrentProcess().setText("Aufbereiten der Daten");
            }
        });
        Workbook workbook = null;
        // HSSFWorkbook writes the old binary .xls format. The information properties are created
        // first so that the summary information can take the author.
        workbook = new HSSFWorkbook();
        ((HSSFWorkbook) workbook).createInformationProperties();
        SummaryInformation summaryInfo = ((HSSFWorkbook) workbook).getSummaryInformation();
        summaryInfo.setAuthor("BRAVANIA");

        Sheet sheet = workbook.createSheet("Tabelle1");
        DataFormatter defaultFormatter = new DataFormatter(true);

        int rowIndex = 0;
        Row row = null;
        // Row 0 holds every exported header name in export order, not only the preview columns.
        // Word uses these names as merge fields.
        row = sheet.createRow(rowIndex++);
        for (int i = 0; i < header.length; i++) {
            String col = header[i];
            Cell cell = row.createCell(i);
            defaultFormatter.formatCellValue(cell);
            cell.setCellValue(col);
        }
        CustomerNumberAndVin customerAndVin = null;
        // Deselected rows are skipped, so the sheet and exportedCustomers contain only checked
        // rows, in the current sort order. Data rows start directly below the header.
        for (int i = 0; i < data.size(); i++) {
            if (!data.get(i).selected)
                continue;
            customerAndVin = new CustomerNumberAndVin();

            row = sheet.createRow(rowIndex++);
            String[] values = data.get(i).values;
            for (int j = 0; j < values.length; j++) {
                String col = values[j];
                Cell cell = row.createCell(j);
                defaultFormatter.formatCellValue(cell);
                cell.setCellValue(col);

                // Customer number, VIN and address type are taken from the columns recorded in
                // colNrForPreviewData. If one of them is -1, no cell index matches and that field
                // stays unset. The address type keeps only the first character of the cell.
                if (j == colNrForPreviewData[0])
                    customerAndVin.setCustomerNumber(col);
                else if (j == colNrForPreviewData[5])
                    customerAndVin.setVin(col);
                else if (j == colNrForPreviewData[7])
                    customerAndVin.setAdressart(col.charAt(0));
            }
            exportedCustomers.add(customerAndVin);
        }
        // The file goes into the system temp directory with a generated name, and the JVM removes
        // it on exit.
        File tmpFile = File.createTempFile("export", ".xls");
        tmpFile.deleteOnExit();

        FileOutputStream fileOut = new FileOutputStream(tmpFile);
        // The workbook is written and closed before the stream is flushed and closed.
        workbook.write(fileOut);
        workbook.close();
        fileOut.flush();
        fileOut.close();

        return tmpFile;
    }

    /**
     * Führt den Serienbrief durch
     * 
     * @param xlsFile Die Excel-Datei mit den Daten für den Serienbrief
     * @param autoprint Gibt an, ob der Serienbriefdruck vollautomatisch oder nur Vorbereitet und geöffnet werden soll
     * @throws ExportException Wenn Word nicht gestartet werden kann oder die Verarbeitung fehlschlägt
     */
    private void performSerialLetter(final File xlsFile, final boolean autoprint) throws ExportException {
        // This local defaultPrinter hides the field of the same name. The system default is looked
        // up again here, and only when printing.
        String autoprintPrinter = null;
        String defaultPrinter = null;
        if (autoprint) {
            autoprintPrinter = progressPanel.getOutputPrinter().getSelectedItem().toString();
            PrintService service = PrintServiceLookup.lookupDefaultPrintService();
            if (service == null) {
                // Without a known default, the original printer cannot be restored after printing,
                // as the restore step below requires a non-null default.
                logger.warn("Es konnte kein Standarddrucker ermittelt werden. Der für den Serienbrief ausgewählte Drucker wird möglicherweise der neue Standarddrucker");
            } else
                defaultPrinter = service.getName();
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                progressPanel.getProcessingProgressBar().setValue(2);
                progressPanel.getStep3CurrentProcess().setText("Starten von Word");
            }
        });
        Word word = null;

        try {
            // ComFailException from getInstance becomes an ExportException with an install hint.
            // In that case word is never assigned and the try block below is not entered.
            word = Word.getInstance();
        } catch (ComFailException e) {
            throw new ExportException(
                    "Word konnte nicht aufgerufen werden. Bitte stellen Sie sicher, dass Microsoft Word richtig installiert wurde!");
        }
        boolean success = false;
        try {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    progressPanel.getProcessingProgressBar().setValue(3);
                    progressPanel.getStep3CurrentProcess().setText("Prüfen der Instanz");
                }
            });
            logger.debug("Aktuelle Office-Version: " + word.getVersion());

            // Word's printer is switched only when no default is known, or when the chosen printer
            // differs from the default ignoring case. For example, a default of "HP1" and a choice
            // of "hp1" leaves Word unchanged.
            if (autoprint && (defaultPrinter == null
                    || !defaultPrinter.toLowerCase().equals(autoprintPrinter.toLowerCase()))) {
                logger.trace("Lege Standarddrucker für den Seriendruck auf " + autoprintPrinter + " fest");
                word.setAutoPrinter(autoprintPrinter);
            }
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    progressPanel.getProcessingProgressBar().setValue(4);
                    progressPanel.getStep3CurrentProcess().setText("Verbinden der Daten mit dem Dokument");
                }
            });
            // The template is opened first, then merged with the generated Excel file.
            word.addDocument(wordDocument.getAbsolutePath());
            word.mailMerge(xlsFile);

            if (autoprint) {
                try {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            progressPanel.getProcessingProgressBar().setIndeterminate(true);
                            progressPanel.getStep3CurrentProcess().setText("Starten des Druckvorgangs");
                            progressPanel.getStep3ExtraLabel().setVisible(true);
                            progressPanel.getStep3ExtraLabel().setText("Hinweis:");
                            progressPanel.getStep3ExtraMessage().setVisible(true);
                            progressPanel
                                    .getStep3ExtraMessage()
                                    .setText(
                                            "<html><body>Je nach Umfang und Beschaffenheit der Daten und des Seriendruck-Dokuments, kann dieser Vorgang <b>bis zu mehrere Minuten</b> in Anspruch nehmen!</body></html>");
                        }
                    });
                    // This call blocks the worker thread until Word has finished printing. The
                    // document is then closed with false as its argument.
                    word.mailMergePrintAndWait();
                    word.closeDocument(false);

                    // The earlier default is restored only if it was known and differs from the
                    // chosen printer, which is the reverse of the switch above.
                    if (defaultPrinter != null && !defaultPrinter.toLowerCase().equals(autoprintPrinter.toLowerCase())) {
                        logger.trace("Lege den ursprünglichen Standarddrucker wieder auf " + defaultPrinter);
                        word.setAutoPrinter(defaultPrinter);
                    }
                } finally {
                    // The indeterminate state and the hint are reset even if printing throws.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            progressPanel.getProcessingProgressBar().setIndeterminate(false);
                            progressPanel.getProcessingProgressBar().setValue(4);
                            progressPanel.getStep3ExtraLabel().setVisible(false);
                            progressPanel.getStep3ExtraMessage().setVisible(false);
                        }
                    });
                }
            }
            success = true;
        } catch (RuntimeException e) {
            // Runtime and interrupt failures are wrapped in ExportException with their message.
            // success stays false.
            throw new ExportException(e.getLocalizedMessage(), e);
        } catch (InterruptedException e) {
            throw new ExportException(e.getLocalizedMessage(), e);
        } finally {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    progressPanel.getProcessingProgressBar().setValue(5);
                    progressPanel.getStep3CurrentProcess().setText("Abschließen");
                }
            });
            // After a successful print, Word is quit. After a successful open, Word is made
            // visible, and the dialog closes only if bringToFront returns true.
            if (success) {
                if (autoprint)
                    word.doQuit();
                else {
                    word.setVisible(true);
                    if (word.bringToFront()) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                frame.dispose();
                            }
                        });
                    }
                }
            } else {
                // On failure, Word is left open and visible.
                word.setVisible(true);
            }
        }
    }

    /**
     * Schreibt die exportierten Kunden in eine CSV-Datei und ruft ein Cobol-Programm auf, dem serialLetterTitle
     * übergeben wird. Dieses Cobol-Programm führt dann einen Eintrag in die Kundenhistorie des DMS aus
     */
    private void performAddLogToCustomersHistory() {
        // Without a session, the company code cannot be determined, so the history entry is
        // skipped and the merge result stands.
        if (session == null) {
            logger.warn("Die DMSSession ist null. Ein Eintrag in die Kundenhistorie kann daher nicht stattfinden");
            return;
        }
        // The file has a fixed name in the DMS temp path, so every run overwrites the previous
        // one.
        final File csvFile = new File(ClientImpl.getInstance().getDMSEnvironment().getTmpPath(), "serialletter.csv");
        BufferedWriter out = null;
        try {
            // The CSV is written as ISO-8859-1, with a header line and one semicolon-separated
            // line per exported customer in export order.
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile), "ISO-8859-1"));
            out.write("NUMMER;ADRESSART;FAHRGESTELLNUMMER\n");
            for (CustomerNumberAndVin customerAndVin : exportedCustomers) {
                out.write(customerAndVin.getCustomerNumber());
                out.write(";");
                out.write(customerAndVin.getAdressart());
                out.write(";");
                out.write(customerAndVin.getVin());
                out.write("\n");
            }
            out.flush();
        } catch (FileNotFoundException e) {
            logger.error("Fehler beim erstellen der CSV-Datei für den Import in die DMS-Historie", e);
        } catch (UnsupportedEncodingException e) {
            logger.error("Fehler beim erstellen der CSV-Datei für den Import in die DMS-Historie", e);
        } catch (IOException e) {
            logger.error("Fehler beim erstellen der CSV-Datei für den Import in die DMS-Historie", e);
        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {
                }
        }
        CobolParameterList params = new CobolParameterList(new String[] { "firma", "briefname" });
        try {
            // The company code comes from the session user, cast to KFZUser.
            int firma = ((KFZUser) session.getUser()).getFirma().getCompanyCode();
            params.setParameter("firma", new CobolString(1, "" + firma));
            params.setParameter("briefname", new CobolString(150, serialLetterTitle));

            ClientImpl.getInstance().getDMSEnvironment().callCobolProgram(COBOL_PROGRAM_ADDHISTORY, params);
        } catch (CobolRuntimeException e) {
            logger.error("Fehler beim Eintragen der Daten in die Kundenhistorie: " + e.getLocalizedMessage(), e);
            UIUtils.showMessageDialog(frame,
                    "Fehler beim Eintragen der Informationen in die Kundenhistorie: \n" + e.getLocalizedMessage(),
                    "Es trat ein Fehler auf", JOptionPane.INFORMATION_MESSAGE);
        } finally {
            // The CSV file is deleted after the call unless ClientImpl reports debugging.
            if (!ClientImpl.isDebugging())
                csvFile.delete();
        }
    }

    /**
     * Bricht den Dialog ab
     */
    public void cancelDialog() {
        // After the export, confirming only closes the dialog. During the export, confirming sets
        // aboardExport and disables the cancel button, and closed() disposes the frame once the
        // exporter ends. Only a return value of 1 counts as confirmation.
        if (exportFinished) {
            final int answer = UIUtils.showConfirmDialog(frame, "Daten verwerfen und Vorgang beenden?", "Frage",
                    "Vorgang abbrechen", 3, 4);
            if (answer == 1)
                frame.dispose();
        } else {
            int answer = UIUtils
                    .showConfirmDialog(
                            frame,
                            "<html><body><b>Der Export läuft noch.</b><br>Möchten Sie den Vorgang wirklich abbrechen?</body></html>",
                            "Frage", "Vorgang abbrechen", 3, 4);
            if (answer == 1) {
                aboardExport = true;
                buttonPanel.getButton1().setEnabled(false);
            }
        }
    }

    @Override
    public int getRowCount() {
        // On the last page, the count is the remainder; otherwise it is a full page. For example,
        // 250 rows at 100 per page: page 3 gives 300 > 250, so 250 - 200 = 50, while page 1 gives
        // 100.
        if (currentTablePage * rowsPerPage > data.size())
            return data.size() - ((currentTablePage - 1) * rowsPerPage);
        return rowsPerPage;
    }

    @Override
    public int getColumnCount() {
        // The count includes the running-number column and the checkbox column. Vehicle data adds
        // VIN and plate.
        if (vehicleData)
            return 9;
        return 7;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // The Boolean class makes JTable render and edit the last column as a checkbox.
        if (vehicleData && columnIndex == 8)
            return Boolean.class;
        if (!vehicleData && columnIndex == 6)
            return Boolean.class;
        return String.class;
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
        case 0: // #
            return "#";
        case 1: // Knr
            return "Nr";
        case 2: // Name
            return "Name";
        case 3: // Straße
            return "Straße";
        case 4: // PLZ
            return "PLZ";
        case 5: // Ort
            return "Ort";
        case 6: // VIN
            // Without vehicle data, index 6 is the checkbox column, so it has an empty title.
            if (vehicleData)
                return "VIN";
            else
                return "";
        case 7: // KFZ
            return "Kennz.";
        case 8: // exportieren oder nicht
            return "";
        default:
            return "Unbekannt " + column;
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Only the checkbox column is editable, so setValueAt is only reached for that column.
        if (vehicleData && columnIndex == 8)
            return true;
        if (!vehicleData && columnIndex == 6)
            return true;
        return false;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // The passed value is ignored, and each edit toggles the selected flag of the row behind
        // the current page position.
        int realRowIndex = getRealRowNumber(rowIndex);
        data.get(realRowIndex).selected = !data.get(realRowIndex).selected;
        if (data.get(realRowIndex).selected) {
            decrementExcludedRows();
        } else {
            inkrementExcludedRows();
        }
        // The update event uses the view index, because the table only knows the rows of the
        // current page.
        fireTableRowsUpdated(rowIndex, rowIndex);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // From here on, rowIndex is the position in data. Column 0 therefore shows the record's
        // place in the current sort order. For example, on page 2 at 100 per page, view row 0
        // shows 101.
        rowIndex = getRealRowNumber(rowIndex);

        if (columnIndex == 0)
            return rowIndex + 1;
        if (vehicleData && columnIndex == 8) {
            return data.get(rowIndex).selected;
        }
        if (!vehicleData && columnIndex == 6) {
            return data.get(rowIndex).selected;
        }
        // Table columns 1 to 7 map to preview slots 0 to 6, so column 1 shows the number column
        // and column 6 shows the VIN column.
        final int realColumnIndex = colNrForPreviewData[columnIndex - 1];
        if (realColumnIndex != -1)
            return data.get(rowIndex).values[realColumnIndex];
        return "-";
    }

    /**
     * Errechnet die tatsächliche Zeilennuummer unter Berücksichtigung des Seitenfensters
     * 
     * @param pageRowIndex Die angezeigte Zeilennummer
     * @return Die Datensatznummer
     */
    private int getRealRowNumber(int pageRowIndex) {
        // For example, with 100 rows per page, view row 5 on page 3 is data index 5 + 2 * 100 =
        // 205.
        return pageRowIndex + ((currentTablePage - 1) * rowsPerPage);
    }

    /**
     * Sortiert die angegebenen Spalte nach Buchstaben um
     * 
     * @param column Die Spalte, deren Daten sortiert werden sollen
     */
    private void orderColumn(final int column) {
        // Only the data columns can be sorted: 1 to 7 with vehicle data, 1 to 5 without. The
        // running number and the checkbox are excluded.
        if (column < 1)
            return;
        if (vehicleData && column > 7)
            return;
        if (!vehicleData && column > 5)
            return;
        // The sign of currentSortedColumn stores the direction. A second click on the same column
        // negates it for descending order, and the next click sorts ascending again.
        if (currentSortedColumn == column)
            currentSortedColumn = -column;
        else
            currentSortedColumn = column;

        // This sorts the data list in place, ignoring case. The exported row order and the running
        // numbers follow the new order.
        Collections.sort(data, new Comparator<CSVRow>() {
            @Override
            public int compare(CSVRow o1, CSVRow o2) {
                String s1 = o1.values[colNrForPreviewData[column - 1]].toLowerCase();
                String s2 = o2.values[colNrForPreviewData[column - 1]].toLowerCase();
                return currentSortedColumn >= 0 ? s1.compareTo(s2) : -s1.compareTo(s2);
            }
        });

        // After sorting, the view returns to page 1.
        gotToPreviewPage(1);
    }

    /**
     * Setzt eine fixe Spaltenbreite für einen Zielstring, der abwechselnd aus "W" und "H" besteht
     * 
     * @param table Die Tabelle
     * @param colIndex Die Spalte, dessen Index angepasst werden soll
     * @param maxCharCount Die Anzahl an Zeichen, aus denen der Zielstring bestehen soll
     */
    private void setFixedColumnWidth(JTable table, int colIndex, int maxCharCount) {
        TableColumn col = table.getColumnModel().getColumn(colIndex);
        // The width is measured with the table font from the UIManager, through the font metrics
        // of a throwaway Canvas.
        Font font = UIManager.getFont("Table.font");
        Canvas c = new Canvas();
        FontMetrics metrics = c.getFontMetrics(font);
        String maxStr = "";
        // Even positions get "W" and odd ones "H". For example, 4 gives "WHWH" and 5 gives
        // "WHWHW".
        for (int i = 0; i < maxCharCount; i++) {
            maxStr += (i % 2 != 0) ? "H" : "W";
        }
        int width = metrics.stringWidth(maxStr);

        // Equal minimum and maximum widths, together with no resizing, fix the column width.
        col.setResizable(false);
        col.setMinWidth(width);
        col.setMaxWidth(width);
    }

    /**
     * Verringert die Anzahl der abgewählten Zeilen
     */
    private void decrementExcludedRows() {
        excludedRows--;
        // The label follows the counter, which performNextStep subtracts from the row count to get
        // the number of letters.
        progressPanel.getExcludedRows().setText("" + excludedRows);
    }

    /**
     * Erhöht die Anzahl der abgewählten Zeilen
     */
    private void inkrementExcludedRows() {
        excludedRows++;
        progressPanel.getExcludedRows().setText("" + excludedRows);
    }

    /**
     * Setzt die Anzahl an Zeilen pro Seite
     * 
     * @param rowsPerPage Die Anzahl an Zeilen, die die Tabelle anzeigen kann bevor wir auf die nächste Seite springen
     *            müssen
     */
    private void setRowsPerPage(int rowsPerPage) {
        // The total pages are recomputed by rounding up. For example, 250 rows at 100 per page
        // gives 3 pages, while 250 rows at 50 per page gives 5.
        this.rowsPerPage = rowsPerPage;
        if (data.size() % rowsPerPage != 0) {
            totalPageCount = data.size() / rowsPerPage + 1;
            progressPanel.getNavigationPageCount().setText("von " + totalPageCount);
        } else {
            totalPageCount = data.size() / rowsPerPage;
            progressPanel.getNavigationPageCount().setText("von " + totalPageCount);
        }
        // The current page is clamped to the new total. For example, at 250 rows, moving from page
        // 3 to 200 per page leaves 2 pages and lands on page 2.
        if (currentTablePage > totalPageCount)
            currentTablePage = totalPageCount;
        gotToPreviewPage(currentTablePage);
    }

    /**
     * Springt zu einer bestimmten Seite der Vorschau
     * 
     * @param pageNr Die Nummer der Seite
     */
    private void gotToPreviewPage(int pageNr) {
        // Only pages 1 to totalPageCount are accepted. Anything else throws an
        // IllegalArgumentException.
        if (pageNr < 1 || pageNr > totalPageCount)
            throw new IllegalArgumentException("Ungültige Seitenangabe: " + pageNr);
        this.currentTablePage = pageNr;
        progressPanel.getNavigationCurrentPage().setText("" + currentTablePage);
        progressPanel.getTableScrollPane().getVerticalScrollBar().setValue(0);
        // The full data-changed event makes the table query getRowCount and getValueAt again with
        // the new page offset. The scroll bar is reset first so that the page is shown from its
        // top.
        fireTableDataChanged();
        refreshNavigationForCurrentPreviewPage();
    }

    /**
     * Aktualisiert die Navigation unter der Tabelle
     */
    private void refreshNavigationForCurrentPreviewPage() {
        // On the last page, the range ends at the row count; on other pages, it ends at the page
        // boundary. For example, 250 rows at 100 per page shows 201 to 250 on page 3 and 101 to
        // 200 on page 2.
        if (currentTablePage == totalPageCount) {
            progressPanel.getNavigationCurrentViewRange()
                    .setText(
                            "Zeige Datensatz " + ((currentTablePage * rowsPerPage) - rowsPerPage + 1) + " bis "
                                    + data.size());
        } else {
            progressPanel.getNavigationCurrentViewRange().setText(
                    "Zeige Datensatz " + ((currentTablePage * rowsPerPage) - rowsPerPage + 1) + " bis "
                            + (currentTablePage * rowsPerPage));
        }

        // Back buttons are disabled on the first page and forward buttons on the last. With a
        // single page, all four are disabled.
        progressPanel.getNavigationGoFirst().setEnabled(currentTablePage != 1);
        progressPanel.getNavigationGoPrevious().setEnabled(currentTablePage != 1);
        progressPanel.getNavigationGoNext().setEnabled(currentTablePage != totalPageCount);
        progressPanel.getNavigationGoLast().setEnabled(currentTablePage != totalPageCount);

    }
}
