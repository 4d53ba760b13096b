/*
 * Drains an InputStream line by line into the log on its own thread, named after its channel.
 * Lines from out are logged at info and lines from err at error. Reading stops at end of stream,
 * and an IOException ends it with an error entry.
 */
package de.bravania.starter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/** Thread zum lesen der StdOut/StdErr-Stream
 * 
 * Diese Klasse schreibt den Stream zeilenweise in das Log
 * 
 *
 */
public class StreamReaderThread extends Thread {
	
	public enum Channel {
		out,err;		
	}
	
	private static Logger logger = Logger.getLogger(StreamReaderThread.class);
	
	private BufferedReader in;
	private Channel channel;
	public StreamReaderThread(InputStream in, Channel channel) {
		super("IOReader: " + channel);
		// The reader decodes with the platform's default charset.
		this.in = new BufferedReader(new InputStreamReader(in));
		this.channel = channel;
	}
	@Override
	public void run() {
		logger.trace(channel + ": Lesezyklus des Streams gestartet");
		String line = null;
		try {
			switch (channel) {
			case out:
				while ((line = in.readLine()) != null)
					logger.info(line);
				break;
			case err:
				while ((line = in.readLine()) != null)
					logger.error(line);
				break;
			default:
				while ((line = in.readLine()) != null)
					logger.warn(channel + ": " + line);
				break;
			}			
		} catch (IOException e) {
			logger.error(channel + ": Stream unerwartet beendet: " + e.getLocalizedMessage(), e);
		}
	
		// Logged both after end of stream and after an IOException.
		logger.trace(channel + ": Lesezyklus des Streams beendet");

	}
}
