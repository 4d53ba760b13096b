/*
 * Keeps usage counters in a Properties map. startEngine loads statistic.prop from the client's
 * local base path if the file is present. Each add method increments one named counter in memory,
 * and shutdownEngine writes all counters back. Loading, saving and incrementing all lock on the
 * engine, so increments never interleave with loading or saving.
 */
package de.bravania.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Nutzungsstatistik des Arbeitsplatzes: Anmeldungen, automatische Beenden, Programmstarts und -abstürze je Programm.
 * Die Zähler stehen in statistic.prop im lokalen Basispfad und werden beim Herunterfahren geschrieben.
 */
public class StatisticEngine extends AbstractEngine {

	private static final Logger logger = Logger.getLogger(StatisticEngine.class);

	private final Client client;
	private final Properties counters = new Properties();
	private File file;

	public StatisticEngine(Client client) {
		this.client = client;
	}

	@Override
	public synchronized void startEngine() throws EngineException {
		setEngineState(EngineState.STARTING);
		file = new File(client.getLocalBasePath(), "statistic.prop");
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				counters.load(in);
			} catch (IOException e) {
				logger.error("Die Statistik konnte nicht gelesen werden", e);
			}
		}
		setEngineState(EngineState.STARTED);
	}

	@Override
	public synchronized void shutdownEngine(boolean wait) throws EngineException {
		// Only a started engine writes, so repeated shutdown calls save once.
		if (getEngineState() != EngineState.STARTED)
			return;
		setEngineState(EngineState.STOPPING);
		try (OutputStream out = new FileOutputStream(file)) {
			counters.store(out, "DMSClient Statistik");
		} catch (IOException e) {
			throw new EngineException("Die Statistik konnte nicht gespeichert werden", e);
		} finally {
			// STOPPED is set even when writing fails, so a later shutdown call returns at once and
			// does not retry.
			setEngineState(EngineState.STOPPED);
		}
	}

	private synchronized void increment(String key) {
		long value = 0;
		try {
			// A missing key starts at 0, and an unparsable value is treated as 0 as well, so "x"
			// becomes "1".
			value = Long.parseLong(counters.getProperty(key, "0"));
		} catch (NumberFormatException e) {
			// neu beginnen
		}
		counters.setProperty(key, String.valueOf(value + 1));
	}

	public void addClient_logins_success() {
		increment("client.logins.success");
	}

	public void addClient_logins_error() {
		increment("client.logins.error");
	}

	public void addClient_automatic_shutdowns() {
		increment("client.automatic-shutdowns");
	}

	public void addProgram_starts(int programUid) {
		// Per-program keys, e.g. uid 7 gives "program.7.starts".
		increment("program." + programUid + ".starts");
	}

	public void addProgram_crashes(int programUid) {
		increment("program." + programUid + ".crashes");
	}
}
