package de.bravania.client.comm.generic.mail;

import java.io.File;

/**
 * Eine Datei, die einer Mail angehängt wird, mit dem Namen, unter dem sie in der Mail erscheint.
 */
public class Attachment {

	private File file;

	private String fileName;

	public Attachment(File file) {
		this(file, file.getName());
	}

	public Attachment(File file, String fileName) {
		this.file = file;
		this.fileName = fileName;
	}

	public File getFile() {
		return file;
	}

	public String getFileName() {
		return fileName;
	}
}
