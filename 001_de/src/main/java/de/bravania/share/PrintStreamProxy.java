package de.bravania.share;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Liest einen Datenstrom (z.B. stdout eines Prozesses) in einem eigenen Thread aus und schreibt ihn in einen anderen,
 * damit der Prozess nicht an einem vollen Puffer hängen bleibt.
 */
public class PrintStreamProxy extends Thread {

	private static final Logger logger = Logger.getLogger(PrintStreamProxy.class);

	private final OutputStream out;

	private InputStream in;

	public PrintStreamProxy(String name, OutputStream out) {
		super(name);
		setDaemon(true);
		this.out = out;
	}

	/**
	 * Setzt den zu lesenden Datenstrom und startet das Umkopieren
	 */
	public void setInputStream(InputStream in) {
		this.in = in;
		start();
	}

	@Override
	public void run() {
		byte[] buf = new byte[4096];
		int len;
		try {
			while ((len = in.read(buf)) != -1) {
				synchronized (out) {
					out.write(buf, 0, len);
					out.flush();
				}
			}
		} catch (IOException e) {
			logger.debug(getName() + " beendet: " + e.getLocalizedMessage());
		}
	}
}
