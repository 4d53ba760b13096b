/*
 * Writes lines handed in one at a time to a CSV/TXT text file, or splits them on semicolons into
 * rows of an XLS/XLSX workbook, while a progress dialog with a cancel button is shown. The
 * constructor asks before overwriting and prepares the workbook. The first exportCSVLine call
 * opens the text writer and builds and shows the dialog, and each call appends one row and
 * schedules a progress update on the Swing event thread. close then writes or closes the output
 * and either opens the file, closes the dialog or offers buttons. The aboardExport and
 * internalError flags link these steps: either one makes close delete the output file and dispose
 * the dialog.
 */
package de.bravania.client.dms.tools.onlineexporter;

import de.renvofen.commons.FormatException;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.Utils;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * State is never reset, so an instance serves a single export.
 */
public class CSVOnlineExporter implements OnlineExporter {

    private Logger logger = Logger.getLogger(CSVOnlineExporter.class);

    private boolean autoOpen;

    private File outputFile;

    private ExportFormat exportFormat;

    /**
     * Expected number of lines. A negative value means the total is unknown and the progress bar
     * runs indeterminate; the ETA is only shown when this is positive.
     */
    private int rows;

    /**
     * Wall-clock ms of the first line, used as the origin for elapsed time.
     */
    private long startTime = 0;

    /**
     * Elapsed ms since startTime at the last ETA and rate refresh, used to limit refreshes to
     * about one per second.
     */
    private long lastCalculate = 0;

    /**
     * Lines written so far. Zero marks the first call, which does the setup, and the value before
     * incrementing is the sheet row index, so the first line lands in row 0.
     */
    private int exportedRows;

    private CSVOnlineExporterProgress progressPanel = null;

    private StandardDialog dialog = null;

    private ButtonPanel buttonPanel = null;

    /**
     * Set by the cancel button or by aboard. The next exportCSVLine then throws, and close deletes
     * the output file.
     */
    private boolean aboardExport = false;

    /**
     * Set when creating, writing or closing the output fails, so that close deletes the partial
     * file instead of finishing.
     */
    private boolean internalError = false;

    /**
     * Only opened for CSV and TXT, on the first line; null otherwise.
     */
    private BufferedWriter textWriter;

    /**
     * Only created for XLS and XLSX. It holds all rows until close writes it to outputFile in one
     * go.
     */
    private Workbook workbook = null;

    private Sheet sheet;

    private DataFormatter defaultFormatter;


    /**
     * Only prepares state; the text file is not opened until the first line arrives.
     */
    public CSVOnlineExporter(ExportFormat exportFormat, File outputFile,
            int rows, boolean autoOpen) throws ExportException {

        this.exportFormat = exportFormat;
        this.outputFile = outputFile;
        this.rows = rows;
        this.autoOpen = autoOpen;

        // An empty existing file is overwritten without asking. For a non-empty one the user is
        // asked, and an answer of 2 ends construction with an exception.
        if (outputFile.exists() && outputFile.length() > 0) {

            Utils.playInternalSound("/sounds/notify.wav");
            int answer = UIUtils
                    .showConfirmDialog(
                            null,
                            "<html><body><b>Die Datei \""
                                    + outputFile.getName()
                                    + "\" existiert bereits.</b><br>Möchten Sie die Datei Überschreiben?</body></html>",
                            "Frage an den Benutzer", "Datei überschreiben?",
                            3,
                            4);
            if (answer == 2) {
                throw new ExportException("Vorgang vom Benutzer abgebrochen");
            }
        }

        switch (exportFormat) {

            case CSV:
            case TXT:
                break;

            case XLS:
                // HSSF builds the binary format in memory. The information properties must be
                // created before the summary information can be fetched and given an author.
                workbook = new HSSFWorkbook();
                ((HSSFWorkbook) workbook).createInformationProperties();
                SummaryInformation summaryInfo = ((HSSFWorkbook) workbook)
                        .getSummaryInformation();
                summaryInfo.setAuthor("BRAVANIA");
                sheet = workbook.createSheet("Tabelle1");
                defaultFormatter = new DataFormatter(true);

                break;
            case XLSX:
                // SXSSF streams rows out and keeps only a window of recent rows in memory.
                workbook = new SXSSFWorkbook();

                sheet = workbook.createSheet("Tabelle1");
                defaultFormatter = new DataFormatter(true);

                // Set the minimum inflation ratio
                ZipSecureFile.setMinInflateRatio(0.0001);
                break;

            // Any format not handled above is rejected here, before anything is written.
            default:
                throw new ExportException("Unbekanntes Ausgabeformat: "
                        + exportFormat);
        }
    }

