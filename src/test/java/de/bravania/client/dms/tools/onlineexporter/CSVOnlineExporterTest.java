/*
 * Feeds CSVOnlineExporter semicolon lines one at a time through exportCSVLine and checks the file
 * after close. CSV output repeats each line with a newline, while XLS and XLSX output split lines
 * into string cells on a sheet named Tabelle1. An export without lines still creates an empty
 * file. A line with an unclosed quote makes exportCSVLine throw ExportException, and close then
 * removes the file. The exporter leaves its progress windows open, so they are disposed after each
 * test on the event dispatch thread.
 */
package de.bravania.client.dms.tools.onlineexporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** STARTCSVONLINEEXPORT's exporter: streamed lines end up in the chosen file (progress window stays open, no wait). */
public class CSVOnlineExporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeProgressWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
	}

	@Test
	public void linesAreWrittenAsCsvAndAsExcelCells() throws Exception {
		File csv = new File(tmp.getRoot(), "kunden.csv");
		OnlineExporter exporter = new CSVOnlineExporter(ExportFormat.CSV, csv, 2, false);
		exporter.exportCSVLine("Kdnr;Name");
		exporter.exportCSVLine("4711;Müller");
		exporter.close();
		// Every line, the last one too, ends with a newline, and ISO-8859-1 keeps the umlaut as
		// one byte.
		assertEquals("Kdnr;Name\n4711;Müller\n", new String(Files.readAllBytes(csv.toPath()), StandardCharsets.ISO_8859_1));

		File xlsx = new File(tmp.getRoot(), "kunden.xlsx");
		exporter = new CSVOnlineExporter(ExportFormat.XLSX, xlsx, -1, false);
		exporter.exportCSVLine("Kdnr;Name;Ort");
		// Quoting keeps the inner semicolon in one cell. The empty field after it becomes an empty
		// string cell, and 4711 stays a string rather than a number.
		exporter.exportCSVLine("4711;\"Müller; Sohn\";;");
		exporter.close();
		try (Workbook workbook = WorkbookFactory.create(xlsx)) {
			// Two lines give exactly two physical rows; the header line is not dropped.
			assertEquals(2, workbook.getSheet("Tabelle1").getPhysicalNumberOfRows());
			Row row = workbook.getSheet("Tabelle1").getRow(1);
			assertEquals("4711", row.getCell(0).getStringCellValue());
			assertEquals("Müller; Sohn", row.getCell(1).getStringCellValue());
			assertEquals("", row.getCell(2).getStringCellValue());
		}
	}

	@Test
	public void exportWithoutLinesWritesAnEmptyFile() throws Exception {
		File csv = new File(tmp.getRoot(), "leer.csv");
		new CSVOnlineExporter(ExportFormat.CSV, csv, 0, false).close();
		assertEquals(0, csv.length());
		assertTrue(csv.exists());
	}

	@Test
	public void brokenLineFailsTheExportAndTheFileIsRemoved() throws Exception {
		File xls = tmp.newFile("kunden.xls"); // leer vorhanden: ohne Rückfrage überschrieben
		OnlineExporter exporter = new CSVOnlineExporter(ExportFormat.XLS, xls, 2, false);
		exporter.exportCSVLine("Kdnr;Name");
		try {
			exporter.exportCSVLine("4711;\"Müller");
			fail("offenes Anführungszeichen angenommen");
		} catch (ExportException expected) {
		}
		// close is still called after the failed line, and only then is the XLS file checked to be
		// gone.
		exporter.close();
		assertFalse(xls.exists());
	}
}
