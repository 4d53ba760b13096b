package de.renvofen.commons;

/**
 * Fortschritt einer länger laufenden Operation (z.B. {@link Compressor#compress()})
 */
public interface ProgressListener {

	/**
	 * @param done bisher verarbeitet (z.B. Bytes)
	 * @param total insgesamt zu verarbeiten
	 * @param message was gerade verarbeitet wird
	 */
	void progress(long done, long total, String message);
}