    /**
     * Dispatches on the button text, so these strings must match the texts set on the buttons in
     * exportCSVLine and close.
     */
    private void actionPerformed(ActionEvent e) {

        if ("Abbrechen".equals(e.getActionCommand())) {

            Utils.playInternalSound("/sounds/notify.wav");
            int answer = UIUtils
                    .showConfirmDialog(
                            dialog,
                            "<html><body><b>Der Export läuft noch.</b><br>Möchten Sie den Vorgang wirklich abbrechen?</body></html>",
                            "Frage", "Vorgang abbrechen",
                            3,
                            4);

            // Confirming only raises the flag. The export stops when the producer next calls
            // exportCSVLine, which throws, and close then removes the file. Disabling the button
            // prevents a second prompt.
            if (answer == 1) {
                aboardExport = true;
                buttonPanel.getButton1().setEnabled(false);

                progressPanel.getProgressBar().setIndeterminate(true);
                progressPanel.getProgressAction().setText(
                        "Vorgang wird abgebrochen...");
            }
        } else if ("Schließen".equals(e.getActionCommand())) {

            dialog.dispose();
        } else if ("Öffnen".equals(e.getActionCommand())) {

            try {
                // The Open and Open Folder buttons are only enabled after close has written the
                // file, so the file is complete here.
                dialog.dispose();
                Desktop.getDesktop().open(outputFile);
            } catch (IOException e1) {
                UIUtils.showMessageDialog(dialog,
                        "Fehler beim Öffnen der Ausgabedatei: "
                                + e1.getLocalizedMessage(), "Fehler",
                        1);
            }
        } else if ("Ordner Öffnen".equals(e.getActionCommand())) {

            try {
                dialog.dispose();
                Desktop.getDesktop().open(outputFile.getParentFile());
            } catch (IOException e1) {
                UIUtils.showMessageDialog(dialog,
                        "Fehler beim Öffnen des Ordners: "
                                + e1.getLocalizedMessage(), "Fehler",
                        1);
            }
        }
    }

    @Override
    public void exportCSVLine(String line) throws ExportException {

        if (aboardExport)
            throw new ExportException("Vorgang vom Benutzer abgebrochen");

        // On the first line, setup is done lazily: for text formats the file is opened here, which
        // truncates it, and then the dialog is built and shown.
        if (exportedRows == 0) {

            startTime = System.currentTimeMillis();

            try {

                switch (exportFormat) {

                    case CSV:
                    case TXT:
                        // Characters outside ISO-8859-1 are replaced by the encoder rather than
                        // raising an error.
                        textWriter = new BufferedWriter(
                                new OutputStreamWriter(new FileOutputStream(
                                        outputFile), "ISO8859-1"));
                        break;

                    case XLS:
                    case XLSX:

                        break;
                }
            } catch (IOException e) {
                internalError = true;
                throw new ExportException(
                        "Fehler beim Erstellen der Ausgabedatei: "
                                + e.getLocalizedMessage(), e);
            }

            // One listener serves every button and forwards to the private actionPerformed.
            ActionListener l = new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    CSVOnlineExporter.this.actionPerformed(e);
                }
            };

            buttonPanel = new ButtonPanel();
            progressPanel = new CSVOnlineExporterProgress();

            dialog = new StandardDialog();
            dialog.setResizable(false);

            // Without autoOpen, the Open and Open Folder buttons are shown but stay disabled until
            // close finishes. With autoOpen, the after-completion choice is hidden because the
            // file is opened anyway.
            if (!autoOpen) {
                buttonPanel.getButton3().setVisible(true);
                buttonPanel.getButton3().setEnabled(false);
                buttonPanel.getButton3().setText("Öffnen");
                buttonPanel.getButton3().setIcon(
                        IconUtils.loadIcon("/icons/16x16/actions/document-open.png"));

                buttonPanel.getButton2().setVisible(true);
                buttonPanel.getButton2().setEnabled(false);
                buttonPanel.getButton2().setText("Ordner Öffnen");
                buttonPanel.getButton2().setIcon(
                        IconUtils.loadIcon("/icons/16x16/actions/document-open-folder.png"));

                buttonPanel.getButton3().addActionListener(l);
                buttonPanel.getButton2().addActionListener(l);

            } else {

                progressPanel.getAutoAction().setVisible(false);
                progressPanel.getAutoActionLabel().setVisible(false);
            }

            buttonPanel.getButton1().setVisible(true);
            buttonPanel.getButton1().setEnabled(true);
            buttonPanel.getButton1().setText("Abbrechen");
            buttonPanel.getButton1().setIcon(
                    IconUtils.loadIcon("/icons/16x16/actions/dialog-cancel.png"));

