/*
 * Collects files and directories as pairs of file and root in add, then writes them to one zip
 * archive in that order in compress; close releases the stream. Entry names are paths relative to
 * the root, use slashes, and end with a slash for directories. The root is chosen when add runs,
 * so setBasePath has to be called before the add calls it should affect.
 */
package de.renvofen.commons;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packt Dateien und Verzeichnisse in ein Zip-Archiv. Die Namen im Archiv sind relativ zum Basispfad
 * (ohne Basispfad: nur der Dateiname bzw. Verzeichnisname und darunter).
 */
public class Compressor implements Closeable {

	private final File archive;
	private File basePath;
	private ProgressListener progressListener;
	/**
	 * Each element is {file, root}: the file to write and the directory its entry name is relative
	 * to.
	 */
	private final List<File[]> entries = new ArrayList<File[]>();
	private ZipOutputStream out;

	public Compressor(File archive) {
		this.archive = archive;
	}

	public void setBasePath(File basePath) {
		this.basePath = basePath;
	}

	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	/**
	 * @param file Datei oder Verzeichnis
	 * @param recursive bei Verzeichnissen auch deren Inhalt
	 */
	public void add(File file, boolean recursive) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			// A directory that is empty, cannot be listed or is added non-recursively becomes a
			// single directory entry with no content.
			if (children == null || children.length == 0 || !recursive) {
				entries.add(new File[] {file, root(file)});
				return;
			}
			for (File child : children) {
				if (child.isDirectory())
					addBelow(child, root(file));
				else
					entries.add(new File[] {child, root(file)});
			}
		} else {
			entries.add(new File[] {file, root(file)});
		}
	}

	private void addBelow(File dir, File root) {
		File[] children = dir.listFiles();
		if (children == null || children.length == 0) {
			entries.add(new File[] {dir, root});
			return;
		}
		for (File child : children) {
			if (child.isDirectory())
				addBelow(child, root);
			else
				entries.add(new File[] {child, root});
		}
	}

	private File root(File file) {
		// Without a base path, the root is the parent directory, so adding /data/docs yields
		// entries such as docs/a.txt.
		return basePath != null ? basePath : file.getAbsoluteFile().getParentFile();
	}

	private static String entryName(File file, File root) {
		// A null root only arises when the file has no parent; the entry name is then just the
		// file's name.
		String name = root == null ? file.getName()
				: root.getAbsoluteFile().toPath().relativize(file.getAbsoluteFile().toPath()).toString();
		name = name.replace(File.separatorChar, '/');
		return file.isDirectory() ? name + "/" : name;
	}

	/**
	 * Schreibt das Archiv
	 */
	public void compress() throws IOException {
		long total = 0;
		for (File[] e : entries)
			total += e[0].isFile() ? e[0].length() : 0;
		long done = 0;
		out = new ZipOutputStream(new FileOutputStream(archive));
		byte[] buf = new byte[16384];
		for (File[] e : entries) {
			String name = entryName(e[0], e[1]);
			ZipEntry entry = new ZipEntry(name);
			entry.setTime(e[0].lastModified());
			out.putNextEntry(entry);
			if (e[0].isFile()) {
				try (InputStream in = new FileInputStream(e[0])) {
					int len;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
						done += len;
						if (progressListener != null)
							progressListener.progress(done, total, name);
					}
				}
			}
			out.closeEntry();
		}
		out.finish();
	}

	@Override
	public void close() throws IOException {
		if (out != null) {
			out.close();
			out = null;
		}
	}
}
