/*
 * Runs DMSTools.csv2SpreadsheedConverter on small ISO-8859-1 semicolon files and reads the output
 * back with POI's WorkbookFactory. The first test converts the same input once for each
 * SpreadsheedFormat value, checking that quoting keeps an inner semicolon in one cell and that the
 * header line becomes row 0. The second expects the parser's ParserException to reach the caller
 * when a quote is never closed.
 */
package de.bravania.client.dms.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.renvofen.csv.driver.parser.ParserException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CSVTOOLS open/saveas: a DMS program's CSV becomes a spreadsheet. */
public class DMSToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void csvWithHeaderBecomesXlsAndXlsx() throws Exception {
		File csv = tmp.newFile("liste.csv");
		// A header and two records, so the last row index must be 2; the quoted first field holds
		// a semicolon that has to stay inside one cell.
		Files.write(csv.toPath(), "Kunde;Ort\n\"Müller; Sohn\";Köln\nSchmidt;Bonn\n".getBytes(StandardCharsets.ISO_8859_1));
		for (DMSTools.SpreadsheedFormat format : DMSTools.SpreadsheedFormat.values()) {
			File out = new File(tmp.getRoot(), "liste." + format.name().toLowerCase());
			// true marks the first line as a header; each format writes its own file, named after
			// the lower-cased enum constant.
			DMSTools.csv2SpreadsheedConverter(csv, "ISO-8859-1", true, out, format, false);
			try (Workbook workbook = WorkbookFactory.create(out)) {
				Sheet sheet = workbook.getSheetAt(0);
				assertEquals("Kunde", sheet.getRow(0).getCell(0).getStringCellValue());
				assertEquals("Müller; Sohn", sheet.getRow(1).getCell(0).getStringCellValue());
				assertEquals("Bonn", sheet.getRow(2).getCell(1).getStringCellValue());
				assertEquals(2, sheet.getLastRowNum());
			}
		}
	}

	@Test
	public void brokenCsvIsRefused() throws Exception {
		File csv = tmp.newFile("kaputt.csv");
		// The second line opens a quote that never closes, so the record cannot end.
		Files.write(csv.toPath(), "Kunde;Ort\n\"offen;Köln\n".getBytes(StandardCharsets.ISO_8859_1));
		try {
			DMSTools.csv2SpreadsheedConverter(csv, "ISO-8859-1", true, new File(tmp.getRoot(), "x.xlsx"), DMSTools.SpreadsheedFormat.XLSX, false);
			fail("unclosed quote accepted");
		} catch (ParserException expected) {
		}
	}
}
