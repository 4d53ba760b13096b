package de.bravania.client.dms.session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Liest einen Ausgabe-Stream eines Prozesses vollständig aus, damit dieser nicht an vollen Pipes blockiert,
 * und sammelt die Zeilen im übergebenen Puffer.
 */
public class StreamGobbler extends Thread {

	private static final Logger logger = Logger.getLogger(StreamGobbler.class);

	private InputStream in;
	private StringBuffer output;

	public StreamGobbler(InputStream in, StringBuffer output) {
		super("StreamGobbler");
		setDaemon(true);
		this.in = in;
		this.output = output;
	}

	@Override
	public void run() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				output.append(line).append(System.lineSeparator());
			}
		} catch (IOException e) {
			logger.debug("Stream geschlossen: " + e.getLocalizedMessage());
		}
	}
}