            buttonPanel.getButton1().addActionListener(l);

            // Closing from the window frame is ignored, so the dialog only goes away through its
            // buttons or through close.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.setButtonPanel(buttonPanel);
            dialog.setTitle("Datenexport...");
            dialog.setHeaderTitle("Datenexport aus BRAVANIA");

            // Anzahl der Datensätze unbekannt: Fortschritt unbestimmt anzeigen
            if (rows < 0) {
                progressPanel.getProgressLabel().setText("Datensatz 0");
                progressPanel.getProgressBar().setIndeterminate(true);
                progressPanel.getEtaLabel().setText("Unbekannt");
            } else {
                progressPanel.getProgressLabel().setText("Datensatz 0 von "
                        + rows);
                progressPanel.getProgressBar().setMaximum(rows);
            }

            dialog.setMainComponent(progressPanel);
            dialog.pack();
            dialog.setLocationRelativeTo(null);

            dialog.setVisible(true);

        }

        try {

            switch (exportFormat) {

                case CSV:
                case TXT:

                    textWriter.write(line);
                    textWriter.write("\n");
                    // Flushing after each line keeps the file current as lines arrive, at the cost
                    // of one write per line.
                    textWriter.flush();
                    break;

                case XLS:
                case XLSX:

                    // The line is split on ';' into cells. A FormatException from the parser is
                    // turned into an ExportException and marks an internal error.
                    String[] cols = Utils
                            .parseLineOfDelimiterSeparatedColumns(line, ';',
                                    false, true, false);

                    Row row = sheet.createRow(exportedRows);

                    for (int i = 0; i < cols.length; i++) {

                        String col = cols[i];
                        Cell cell = row.createCell(i);
                        defaultFormatter.formatCellValue(cell);

                        // Every cell is stored as a string, so numbers and dates appear as text in
                        // the sheet.
                        cell.setCellValue(col);
                    }
                    break;

                default:
                    throw new ExportException("Unbekanntes Ausgabeformat: "
                            + exportFormat);
            }

        } catch (FormatException e) {
            internalError = true;
            throw new ExportException(
                    "Fehler beim Exportieren in die Ausgabedatei: "
                            + e.getLocalizedMessage(), e);

        } catch (IOException e) {
            internalError = true;
            throw new ExportException(
                    "Fehler beim Exportieren in die Ausgabedatei: "
                            + e.getLocalizedMessage(), e);
        }

        // Incremented only after a successful write, so a failed line is neither counted nor given
        // a sheet row.
        exportedRows++;

        // Progress widgets are updated on the event dispatch thread. The runnable reads
        // exportedRows when it runs, which may be after further lines have been written.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                progressPanel.getProgressBar().setValue(exportedRows);
                if (rows < 0) {
                    progressPanel.getProgressLabel().setText(
                            "Datensatz " + exportedRows);
                } else {
                    progressPanel.getProgressLabel().setText(
                            "Datensatz " + exportedRows + " von " + rows);
                }

                // Errechnen der verbleibenden Zeit und der Ertragsrate
                long timeElapsed = System.currentTimeMillis() - startTime;
                // The ETA and rate start after 2 s and refresh at most once per second. For
                // example, 200 rows after 4000 ms gives 20 ms per row; with rows = 1000 the ETA is
                // 800 × 20 = 16000 ms, and the rate is 200 / (4000 / 1000) = 50 rows/s. The
                // divisor is whole seconds, so 2999 ms counts as 2.
                if (timeElapsed > 2000
                        && timeElapsed - lastCalculate > 1000) {
                    long perLineDuration = timeElapsed / exportedRows;
                    if (rows > 0) {
                        long eta = (rows - exportedRows) * perLineDuration;
                        progressPanel.getEtaLabel().setText(
                                Utils.humanReadableTime(eta));
                    }
                    long rowsPerSecond = exportedRows / (timeElapsed / 1000);
                    progressPanel.getTransferRateLabel().setText(
                            "" + rowsPerSecond + " Datensätze/s");

                    lastCalculate = timeElapsed;
                }

            }
        });
    }

    /**
     * Called from the producer side to stop. Like cancel, it only sets the flag, so the next line
     * throws and close deletes the file.
     */
    @Override
    public void aboard(String reason) {
        aboardExport = true;
        UIUtils.showMessageDialog(null, "Der Vorgang wurde unterbrochen: "
                + reason, "Abbruch durch System", 1);
    }

    @Override
    public void close() throws ExportException {

        try {
            // If no lines were written, the dialog and text writer were never created. The file is
            // still written, as an empty workbook for XLS/XLSX or as an empty file for text
            // formats, and no dialog appears.
            if (exportedRows == 0 && !aboardExport && !internalError) {
                try {
                    FileOutputStream fileOut = new FileOutputStream(outputFile);
                    if (workbook != null)
                        workbook.write(fileOut);
                    fileOut.close();
                } catch (IOException e1) {
                    internalError = true;
                    throw new ExportException(
                            "Fehler beim Schließen der Ausgabedatei: "
                                    + e1.getLocalizedMessage(), e1);
                }
                return;
            }
            // This is the normal completion path. Cancel and error cases skip it and are handled
            // in finally.
            if (!aboardExport && !internalError) {

                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        progressPanel.getProgressAction().setText(
                                "Vorgang wird abgeschlossen...");
                        progressPanel.getEtaLabel().setText("Wenige Augenblicke");
                        progressPanel.getTransferRateLabel().setText("-");
                        progressPanel.getProgressBar().setIndeterminate(true);
                        buttonPanel.getButton1().setEnabled(false);
                    }
                });

                try {
                    switch (exportFormat) {

                        case CSV:
                        case TXT:

                            // The writer was already flushed after every line, so a failing close
                            // is ignored here.
                            try {
                                textWriter.close();
                            } catch (IOException e1) {
                            }
                            break;

                        case XLS:
                        case XLSX:

                            // The whole workbook is written now. Until this point the XLS/XLSX
                            // output file has not been touched.
                            FileOutputStream fileOut = new FileOutputStream(
                                    outputFile);
                            workbook.write(fileOut);
                            fileOut.flush();
                            fileOut.close();
                            break;
                    }

                } catch (IOException e1) {

                    internalError = true;
                    throw new ExportException(
                            "Fehler beim Schließen der Ausgabedatei: "
                                    + e1.getLocalizedMessage(), e1);
                }

                try {

                    // autoOpen or choice index 2 opens the file, and index 1 just closes the
                    // dialog. Anything else leaves the dialog open, with Open, Open Folder and
                    // Close enabled.
                    if (autoOpen
                            || progressPanel.getAutoAction()
                                    .getSelectedIndex() == 2) {

                        dialog.dispose();
                        Desktop.getDesktop().open(outputFile);

                    } else if (progressPanel.getAutoAction()
                            .getSelectedIndex() == 1) {

                        dialog.dispose();

                    } else {

                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                progressPanel.getAutoAction().setEnabled(false);
                                progressPanel.getProgressAction().setText(
                                        "Vorgang abgeschlossen!");
                                progressPanel.getEtaLabel().setText("Abgeschlossen");
                                progressPanel.getTransferRateLabel().setText("-");
                                progressPanel.getProgressBar().setIndeterminate(
                                        false);
                                progressPanel.getProgressBar().setValue(
                                        progressPanel.getProgressBar()
                                                .getMaximum());

                                buttonPanel.getButton3().setEnabled(true);
                                buttonPanel.getButton2().setEnabled(true);

                                buttonPanel.getButton1().setEnabled(true);
                                buttonPanel.getButton1().setText("Schließen");
                                buttonPanel.getButton1().setIcon(
                                        IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
                            }
                        });

                    }

                } catch (IOException e1) {

                    // A failure to open the file is only logged and reported. The file itself is
                    // complete, so no flag is set and it is kept.
                    logger.error("Fehler beim Öffnen der Ausgabedatei: "
                            + e1.getLocalizedMessage(), e1);

                    String fileTypeName = null;
                    switch (exportFormat) {

                        case CSV:
                        case TXT:
                            fileTypeName = "Textdateien";
                            break;

                        case XLS:
                        case XLSX:
                            fileTypeName = "Excel-Dateien";
                            break;
                    }

                    UIUtils.showMessageDialog(
                            null,
                            "Fehler beim Öffnen der Ausgabedatei\n\n"
                                    + "Bitte stellen Sie sicher, dass ein Programm zum öffnen von "
                                    + fileTypeName + " auf Ihrem System installiert ist",
                            "Fehler beim Öffnen", 1);

                }
            }

        } finally {

            // This also runs when close itself threw, because internalError is set before each of
            // those throws.
            if (aboardExport || internalError) {

                // The writer is closed first, so the file handle is released before the delete.
                if (textWriter != null) {
                    try {
                        textWriter.close();
                    } catch (IOException e1) {
                    }
                }

                // Löschen der unvollständigen Ausgabedatei
                outputFile.delete();

                // dialog is still null when no line was written, for example when aboard was
                // called before the first line.
                if (dialog != null)
                    dialog.dispose();
            }
        }
    }
}
