/*
 * Feeds hand-made semicolon-separated contract lines to DepotauswertungExcelExport.exportCSV on a
 * background thread and watches its Swing dialogs by title to see how the export ends. One test
 * checks that a malformed line leaves the error dialog showing, the wait dialog closed and no
 * workbook written. The other opens the written workbook and evaluates its formula cells.
 */
package de.bravania.client.dms.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CONVERT-DEPOTAUSWERTUNG: the sheet's unit columns, and a CSV line the DMS program wrote wrongly ends in the export's error box, not a hang. */
public class DepotauswertungExcelExportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A contract line; baujahr and vertragAnfang are the 3rd and 4th of its 31 columns. */
	private static String line(String baujahr, String anfang) {
		// The fifth column, 20231231, is the contract end that the second test replaces. The
		// twelfth, 15000, is the yearly agreed units, and the last, 25000, is the units driven.
		return "V-1;WF0XXXGCDX1234567;" + baujahr + ";" + anfang
				+ ";20231231;Müller;Focus;Kombi;FS;1200,50;10000;15000;0,08;20220101;20220601;aktiv"
				+ ";0;0;0;0;0;100;200;0;0;0;0;0;300;400;25000";
	}

	/**
	 * Returns the first visible dialog with exactly this title, or null; hidden dialogs and other
	 * window types are ignored.
	 */
	private static Window visible(String title) {
		return Arrays.stream(Window.getWindows())
				.filter(w -> w.isVisible() && w instanceof Dialog && title.equals(((Dialog) w).getTitle())).findFirst()
				.orElse(null);
	}

	@Test(timeout = 20000)
	public void aBadDateOrNumberClosesTheProgressWindowAndShowsTheError() throws Exception {
		// One line has an impossible month and day, the other a non-numeric construction year.
		// Each follows a valid line, so the failure happens partway through the file.
		for (String bad : new String[] { line("2019", "2020-13-45"), line("19x9", "20200101") }) {
			File csv = tmp.newFile();
			// Written in ISO-8859-1, so the umlaut in Müller is a single byte.
			Files.write(csv.toPath(), ("Kopf\n" + line("2019", "20200101") + "\n" + bad + "\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			File xlsx = new File(tmp.getRoot(), "depot.xlsx");
			Thread export = new Thread(() -> DepotauswertungExcelExport.exportCSV(csv, xlsx));
			export.start();
			Window error = null;
			// Polls every 50 ms. If the export thread ends before the error dialog appears, the
			// test fails at once, and a hang is caught by the 20-second timeout.
			while ((error = visible("Fehler Depotauswertung")) == null) {
				assertTrue("Exportfehler ohne Fehlermeldung", export.isAlive());
				Thread.sleep(50);
			}
			assertFalse("Bitte warten… bleibt offen", visible("Bitte warten...") != null);
			Window shown = error;
			// The dialog is disposed on the Swing event thread, then the export thread is joined
			// before checking that no workbook file was left.
			SwingUtilities.invokeAndWait(shown::dispose);
			export.join();
			assertFalse(xlsx.exists());
		}
	}

	/** The agreed units up to today (contract start to TODAY()), not those of the whole contract, give the difference. */
	@Test(timeout = 20000)
	public void unitsDifferenceCountsTheAgreedUnitsUpToToday() throws Exception {
		File csv = tmp.newFile();
		// Moving the contract end to 2040-12-31 keeps the contract running past today, so the two
		// checked columns differ.
		Files.write(csv.toPath(), ("Kopf\n" + line("2019", "20200101").replace("20231231", "20401231") + "\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		File xlsx = new File(tmp.getRoot(), "depot.xlsx");
		Thread export = new Thread(() -> DepotauswertungExcelExport.exportCSV(csv, xlsx));
		export.start();
		Window done;
		while ((done = visible("Datei öffnen?")) == null)
			Thread.sleep(50);
		SwingUtilities.invokeAndWait(done::dispose);
		export.join();
		try (XSSFWorkbook workbook = new XSSFWorkbook(xlsx)) {
			Sheet sheet = workbook.getSheetAt(0);
			FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
			Map<String, Integer> columns = new HashMap<String, Integer>();
			// The header cells in row 0 map column titles to indexes, so the checks do not depend
			// on column order. Row 1 holds the only contract.
			for (Cell head : sheet.getRow(0))
				columns.put(head.getStringCellValue(), head.getColumnIndex());
			Function<String, Double> value = head -> evaluator.evaluate(sheet.getRow(1).getCell(columns.get(head))).getNumberValue();
			// 15000 units a year agreed, 25000 driven, contract from 2020-01-01 to 2040-12-31
			LocalDate start = LocalDate.of(2020, 1, 1);
			long contract = ChronoUnit.DAYS.between(start, LocalDate.of(2040, 12, 31));
			// 2020-01-01 to 2040-12-31 is 7670 days, giving 7670 / 365 * 15000 - 25000, about
			// 290205.48, checked to within 0.01.
			assertEquals(contract / 365.0 * 15000 - 25000, value.apply("Resteinheiten bis Vertragsende"), 0.01);
			// The expected value uses today's date, as the sheet's TODAY() does, so it changes
			// daily but stays comparable within one run.
			long days = ChronoUnit.DAYS.between(start, LocalDate.now());
			assertEquals(days / 365.0 * 15000 - 25000, value.apply("Differenz zu vereinbarten Einheiten"), 0.01);
		}
	}
}
