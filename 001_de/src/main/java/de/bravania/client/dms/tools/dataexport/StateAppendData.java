/*
 * Writes the rows of one export as semicolon-separated text or as an Excel workbook, once the
 * target file and format have been chosen. The constructor takes the format, temp file, auto-open
 * flag and column headers from the shared ExportContext, then writes the header row at once.
 * Callers then alternate createNewRow and appendData, and nextRow, nextCol and highestCol track
 * the position. For Excel output, createNewRow must come before the first appendData. close
 * finishes the temp file, copies it to the export file, can open it, and shuts the context down;
 * aboard and internalAboard set the abort flag so close skips the output and only releases the
 * text writer.
 */
package de.bravania.client.dms.tools.dataexport;

import de.renvofen.commons.FileUtils;
import de.bravania.client.ui.UIUtils;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class StateAppendData extends AbstractExportState {

    private Logger logger = Logger.getLogger(StateAppendData.class);

    /**
     * Quotes a field only when it holds the separator, the quote character or a line break, and
     * doubles any quote inside. Example with ';' and '"': a;b becomes "a;b", say "hi" becomes "say
     * ""hi""", and abc is returned unchanged.
     */
    private static String escapeCSVColumn(String value, char separator, char delmitter) {
        boolean delimit = false;
        if (value.contains("" + separator)) {
            delimit = true;
        } else if (value.contains("" + delmitter)) {
            delimit = true;
        } else if (value.contains("\r\n")) {
            delimit = true;
        } else if (value.contains("\n")) {
            delimit = true;
        }

        if (delimit) {
            value = value.replace("" + delmitter, "" + delmitter + delmitter);
            return "" + delmitter + value + delmitter;
        }

        return value;
    }

    /**
     * Static, so it applies to every instance; when true, XLSX sheets track all columns from the
     * start and close autosizes columns 0 to highestCol.
     */
    private static boolean autoSizeColumns = true;

    private boolean autoOpen;
    private File tempOutputFile;
    private ExportFormat exportFormat;
    /**
     * Index of the next row to create; the Excel header row takes row 0, so data rows start at 1.
     * For text output it is only counted.
     */
    private int nextRow = 0;
    /**
     * Column position within the current row, reset by createNewRow; appendData uses it to pick
     * the column's HeaderInformation and, for text, to decide whether a separator comes before the
     * value.
     */
    private int nextCol = 0;
    /**
     * Widest column index written so far, used by close as the upper bound for autosizing; -1
     * means no column yet.
     */
    private int highestCol = -1;
    /**
     * Excel row that receives appended cells; it stays null until the first createNewRow, and
     * appendData checks for that.
     */
    private Row currentRow = null;
    /**
     * Set in the finally block of close, so later calls to close, including the ones from aboard,
     * return at once.
     */
    private boolean closed = false;
    private BufferedWriter textWriter;

    private Workbook workbook = null;
    /**
     * Cell styles keyed by Excel format string, filled on demand by getCellStyle.
     */
    private Map<String, CellStyle> cellStyles = new HashMap<>();
    private Sheet sheet;
    private DataFormat dataFormat;

    private List<HeaderInformation> headerInformations = null;

    /**
     * The context values read here must already be set, as StateCreated.start does, because init
     * opens the temp file and writes the headers right away.
     */
    public StateAppendData(ExportContext context) throws ExportException {
        super(context);
        exportFormat = context.getExportFormat();
        tempOutputFile = context.getTempFile();
        autoOpen = context.isAutoOpen();
        headerInformations = context.getHeaderInformations();
        init();
    }

    private void init() throws ExportException {
        switch (exportFormat) {
            case CSV:
                break;
            case TXT:
                break;
            case XLS: {
                // XLS keeps the whole workbook in memory; createInformationProperties first
                // creates the property sets so that getSummaryInformation returns an object the
                // author can be set on.
                workbook = new HSSFWorkbook();
                ((HSSFWorkbook) workbook).createInformationProperties();
                SummaryInformation summaryInfo = ((HSSFWorkbook) workbook).getSummaryInformation();
                summaryInfo.setAuthor("BRAVANIA");
                sheet = workbook.createSheet("Tabelle1");
                dataFormat = workbook.createDataFormat();
                break;
            }
            case XLSX:
                // XLSX uses POI's streaming workbook, which keeps only a window of rows in memory.
                workbook = new SXSSFWorkbook();
                sheet = workbook.createSheet("Tabelle1");
                dataFormat = workbook.createDataFormat();
                // A streaming sheet can only autosize columns whose widths were tracked while the
                // rows were still in memory, so tracking must start before any row is written.
                if (autoSizeColumns) {
                    ((SXSSFSheet) sheet).trackAllColumnsForAutoSizing();
                }
                // Static POI setting that lowers the compression-ratio limit checked when zip
                // entries are read; it holds for the whole JVM, not just this workbook.
                ZipSecureFile.setMinInflateRatio(0.0001);
                break;
            default:
                throw new ExportException("Unbekanntes Ausgabeformat: " + exportFormat);
        }

        try {
            switch (exportFormat) {
                case CSV:
                case TXT:
                    // Text output is encoded as ISO-8859-1, so characters outside that charset
                    // cannot be stored as they are. The header names go on the first line without
                    // a line break, because createNewRow writes the break before each data row.
                    textWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempOutputFile), "ISO8859-1"));
                    for (int i = 0; i < headerInformations.size(); i++) {
                        HeaderInformation columnInformation = headerInformations.get(i);
                        if (i != 0) {
                            textWriter.write(";");
                        }
                        textWriter.write(escapeCSVColumn(columnInformation.getName(), ';', '"'));
                    }
                    // The return skips the Excel header code below; for text output highestCol
                    // stays -1.
                    return;
                case XLS:
                    // XLS only: each header column gets a default style that carries that column's
                    // Excel format.
                    for (int i = 0; i < headerInformations.size(); i++) {
                        HeaderInformation columnInformation = headerInformations.get(i);
                        CellStyle style = workbook.createCellStyle();
                        style.setDataFormat(dataFormat.getFormat(columnInformation.getDefaultDataFormat().getExcelFormat()));
                        sheet.setDefaultColumnStyle(i, style);
                    }
                    break;
                case XLSX:
                    break;
                default:
                    throw new ExportException("Unbekanntes Ausgabeformat: " + exportFormat);
            }
            // Both Excel formats put the header row at row 0. highestCol then spans every header
            // column, so close autosizes them all even when the data rows are shorter.
            Row row = sheet.createRow(nextRow++);
            for (int i = 0; i < headerInformations.size(); i++) {
                HeaderInformation columnInformation = headerInformations.get(i);
                Cell cell = row.createCell(i);
                cell.setCellValue(columnInformation.getName());
            }
            highestCol = headerInformations.size() - 1;
        } catch (IOException e) {
            throw new ExportException("Fehler beim Erstellen der Ausgabedatei: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void startSaveAs(int rows) throws ExportException {
        throw new ExportException("Falscher Zustand. Es sind nur createNewRow, appendData und close erlaubt.");
    }

    @Override
    public void startOpen(int rows) throws ExportException {
        throw new ExportException("Falscher Zustand. Es sind nur createNewRow, appendData und close erlaubt.");
    }

    @Override
    public void startSave(File file, ExportFormat exportFormat, int rows) throws ExportException {
        throw new ExportException("Falscher Zustand. Es sind nur createNewRow, appendData und close erlaubt.");
    }

    @Override
    public void appendHeader(String name, int dataType, String javaFormat, String excelFormat) throws ExportException {
        throw new ExportException("Falscher Zustand. Es sind nur createNewRow, appendData und close erlaubt.");
    }

    @Override
    public void startData() throws ExportException {
        throw new ExportException("Falscher Zustand. Es sind nur createNewRow, appendData und close erlaubt.");
    }

    @Override
    public void createNewRow() throws ExportException {
        // The abort flag is checked before each row, so a cancelled export stops at the next
        // createNewRow or appendData call.
        if (aboardSignal)
            throw new ExportException("Der Vorgang wurde vom Benutzer abgebrochen");
        try {
            switch (exportFormat) {
                case CSV:
                case TXT:
                    // Each text row starts with the line break that ends the header or the
                    // previous row, so the file has no trailing break.
                    textWriter.write("\n");
                    nextCol = 0;
                    nextRow++;
                    break;
                case XLS:
                case XLSX:
                    // Each call opens a new Excel row at nextRow; the previous row is left as it
                    // is, including any columns that were never filled.
                    currentRow = sheet.createRow(nextRow++);
                    nextCol = 0;
                    break;
                default:
                    throw new ExportException("Unbekanntes Ausgabeformat: " + exportFormat);
            }
        } catch (IOException e) {
            throw new ExportException("Fehler beim Schreiben in die Ausgabedatei: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void appendData(String value) throws ExportException {
        // Reads headerInformations directly, so nextCol must be below the header count; unlike the
        // four-argument overload, there is no fallback to HeaderInformation.Default.
        ExportDataFormat exportDataFormat = headerInformations.get(nextCol).getDefaultDataFormat();
        // XLSX passes true, so the column's Excel format is set as a cell style through
        // getCellStyle. XLS passes false and sets no cell style, leaving the column styles from
        // init.
        if (exportFormat == ExportFormat.XLSX) {
            appendData(value, exportDataFormat, true);
        } else {
            appendData(value, exportDataFormat, false);
        }
    }

    @Override
    public void appendData(String value, int dataType, String javaFormat, String excelFormat) throws ExportException {
        boolean isSpecialFormat = false;
        ExportDataFormat exportDataFormat = null;
        // Data type 0: use the column's default format
        if (dataType == 0) {
            // Columns outside the headers get HeaderInformation.Default through
            // getColumnInformation; with isSpecialFormat false, no cell style is set.
            exportDataFormat = getColumnInformation(nextCol).getDefaultDataFormat();
            isSpecialFormat = false;
        } else {
            // Any other data type builds a one-off format from the given Java and Excel formats,
            // and the cell gets a style for that Excel format.
            exportDataFormat = new ExportDataFormat(dataType, javaFormat, excelFormat);
            isSpecialFormat = true;
        }
        appendData(value, exportDataFormat, isSpecialFormat);
    }

    private void appendData(String value, ExportDataFormat exportDataFormat, boolean isSpecialFormat) throws ExportException {
        if (aboardSignal)
            throw new ExportException("Der Vorgang wurde vom Benutzer abgebrochen");
        // Excel cells need a current row; text output has no such check.
        if (((exportFormat == ExportFormat.XLS) || (exportFormat == ExportFormat.XLSX))
                && (currentRow == null)) {
            throw new ExportException("Vor dem ersten Aufruf muss mindestens ein mal createNewRow aufgerufen werden");
        }
        try {
            switch (exportFormat) {
                case CSV:
                case TXT:
                    // Post-increment: the first value of a row (nextCol 0) gets no separator and
                    // later ones are preceded by ';'. Null is written as an empty field.
                    if (nextCol++ != 0) {
                        textWriter.write(";");
                    }
                    textWriter.write(escapeCSVColumn(value == null ? "" : value, ';', '"'));
                    break;
                case XLS:
                case XLSX: {
                    if (highestCol < nextCol) {
                        highestCol = nextCol;
                    }
                    Cell cell = currentRow.createCell(nextCol++);
                    // Non-empty values are converted with getJavaValue and stored as a typed
                    // number, date or string; null and empty values skip conversion and styling
                    // and are set as given.
                    if (value != null && !"".equals(value)) {
                        try {
                            // Each branch casts the converted value. Example: an integer column
                            // whose getJavaValue yields something other than an Integer fails the
                            // cast, and the ClassCastException branch stores the original text
                            // instead.
                            switch (exportDataFormat.getDataType()) {
                                case integer:
                                    cell.setCellValue(((Integer) exportDataFormat.getJavaValue(value)).intValue());
                                    break;
                                case decimal:
                                    cell.setCellValue(((Number) exportDataFormat.getJavaValue(value)).doubleValue());
                                    break;
                                case date:
                                    cell.setCellValue((Date) exportDataFormat.getJavaValue(value));
                                    break;
                                default:
                                    cell.setCellValue(((String) exportDataFormat.getJavaValue(value)));
                                    break;
                            }
                        } catch (ParseException e) {
                            // Parse, number-format and cast failures all store the raw string and
                            // log a warning, so one bad value does not stop the export.
                            logger.warn("Der Wert '" + value + "' konnte nicht in den Java-Datentyp " + exportDataFormat.getDataType() + " konvertiert werden: " + e.getLocalizedMessage());
                            logger.warn("Es wird die Text-Repräsentation verwendet");
                            cell.setCellValue(value);
                        } catch (NumberFormatException e) {
                            logger.warn("Der Wert '" + value + "' konnte nicht in den Java-Datentyp " + exportDataFormat.getDataType() + " konvertiert werden: " + e.getLocalizedMessage());
                            logger.warn("Es wird die Text-Repräsentation verwendet");
                            cell.setCellValue(value);
                        } catch (ClassCastException e) {
                            logger.warn("Der Wert '" + value + "' konnte nicht in den Java-Datentyp " + exportDataFormat.getDataType() + " konvertiert werden: " + e.getLocalizedMessage());
                            logger.warn("Es wird die Text-Repräsentation verwendet");
                            cell.setCellValue(value);
                        }
                        // The style is applied after the value, also when conversion fell back to
                        // text; an empty Excel format means no style is set.
                        if (isSpecialFormat && !"".equals(exportDataFormat.getExcelFormat())) {
                            CellStyle style = getCellStyle(exportDataFormat);
                            cell.setCellStyle(style);
                        }
                        break;
                    }
                    cell.setCellValue(value);
                    break;
                }
                default:
                    throw new ExportException("Unbekanntes Ausgabeformat: " + exportFormat);
            }
        } catch (IOException e) {
            throw new ExportException("Fehler beim Exportieren in die Ausgabedatei: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Returns one shared style per Excel format string, creating and caching it on first use, so
     * cells with the same format reuse one workbook style instead of each adding its own.
     */
    private CellStyle getCellStyle(ExportDataFormat exportDataFormat) {
        CellStyle style = cellStyles.get(exportDataFormat.getExcelFormat());
        if (style == null) {
            style = workbook.createCellStyle();
            style.setDataFormat(dataFormat.getFormat(exportDataFormat.getExcelFormat()));
            cellStyles.put(exportDataFormat.getExcelFormat(), style);
        }
        return style;
    }

    @Override
    public void aboard(String reason) throws ExportException {
        // Setting the flag first makes close skip writing and copying and only close the text
        // writer. Errors from close are ignored, and the explicit shutdown covers the case where
        // close threw before it reached its own shutdown call.
        aboardSignal = true;
        try {
            close();
        } catch (ExportException e) {
        }

        context.shutdown();
    }

    @Override
    void internalAboard() {
        // Same steps as aboard, without a reason.
        aboardSignal = true;
        try {
            close();
        } catch (ExportException e) {
        }

        context.shutdown();
    }

    @Override
    public void close() throws ExportException {
        if (closed) {
            return;
        }

        try {
            // Normal path: finish the temp file first, then copy it to the export file, so the
            // export file is written only after the whole output exists.
            if (aboardSignal == false) {
                try {
                    switch (exportFormat) {
                        case CSV:
                        case TXT:
                            try {
                                textWriter.close();
                            } catch (IOException e) {
                            }
                            break;
                        case XLS:
                        case XLSX:
                            if (autoSizeColumns) {
                                // Autosizing runs over every column up to highestCol, the widest
                                // header or data column seen.
                                for (int i = 0; i <= highestCol; i++) {
                                    sheet.autoSizeColumn(i);
                                }
                            }
                            // The workbook is written to the temp file first; the copy below then
                            // moves the result to the export file.
                            FileOutputStream fileOut = new FileOutputStream(tempOutputFile);
                            workbook.write(fileOut);
                            fileOut.flush();
                            fileOut.close();
                            break;
                    }

                    FileUtils.copy(tempOutputFile, context.getExportFile());
                } catch (IOException e) {
                    throw new ExportException("Fehler beim Verarbeiten der Ausgabedatei: " + e.getLocalizedMessage(), e);
                }

                try {
                    // A failure to open the file does not stop the export: the user is told and
                    // may copy the written file elsewhere; only a failed copy raises an
                    // ExportException.
                    if (autoOpen) {
                        Desktop.getDesktop().open(context.getExportFile());
                    }
                } catch (IOException e) {
                    UIUtils.showMessageDialog(null, "Das automatische Öffnen der Datei schlug fehl: " + e.getLocalizedMessage() + "\n\nNach Bestätigung dieser Meldung erhalten Sie die Gelegenheit die erstellte Datei an einen anderen Ort zu speichern um sie später erneut zu öffnen.", "Öffnen fehlgeschlagen", 1);

                    JFileChooser chooser = new JFileChooser();
                    FileNameExtensionFilter excel07 = new FileNameExtensionFilter("Excel Arbeitsmappe (*.xlsx)", "xlsx");
                    chooser.setFileFilter(excel07);
                    int returnVal = UIUtils.showSaveDialogOnTop(chooser, "Speichern unter...");
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        File selectedFile = chooser.getSelectedFile();
                        try {
                            // .xlsx is appended when missing, whatever format the export used.
                            if (!selectedFile.getAbsolutePath().endsWith(".xlsx")) {
                                selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + ".xlsx");
                            }
                            FileUtils.copy(context.getExportFile(), selectedFile);
                        } catch (IOException e1) {
                            throw new ExportException("Fehler beim kopieren der Datei", e1);
                        }
                    }
                }
            }
        } finally {
            // On abort the writer is still closed so the temp file is released. closed is set here
            // even when close threw, so a close is never attempted twice.
            if (aboardSignal) {
                if (textWriter != null) {
                    try {
                        textWriter.close();
                    } catch (IOException e) {
                    }
                }
            }
            closed = true;
        }

        // Reached only when no exception left the block above.
        context.shutdown();
    }

    /**
     * Bounds-checked lookup: indexes below 0 or past the last header return
     * HeaderInformation.Default instead of throwing.
     */
    private HeaderInformation getColumnInformation(int col) {
        if (col < 0) {
            return HeaderInformation.Default;
        }
        if (col >= headerInformations.size()) {
            return HeaderInformation.Default;
        }
        return headerInformations.get(col);
    }

}
