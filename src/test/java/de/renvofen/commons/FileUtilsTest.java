/*
 * Compresses a short UTF-8 text with FileUtils.compressStream and checks that decompressStream
 * returns exactly the same bytes.
 */
package de.renvofen.commons;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class FileUtilsTest {

	@Test
	public void compressedStreamDecompressesToTheSameBytes() throws Exception {
		// The umlauts become two-byte UTF-8 sequences, and the comparison is on bytes rather than
		// text, so any change of encoding on the way would make it fail.
		byte[] data = "Datenbank-Datei mit Umlauten äöü, mehrfach mehrfach mehrfach".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		FileUtils.compressStream(new ByteArrayInputStream(data), packed);
		ByteArrayOutputStream unpacked = new ByteArrayOutputStream();
		FileUtils.decompressStream(new ByteArrayInputStream(packed.toByteArray()), unpacked);
		assertArrayEquals(data, unpacked.toByteArray());
	}
}
