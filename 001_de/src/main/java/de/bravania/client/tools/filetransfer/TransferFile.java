package de.bravania.client.tools.filetransfer;

import java.io.File;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/**
 * Eine zur Übertragung gewählte Datei oder ein Verzeichnis (mit allem darunter). Liegt sie unter dem Basisverzeichnis,
 * wird sie relativ dazu angezeigt.
 */
public class TransferFile {

	private File file;

	private String displayName;

	private long size;

	/**
	 * @param file Die Datei oder das Verzeichnis
	 * @param basePath Das Basisverzeichnis in Kleinbuchstaben (Windows-Pfade sind nicht case-sensitiv)
	 */
	public TransferFile(File file, String basePath) {
		this.file = file;
		String path = file.getAbsolutePath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (path.toLowerCase().startsWith(prefix)) {
			displayName = path.substring(prefix.length());
		} else {
			displayName = path;
		}
		size = sizeOf(file);
	}

	private static long sizeOf(File file) {
		if (file.isDirectory()) {
			long sum = 0;
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					sum += sizeOf(child);
				}
			}
			return sum;
		}
		return file.length();
	}

	/**
	 * Der absolute Pfad
	 */
	public String getFileName() {
		return file.getAbsolutePath();
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Die Größe in Bytes, bei Verzeichnissen die Summe aller enthaltenen Dateien
	 */
	public long getSize() {
		return size;
	}

	public Icon getIcon() {
		return FileSystemView.getFileSystemView().getSystemIcon(file);
	}
}
