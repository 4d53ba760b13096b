package de.renvofen.commons;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Datei-Hilfsfunktionen
 */
public class FileUtils {

	/**
	 * Kopiert eine Datei (eine vorhandene Zieldatei wird überschrieben, der Zeitstempel bleibt erhalten)
	 */
	public static void copy(File source, File destination) throws IOException {
		Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.COPY_ATTRIBUTES);
	}

	/**
	 * Verschiebt eine Datei, auch über Laufwerksgrenzen hinweg (eine vorhandene Zieldatei wird überschrieben)
	 */
	public static void move(File source, File destination) throws IOException {
		Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * @return die Endung ohne Punkt (z.B. "pdf"), "" wenn der Name keine hat
	 */
	public static String getFilenameExtension(File file) {
		String name = file.getName();
		int i = name.lastIndexOf('.');
		return i <= 0 ? "" : name.substring(i + 1);
	}

	/**
	 * Komprimiert (GZIP) den Datenstrom in den Ausgabestrom. Die Ströme bleiben offen, der Ausgabestrom ist danach
	 * vollständig geschrieben.
	 */
	public static void compressStream(InputStream in, OutputStream out) throws IOException {
		GZIPOutputStream gz = new GZIPOutputStream(new NonClosingOutputStream(out));
		transfer(in, gz);
		gz.close();
	}

	/**
	 * Entpackt einen mit {@link #compressStream(InputStream, OutputStream)} komprimierten Datenstrom
	 */
	public static void decompressStream(InputStream in, OutputStream out) throws IOException {
		GZIPInputStream gz = new GZIPInputStream(in);
		transfer(gz, out);
		out.flush();
	}

	private static void transfer(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[16384];
		int len;
		while ((len = in.read(buf)) != -1)
			out.write(buf, 0, len);
	}

	private static class NonClosingOutputStream extends java.io.FilterOutputStream {
		NonClosingOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
		}

		@Override
		public void close() throws IOException {
			out.flush();
		}
	}
}
