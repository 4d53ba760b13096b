package de.bravania.client.dms.tools.onlineexporter;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import de.renvofen.commons.FormatException;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.Utils;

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
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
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
 * Implementierung des {@link OnlineExporter}s für Serienbriefe
 */
public class SerialLetterExporter extends AbstractTableModel implements OnlineExporter {

	// ##########################
	// Konstanten

	/**
	 * Der Logger
	 */
	private final static Logger logger = Logger.getLogger(SerialLetterExporter.class);

	/**
	 * Name des COBOL-Programms zum eintragen der Historie in die Kundendatenbank
	 */
	private final static String COBOL_PROGRAM_ADDHISTORY = "TODO";

	/** Schritt 1 */
	private static final int PAGE_START = 1;

	/** Schritt 2 */
	private static final int PAGE_CHOOSE_ACTION = 2;

	/** Schritt 3 */
	private static final int PAGE_EXECUTE_ACTION = 3;

	// ##########################
	// Member

	/**
	 * Der StandardDialog
	 */
	private StandardDialog dialog = null;

	/**
	 * Das eigentliche Panel hinter der Warteanzeige
	 */
	private SerialLetterExporterUI progressPanel = null;

	/**
	 * Das ButtonPanel
	 */
	private ButtonPanel buttonPanel = null;

	/**
	 * Eine Referenz auf die DMS-Session
	 */
	private DMSSession session;

	/**
	 * Das Word-Dokument
	 */
	private File wordDocument;

	/**
	 * Der Titel des Seriendruckes
	 */
	private String serialLetterTitle;

	/**
	 * Spaltenindizes der CSV-Daten für die Vorschauspalten (Nummer, Name, Straße, PLZ, Ort, VIN, Kennzeichen).
	 * Ein Wert von -1 bedeutet, dass die Spalte in den Daten nicht vorhanden ist.
	 * Da die erste Spalte der Tabelle die fortlaufende Nummer enthält, muss vom Tabellenspaltenindex
	 * eins subtrahiert werden, um den Index in diesem Array zu erhalten.
	 */
	private int[] colNrForPreviewData = null;

	/**
	 * Aktueller Datenbestand. Dieser wird gezeigt und vor dem eigentlichen Export
	 * gespeichert.
	 */
	private List<CSVRow> data = new ArrayList<>();

	/**
	 * Der Header der CSV-Datei
	 */
	private String[] header;

	/**
	 * Anzahl Datensätze pro Seite der Preview-Tabelle
	 */
	private int rowsPerPage = 250;

	/**
	 * Aktuelle Vorschauseite
	 */
	private int currentTablePage = 1;

	/**
	 * Gibt an, wie viele Seiten die Tabelle hat
	 */
	private int totalPageCount = 1;

	/**
	 * Wird auf true gesetzt, falls der Benutzer den Export abgebrochen hat
	 */
	private boolean aboardExport = false;

	/**
	 * Wird auf true gesetzt, sobald VIN und amtliches Kennzeichen in der CSV-Datei enthalten sind
	 */
	private boolean vehicleData = false;

	/**
	 * Gibt an, ob der Export bereits fertig ist
	 */
	private boolean exportFinished = false;

	/**
	 * Zeigt an, wie viele Rows aktuell ausgeschlossen sind. Also Rows mit selected == false
	 */
	private int excludedRows = 0;

	/**
	 * Spalte nach der sortiert wird. Wird 0 gesetzt, dann wird nicht nach einer Spalte sortiert.
	 * Ansonsten wird die absteigende Sortierung durch negative Werte dargestellt.
	 */
	private int currentSortedColumn = 0;

	/**
	 * Aktuelle Seite (möglich: {@link #PAGE_START} bis {@link #PAGE_EXECUTE_ACTION})
	 */
	private int currentPage = 1;

	/**
	 * Der Drucker, der an diesem Rechner momentan als Standard festgelegt ist
	 */
	private String defaultPrinter = null;

	/**
	 * Die Liste der gespeicherten Kundennummern und VIN-Nummern für den Eintrag in die Historie.
	 * Wird für jede in die XLS-Datei exportierte Zeile gefüllt.
	 */
	private List<CustomerNumberAndVin> exportedCustomers = new ArrayList<>();


	// ################################################################################
	// Konstruktor

	/**
	 * Erzeugt einen neuen {@link OnlineExporter} für den Serienbrief
	 * @param session Die DMS-Session (kann null sein; dann erfolgt kein Eintrag in die Kundenhistorie)
	 * @param wordDocument Das Word-Dokument des Seriendruckes
	 * @param serialLetterTitle Der Titel des Seriendrucks
	 * @throws ExportException Wenn das Serienbrief-Dokument nicht gefunden wurde
	 */
	public SerialLetterExporter(DMSSession session, File wordDocument, String serialLetterTitle) throws ExportException {
		// The document must exist before any UI is built.
		if (!wordDocument.exists())
			throw new ExportException("Das angegebene Serienbriefdokument konnte nicht gefunden werden");

		// A null session is kept and only checked when the history would be written.
		this.session = session;
		this.wordDocument = wordDocument;
		this.serialLetterTitle = serialLetterTitle;

		// UI initialisieren
		initUI();
	}

	/**
	 * Legt eine feste Aktion fest, die nach Abschluss des Export ausgeführt wird.
	 * @param executeAction Die Aktion, die ausgeführt werden soll, oder null für freie Auswahl.
	 */
	public void setFixedExecuteAction(SerialLetterExecuteAction executeAction) {
		if (executeAction != null) {
			switch (executeAction) {
				case SerienbriefÖffnen:
					// These indexes assume the action combo box lists the open action first and
					// the print action second. itemStateInListChanged and performNextStep compare
					// the item text, so both the order and the text must match.
					progressPanel.getExecuteAction().setSelectedIndex(0);
					break;
				case SerienbriefDrucken:
					progressPanel.getExecuteAction().setSelectedIndex(1);
					break;
				default:
					progressPanel.getExecuteAction().setSelectedIndex(-1);
					logger.error("Die angegebene Aktion '" + executeAction + "' ist unbekannt als Nachfolgeaktion");
					break;
			}
			// Locks the choice so the user cannot change a fixed action.
			progressPanel.getExecuteAction().setEnabled(false);
		} else {
			progressPanel.getExecuteAction().setSelectedIndex(-1);
			progressPanel.getExecuteAction().setEnabled(true);
		}
	}


	// ################################################################################
	// Interne Methoden

