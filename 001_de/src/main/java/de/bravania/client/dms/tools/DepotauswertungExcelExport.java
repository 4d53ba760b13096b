/*
 * Converts a CSV file of contract records into a single-sheet .xlsx workbook using Apache POI. The
 * one-argument exportCSV asks the user for a target file and hands it to the two-argument
 * exportCSV. That method turns each CSV record into a FullServiceData object and writes one sheet
 * row per record. Each row mixes plain values with formulas built by createFormular from
 * %COL%/%ROW% placeholders, and a final row totals the expense, revenue and margin columns. Cell
 * styles are cached per number format in a static map that exportCSV replaces for every workbook,
 * so getCellStyle only works during an export.
 */
package de.bravania.client.dms.tools;

import de.renvofen.csv.driver.CSVDriver;
import de.renvofen.csv.driver.CSVReader;
import de.renvofen.csv.driver.ValueFormatException;
import de.renvofen.csv.driver.parser.ParserException;
import de.bravania.client.ClientImpl;
import de.bravania.client.ui.ProgressDialogControl;
import de.bravania.client.ui.UIUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;
import org.apache.poi.POIXMLProperties;
import org.apache.poi.hssf.util.CellReference;
import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DepotauswertungExcelExport {
	private static final Logger logger = Logger.getLogger(DepotauswertungExcelExport.class);
	/**
	 * Maps each format string to its cell style and is shared by all the helpers below. It stays
	 * null until exportCSV(File, File) sets a new map, because POI styles belong to the workbook
	 * that created them and cannot be carried over to the next export.
	 */
	private static Map<String, CellStyle> cellStyles = null;
	
	/**
	 * Replaces %COL...% and %ROW...% placeholders in the pattern. Without suffix the given
	 * row/col is used, (n) is relative, [n] is absolute and {n} takes the n-th value of indexes.
	 */
	private static String createFormular(String pattern, int row, int col, int... indexes) {
		// Works in two passes, columns first and then rows. Each pass rebuilds the string from the
		// text between matches plus the replacement text. Because the two patterns differ, neither
		// pass touches the other's placeholders.
		String result = "";
		// Group 2 is the optional bracketed suffix and group 3 is its signed number. The opening
		// and closing brackets are separate character classes, and only the opening bracket
		// selects the mode.
		Pattern p = Pattern.compile("(%COL([\\{\\(\\[]([-+]?\\d+)[\\}\\)\\]])?%)");
		Matcher m = p.matcher(pattern);
		int lastOffset = 0;
		while (m.find()) {
			result = result + pattern.substring(lastOffset, m.start());
			int colNumber = col;
			if (m.group(2) != null) {
				if (m.group(2).startsWith("[")) {
					colNumber = Integer.parseInt(m.group(3));
				} else if (m.group(2).startsWith("{")) {
					// {n} indexes the varargs, so a pattern that uses {2} needs at least three
					// indexes; with fewer, it throws ArrayIndexOutOfBoundsException.
					colNumber = indexes[Integer.parseInt(m.group(3))];
				} else {
					colNumber = colNumber + Integer.parseInt(m.group(3));
				}
			}
			// Column numbers are zero-based: 0 becomes A, 25 becomes Z and 26 becomes AA. Example:
			// SUM(%COL(-7)%%ROW%:%COL(-1)%%ROW%) with col 24 resolves to columns 17 and 23, which
			// are R and X.
			result = result + CellReference.convertNumToColString(colNumber);
			lastOffset = m.end();			
		}
		
		// Appends the text after the last match; if nothing matched, the pattern passes through
		// unchanged.
		result = result + pattern.substring(lastOffset);
		pattern = result;
		result = "";
		p = Pattern.compile("(%ROW([\\{\\(\\[]([-+]?\\d+)[\\}\\)\\]])?%)");
		m = p.matcher(pattern);
		lastOffset = 0;
		while (m.find()) {
			result = result + pattern.substring(lastOffset, m.start());
			int rowNumber = row;
			if (m.group(2) != null) {
				if (m.group(2).startsWith("[")) {
					rowNumber = Integer.parseInt(m.group(3));
				} else if (m.group(2).startsWith("{")) {
					rowNumber = indexes[Integer.parseInt(m.group(3))];
				} else {
					rowNumber = rowNumber + Integer.parseInt(m.group(3));
				}
			}
			// Rows are inserted as plain numbers with no conversion, so callers must pass the
			// one-based spreadsheet row, not the zero-based POI index. Continuing the example with
			// row 2 gives SUM(R2:X2).
			result = result + rowNumber;
			lastOffset = m.end();			
		}
		result = result + pattern.substring(lastOffset);
		return result;
	}
	
	/**
	 * If the save dialog is not approved, nothing is written and the stored path stays as it was.
	 */
	public static void exportCSV(final File inputFile) {
		JFileChooser chooser = null;
		// The last chosen directory is kept in the local user config so that the chooser reopens
		// there.
		final String lastPath = ClientImpl.getInstance().getLocalUserConfig().getProperty("depotauswertung.saveas.lastpath");
		if (lastPath != null) {			
			chooser = new JFileChooser(new File(lastPath));
		} else {
			chooser = new JFileChooser();
 		}
		
		FileNameExtensionFilter excel07 = new FileNameExtensionFilter("Excel Arbeitsmappe (*.xlsx)", "xlsx");
		chooser.setFileFilter(excel07);
		int returnVal = UIUtils.showSaveDialogOnTop(chooser, "Speichern unter...");
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedFile = chooser.getSelectedFile();
			// The directory is stored before the export runs, so it is kept even if the export
			// fails.
			ClientImpl.getInstance().getLocalUserConfig().setProperty("depotauswertung.saveas.lastpath", selectedFile.getParent());
			// The suffix check is case-sensitive: report becomes report.xlsx, but report.XLSX
			// becomes report.XLSX.xlsx.
			if (!selectedFile.getName().endsWith(".xlsx")) {
				selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + ".xlsx");
			}
			
			exportCSV(inputFile, selectedFile);
		}
	}
	
	/**
	 * Builds the whole workbook in memory and writes it to outputFile. The method is synchronized
	 * on the class because the static style cache is replaced and filled during the run; without
	 * the lock, two parallel exports could hand each other's workbook styles around. Formula, I/O
	 * and CSV parser errors are logged and shown in a message dialog, and the progress dialog is
	 * disposed on each of these paths.
	 */
	@SuppressWarnings("deprecation")
	public static synchronized void exportCSV(final File inputFile, final File outputFile) {
		ProgressDialogControl ctl = null;
		try {

			ctl = UIUtils.createProgressDialog(null, "Bitte warten...", "Der Export wird durchgeführt");
			ctl.setVisible(true);
			
			// The input is always decoded as ISO-8859-1, whatever the platform default is. Each
			// reader.next() below advances to one record.
			InputStreamReader in = new InputStreamReader(new FileInputStream(inputFile), "ISO8859-1");
			CSVDriver csvDriver = new CSVDriver(in, '"', ';', true);
			CSVReader reader = csvDriver.start();
			
			Workbook workbook = new XSSFWorkbook();
			// Creates a fresh cache for this workbook. This must happen before the first
			// getCellStyle call.
			cellStyles = new HashMap<String, CellStyle>();
			CreationHelper createHelper = workbook.getCreationHelper();
			POIXMLProperties xmlProps = ((XSSFWorkbook)workbook).getProperties();
			POIXMLProperties.CoreProperties coreProps = xmlProps.getCoreProperties();
			coreProps.setCreator("BRAVANIA");
			
			Sheet sheet = workbook.createSheet("Deportauswertung");
			
			DataFormatter defaultFormatter = new DataFormatter(true);
			int rowIndex = 0;
			Row row = null;
			Cell cell = null;
			CellStyle cellStyle = null;
			int colIndex = 0;
			// The year comes from the system clock at export time. The per-year header labels are
			// derived from it, so the same CSV exported in another year gets different labels.
			int currentYear = Calendar.getInstance().get(Calendar.YEAR);
						
			// The header row is at index 0. Columns that formulas need later are captured with int
			// x = colIndex++, which stores the current column and then advances. Inserting or
			// removing a header column shifts every later index and must be mirrored in the data
			// loop, whose relative offsets depend on this exact order.
			row = sheet.createRow(rowIndex++);
			row.createCell(colIndex).setCellValue("Vertragsnummer");
			colIndex++;			
			row.createCell(colIndex).setCellValue("Fahrgestellnummer");
			colIndex++;			
			row.createCell(colIndex).setCellValue("Baujahr");
			colIndex++;			
			row.createCell(colIndex).setCellValue("Anfang Vertrag");
			colIndex++;			
			row.createCell(colIndex).setCellValue("Ende Vertrag");
			colIndex++;			
			row.createCell(colIndex).setCellValue("Länge des Vertrags in Jahren");
			// Column 5 (F), used by the remaining-units formula.
			int colLaengeDesVertrags = colIndex++;			
			row.createCell(colIndex).setCellValue("Kunde");
			colIndex++;			
			row.createCell(colIndex).setCellValue("Fahrzeugtyp");
			colIndex++;			
			row.createCell(colIndex).setCellValue("Fahrzeugtyp");
			colIndex++;							
			row.createCell(colIndex).setCellValue("Vertragsart");
			colIndex++;			
			row.createCell(colIndex).setCellValue("Vereinbarter Umsatz jährlich");
			colIndex++;			
			row.createCell(colIndex).setCellValue("Betriebsstunden Vertragsbeginn");
			colIndex++;			
			row.createCell(colIndex).setCellValue("Einheiten pro Jahr");
			// Column 12 (M), used by both unit formulas.
			int colEinheitenProJahr = colIndex++;			
			row.createCell(colIndex).setCellValue("Umsatz pro Einheit");
			colIndex++;			
			row.createCell(colIndex).setCellValue("Letzte Aufnahme Einheit");
			colIndex++;			
			row.createCell(colIndex).setCellValue("Letzte Werkstattrechnung");
			colIndex++;			
			row.createCell(colIndex).setCellValue("Vertragsstatus");
			colIndex++;			
			row.createCell(colIndex).setCellValue("Aufwand vor " + (currentYear - 5));
			// The expense block occupies columns 17 to 23 (R to X) with its total at 24 (Y).
			// Revenue follows at 25 to 31 with its total at 32 (AG). Margin sits at 33 to 39 with
			// its total at 40 (AO).
			int colAufwandVorUber5Jahren = colIndex++;						
			row.createCell(colIndex).setCellValue("Aufwand " + (currentYear - 5));
			int colAufwandVor5Jahren = colIndex++;						
			row.createCell(colIndex).setCellValue("Aufwand " + (currentYear - 4));
			int colAufwandVor4Jahren = colIndex++;						
			row.createCell(colIndex).setCellValue("Aufwand " + (currentYear - 3));
			int colAufwandVor3Jahren = colIndex++;						
			row.createCell(colIndex).setCellValue("Aufwand " + (currentYear - 2));
			int colAufwandVor2Jahren = colIndex++;						
			row.createCell(colIndex).setCellValue("Aufwand " + (currentYear - 1));
			int colAufwandVor1Jahren = colIndex++;						
			row.createCell(colIndex).setCellValue("Aufwand " + currentYear);
			int colAufwandDiesesJahr = colIndex++;						
			row.createCell(colIndex).setCellValue("Aufwand gesamte Laufzeit");
			int colAufwandGesamteLaufzeit = colIndex++;						
			row.createCell(colIndex).setCellValue("Umsatz vor " + (currentYear - 5));
			int colUmsatzVorUber5Jahren = colIndex++;						
			row.createCell(colIndex).setCellValue("Umsatz " + (currentYear - 5));
			int colUmsatzVor5Jahren = colIndex++;						
			row.createCell(colIndex).setCellValue("Umsatz " + (currentYear - 4));
			int colUmsatzVor4Jahren = colIndex++;						
			row.createCell(colIndex).setCellValue("Umsatz " + (currentYear - 3));
			int colUmsatzVor3Jahren = colIndex++;						
			row.createCell(colIndex).setCellValue("Umsatz " + (currentYear - 2));
			int colUmsatzVor2Jahren = colIndex++;						
			row.createCell(colIndex).setCellValue("Umsatz " + (currentYear - 1));
			int colUmsatzVor1Jahren = colIndex++;						
			row.createCell(colIndex).setCellValue("Umsatz " + currentYear);
			int colUmsatzDiesesJahr = colIndex++;						
			row.createCell(colIndex).setCellValue("Umsatz gesamte Laufzeit");
			int colUmsatzGesamteLaufzeit = colIndex++;						
			row.createCell(colIndex).setCellValue("Marge vor " + (currentYear - 5));
			int colMargeVorUber5Jahren = colIndex++;						
			row.createCell(colIndex).setCellValue("Marge " + (currentYear - 5));
			int colMargeVor5Jahren = colIndex++;						
			row.createCell(colIndex).setCellValue("Marge " + (currentYear - 4));
			int colMargeVor4Jahren = colIndex++;						
			row.createCell(colIndex).setCellValue("Marge " + (currentYear - 3));
			int colMargeVor3Jahren = colIndex++;						
			row.createCell(colIndex).setCellValue("Marge " + (currentYear - 2));
			int colMargeVor2Jahren = colIndex++;						
			row.createCell(colIndex).setCellValue("Marge " + (currentYear - 1));
			int colMargeVor1Jahren = colIndex++;						
			row.createCell(colIndex).setCellValue("Marge " + currentYear);
			int colMargeDiesesJahr = colIndex++;						
			row.createCell(colIndex).setCellValue("Marge gesamte Laufzeit");
			int colMargeGesamteLaufzeit = colIndex++;						
			row.createCell(colIndex).setCellValue("Marge in %");
			colIndex++;						
			row.createCell(colIndex).setCellValue("aktuell gefahrene Einheiten");
			// Column 42 (AQ). After the last header cell, colIndex is 47, so the sheet has columns
			// 0 to 46.
			int colAktuellGefahreneEinheiten = colIndex++;						
			row.createCell(colIndex).setCellValue("Differenz zu vereinbarten Einheiten");
			colIndex++;						
			row.createCell(colIndex).setCellValue("Resteinheiten bis Vertragsende");
			colIndex++;						
			row.createCell(colIndex).setCellValue("Kosten pro Einheit");
			colIndex++;						
			row.createCell(colIndex).setCellValue("Marge pro Einheit");
			colIndex++;						
			
			// Each loop iteration handles one CSV record. After createRow(rowIndex++), rowIndex
			// equals the one-based Excel row just created, which is why it is passed as the row to
			// every formula. For the first data row the POI index is 1, rowIndex is 2, and the
			// formulas refer to row 2.
			while (reader.next()) {
				colIndex = 0;
				row = sheet.createRow(rowIndex++);
				
				FullServiceData data = FullServiceData.FromCSVReader(reader);
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getVertragsnummer());
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getFahrgestellnummer());
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getBaujahr());
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getVertragAnfang());
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getVertragEnde());
				cell = row.createCell(colIndex++);
				cell.setCellType(CellType.FORMULA);
				// Contract length in years: column E minus column D, divided by 365, e.g.
				// (E2-D2)/365. Unlike the placeholder formulas, these letters are fixed, so the
				// start and end cells must stay in columns 3 and 4.
				cell.setCellFormula("(E" + rowIndex + "-D" + rowIndex + ")/365");
				cellStyle = getCellStyle(workbook, createHelper, "0.0");
				cell.setCellStyle(cellStyle);
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getKunde());
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getFahrzeugtyp1());
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getFahrzeugtyp2());
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getVertragsart());
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getVereinbarterUmsatzJaehrlich());
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getTachostandVertragsbeginn());
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getEinheitenProJahr());
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getUmsatzProEinheit());
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getLetzteAufnahmeEinheit());
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getLetzteWerkstattrechnung());
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getVertragsstatus());
				// Seven expense values fill columns 17 to 23, shown with two decimals and grouping
				// separators.
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getAufwandKummuliertVorUber6Jahren(), "#,#0.00");
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getAufwandVor5Jahren(), "#,#0.00");
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getAufwandVor4Jahren(), "#,#0.00");
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getAufwandVor3Jahren(), "#,#0.00");
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getAufwandVor2Jahren(), "#,#0.00");
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getAufwandVor1Jahr(), "#,#0.00");
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getAufwandAktuellesJahr(), "#,#0.00");
				// Sums the seven cells to the left of column 24; for row 2 this gives SUM(R2:X2).
				cell = createFormularCell(workbook, createHelper, row, colIndex, defaultFormatter, createFormular("SUM(%COL(-7)%%ROW%:%COL(-1)%%ROW%)",  rowIndex, colIndex), "#,#0.00");
				colIndex++;
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getUmsatzKummuliertVorUber6Jahren(), "#,#0.00");
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getUmsatzVor5Jahren(), "#,#0.00");
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getUmsatzVor4Jahren(), "#,#0.00");
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getUmsatzVor3Jahren(), "#,#0.00");
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getUmsatzVor2Jahren(), "#,#0.00");
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getUmsatzVor1Jahr(), "#,#0.00");
				cell = createCell(workbook, createHelper, row, colIndex++, defaultFormatter, data.getUmsatzAktuellesJahr(), "#,#0.00");
				// The same relative sum for revenue covers columns 25 to 31, e.g. SUM(Z2:AF2).
				cell = createFormularCell(workbook, createHelper, row, colIndex, defaultFormatter, createFormular("SUM(%COL(-7)%%ROW%:%COL(-1)%%ROW%)",  rowIndex, colIndex), "#,#0.00");				
				colIndex++;
				// Eight margin cells, each computed as revenue minus expense for the same period.
				// Eight columns to the left is the matching revenue cell and sixteen to the left
				// is the matching expense cell. At column 33 this gives Z2-R2; at column 40 it
				// gives AG2-Y2, total revenue minus total expense.
				cell = createFormularCell(workbook, createHelper, row, colIndex, defaultFormatter, createFormular("%COL(-8)%%ROW%-%COL(-16)%%ROW%", rowIndex, colIndex), "#,#0.00");
				colIndex++;
				cell = createFormularCell(workbook, createHelper, row, colIndex, defaultFormatter, createFormular("%COL(-8)%%ROW%-%COL(-16)%%ROW%", rowIndex, colIndex), "#,#0.00");
				colIndex++;
				cell = createFormularCell(workbook, createHelper, row, colIndex, defaultFormatter, createFormular("%COL(-8)%%ROW%-%COL(-16)%%ROW%", rowIndex, colIndex), "#,#0.00");
				colIndex++;
				cell = createFormularCell(workbook, createHelper, row, colIndex, defaultFormatter, createFormular("%COL(-8)%%ROW%-%COL(-16)%%ROW%", rowIndex, colIndex), "#,#0.00");
				colIndex++;
				cell = createFormularCell(workbook, createHelper, row, colIndex, defaultFormatter, createFormular("%COL(-8)%%ROW%-%COL(-16)%%ROW%", rowIndex, colIndex), "#,#0.00");
				colIndex++;
				cell = createFormularCell(workbook, createHelper, row, colIndex, defaultFormatter, createFormular("%COL(-8)%%ROW%-%COL(-16)%%ROW%", rowIndex, colIndex), "#,#0.00");
				colIndex++;
				cell = createFormularCell(workbook, createHelper, row, colIndex, defaultFormatter, createFormular("%COL(-8)%%ROW%-%COL(-16)%%ROW%", rowIndex, colIndex), "#,#0.00");
				colIndex++;
				cell = createFormularCell(workbook, createHelper, row, colIndex, defaultFormatter, createFormular("%COL(-8)%%ROW%-%COL(-16)%%ROW%", rowIndex, colIndex), "#,#0.00");
				colIndex++;
				// Margin percentage from absolute indexes: total margin (AO) divided by total
				// revenue (AG) times 100. When revenue is 0, the cell shows the text - instead of
				// a division error, e.g. IF(AG2=0,"-",AO2/AG2*100).
				cell = createFormularCell(workbook, createHelper, row, colIndex, defaultFormatter, createFormular("IF(%COL{1}%%ROW%=0,\"-\",%COL{0}%%ROW%/%COL{1}%%ROW%*100)", rowIndex, colIndex, colMargeGesamteLaufzeit, colUmsatzGesamteLaufzeit), "#,#0.00");
				colIndex++;
				// Current units use the format #,#0, with no decimals.
				cell = createCell(workbook, createHelper, row, colIndex, defaultFormatter, data.getAktuellGefahreneEinheiten(), "#,#0");
				colIndex++;
				// Expected units so far minus recorded units. Elapsed time is capped at today by
				// MIN(TODAY(),E), converted to years, and multiplied by units per year (M);
				// current units (AQ) are then subtracted. Example: 2 years elapsed at 1000 per
				// year with 1800 recorded gives 200.
				cell = createFormularCell(workbook, createHelper, row, colIndex, defaultFormatter, createFormular("(MIN(TODAY(),E%ROW%)-D%ROW%)/365*%COL{0}%%ROW%-%COL{1}%%ROW%", rowIndex, colIndex, colEinheitenProJahr, colAktuellGefahreneEinheiten), "#,#0");			
				colIndex++;
				// Remaining units: contract length (F) times units per year (M) minus current
				// units (AQ), e.g. 3.0 * 1000 - 1800 = 1200.
				cell = createFormularCell(workbook, createHelper, row, colIndex, defaultFormatter, createFormular("%COL{0}%%ROW%*%COL{1}%%ROW%-%COL{2}%%ROW%", rowIndex, colIndex, colLaengeDesVertrags, colEinheitenProJahr, colAktuellGefahreneEinheiten), "#,#0");			
				colIndex++;
				// Expense per unit: total expense (Y) divided by current units (AQ), or - when no
				// units are recorded.
				cell = createFormularCell(workbook, createHelper, row, colIndex, defaultFormatter, createFormular("IF(%COL{1}%%ROW%=0,\"-\",%COL{0}%%ROW%/%COL{1}%%ROW%)", rowIndex, colIndex, colAufwandGesamteLaufzeit, colAktuellGefahreneEinheiten), "#,#0.00");
				colIndex++;
				// Margin per unit: total margin (AO) divided by current units (AQ), with the same
				// zero guard.
				cell = createFormularCell(workbook, createHelper, row, colIndex, defaultFormatter, createFormular("IF(%COL{1}%%ROW%=0,\"-\",%COL{0}%%ROW%/%COL{1}%%ROW%)", rowIndex, colIndex, colMargeGesamteLaufzeit, colAktuellGefahreneEinheiten), "#,#0.00");
				colIndex++;				
			}
			
			// The totals row sits directly below the last data row. After createRow(rowIndex++),
			// rowIndex is the totals row's one-based number, so rowIndex - 1 is the last data row.
			// Every placeholder here uses {n}, so the row and col arguments of 0 are never read.
			// With three data rows (Excel rows 2 to 4), the totals land in row 5 and the first
			// formula is SUM(R2:R4). Only expense, revenue and margin columns are totalled, with
			// three decimals.
			row = sheet.createRow(rowIndex++);
			cell = createFormularCell(workbook, createHelper, row, colAufwandVorUber5Jahren, defaultFormatter,  createFormular("SUM(%COL{0}%%ROW{1}%:%COL{0}%%ROW{2}%)", 0, 0, colAufwandVorUber5Jahren, 2, rowIndex - 1), "#,#0.000");
			cell = createFormularCell(workbook, createHelper, row, colAufwandVor5Jahren, defaultFormatter,  createFormular("SUM(%COL{0}%%ROW{1}%:%COL{0}%%ROW{2}%)", 0, 0, colAufwandVor5Jahren, 2, rowIndex - 1), "#,#0.000");
			cell = createFormularCell(workbook, createHelper, row, colAufwandVor4Jahren, defaultFormatter,  createFormular("SUM(%COL{0}%%ROW{1}%:%COL{0}%%ROW{2}%)", 0, 0, colAufwandVor4Jahren, 2, rowIndex - 1), "#,#0.000");
			cell = createFormularCell(workbook, createHelper, row, colAufwandVor3Jahren, defaultFormatter,  createFormular("SUM(%COL{0}%%ROW{1}%:%COL{0}%%ROW{2}%)", 0, 0, colAufwandVor3Jahren, 2, rowIndex - 1), "#,#0.000");
			cell = createFormularCell(workbook, createHelper, row, colAufwandVor2Jahren, defaultFormatter,  createFormular("SUM(%COL{0}%%ROW{1}%:%COL{0}%%ROW{2}%)", 0, 0, colAufwandVor2Jahren, 2, rowIndex - 1), "#,#0.000");
			cell = createFormularCell(workbook, createHelper, row, colAufwandVor1Jahren, defaultFormatter,  createFormular("SUM(%COL{0}%%ROW{1}%:%COL{0}%%ROW{2}%)", 0, 0, colAufwandVor1Jahren, 2, rowIndex - 1), "#,#0.000");
			cell = createFormularCell(workbook, createHelper, row, colAufwandDiesesJahr, defaultFormatter,  createFormular("SUM(%COL{0}%%ROW{1}%:%COL{0}%%ROW{2}%)", 0, 0, colAufwandDiesesJahr, 2, rowIndex - 1), "#,#0.000");
			cell = createFormularCell(workbook, createHelper, row, colAufwandGesamteLaufzeit, defaultFormatter,  createFormular("SUM(%COL{0}%%ROW{1}%:%COL{0}%%ROW{2}%)", 0, 0, colAufwandGesamteLaufzeit, 2, rowIndex - 1), "#,#0.000");
			cell = createFormularCell(workbook, createHelper, row, colUmsatzVorUber5Jahren, defaultFormatter,  createFormular("SUM(%COL{0}%%ROW{1}%:%COL{0}%%ROW{2}%)", 0, 0, colUmsatzVorUber5Jahren, 2, rowIndex - 1), "#,#0.000");
			cell = createFormularCell(workbook, createHelper, row, colUmsatzVor5Jahren, defaultFormatter,  createFormular("SUM(%COL{0}%%ROW{1}%:%COL{0}%%ROW{2}%)", 0, 0, colUmsatzVor5Jahren, 2, rowIndex - 1), "#,#0.000");
			cell = createFormularCell(workbook, createHelper, row, colUmsatzVor4Jahren, defaultFormatter,  createFormular("SUM(%COL{0}%%ROW{1}%:%COL{0}%%ROW{2}%)", 0, 0, colUmsatzVor4Jahren, 2, rowIndex - 1), "#,#0.000");
			cell = createFormularCell(workbook, createHelper, row, colUmsatzVor3Jahren, defaultFormatter,  createFormular("SUM(%COL{0}%%ROW{1}%:%COL{0}%%ROW{2}%)", 0, 0, colUmsatzVor3Jahren, 2, rowIndex - 1), "#,#0.000");
			cell = createFormularCell(workbook, createHelper, row, colUmsatzVor2Jahren, defaultFormatter,  createFormular("SUM(%COL{0}%%ROW{1}%:%COL{0}%%ROW{2}%)", 0, 0, colUmsatzVor2Jahren, 2, rowIndex - 1), "#,#0.000");
			cell = createFormularCell(workbook, createHelper, row, colUmsatzVor1Jahren, defaultFormatter,  createFormular("SUM(%COL{0}%%ROW{1}%:%COL{0}%%ROW{2}%)", 0, 0, colUmsatzVor1Jahren, 2, rowIndex - 1), "#,#0.000");
			cell = createFormularCell(workbook, createHelper, row, colUmsatzDiesesJahr, defaultFormatter,  createFormular("SUM(%COL{0}%%ROW{1}%:%COL{0}%%ROW{2}%)", 0, 0, colUmsatzDiesesJahr, 2, rowIndex - 1), "#,#0.000");
			cell = createFormularCell(workbook, createHelper, row, colUmsatzGesamteLaufzeit, defaultFormatter,  createFormular("SUM(%COL{0}%%ROW{1}%:%COL{0}%%ROW{2}%)", 0, 0, colUmsatzGesamteLaufzeit, 2, rowIndex - 1), "#,#0.000");
			cell = createFormularCell(workbook, createHelper, row, colMargeVorUber5Jahren, defaultFormatter,  createFormular("SUM(%COL{0}%%ROW{1}%:%COL{0}%%ROW{2}%)", 0, 0, colMargeVorUber5Jahren, 2, rowIndex - 1), "#,#0.000");
			cell = createFormularCell(workbook, createHelper, row, colMargeVor5Jahren, defaultFormatter,  createFormular("SUM(%COL{0}%%ROW{1}%:%COL{0}%%ROW{2}%)", 0, 0, colMargeVor5Jahren, 2, rowIndex - 1), "#,#0.000");
			cell = createFormularCell(workbook, createHelper, row, colMargeVor4Jahren, defaultFormatter,  createFormular("SUM(%COL{0}%%ROW{1}%:%COL{0}%%ROW{2}%)", 0, 0, colMargeVor4Jahren, 2, rowIndex - 1), "#,#0.000");
			cell = createFormularCell(workbook, createHelper, row, colMargeVor3Jahren, defaultFormatter,  createFormular("SUM(%COL{0}%%ROW{1}%:%COL{0}%%ROW{2}%)", 0, 0, colMargeVor3Jahren, 2, rowIndex - 1), "#,#0.000");
			cell = createFormularCell(workbook, createHelper, row, colMargeVor2Jahren, defaultFormatter,  createFormular("SUM(%COL{0}%%ROW{1}%:%COL{0}%%ROW{2}%)", 0, 0, colMargeVor2Jahren, 2, rowIndex - 1), "#,#0.000");
			cell = createFormularCell(workbook, createHelper, row, colMargeVor1Jahren, defaultFormatter,  createFormular("SUM(%COL{0}%%ROW{1}%:%COL{0}%%ROW{2}%)", 0, 0, colMargeVor1Jahren, 2, rowIndex - 1), "#,#0.000");
			cell = createFormularCell(workbook, createHelper, row, colMargeDiesesJahr, defaultFormatter,  createFormular("SUM(%COL{0}%%ROW{1}%:%COL{0}%%ROW{2}%)", 0, 0, colMargeDiesesJahr, 2, rowIndex - 1), "#,#0.000");
			cell = createFormularCell(workbook, createHelper, row, colMargeGesamteLaufzeit, defaultFormatter,  createFormular("SUM(%COL{0}%%ROW{1}%:%COL{0}%%ROW{2}%)", 0, 0, colMargeGesamteLaufzeit, 2, rowIndex - 1), "#,#0.000");
			
			// colIndex still holds 47, so all 47 columns are resized. autoSizeColumn measures
			// existing content, so it has to run after every row is written.
			for (int i = 0; i < colIndex; i++) {
				sheet.autoSizeColumn(i);
			}
			
			// Keeps columns A to E and the header row visible while scrolling.
			sheet.createFreezePane(5, 1);
			
			reader.close();
			
			// The workbook is serialized only here; until this point nothing has been written to
			// outputFile.
			FileOutputStream fileOut = new FileOutputStream(outputFile);
			workbook.write(fileOut);
			workbook.close();
			fileOut.flush();
			fileOut.close();
			ctl.dispose();
						
			int answer = UIUtils.showConfirmDialog(null, "Der Export wurde erfolgreich abgeschlossen.\nMöchten Sie die Datei jetzt öffnen?", "Datei öffnen?",  "Excel-Datei öffnen?", 3, 4);
			if (answer == 1) {
				try {
					// Opens the file with the desktop's associated application. A failure here is
					// only logged and reported, because the file has already been written.
					Desktop.getDesktop().open(outputFile);
				} catch (IOException e) {
					logger.warn("Das erstellte Dokument konnte nicht geöffnet werden: " +  e.getLocalizedMessage());
					UIUtils.showMessageDialog(null, "Das erstellte Dokument konnte nicht geöffnet werden.\nBitte stellen Sie sicher, dass ein Tabellenkalkulationsprogramm bei Ihnen installiert ist.", "Fehler beim öffnen des Dokuments", 1);
				}
			}
			
		} catch (FormulaParseException e) {
			// setCellFormula throws FormulaParseException when a generated formula is not valid
			// spreadsheet syntax.
			ctl.dispose();
			
			final String err = "Fehler während des Exports der Depotauswertung in das Excel-Format: " + e.getLocalizedMessage();
			logger.error(err, e);
			UIUtils.showMessageDialog(null, err, "Fehler Depotauswertung", 1);
		} catch (IOException e) {
			ctl.dispose();
			
			final String err = "Fehler während des Exports der Depotauswertung in das Excel-Format. Eingabe-/Ausgabefehler: " + e.getLocalizedMessage();
			logger.error(err, e);
			UIUtils.showMessageDialog(null, err, "Fehler Depotauswertung", 1);
		} catch (ParserException e) {
			// Both CSV parser errors and value format errors are reported to the user as a faulty
			// source file.
			ctl.dispose();
			
			final String err = "Fehler während des Exports der Depotauswertung in das Excel-Format. Die CSV-Ursprungsdatei ist fehlerhaft: " + e.getLocalizedMessage();
			logger.error(err, e);
			UIUtils.showMessageDialog(null, err, "Fehler Depotauswertung", 1);
		} catch (ValueFormatException e) {
			ctl.dispose();
			
			final String err = "Fehler während des Exports der Depotauswertung in das Excel-Format. Die CSV-Ursprungsdatei ist fehlerhaft: " + e.getLocalizedMessage();
			logger.error(err, e);
			UIUtils.showMessageDialog(null, err, "Fehler Depotauswertung", 1);
		}
	}
	
	/**
	 * Creates a formula cell at index and applies the cached style for format. The formula text is
	 * given without a leading = sign, as the patterns above produce it.
	 */
	private static Cell createFormularCell(Workbook wb, CreationHelper createHelper, Row row, int index, DataFormatter formatter, String formular, String format) {		
		Cell cell = null;
		cell = row.createCell(index);
		cell.setCellType(CellType.FORMULA);
		cell.setCellFormula(formular);
		CellStyle cellStyle = getCellStyle(wb, createHelper, format);
		cell.setCellStyle(cellStyle);
		return cell;
	}
	
	/**
	 * Stores the text as a string cell with the default style, so a numeric-looking string stays
	 * text in the sheet.
	 */
	private static Cell createCell(Workbook wb, CreationHelper createHelper, Row row, int index, DataFormatter formatter, String value) {		
		Cell cell = null;
		cell = row.createCell(index);
		formatter.formatCellValue(cell);
		cell.setCellValue(value);
		return cell;
	}
	
	/**
	 * A double without a format is delegated with format null, which keeps the default style.
	 */
	private static Cell createCell(Workbook wb, CreationHelper createHelper, Row row, int index, DataFormatter formatter, double value) {
		return createCell(wb, createHelper, row, index, formatter, value, null);
	}
	
	/**
	 * A cached style is applied only when format is non-null, so all cells with the same format
	 * share one CellStyle object.
	 */
	private static Cell createCell(Workbook wb, CreationHelper createHelper, Row row, int index, DataFormatter formatter, double value, String format) {		
		Cell cell = null;
		cell = row.createCell(index);
		formatter.formatCellValue(cell);
		cell.setCellValue(value);
		if (format != null) {
			CellStyle cellStyle = getCellStyle(wb, createHelper, format);
			cell.setCellStyle(cellStyle);
		}
		return cell;
	}
	
	/**
	 * Int values become numeric cells with the default style.
	 */
	private static Cell createCell(Workbook wb, CreationHelper createHelper, Row row, int index, DataFormatter formatter, int value) {		
		Cell cell = null;
		cell = row.createCell(index);
		formatter.formatCellValue(cell);
		cell.setCellValue(value);
		return cell;
	}
	
	/**
	 * The m/d/yy style is set even when value is null, leaving a blank but date-formatted cell;
	 * the null check avoids passing null to setCellValue.
	 */
	private static Cell createCell(Workbook wb, CreationHelper createHelper, Row row, int index, DataFormatter formatter, Date value) {		
		Cell cell = null;
		cell = row.createCell(index);
		CellStyle cellStyle = getCellStyle(wb, createHelper, "m/d/yy");
		cell.setCellStyle(cellStyle);
		if (value != null) {
			cell.setCellValue(value);
		}
		return cell;
	}
	
	/** Returns a cached cell style for the given data format, creating it on first use. */
	private static CellStyle getCellStyle(Workbook workbook, CreationHelper createHelper, String format) {
		// Requires cellStyles to have been set by exportCSV for the current workbook; while the
		// map is still null, this throws NullPointerException.
		CellStyle style = cellStyles.get(format);
		if (style == null) {
			style = workbook.createCellStyle();
			// getFormat returns the index of a built-in format such as m/d/yy, or registers a
			// custom one such as #,#0.00 in this workbook.
			style.setDataFormat(createHelper.createDataFormat().getFormat(format));
			// Caching creates one style per format, so even thousands of rows use at most five
			// styles here: 0.0, m/d/yy, #,#0.00, #,#0 and #,#0.000.
			cellStyles.put(format, style);
		}
		return style;
	}
	
}
