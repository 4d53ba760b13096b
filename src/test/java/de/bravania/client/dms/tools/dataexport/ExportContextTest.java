/*
 * Drives ExportContext in the order a caller must keep: startSave with file, format and column
 * count, then appendHeader per column and startData. Next come createNewRow, followed by one
 * appendData per cell, and finally close. The export helper writes the same two rows as CSV and as
 * XLSX. Two further tests show that aboard, or a call out of order, closes the context without
 * leaving a file, and that later calls then fail with ExportException.
 */
package de.bravania.client.dms.tools.dataexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DATAEXPORT: the states a DMS program drives through createNewSession, startSave, appendHeader, startData, ... */
public class ExportContextTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void export(ExportContext context, File file, ExportFormat format) throws ExportException {
		context.startSave(file, format, 2);
		context.appendHeader("Name", ExportDataFormat.DATATYPE_STRING, null, null);
		// The decimal column gets two format strings. Its data string 12.50 becomes the number
		// 12.5 in XLSX but is written unchanged in CSV.
		context.appendHeader("Betrag", ExportDataFormat.DATATYPE_DECIMAL, "#0.00", "#,##0.00");
		context.startData();
		context.createNewRow();
		context.appendData("Meier; Hans");
		context.appendData("12.50");
		context.createNewRow();
		context.appendData("Schulz");
		// A cell can override its column's header type: here an integer 3 lands in the decimal
		// column and is still stored as a number.
		context.appendData("3", ExportDataFormat.DATATYPE_INTEGER, null, "0");
		context.close();
	}

	@Test
	public void csvRowsAreWrittenWithHeaderAndQuoting() throws Exception {
		File file = tmp.newFile("out.csv");
		export(ExportContext.createNewDataExportContext(), file, ExportFormat.CSV);
		// CSV output separates with semicolons, quotes only the field that contains one, and has
		// no newline after the last row.
		assertEquals("Name;Betrag\n\"Meier; Hans\";12.50\nSchulz;3",
				new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void xlsxCellsGetTheirDataTypes() throws Exception {
		File file = tmp.newFile("out.xlsx");
		export(ExportContext.createNewDataExportContext(), file, ExportFormat.XLSX);
		try (Workbook workbook = WorkbookFactory.create(file)) {
			Row row = workbook.getSheetAt(0).getRow(1);
			assertEquals("Meier; Hans", row.getCell(0).getStringCellValue());
			assertEquals(CellType.NUMERIC, row.getCell(1).getCellTypeEnum());
			assertEquals(12.5, row.getCell(1).getNumericCellValue(), 0.001);
			assertEquals(3, workbook.getSheetAt(0).getRow(2).getCell(1).getNumericCellValue(), 0.001);
		}
	}

	@Test
	public void aboardByTheProgramLeavesNoFileAndClosesTheContext() throws Exception {
		File file = new File(tmp.getRoot(), "never.xls");
		ExportContext context = ExportContext.createNewDataExportContext();
		context.startSave(file, ExportFormat.XLS, -1);
		context.appendHeader("Name", 0, null, null);
		context.startData();
		context.createNewRow();
		// Aborting after a row was started but before any cell is written: the XLS file must never
		// appear, and the context reports itself closed.
		context.aboard("Programm beendet");
		assertFalse(file.exists());
		assertTrue(context.isClosed());
		// Once closed, appendData throws ExportException instead of writing.
		try {
			context.appendData("x");
			fail("closed export accepted data");
		} catch (ExportException expected) {
		}
	}

	@Test
	public void actionInTheWrongStateAboardsTheExport() throws Exception {
		ExportContext context = ExportContext.createNewDataExportContext();
		context.startSave(new File(tmp.getRoot(), "x.csv"), ExportFormat.CSV, 1);
		try {
			// appendData before startData is out of order. Besides throwing, it closes the whole
			// context, so later calls are rejected as in the aboard test.
			context.appendData("too early");
			fail("data accepted before startData");
		} catch (ExportException expected) {
		}
		assertTrue(context.isClosed());
	}
}
