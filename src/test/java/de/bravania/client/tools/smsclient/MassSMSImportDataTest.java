/*
 * Exercises MassSMSImportData on a temporary semicolon CSV written in ISO-8859-1. reloadData
 * builds the preview, and the number column is guessed from it. The column is then chosen, and
 * reloadDataWithCSVReader filters the rows before placeholder columns are set. The receiver count
 * and the false and empty number counts are checked only after that second pass.
 */
package de.bravania.client.tools.smsclient;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Import of the receivers of a mass SMS as SMSSender does it: preview, number column, filtered data, placeholders. */
public class MassSMSImportDataTest {

	@Test
	public void importsReceiversWithPlaceholderColumns() throws Exception {
		File csv = File.createTempFile("masssms", ".csv");
		Files.write(csv.toPath(), ("Name;Mobil;Termin\n"
				+ "Herr Meier;0171 1234567;12.01.\n"
				+ "Frau Schulz;030 1234567;13.01.\n"     // Festnetz
				+ "Herr Wolf;;14.01.\n"                  // ohne Nummer
				+ "Frau Kunz;+49 160 7654321;15.01.\n").getBytes(StandardCharsets.ISO_8859_1));

		MassSMSImportData data = new MassSMSImportData(csv);
		// With these arguments the header line is not one of the rows, so five lines give four
		// rows of three columns.
		data.reloadData(StandardCharsets.ISO_8859_1, '"', ';', true);
		assertEquals(4, data.getRowCount());
		assertEquals(3, data.getColumnCount());
		// Column 1 is guessed because it holds the numbers; the name and the text columns around
		// it do not.
		assertEquals(1, data.guessMobileNumberColumn());

		data.setReceiverNumberColumnIndex(1);
		data.reloadDataWithCSVReader();
		data.setPlaceholderIndices(new int[] { 0, 2 });

		// Of four rows only two are kept: the landline row counts as a false number, and the row
		// with an empty cell counts as an empty number.
		assertEquals(2, data.size());
		assertEquals(1, data.getFalseNumberCount());
		assertEquals(1, data.getEmptyNumberCount());
		// Kept numbers come back in the international form, 0171 becoming +49 171.
		assertEquals("+49 171 1234567", data.getReceiverNumber(0));
		assertEquals("+49 160 7654321", data.getReceiverNumber(1));
		// Placeholder index 1 is the second entry of the indices array, which is column 2.
		assertEquals("Termin", data.getColumnNameForPlaceholder(1));
		assertEquals("15.01.", data.getColumnDataForPlaceholder(1, 1));
		// Placeholders are column names inside percent signs, filled from the given kept row, here
		// the second.
		assertEquals("Hallo Frau Kunz, Ihr Termin: 15.01.", data.replacePlaceholder("Hallo %Name%, Ihr Termin: %Termin%", 1));
	}

	@Test
	public void headerIsSplitAtAPipeSeparator() throws Exception {
		File csv = File.createTempFile("masssms", ".csv");
		Files.write(csv.toPath(), "Name|Mobil\nHerr Meier|0171 1234567\n".getBytes(StandardCharsets.ISO_8859_1));
		MassSMSImportData data = new MassSMSImportData(csv);
		// The separator given to reloadData also splits the header, so the pipe yields two named
		// columns.
		data.reloadData(StandardCharsets.ISO_8859_1, '"', '|', true);
		assertEquals(2, data.getColumnCount());
		assertEquals("Mobil", data.getColumnName(1));
	}
}