	/**
	 * Initialisiert die Oberfläche
	 */
	private void initUI() {
		// Oberfläche für die Progressbar initialisieren
		buttonPanel = new ButtonPanel();
		progressPanel = new SerialLetterExporterUI();
		dialog = new StandardDialog(true);

		// Text im Serienbrief setzen
		progressPanel.getSerialLetterTitle().setText(serialLetterTitle);

		// Aktuellen Standarddrucker ermitteln
		PrintService service = PrintServiceLookup.lookupDefaultPrintService();
		if (service != null)
			defaultPrinter = service.getName();

		// Nun alle verfügbaren Drucker ermitteln
		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
		List<String> printers = new ArrayList<>();
		int defaultPrinterIndex = -1;
		for (int i = 0; i < printServices.length; i++) {
			PrintService printer = printServices[i];

			// Index des Standarddruckers merken
			if (printer.getName().equals(defaultPrinter))
				defaultPrinterIndex = i;

			// Name des Drucker in die Liste aufnehmen
			printers.add(printer.getName());
		}

		// Modell für die Drucker-Combobox setzen
		progressPanel.getOutputPrinter().setModel(new DefaultComboBoxModel<String>(printers.toArray(new String[] {})));
		// The printer starts with no selection, so printing cannot go ahead until the user picks
		// one.
		progressPanel.getOutputPrinter().setSelectedIndex(-1);

		ItemListener listener = new ItemListener() {
			@Override public void itemStateChanged(ItemEvent e) { itemStateInListChanged(e); }
		};

		// Registrieren des ItemListeners für veränderte Drucker und ausgewählte Nachfolgeaktion
		progressPanel.getOutputPrinter().addItemListener(listener);
		progressPanel.getExecuteAction().addItemListener(listener);

		// Schritt 1 des Ganzen initialisieren
		progressPanel.getCurrentStepContainer().add(progressPanel.getStep1Panel(), BorderLayout.CENTER);
		progressPanel.getOverallProgressProgressBar().setValue(1);
		progressPanel.getCurrentStepDescription().setText("Datenexport aus dem DMS");

		// Tabelle initialisieren
		final JTable table = progressPanel.getTable();
		table.getTableHeader().setReorderingAllowed(false);
		// Clicks are mapped through columnAtPoint, which returns a view index. That equals the
		// model index only because reordering is switched off above.
		table.getTableHeader().addMouseListener(new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent e) {
				int col = progressPanel.getTable().columnAtPoint(e.getPoint());
				orderColumn(col);
			}
		});

		// Tabelle bis zum Ende des Exports deaktivieren
		table.setEnabled(false);

		// Renderer, der abgewählte Zeilen grau darstellt
		table.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {
			@Override public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				Component renderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

				// Seitenliste laden und ablesen ob der Eintrag ausgewählt ist oder nicht
				CSVRow rowData = data.get(getRealRowNumber(row));
				// The renderer's row is converted like the model's, so view rows and model rows
				// must stay one-to-one. There is no row sorter.
				if (!rowData.selected)
					renderer.setForeground(new Color(172, 172, 172));
				else
					renderer.setForeground(Color.BLACK);

				return renderer;
			}
		});

		// Listener für die Seitennavigation der Vorschau
		ActionListener navigationListener = new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				if (e.getSource() == progressPanel.getNavigationGoFirst())
					gotToPreviewPage(1);
				else if (e.getSource() == progressPanel.getNavigationGoPrevious())
					gotToPreviewPage(currentTablePage-1);
				else if (e.getSource() == progressPanel.getNavigationGoNext())
					gotToPreviewPage(currentTablePage+1);
				else if (e.getSource() == progressPanel.getNavigationGoLast())
					gotToPreviewPage(totalPageCount);
				else if (e.getSource() == progressPanel.getNavigationCurrentPage()) {
					// Only non-numeric text is ignored. A number outside 1 to totalPageCount still
					// reaches gotToPreviewPage, which throws IllegalArgumentException.
					try { gotToPreviewPage(Integer.parseInt(progressPanel.getNavigationCurrentPage().getText())); } catch(NumberFormatException nfe) { }
				}
			}
		};

		// Listener für die Anzahl Datensätze pro Seite anmelden
		progressPanel.getNavigationHitsPerPage().addItemListener(new ItemListener() {
			@Override public void itemStateChanged(ItemEvent e) {
				setRowsPerPage(Integer.parseInt(progressPanel.getNavigationHitsPerPage().getSelectedItem().toString()));
			}
		});

		// Listener für die Buttons
		ActionListener buttonListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SerialLetterExporter.this.actionPerformed(e); }
		};

		// Navigator anmelden und vorerst disablen
		progressPanel.getNavigationGoFirst().addActionListener(navigationListener);
		progressPanel.getNavigationGoPrevious().addActionListener(navigationListener);
		progressPanel.getNavigationGoNext().addActionListener(navigationListener);
		progressPanel.getNavigationGoLast().addActionListener(navigationListener);
		progressPanel.getNavigationCurrentPage().addActionListener(navigationListener);
		progressPanel.getNavigationCurrentPage().setEnabled(false);
		progressPanel.getNavigationGoFirst().setEnabled(false);
		progressPanel.getNavigationGoPrevious().setEnabled(false);
		progressPanel.getNavigationGoNext().setEnabled(false);
		progressPanel.getNavigationGoLast().setEnabled(false);
		progressPanel.getNavigationHitsPerPage().setEnabled(false);

		dialog.setResizable(false);
		dialog.setAlwaysOnTop(true);
		dialog.setKeepAlwaysOnTopOnCollapse(false);

		// Listener für die Buttons setzen
		buttonPanel.getButton1().addActionListener(buttonListener);
		buttonPanel.getButton2().addActionListener(buttonListener);
		buttonPanel.getButton3().addActionListener(buttonListener);

		// Buttons validieren
		validatePageNavigationButtons();

		// Closing the window goes through cancelDialog and its confirmation instead of disposing
		// directly.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.setButtonPanel(buttonPanel);
		dialog.setTitle("Seriendruck...");
		dialog.setHeaderTitle("Seriendruck aus BRAVANIA");

		// Listener für das Fenster registrieren
		dialog.addWindowListener(new WindowAdapter() {
			@Override public void windowClosing(WindowEvent e) { cancelDialog(); }
		});
		dialog.setMainComponent(progressPanel);
		dialog.getMainPanel().setBorder(null);
	}

	/**
	 * Wird aufgerufen, wenn einer der gezeigten Comboboxen verändert wurde
	 * @param e Das ItemEvent
	 */
	private void itemStateInListChanged(ItemEvent e) {
		// Wenn die nachfolgende Aktion geändert wird dann einrichten ob der Drucker bearbeitbar ist oder nicht
		if (e.getSource() == progressPanel.getExecuteAction()) {
			// The printer can be chosen only for the print action. Weiter is re-validated
			// afterwards, because it depends on the action and the printer.
			if ("Serienbrief drucken".equals(progressPanel.getExecuteAction().getSelectedItem())) {
				progressPanel.getOutputPrinterLabel().setEnabled(true);
				progressPanel.getOutputPrinter().setEnabled(true);
			} else {
				progressPanel.getOutputPrinterLabel().setEnabled(false);
				progressPanel.getOutputPrinter().setEnabled(false);
			}
		}

		validatePageNavigationButtons();
	}

	/**
	 * Wird aufgerufen, wenn ein Button im Dialog gedrückt wurde
	 * @param e Das ActionEvent
	 */
	private void actionPerformed(ActionEvent e) {
		// The commands match the button texts set in validatePageNavigationButtons.
		if ("Abbrechen".equals(e.getActionCommand()))
			cancelDialog();
		else if ("Schließen".equals(e.getActionCommand()))
			dialog.dispose();
		else if ("Weiter".equals(e.getActionCommand()))
			performNextStep();
		else if ("Zurück".equals(e.getActionCommand()))
			performPreviousStep();
	}

	/**
	 * Führt den vorherigen Schritt durch
	 */
	private void performPreviousStep() {
		// Only step 2 can go back. Step 3 has no back button because the action has already
		// started.
		switch (currentPage) {
			case PAGE_CHOOSE_ACTION:
				// Aktuelles Panel entfernen
				progressPanel.getCurrentStepContainer().remove(progressPanel.getStep2Panel());
				progressPanel.getCurrentStepContainer().add(progressPanel.getStep1Panel(), BorderLayout.CENTER);
				progressPanel.getOverallProgressProgressBar().setValue(1);
				progressPanel.getOverallProgressProgressBar().setString("Schritt 1 / 3");
				progressPanel.getCurrentStepDescription().setText("Datenexport aus dem DMS");
				currentPage = 1;

				validatePageNavigationButtons();
				dialog.pack();
				break;
		}
	}

	/**
	 * Validiert die Buttons des Wizards
	 */
	private void validatePageNavigationButtons() {
		switch (currentPage) {
			case PAGE_START:
				// Wenn der Export fertig ist
				if (exportFinished) {
					buttonPanel.getButton1().setVisible(true);
					buttonPanel.getButton2().setVisible(true);
					buttonPanel.getButton3().setVisible(false);
					buttonPanel.getButton1().setEnabled(true);
					// The button texts double as action commands. A JButton without an explicit
					// command reports its text, which actionPerformed then matches.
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
				buttonPanel.getButton3().setVisible(true);
				buttonPanel.getButton3().setEnabled(true);
				buttonPanel.getButton3().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
				buttonPanel.getButton3().setText("Abbrechen");
				buttonPanel.getButton2().setVisible(true);
				buttonPanel.getButton2().setEnabled(true);
				buttonPanel.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/go-previous-view.png"));
				buttonPanel.getButton2().setText("Zurück");

				// Validieren, ob es mindestens eine Aktion gibt, die nachfolgend ausgeführt werden kann.
				// Dies kann entweder das Öffnen des Serienbriefes sein, oder das Drucken
				if ("Serienbrief öffnen".equals(progressPanel.getExecuteAction().getSelectedItem()) ||
					("Serienbrief drucken".equals(progressPanel.getExecuteAction().getSelectedItem()) && progressPanel.getOutputPrinter().getSelectedIndex() >= 0)) {
					buttonPanel.getButton1().setEnabled(true);
				} else {
					buttonPanel.getButton1().setEnabled(false);
				}
				break;
			case PAGE_EXECUTE_ACTION:
				buttonPanel.getButton3().setVisible(false);
				buttonPanel.getButton2().setVisible(false);
				buttonPanel.getButton1().setVisible(true);
				buttonPanel.getButton1().setEnabled(false);	// Erst enablen, wenn der Vorgang abgeschlossen ist
				buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
				buttonPanel.getButton1().setText("Schließen");
				break;
		}
	}

	/**
	 * Führt den nächsten Schritt durch
	 */
	private void performNextStep() {
		switch (currentPage) {
			case PAGE_START:
				// Wechsel zur Auswahl der Nachfolgeaktion
				progressPanel.getStep2Panel().setPreferredSize(new Dimension(550, 175));
				progressPanel.getCurrentStepContainer().remove(progressPanel.getStep1Panel());
				progressPanel.getCurrentStepContainer().add(progressPanel.getStep2Panel(), BorderLayout.CENTER);
				progressPanel.getOverallProgressProgressBar().setValue(2);
				progressPanel.getOverallProgressProgressBar().setString("Schritt 2 / 3");
				progressPanel.getCurrentStepDescription().setText("Auswahl der Nachfolgeaktion");

				// Exemplaranzahl eintragen
				progressPanel.getOutputExemplar().setText("" + (data.size() - excludedRows));

				currentPage = 2;

				validatePageNavigationButtons();

				progressPanel.revalidate();
				progressPanel.repaint();
				dialog.pack();
				break;
			case PAGE_CHOOSE_ACTION:
				progressPanel.getStep3Panel().setPreferredSize(new Dimension(550, 175));

				// Ermitteln, ob ausgedruckt werden soll
				final boolean drucken = "Serienbrief drucken".equals(progressPanel.getExecuteAction().getSelectedItem());

				progressPanel.getCurrentStepContainer().remove(progressPanel.getStep2Panel());
				progressPanel.getCurrentStepContainer().add(progressPanel.getStep3Panel(), BorderLayout.CENTER);
				progressPanel.getOverallProgressProgressBar().setValue(3);
				progressPanel.getOverallProgressProgressBar().setString("Schritt 3 / 3");
				progressPanel.getCurrentStepDescription().setText("Aktion ausführen");
				currentPage = 3;

				validatePageNavigationButtons();

				progressPanel.revalidate();
				progressPanel.repaint();
				dialog.pack();
				// The processing bar has five stages, matching values 1 to 5 set during export,
				// Word start, instance check, merge and completion.
				progressPanel.getProcessingProgressBar().setMaximum(5);

				startAction(drucken);
				break;
		}
	}

	/**
	 * Führt die eigentliche Aktion durch
	 * @param serialPrint Wenn true, wird der Serienbrief direkt ausgedruckt. Ansonsten wird er nur geöffnet
	 */
	private void startAction(final boolean serialPrint) {
		// Thread für die Ausführung starten
		new Thread(new Runnable() {
			@Override public void run() {
				// This runs off the event thread. Any Throwable from the export, the merge or the
				// history step is shown as an error in step 3.
				try {
					// Exportdaten generieren
					File xlsFile = performExportData();

					// Serienbrief generieren
					performSerialLetter(xlsFile, serialPrint);

					// Historie eintragen
					performAddLogToCustomersHistory();

					// Wenn hier angekommen, hat es geklappt, dann Icon und Text entsprechend setzen
					progressPanel.getStep3Icon().setIcon(IconUtils.loadIcon("/icons/64x64/actions/dialog-ok.png"));
					progressPanel.getStep3ExtraLabel().setVisible(true);
					progressPanel.getStep3ExtraLabel().setText("Ergebnis");
					progressPanel.getStep3ExtraMessage().setVisible(true);
					progressPanel.getStep3ExtraMessage().setText("Die Verarbeitung wurde erfolgreich abgeschlossen");
				} catch (Throwable e) {
					// Es muss eine Fehlermeldung angezeigt werden
					logger.error("Es kam zu einem Fehler währen der Verarbeitung: " + e.getLocalizedMessage(), e);

					progressPanel.getStep3ExtraLabel().setVisible(true);
					progressPanel.getStep3ExtraLabel().setText("Fehler");
					progressPanel.getStep3ExtraMessage().setVisible(true);
					progressPanel.getStep3ExtraMessage().setText("Die Verarbeitung wurde erfolgreich abgeschlossen");
					progressPanel.getStep3ExtraMessage().setText("<html><body>Während der Verarbeitung kam es zu einem Fehler:<br><b>" + e.getLocalizedMessage() + "</b></body></html>");
					progressPanel.getStep3ExtraMessage().setVisible(true);
				} finally {
					dialog.disableFadeoutEffekt();
					// Enables "Schließen" whatever the outcome. It stays disabled on step 3 until
					// this point.
					buttonPanel.getButton1().setEnabled(true);
				}
			}
		}, "Serienbriefgenerator").start();
	}

	/**
	 * Führt den eigentlichen Export durch
	 * @return Die erstellte XLS-Datei, die als Datenbasis für den Seriendruck dient
	 * @throws IOException wenn ein I/O-Fehler auftritt
	 */
	private File performExportData() throws IOException {
		// Aufbereiten der Daten
		SwingUtilities.invokeLater(new Runnable() { @Override public void run() {
			progressPanel.getProcessingProgressBar().setValue(1);
			progressPanel.getStep3CurrentProcess().setText("Aufbereiten der Daten");
		}});

		Workbook workbook = null;
		workbook = new HSSFWorkbook();

		// Properties der Arbeitsmappe erstellen
		((HSSFWorkbook) workbook).createInformationProperties();

		// Dateisteckbrief aktualisieren
		SummaryInformation summaryInfo = ((HSSFWorkbook) workbook).getSummaryInformation();
		summaryInfo.setAuthor("BRAVANIA");


		// The sheet name must stay "Tabelle1", because OpenDataSource in performSerialLetter
		// selects from `Tabelle1$`.
		Sheet sheet = workbook.createSheet("Tabelle1");

		// Ausnahme verhindern bei der Eingabe, dass der Zellenwert nicht zum Format passt
		DataFormatter defaultFormatter = new DataFormatter(true);

		// Die aktuelle Zeile
		int rowIndex = 0;
		Row row = null;

		// Den Header schreiben
		row = sheet.createRow(rowIndex++);
		for (int i = 0; i < header.length; i++) {
			String col = header[i];
			Cell cell = row.createCell(i);
			defaultFormatter.formatCellValue(cell); // Ausnahme verhindern, dass der Zellenwert keinem Format entspricht
			cell.setCellValue(col);
		}

		CustomerNumberAndVin customerAndVin = null;

		// Alle Daten in das Sheet schreiben
		for (int i = 0; i < data.size(); i++) {
			// Only rows still selected in the preview reach the merge file and the customer list.
			// Row 0 of the sheet is always the CSV header.
			if (data.get(i).selected) {
				// Neue Kundennummer und VIN der Export-Liste
				customerAndVin = new CustomerNumberAndVin();

				row = sheet.createRow(rowIndex++);
				String[] values = data.get(i).values;
				// If the header had no NUMMER or FAHRGESTELLNUMMER column, its index is -1 and
				// never matches j, so that field of CustomerNumberAndVin stays unset.
				for (int j = 0; j < values.length; j++) {
					String col = values[j];
					Cell cell = row.createCell(j);
					defaultFormatter.formatCellValue(cell); // Ausnahme verhindern, dass der Zellenwert keinem Format entspricht
					cell.setCellValue(col);

					// Wenn Kundennummer oder VIN, für den Eintrag in die Historie übernehmen
					if (j == colNrForPreviewData[0])
						customerAndVin.setCustomerNumber(col);
					else if (j == colNrForPreviewData[5])
						customerAndVin.setVin(col);
				}

				// Export mitzählen
				exportedCustomers.add(customerAndVin);
			}
		}

		// Datei temporär speichern und zurück geben
		File tmpFile = File.createTempFile("export", ".xls");
		// The temporary file must outlive this method because the mail merge reads it. It is
		// removed only when the JVM exits.
		tmpFile.deleteOnExit();
		FileOutputStream fileOut = new FileOutputStream(tmpFile);
		workbook.write(fileOut);
		workbook.close();
		fileOut.flush();
		fileOut.close();

		return tmpFile;
	}

	/**
	 * Setzt in einem Dispatch-Objekt eine Property
	 * @param dispatch Das Dispatch-Objekt
	 * @param propertyName Der Name der Property
	 * @param value Der neue Wert als String
	 * @throws RuntimeException Wenn die Property nach Ablauf des Timeouts nicht wie gewollt gesetzt wurde
	 * @throws InterruptedException Wenn der Wartevorgang unterbrochen wurde
	 */
	private void setPropertyInDispatch(Dispatch dispatch, String propertyName, String value) throws RuntimeException, InterruptedException {
		logger.trace("setPropertyInDispatch: Setze Property " + propertyName + " auf den Wert " + value.toString());
		long start = System.currentTimeMillis();
		// Writes the property, then reads it back every 250 ms until it equals the value exactly
		// or 10 seconds have passed. It reads at least once.
		Dispatch.put(dispatch, propertyName, value);

		boolean success = false;
		do {
			Thread.sleep(250);
			Variant v = Dispatch.get(dispatch, propertyName);
			if (v != null) {
				if (value.equals(v.getString())) {
					logger.trace("setPropertyInDispatch: Neuer Wert erfolgreich gesetzt");
					success = true;
				} else {
					logger.trace("setPropertyInDispatch: Abfrage von " + propertyName + " ergab " + v.getString() + ". Warte auf Neuversuch.");
				}
			} else {
				logger.trace("setPropertyInDispatch: Abfrage der Property lieferte null");
			}
		} while (!success && (System.currentTimeMillis() - start < 10000));

		// This RuntimeException is turned into an ExportException by performSerialLetter.
		if (!success)
			throw new RuntimeException("Die Property " + propertyName + " konnte nach Ablauf des Timeouts nicht gesetzt werden.");
	}

	/**
	 * Führt den OLE-Export des Serienbriefes durch
	 * @param xlsFile Die Exceldatei, die als Datenquelle für den Seriendruck dient
	 * @param autoprint Wenn true, wird der Serienbrief direkt auf dem ausgewählten Drucker gedruckt und Word
	 * anschließend beendet. Ansonsten wird das Word-Fenster angezeigt.
	 *
	 * @throws ExportException Wenn die Ausführung scheiterte
	 */
	private void performSerialLetter(File xlsFile, boolean autoprint) throws ExportException {
		// Wenn ein Auto-Print gewünscht wird, dann könnte jetzt der Ziel-Drucker eines Autoprints
		// eingestellt werden.
		String autoprintPrinter = null;
		String defaultPrinter = null;
		if (autoprint) {
			// If printing was chosen, step 2 lets the user continue only once a printer is
			// selected, so this is not null there.
			autoprintPrinter = progressPanel.getOutputPrinter().getSelectedItem().toString();
			// Aktuellen Standarddrucker ermitteln
			PrintService service = PrintServiceLookup.lookupDefaultPrintService();

			// Wenn der Service null ist, dann ist kein Drucker als Standard eingerichtet
			if (service == null) {
				// The default printer is looked up again at print time, separately from the one
				// found in initUI.
				logger.warn("Es konnte kein Standarddrucker ermittelt werden. Der für den Serienbrief ausgewählte Drucker wird möglicherweise der neue Standarddrucker");
			} else {
				defaultPrinter = service.getName();
			}
		}

		ActiveXComponent xl = null;

		SwingUtilities.invokeLater(new Runnable() { @Override public void run() {
			progressPanel.getProcessingProgressBar().setValue(2);
			progressPanel.getStep3CurrentProcess().setText("Starten von Word");
		}});

		try {
			// If Word cannot be started, this throws before the try block below, so the finally
			// block always has a component to work with.
			xl = new ActiveXComponent("Word.Application");
		} catch (ComFailException e1) {
			throw new ExportException("Word konnte nicht aufgerufen werden. Bitte stellen Sie sicher, dass Microsoft Word richtig installiert wurde!");
		}

		// Dispatch-Objekt der Word-Anwendung
		Dispatch application = xl.getObject();
		boolean success = false;

		try {
			SwingUtilities.invokeLater(new Runnable() { @Override public void run() {
				progressPanel.getProcessingProgressBar().setValue(3);
				progressPanel.getStep3CurrentProcess().setText("Prüfen der Instanz");
			}});

			// Auslesen der Version
			Variant wordVersion = xl.getProperty("Version");
			logger.debug("Aktuelle Office-Version: " + wordVersion.getString());

			// Wenn ein autoprint gewollt ist dann muss jetzt ein anderer Drucker
			// voreigestellt werden
			if (autoprint && (defaultPrinter == null || !defaultPrinter.toLowerCase().equals(autoprintPrinter.toLowerCase()))) {
				// The active printer is switched only if it differs, ignoring case, from the
				// current default or if no default is known.
				logger.trace("Lege Standarddrucker für den Seriendruck auf " + autoprintPrinter + " fest");
				setPropertyInDispatch(application, "ActivePrinter", autoprintPrinter);
			}

			SwingUtilities.invokeLater(new Runnable() { @Override public void run() {
				progressPanel.getProcessingProgressBar().setValue(4);
				progressPanel.getStep3CurrentProcess().setText("Verbinden der Daten mit dem Dokument");
			}});

			// Jetzt die Verbindung des Worddokuments
			Dispatch documents = Dispatch.get(application, "Documents").toDispatch();
			Dispatch doc = Dispatch.invoke(documents, "Add", Dispatch.Method, new Object[] { wordDocument.getAbsolutePath() }, new int[1]).toDispatch();
			Dispatch mailMerge = Dispatch.invoke(doc, "MailMerge", Dispatch.Get, new Object[] {}, new int[1]).toDispatch();

			// Alle Parameter für OpenDataSource in einem Array
			Object[] OpenDataSourceParams = new Object[] {xlsFile.getAbsolutePath(), 6, false,true,true,false,"","",true,"","","","SELECT * FROM `Tabelle1$`"};
	        Dispatch.invoke(mailMerge, "OpenDataSource", Dispatch.Method, OpenDataSourceParams, new int[1]);

			// Wenn alles bis hier geklappt hat, dann kann jetzt auch weiter abgearbeitet werden
			if (autoprint) {
				try {
					SwingUtilities.invokeLater(new Runnable() { @Override public void run() {
						progressPanel.getProcessingProgressBar().setIndeterminate(true);
						progressPanel.getStep3CurrentProcess().setText("Starten des Druckvorgangs");

						progressPanel.getStep3ExtraLabel().setVisible(true);
						progressPanel.getStep3ExtraLabel().setText("Hinweis:");
						progressPanel.getStep3ExtraMessage().setVisible(true);
						progressPanel.getStep3ExtraMessage().setText("<html><body>Je nach Umfang und Beschaffenheit der Daten und des Seriendruck-Dokuments, kann dieser Vorgang <b>bis zu mehrere Minuten</b> in Anspruch nehmen!</body></html>");

					}});

					// Destination = 1 für Drucker
					Dispatch.put(mailMerge,"Destination",1);

					// Ausführen des Druckens des Seriendruck-Dokuments
					Dispatch.invoke(mailMerge, "Execute", Dispatch.Method, new Object[] {}, new int[1]);

					// Warten auf Abschluss des Druckvorganges
					Variant printJobs = Dispatch.get(application, "BackgroundPrintingStatus");
					// Waits until no background print jobs remain before the document is closed.
					while (printJobs.getInt() > 0) {
						Thread.sleep(250);
						printJobs = Dispatch.get(application, "BackgroundPrintingStatus");
					}

					// Jetzt das Dokument wieder schließen
					Variant f = new Variant(false);
					// Closes the merged document without saving changes.
					Dispatch.call(doc, "Close", new Object[] { f });

					// Drucker zurück setzen wenn ein Autoprint durchgeführt wurde
					if (defaultPrinter != null && !defaultPrinter.toLowerCase().equals(autoprintPrinter.toLowerCase())) {
						// The original printer is restored only when one was known and it differs
						// from the chosen printer. Otherwise the chosen printer stays active.
						logger.trace("Lege den ursprünglichen Standarddrucker wieder auf " + defaultPrinter);
						setPropertyInDispatch(application, "ActivePrinter", defaultPrinter);
					}
				} finally {
					// In jedem Fall aufhören mit der Endlos-Fortschrittsleiste
					SwingUtilities.invokeLater(new Runnable() { @Override public void run() {
						progressPanel.getProcessingProgressBar().setIndeterminate(false);
						progressPanel.getProcessingProgressBar().setValue(4);
						progressPanel.getStep3ExtraLabel().setVisible(false);
						progressPanel.getStep3ExtraMessage().setVisible(false);
					}});
				}
			}

			// Jetzt noch den Erfolg vermerken
			success = true;
		} catch (RuntimeException e) {
			throw new ExportException(e.getLocalizedMessage(), e);
		} catch (InterruptedException e) {
			throw new ExportException(e.getLocalizedMessage(), e);
		} finally {
			SwingUtilities.invokeLater(new Runnable() { @Override public void run() {
				progressPanel.getProcessingProgressBar().setValue(5);
				progressPanel.getStep3CurrentProcess().setText("Abschließen");
			}});

			// Word quits only after a successful automatic print. In every other case, including
			// failure, its window is made visible.
			if (success) {
				if (autoprint)
					xl.invoke("Quit", new Variant[] {new Variant(0)} );
				else
					xl.setProperty("Visible",true);
			} else {
				xl.setProperty("Visible",true);
			}
		}
	}

	/**
	 * Führt den Eintrag in die Historie der gedruckten Kundendaten durch
	 */
	private void performAddLogToCustomersHistory() {
		// Wenn die DMSSession fehlt, dann darf die Historie nicht geschrieben werden
		if (session == null) {
			logger.warn("Die DMSSession ist null. Ein Eintrag in die Kundenhistorie kann daher nicht stattfinden");
			return;
		}
	}

	/**
	 * Bricht den Dialog ab
	 */
	public void cancelDialog() {
		if (exportFinished) {
			int answer = UIUtils.showConfirmDialog(dialog, "Daten verwerfen und Vorgang beenden?", "Frage", "Vorgang abbrechen", 3, 4);
			if (answer == 1)
				dialog.dispose();
		} else {
			int answer = UIUtils.showConfirmDialog(dialog, "<html><body><b>Der Export läuft noch.</b><br>Möchten Sie den Vorgang wirklich abbrechen?</body></html>", "Frage", "Vorgang abbrechen", 3, 4);
			if (answer == 1) {
				// Den Export abbrechen
				aboardExport = true;
				buttonPanel.getButton1().setEnabled(false);
			}
		}
	}


	// ##########################
	// Implementation des AbstractTableModels

	@Override
	public int getRowCount() {
		// Anzahl Zeilen ist anpassbar
		if ((currentTablePage * rowsPerPage) > data.size())
			return data.size() - ((currentTablePage - 1) * rowsPerPage);
		else
			return rowsPerPage;
	}

	/**
	 * The layout is #, Nr, Name, Straße, PLZ, Ort, optionally VIN and Kennz., then the checkbox.
	 * That gives 9 columns with vehicle data and 7 without.
	 */
	@Override
	public int getColumnCount() {
		// Fester Bereich mit laufender Nummer, einer Checkbox und den Spalten
		// Nr, Name, Strasse, PLZ, Ort sowie bei Fahrzeugdaten VIN und Kennzeichen
		if (vehicleData)
			return 9;
		else
			return 7;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// The selection column is the last one, 8 with vehicle data and 6 without. getColumnCount,
		// isCellEditable, getValueAt and orderColumn must all agree on this index.
		if (vehicleData && columnIndex == 8)
			return Boolean.class;
		else if (!vehicleData && columnIndex == 6)
			return Boolean.class;

		return String.class;
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
			case 0: return "#";
			case 1: return "Nr";
			case 2: return "Name";
			case 3: return "Straße";
			case 4: return "PLZ";
			case 5: return "Ort";
			case 6: if (vehicleData) return "VIN";
					else return "";
			case 7: return "Kennz.";
			case 8: return "";
		}

		return "Unbekannt " + column;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		if (vehicleData && columnIndex == 8)
			return true;
		else if (!vehicleData && columnIndex == 6)
			return true;
		else
			return false;
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// Anzeigezeile in echte Zeile umrechnen
		int realRowIndex = getRealRowNumber(rowIndex);
		// Every edit toggles the flag whatever aValue holds, and the excluded-row counter below
		// must change in step with it.
		data.get(realRowIndex).selected = !data.get(realRowIndex).selected;

		// Keeps excludedRows equal to the number of rows with selected == false. Step 2 relies on
		// this for the copy count.
		if (data.get(realRowIndex).selected) {
			decrementExcludedRows();
		} else {
			inkrementExcludedRows();
		}

		// Die Ändrungen direkt anzeigen
		fireTableRowsUpdated(rowIndex, rowIndex);
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Anzeigezeile in echte Zeile umrechnen
		rowIndex = getRealRowNumber(rowIndex);

		// Die erste Spalte ist die fortlaufende Nummer
		if (columnIndex == 0)
			return rowIndex + 1;

		// Zeile selektiert oder nicht?
		if (vehicleData && columnIndex == 8)
			return data.get(rowIndex).selected;
		else if (!vehicleData && columnIndex == 6)
			return data.get(rowIndex).selected;

		// Table column 0 is the running number and returns above, so table column c reads
		// colNrForPreviewData[c - 1]. For example, with vehicle data the "Kennz." column 7 reads
		// entry 6, and entry -1 shows "-".
		int realColumnIndex = colNrForPreviewData[columnIndex-1];
		if (realColumnIndex != -1)
			return data.get(rowIndex).values[realColumnIndex];
		else
			return "-";
	}

	/**
	 * Rechnet die Zeilennummer der Anzeige in die tatsächliche Zeilennummer der Gesamtliste um
	 * @param pageRowIndex Die Zeilennummer auf der Tabellenseite
	 * @return Die umgerechnete Zeilennummer in der Gesamtliste
	 */
	private int getRealRowNumber(int pageRowIndex) {
		// Model rows are relative to the current preview page. For example, page 3 with 250 rows
		// per page maps row 4 to row 504 of data.
		return pageRowIndex + ((currentTablePage - 1) * rowsPerPage);
	}

	// ##########################
	// Implementation des OnlineExporters

	@Override
	public void exportCSVLine(String line) throws ExportException {
		// Wenn der Benutzer aboardiert hat, dann ab hier Exporte einstellen
		if (aboardExport)
			throw new ExportException("Vorgang vom Benutzer abgebrochen");

		// Wenn die Header-Zeile gefunden wird, dann muss der Dialog angezeigt werden
		if (colNrForPreviewData == null) {
			// Jetzt die Header-Spalten auslesen
			colNrForPreviewData = new int[7];

			// Alle auf -1 setzen, damit geprüft werden kann, ob es in den Spalten etwas
			// anzuzeigen gibt
			for (int i = 0; i < colNrForPreviewData.length; i++)
				colNrForPreviewData[i] = -1;

			// The first line received is taken as the header. Names are matched exactly and
			// case-sensitively. If a name repeats, the last occurrence wins.
			header = Utils.parseLineOfDelimiterSeparatedColumns(line, ';', false, true, false);
			for (int i = 0; i < header.length; i++) {
				if ("NUMMER".equals(header[i]))
					colNrForPreviewData[0] = i;
				else if ("NAME 1".equals(header[i]))
					colNrForPreviewData[1] = i;
				else if ("STRAßE".equals(header[i]))
					colNrForPreviewData[2] = i;
				else if ("PLZ".equals(header[i]))
					colNrForPreviewData[3] = i;
				else if ("ORT".equals(header[i]))
					colNrForPreviewData[4] = i;
				else if ("FAHRGESTELLNUMMER".equals(header[i]))
					colNrForPreviewData[5] = i;
				else if ("AMTL.KENNZ".equals(header[i]))
					colNrForPreviewData[6] = i;
			}

			// Wenn VIN-Nummer und amtl. Kennzeichen gefunden wurden dann lohnt sich dafür eine Spalte
			if (colNrForPreviewData[5] != -1 && colNrForPreviewData[6] != -1)
				vehicleData = true;

			// Tabelle initialisieren
			JTable table = progressPanel.getTable();
			// The table gets its model only once the header is known, because the column count
			// depends on vehicleData.
			table.setModel(this);

			// An den Spalten ablesen, welche Werte benötigt werden und dann Breiten
			// der Spalten anpassen
			int col = 0;
			setFixedColumnWidth(table, col++, 4);
			setFixedColumnWidth(table, col++, 5);
			setFixedColumnWidth(table, col++, 20);
			setFixedColumnWidth(table, col++, 20);
			setFixedColumnWidth(table, col++, 5);
			setFixedColumnWidth(table, col++, 20);
			if (vehicleData) {
				setFixedColumnWidth(table, col++, 17);
				setFixedColumnWidth(table, col++, 10);
			}
			// Bevorzugte Breite der Selektionsspalte
			table.getColumnModel().getColumn(col++).setPreferredWidth(50);

			// Größe des sichtbaren Tabellenbereichs festlegen und Dialog anzeigen
			table.setPreferredScrollableViewportSize(new Dimension(table.getPreferredSize().width, 300));
			// The dialog first appears here, on the header line, and the header itself is not
			// added to data.
			dialog.pack();
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
			return;
		}

		try {
			// Die CSV-Zeile einlesen
			CSVRow row = new CSVRow();
			// Data rows start out selected and are split with the same delimiter rules as the
			// header.
			row.selected = true;
			row.values = Utils.parseLineOfDelimiterSeparatedColumns(line, ';', false, true, false);

			// Zur Liste hinzufügen
			data.add(row);

			// Statistikdaten aktualisieren
			SwingUtilities.invokeLater(new Runnable() { @Override public void run() {
				// This runs later on the event thread and reads data.size() at that moment, so
				// several rows may have been added since it was queued.
				progressPanel.getExportedRows().setText("" + data.size());

				// Jetzt noch Tabelle neu anzeigen lassen, falls data zu diesem Zeitpunkt weniger als rowsPerPage Elemente enthält
				if (data.size() < rowsPerPage)
					SerialLetterExporter.this.fireTableRowsInserted(data.size() - 1, data.size() - 1);

				// Anzahl der Seiten berechnen
				if ((data.size()) % rowsPerPage != 0) {
					// Rounds the page count up. 600 rows at 250 per page give 3 pages, 500 give 2,
					// and no rows give 0.
					totalPageCount = (data.size()) / rowsPerPage + 1;
					progressPanel.getNavigationPageCount().setText("von "+ totalPageCount);
				} else {
					totalPageCount = (data.size()) / rowsPerPage;
					progressPanel.getNavigationPageCount().setText("von "+ totalPageCount);
				}
			}});
		} catch (FormatException e) {
			throw new ExportException("Fehler bei der Übergabe der Daten: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Ordnet die gewünschte Spalte
	 * @param column Der Index der Spalte, nach der die Daten geordnet werden sollen
	 */
	private void orderColumn(final int column) {
		// Spalte mit der fortlaufenden Nummer ignorieren
		if (column < 1)
			return;

		// Wenn Fahrzeugdaten vorhanden sind aber die Selektionsspalte geklickt ist
		if (vehicleData && column > 7)
			return;

		// Wenn KFZ-Daten nicht vorhanden sind aber die Selektionsspalte geklickt ist
		if (!vehicleData && column > 5)
			return;

		// Spalte ist in den Daten nicht vorhanden
		if (colNrForPreviewData[column-1] == -1)
			return;

		// Only data columns that exist in the CSV are sortable: 1 to 7 with vehicle data, 1 to 5
		// without. Column 0 and the selection column are ignored.
		if (currentSortedColumn == column)
			currentSortedColumn = -column;
		else
			currentSortedColumn = column;

		Collections.sort(data, new Comparator<CSVRow>() {
			@Override
			public int compare(CSVRow o1, CSVRow o2) {
				// Compares the lower-cased text of the clicked column. A negative
				// currentSortedColumn reverses the order: a first click sorts ascending, a second
				// click on the same column sorts descending, and a third click sorts ascending
				// again, because -column never equals column.
				String s1 = o1.values[colNrForPreviewData[column-1]].toLowerCase();
				String s2 = o2.values[colNrForPreviewData[column-1]].toLowerCase();

				return currentSortedColumn >= 0 ? s1.compareTo(s2) : -s1.compareTo(s2);
			}
		});

		// Sorting reorders data itself, so every page maps to different rows, and the view jumps
		// back to page 1.
		gotToPreviewPage(1);
	}

	/**
	 * Sorgt dafür, dass die Spalte innerhalb der Tabelle eine bestimmte Länge hat,
	 * um maxCharCount Zeichen darzustellen.
	 * @param table Die Tabelle, für die die Spaltenbreite gesetzt werden soll
	 * @param colIndex Der Index der Spalte, für die die Breite gesetzt werden soll
	 * @param maxCharCount Die Anzahl Zeichen, die gerade so vollständig dargestellt werden
	 * sollen
	 */
	private void setFixedColumnWidth(JTable table, int colIndex, int maxCharCount) {
		TableColumn col = table.getColumnModel().getColumn(colIndex);

		// Breite anhand einer Zeichenkette aus abwechselnd W und H berechnen
		Font font = UIManager.getFont("Table.font");
		// The Canvas serves only to obtain FontMetrics for the table font.
		Canvas c = new Canvas();
		FontMetrics metrics = c.getFontMetrics(font);

		String maxStr = "";
		// Alternates wide letters starting with W. For example, 5 characters give "WHWHW", and
		// that string's pixel width becomes the column width.
		for (int i = 0; i < maxCharCount; i++)
			maxStr += (((i % 2) != 0) ? "H" : "W");

		int width = metrics.stringWidth(maxStr);
		// Setting the minimum and maximum to the same width fixes the column at that width.
		col.setResizable(false);
		col.setMinWidth(width);
		col.setMaxWidth(width);
	}

	@Override
	public void aboard(String reason) {
		// Makes the next exportCSVLine call throw, and close then disposes the dialog.
		aboardExport = true;
		UIUtils.showMessageDialog(null, "Der Vorgang wurde unterbrochen: " + reason, "Abbruch durch System", 1);
	}

	@Override
	public void close() throws ExportException {
		// Wenn der Benutzer aboardiert hat muss das Panel jetzt geschlossen werden
		if (aboardExport) {
			// After an abort the dialog is closed without offering the preview.
			dialog.dispose();
			return;
		}

		// Export als fertig anzeigen
		exportFinished = true;

		// Im EDT laufen lassen
		SwingUtilities.invokeLater(new Runnable() {
			@Override public void run() {
				// Paging controls become usable only after the last row has arrived.
				progressPanel.getNavigationCurrentPage().setEnabled(true);
				progressPanel.getNavigationHitsPerPage().setEnabled(true);
				validatePageNavigationButtons();

				progressPanel.getActionMessage().setText("Export abgeschlossen");
				progressPanel.getProgressBar().setIndeterminate(false);
				progressPanel.getProgressBar().setValue(progressPanel.getProgressBar().getMaximum());
				progressPanel.getProgressBar().setString("Fertig!");
				progressPanel.getExportedRows().setText("" + data.size());
				progressPanel.getTable().setEnabled(true);
				progressPanel.getTable().invalidate();
				progressPanel.getTable().validate();
				progressPanel.getNavigationCurrentViewRange().setVisible(true);
				refreshNavigationForCurrentPreviewPage();
			}
		});
	}


	// ##########################
	// Weitere private Methoden

	/**
	 * Dekrementiert die Anzahl ausgeschlossener Zeilen und aktualisiert alle
	 * statistischen Daten.
	 */
	private void decrementExcludedRows() {
		excludedRows--;
		progressPanel.getExcludedRows().setText("" + excludedRows);
	}

	/**
	 * Inkrementiert die Anzahl ausgeschlossener Zeilen und aktualisiert alle
	 * statistischen Daten.
	 */
	private void inkrementExcludedRows() {
		excludedRows++;
		progressPanel.getExcludedRows().setText("" + excludedRows);
	}

	/**
	 * Setzt die Anzahl Datensätze, die pro Seite angezeigt werden sollen
	 * @param rowsPerPage Anzahl Datensätze pro angezeigter Seite
	 */
	private void setRowsPerPage(int rowsPerPage) {
		this.rowsPerPage = rowsPerPage;

		// Anzahl der Seiten berechnen
		if ((data.size()) % rowsPerPage != 0) {
			totalPageCount = (data.size()) / rowsPerPage + 1;
			progressPanel.getNavigationPageCount().setText("von "+ totalPageCount);
		} else {
			totalPageCount = (data.size()) / rowsPerPage;
			progressPanel.getNavigationPageCount().setText("von "+ totalPageCount);
		}

		// Keeps the current page within range after the page size grows. With no data,
		// totalPageCount is 0 here.
		if (currentTablePage > totalPageCount)
			currentTablePage = totalPageCount;
		gotToPreviewPage(currentTablePage);
	}

	/**
	 * Geht zur angegebenen Seite der Vorschau
	 * @param pageNr Die anzuzeigende Vorschauseite
	 */
	private void gotToPreviewPage(int pageNr) {
		// Pages are numbered from 1 to totalPageCount.
		if ((pageNr < 1) || (pageNr > totalPageCount))
			throw new IllegalArgumentException("Ungültige Seitenangabe: " + pageNr);

		currentTablePage = pageNr;
		progressPanel.getNavigationCurrentPage().setText(""+currentTablePage);
		progressPanel.getTableScrollPane().getVerticalScrollBar().setValue(0);
		fireTableDataChanged();
		refreshNavigationForCurrentPreviewPage();
	}

	/**
	 * Aktualisiert die Navigation auf der aktuellen Ansicht des Vorschaubereichs
	 */
	private void refreshNavigationForCurrentPreviewPage() {
		// On the last page the range ends at data.size(). Otherwise page 2 at 250 rows per page
		// shows records 251 to 500.
		if (currentTablePage == totalPageCount)
			progressPanel.getNavigationCurrentViewRange().setText("Zeige Datensatz "+((currentTablePage * rowsPerPage) - rowsPerPage + 1)+" bis "+data.size());
		else
			progressPanel.getNavigationCurrentViewRange().setText("Zeige Datensatz "+((currentTablePage * rowsPerPage) - rowsPerPage + 1)+" bis "+(currentTablePage * rowsPerPage));

		progressPanel.getNavigationGoFirst().setEnabled(!(currentTablePage == 1));
		progressPanel.getNavigationGoPrevious().setEnabled(!(currentTablePage == 1));
		progressPanel.getNavigationGoNext().setEnabled(!(currentTablePage == totalPageCount));
		progressPanel.getNavigationGoLast().setEnabled(!(currentTablePage == totalPageCount));
	}

}
