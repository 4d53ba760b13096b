/*
 * Starting state of an export, before any file or format is chosen: it accepts only a way to
 * start, and every data operation and close throw an ExportException. startSaveAs asks the user
 * for a file and format, startOpen picks a temporary XLSX file that is opened when the export
 * closes, and startSave uses the file and format given by the caller. All three go through start,
 * which stores the choices and a new temp file in the shared ExportContext and then switches the
 * context to StateAppendHeader.
 */
package de.bravania.client.dms.tools.dataexport;

import de.bravania.client.ClientImpl;
import de.bravania.client.ui.UIUtils;
import de.bravania.share.Utils;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;

public class StateCreated extends AbstractExportState {

    private static Logger logger = Logger.getLogger(StateCreated.class);

    public StateCreated(ExportContext context) {
        super(context);
    }

    @Override
    public void startSaveAs(int rows) throws ExportException {
        // aboardSignal is inherited; once it is set, none of the start methods proceeds.
        if (aboardSignal) {
            throw new ExportException("Der Vorgang wurde vom Benutzer abgebrochen");
        }

        JFileChooser chooser = null;
        // The last chosen directory is kept in the local user config, so the dialog reopens where
        // the previous save went.
        String lastPath = ClientImpl.getInstance().getLocalUserConfig().getProperty("csvtools.saveas.lastpath");
        if (lastPath != null) {
            chooser = new JFileChooser(new File(lastPath));
        } else {
            chooser = new JFileChooser();
        }
        FileNameExtensionFilter excel97 = new FileNameExtensionFilter("Excel 97-2003 Arbeitsmappe (*.xls)", "xls");
        FileNameExtensionFilter excel07 = new FileNameExtensionFilter("Excel Arbeitsmappe (*.xlsx)", "xlsx");
        FileNameExtensionFilter csv = new FileNameExtensionFilter("CSV (MS-DOS) (*.csv)", "csv");
        FileNameExtensionFilter txt = new FileNameExtensionFilter("TXT (MS-DOS) (*.txt)", "txt");

        // XLSX is preselected; the identity checks below map the filter the user ends on back to a
        // format.
        chooser.setFileFilter(excel07);
        chooser.addChoosableFileFilter(excel97);
        chooser.addChoosableFileFilter(excel07);
        chooser.addChoosableFileFilter(csv);
        chooser.addChoosableFileFilter(txt);
        File selectedFile = null;
        ExportFormat exportFormat = null;
        boolean retry = false;
        // Repeats while a dialog answer asks for another file; continue jumps to the while check
        // with retry true. Cancelling the file dialog leaves exportFormat null, which ends in the
        // abort exception below.
        do {
            retry = false;
            int returnVal = UIUtils.showSaveDialogOnTop(chooser, "Speichern unter...");
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                FileFilter selectedFileFilter = chooser.getFileFilter();
                selectedFile = chooser.getSelectedFile();
                // The directory is remembered as soon as a file is approved, even if a later
                // dialog then cancels.
                ClientImpl.getInstance().getLocalUserConfig().setProperty("csvtools.saveas.lastpath", selectedFile.getParent());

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

                String fileName = selectedFile.getName().toLowerCase();

                // With no known filter, the format is guessed from the name. Example:
                // "report.xlsx" does not end with "xls" but does end with "xlsx", so it becomes
                // XLSX; "data" matches neither, becomes CSV and is later renamed "data.csv".
                if (internalFormat == 0) {
                    if (fileName.endsWith("xls")) {
                        internalFormat = 1;
                    } else if (fileName.endsWith("xlsx")) {
                        internalFormat = 2;
                    } else {
                        internalFormat = 3;
                    }
                }

                if (internalFormat == 1) {
                    // The warning is shown only for XLS with more than 20,000 rows; break leaves
                    // the loop with exportFormat still null, and any answer other than the two
                    // checked continues with XLS.
                    if (rows > 20_000) {
                        int answer = UIUtils.showConfirmDialog(null, "{wrapAtColumn:80}<html><body><b>Bitte beachten:</b> Sie möchten einen sehr großen Export (über 20.000 Datensätze) in das alte Excel-Format durchführen. Exporte dieser Größenordnung können zu einem Speicherüberlauf führen und werden daher nicht empfohlen!<br>Bitte prüfen Sie ob ein Export in das neuere Excel-Format ebenfalls möglich wäre, da dort hinsichtlich der Größe wesentlich höhere Datenmengen unterstützt werden.<br><br>Möchten Sie den Export dennoch durchführen?</body></html>",
                                "Großer Datenexport", "Sehr großer Export", 11, 3);
                        // No: choose another file
                        if (answer == 2) {
                            retry = true;
                            continue;
                        }
                        // Cancel
                        if (answer == 8) {
                            break;
                        }
                    }
                }

                // Appends the extension when it is missing; the check uses the lowercased name, so
                // "Report.XLSX" keeps its name.
                switch (internalFormat) {
                    case 1:
                        if (!fileName.endsWith(".xls")) {
                            selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + ".xls");
                        }
                        exportFormat = ExportFormat.XLS;
                        break;
                    case 2:
                        if (!fileName.endsWith(".xlsx")) {
                            selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + ".xlsx");
                        }
                        exportFormat = ExportFormat.XLSX;
                        break;
                    case 3:
                        if (!fileName.endsWith(".csv")) {
                            selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + ".csv");
                        }
                        exportFormat = ExportFormat.CSV;
                        break;
                    case 4:
                        if (!fileName.endsWith(".txt")) {
                            selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + ".txt");
                        }
                        exportFormat = ExportFormat.TXT;
                        break;
                    default:
                        throw new ExportException("Unbekanntes Format (" + internalFormat + "). Bitte setzen Sie sich mit unserer Hotline in Verbindung um das Problem analysieren zu lassen.");
                }

                // Only an existing non-empty file triggers the overwrite question; an empty file
                // is overwritten without asking.
                if (selectedFile.exists() && (selectedFile.length() > 0)) {
                    Utils.playInternalSound("/sounds/notify.wav");
                    int answer = UIUtils.showConfirmDialog(null, "<html><body><b>Die Datei \"" + selectedFile.getName() + "\" existiert bereits.</b><br>Möchten Sie die Datei Überschreiben?</body></html>", "Frage an den Benutzer",
                            "Datei überschreiben?",
                            3, 4);
                    // Do not overwrite: choose another file
                    if (answer == 2) {
                        // exportFormat is cleared so that cancelling the next file dialog counts
                        // as an abort rather than reusing this choice.
                        exportFormat = null;
                        retry = true;
                        continue;
                    }
                }
            }
        } while (retry);

        // Null means the user cancelled a dialog or the large-export warning.
        if (exportFormat == null) {
            throw new ExportException("Der Vorgang wurde vom Benutzer abgebrochen");
        }

        start(selectedFile, exportFormat, rows, false);
    }

    @Override
    public void startOpen(int rows) throws ExportException {
        if (aboardSignal) {
            throw new ExportException("Der Vorgang wurde vom Benutzer abgebrochen");
        }

        try {
            // The temporary XLSX is deleted when the JVM exits; autoOpen true makes
            // StateAppendData open it after writing.
            File exportFile = File.createTempFile("export", ".xlsx");
            exportFile.deleteOnExit();
            ExportFormat exportFormat = ExportFormat.XLSX;
            start(exportFile, exportFormat, rows, true);
        } catch (IOException e) {
            throw new ExportException("Konnte die temporäre Datei für den Export nicht erzeugen: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void startSave(File exportFile, ExportFormat exportFormat, int rows) throws ExportException {
        if (aboardSignal) {
            throw new ExportException("Der Vorgang wurde vom Benutzer abgebrochen");
        }
        start(exportFile, exportFormat, rows, false);
    }

    /**
     * The temp file is created first, so if that fails the context stays unchanged.
     * StateAppendData later writes to it and copies the result to exportFile. The state is set
     * last, so control passes to StateAppendHeader only after every setting is stored.
     */
    private void start(File exportFile, ExportFormat exportFormat, int rows, boolean autoOpen) throws ExportException {
        try {
            context.setTempFile(File.createTempFile("export", null));
            context.setExportFile(exportFile);
            context.setExportFormat(exportFormat);
            context.setRows(rows);
            context.setAutoOpen(autoOpen);
            context.setState(new StateAppendHeader(context));
        } catch (IOException e) {
            throw new ExportException("Konnte die temporäre Datei für den Export nicht erzeugen: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void appendHeader(String name, int dataType, String javaFormat, String excelFormat) throws ExportException {
        throw new ExportException("Falscher Zustand. Es sind nur startSaveAs und startOpen erlaubt.");
    }

    @Override
    public void startData() throws ExportException {
        throw new ExportException("Falscher Zustand. Es sind nur startSaveAs und startOpen erlaubt.");
    }

    @Override
    public void createNewRow() throws ExportException {
        throw new ExportException("Falscher Zustand. Es sind nur startSaveAs und startOpen erlaubt.");
    }

    @Override
    public void appendData(String value) throws ExportException {
        throw new ExportException("Falscher Zustand. Es sind nur startSaveAs und startOpen erlaubt.");
    }

    @Override
    public void appendData(String value, int dataType, String javaFormat, String excelFormat) throws ExportException {
        throw new ExportException("Falscher Zustand. Es sind nur startSaveAs und startOpen erlaubt.");
    }

    @Override
    public void aboard(String reason) throws ExportException {
        // Nothing has been written in this state, so aborting only logs the reason and shuts the
        // context down.
        logger.warn("Der Vorgang wurde von außen abgebrochen. Grund: " + reason);
        context.shutdown();
    }

    @Override
    void internalAboard() {
        // Same as aboard, without logging.
        context.shutdown();
    }

    @Override
    public void close() throws ExportException {
        throw new ExportException("Falscher Zustand. Es sind nur startSaveAs und startOpen erlaubt.");
    }

}
