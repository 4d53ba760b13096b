/*
 * Configure with addFile, setBasePath and the flags, then call startTransfer. startTransfer
 * validates the files, expands directories recursively into an ordered map from server path to
 * local file, checks the connection, and runs transfer on the caller's thread or on a daemon
 * thread. transfer reports step 1, uploads each file in order while tracking cumulative bytes,
 * deletes the files if asked, and ends every listener with either null or a ProgressFault. Every
 * instance takes its own channel id from a static counter and uses it for all listener calls and
 * for the thread name.
 */
package de.bravania.client.server.datatransfer;

import de.pridanex.api.comm.endpoint.ConnectionState;
import de.pridanex.api.comm.endpoint.RemoteException;
import de.pridanex.api.comm.endpoint.RequestRejectedException;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.api.comm.endpoint.client.ClientCommEngine;
import de.pridanex.api.comm.endpoint.transfer.remotestation.InputDataSenderStream;
import de.bravania.client.Client;
import de.bravania.client.server.ChannelProgressListener;
import de.bravania.client.server.DefaultNotificationListener;
import de.bravania.client.server.ProgressFault;
import de.bravania.client.server.service.ClientService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Überträgt Dateien und Verzeichnisse zum Server: jede Datei über einen eigenen Transferkanal zum TransferEndpoint
 * {@link #TRANSFER_ENDPOINT_ID}, mit ihrem Pfad relativ zum Basisverzeichnis (Standard: das DMS-Verzeichnis; UTF-8,
 * '/' getrennt) als Anfragedaten. Schritt 1 bereitet vor, Schritt 2 überträgt (Fortschritt in Bytes über alle Dateien).
 */
public class DataTransferer {

	private static final Logger logger = Logger.getLogger(DataTransferer.class);

	/** Der TransferEndpoint des Servers, der übertragene Dateien annimmt; Anfragedaten: der relative Pfad */
	public static final int TRANSFER_ENDPOINT_ID = 1;

	/**
	 * 24 hours in milliseconds: 24*60*60*1000 = 86,400,000; the long literal keeps the product in
	 * long arithmetic.
	 */
	private static final long TRANSFER_TIMEOUT = 24L * 60 * 60 * 1000;

	/**
	 * Shared by all instances, so channel ids are unique per JVM and start at 1.
	 */
	private static final AtomicInteger channelCounter = new AtomicInteger();

	private Client client;

	private ClientCommEngine commEngine;

	private ClientService clientService;

	/**
	 * Not checked until startTransfer; two names that map to the same server path collapse into
	 * one entry.
	 */
	private List<String> files = new ArrayList<String>();

	private String basePath;

	private boolean deleteOnFinish = false;

	private boolean displayDefaultProgressNotification = false;

	private boolean asynchronousTransfer = false;

	/**
	 * Copy-on-write lets the transfer thread iterate while another thread adds a listener.
	 */
	private List<ChannelProgressListener> progressListeners = new CopyOnWriteArrayList<ChannelProgressListener>();

	private int channelId = channelCounter.incrementAndGet();

	/** Der Abbruch-Code des Transferkanals für die Fehlermeldung, -1 bei anderen Fehlern */
	private int faultCode = -1;

	public DataTransferer(Client client, ClientCommEngine commEngine, ClientService clientService) {
		this.client = client;
		this.commEngine = commEngine;
		this.clientService = clientService;
	}

	/**
	 * Fügt eine Datei oder ein Verzeichnis hinzu; relative Pfade gelten zum Basisverzeichnis.
	 */
	public void addFile(String fileName) {
		files.add(fileName);
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	/**
	 * Löscht die übertragenen Dateien nach erfolgreichem Transfer.
	 */
	public void setDeleteOnFinish(boolean deleteOnFinish) {
		this.deleteOnFinish = deleteOnFinish;
	}

	/**
	 * Zeigt den Fortschritt als Benachrichtigung an.
	 */
	public void setDisplayDefaultProgressNotification(boolean displayDefaultProgressNotification) {
		this.displayDefaultProgressNotification = displayDefaultProgressNotification;
	}

	/**
	 * Überträgt im Hintergrund: {@link #startTransfer()} kehrt nach den Prüfungen sofort zurück.
	 */
	public void setAsynchronousTransfer(boolean asynchronousTransfer) {
		this.asynchronousTransfer = asynchronousTransfer;
	}

	/**
	 * Prüft die Dateien und die Verbindung und startet den Transfer.
	 *
	 * @throws TransferException Keine oder fehlende Dateien, keine Verbindung, oder (synchron) ein Fehler beim Transfer
	 */
	public void startTransfer() throws TransferException {
		if (files.isEmpty()) {
			throw new TransferException("Es wurden keine Dateien angegeben");
		}
		File base = getBaseDirectory();
		// Insertion order fixes the upload and progress order; a later file with the same server
		// path replaces the earlier one.
		final Map<String, File> entries = new LinkedHashMap<String, File>();
		for (String fileName : files) {
			File file = new File(fileName);
			// Without a base, a relative name resolves against the process working directory.
			if (!file.isAbsolute() && base != null) {
				file = new File(base, fileName);
			}
			if (!file.exists()) {
				throw new TransferException("Die Datei '" + file.getAbsolutePath() + "' existiert nicht");
			}
			collect(file, entryName(file, base), entries);
		}
		// Checked after the files, so a missing file is reported even when offline.
		if (commEngine.getConnectionState() != ConnectionState.ESTABLISHED) {
			throw new TransferException("Es besteht keine Verbindung zum Server");
		}

		// Each startTransfer call with this flag set adds another notification listener to the
		// list.
		if (displayDefaultProgressNotification) {
			progressListeners.add(new DefaultNotificationListener(client));
		}

		// In asynchronous mode, transfer errors reach only the log and the progress listeners,
		// never the caller.
		if (asynchronousTransfer) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						transfer(entries);
					} catch (TransferException e) {
						logger.error("Der Datentransfer ist fehlgeschlagen: " + e.getLocalizedMessage(), e);
					}
				}
			}, "DataTransferer-" + channelId);
			// A daemon thread, so a running transfer does not keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
		} else {
			transfer(entries);
		}
	}

	/**
	 * An explicit basePath wins over the DMS environment's base path; null means there is no base.
	 */
	private File getBaseDirectory() {
		if (basePath != null) {
			return new File(basePath);
		}
		if (client.getDMSEnvironment() != null) {
			return client.getDMSEnvironment().getBasePath();
		}
		return null;
	}

	/**
	 * Der Pfad auf dem Server: relativ zum Basisverzeichnis, sonst der Name der Datei bzw. des Verzeichnisses
	 */
	static String entryName(File file, File base) {
		// Example: base C:\dms and file C:\dms\docs\a.pdf give "docs/a.pdf"; a file outside the
		// base gives just "a.pdf". The prefix match ignores case, and the appended separator keeps
		// C:\dmsx from matching C:\dms. The base directory itself gets its own name.
		String path = file.getAbsoluteFile().toPath().normalize().toString();
		if (base != null) {
			String basePrefix = base.getAbsoluteFile().toPath().normalize().toString();
			if (!basePrefix.endsWith(File.separator)) {
				basePrefix += File.separator;
			}
			if (path.toLowerCase().startsWith(basePrefix.toLowerCase())) {
				return path.substring(basePrefix.length()).replace(File.separatorChar, '/');
			}
		}
		return file.getName();
	}

	/**
	 * Only regular files end up in the map, so an empty directory sends nothing; a directory whose
	 * listing returns null is skipped without error.
	 */
	private static void collect(File file, String name, Map<String, File> entries) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					collect(child, name + "/" + child.getName(), entries);
				}
			}
		} else {
			entries.put(name, file);
		}
	}

	private void transfer(Map<String, File> entries) throws TransferException {
		for (ChannelProgressListener listener : progressListeners) {
			listener.startProgress(channelId, 2);
		}
		long total = 0;
		// The total size is summed before any upload so every progress event uses the same
		// maximum.
		for (File file : entries.values()) {
			total += file.length();
		}
		// Step 1 is reported as already complete (1 of 1), with a count text such as "3 Dateien".
		fireProgress(1, "Vorbereiten", false, 0, 1, 1, entries.size() == 1 ? "1 Datei" : entries.size() + " Dateien");
		try {
			long sent = 0;
			for (Map.Entry<String, File> entry : entries.entrySet()) {
				// Each upload returns the file length, which becomes the offset for the next file.
				// Files of 100 and 50 bytes report 0..100 and then 100..150 out of 150.
				sent += upload(entry.getKey(), entry.getValue(), sent, total);
			}
			// Runs only after every upload has succeeded; a file that cannot be deleted is only
			// logged.
			if (deleteOnFinish) {
				for (File file : entries.values()) {
					if (!file.delete()) {
						logger.warn("Die übertragene Datei '" + file + "' konnte nicht gelöscht werden");
					}
				}
			}
			fireEnd(null);
		} catch (IOException e) {
			// Each checked failure goes through fail, so listeners get the end event before the
			// TransferException is thrown.
			throw fail("Die Datei konnte nicht gelesen werden: " + e.getLocalizedMessage(), e);
		} catch (RequestRejectedException e) {
			throw fail("Der Server hat den Transfer abgelehnt: " + e.getLocalizedMessage(), e);
		} catch (ServiceException e) {
			throw fail("Der Transfer konnte nicht angefordert werden: " + e.getLocalizedMessage(), e);
		} catch (RemoteException e) {
			throw fail("Der Transfer konnte nicht angefordert werden: " + e.getLocalizedMessage(), e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
			throw fail("Der Transfer wurde unterbrochen", e);
		} catch (TransferException e) {
			// An upload failure arrives already worded, with faultCode set, so it is only reported
			// and rethrown.
			fireEnd(e.getLocalizedMessage());
			throw e;
		}
	}

	/**
	 * Lädt eine Datei hoch und wartet auf das Ende.
	 *
	 * @return die Anzahl übertragener Bytes
	 */
	private long upload(final String name, File file, final long sentBefore, final long total)
			throws IOException, RequestRejectedException, ServiceException, RemoteException, InterruptedException, TransferException {
		final String description = "Übertragung: " + name;
		fireProgress(2, description, false, 0, total, sentBefore, null);
		// Counts bytes in the array read and fires progress for each chunk, starting from
		// sentBefore so the value is cumulative across files.
		InputStream in = new FilterInputStream(new BufferedInputStream(new FileInputStream(file))) {
			private long sent = sentBefore;

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int read = super.read(b, off, len);
				if (read > 0) {
					sent += read;
					fireProgress(2, description, false, 0, total, sent, null);
				}
				return read;
			}
		};
		InputDataSenderStream stream = new InputDataSenderStream(in);
		try {
			// The request data is the server path encoded as UTF-8.
			commEngine.requestUpload(stream, TRANSFER_ENDPOINT_ID, name.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			// Closes the file before rethrowing, so a rejected or failed request does not leave it
			// open.
			in.close();
			throw e;
		}
		// A false result covers both an ended-but-aborted stream and one still running after the
		// timeout. & 0xFF keeps the low byte, so a code of -1 prints as "FF".
		if (!stream.awaitEnd(TRANSFER_TIMEOUT)) {
			faultCode = stream.getErrorCode() & 0xFF;
			throw new TransferException(stream.isEnded()
					? String.format("Der Transfer von '%s' wurde abgebrochen (Code %02X)", name, stream.getErrorCode() & 0xFF)
					: "Der Transfer von '" + name + "' wurde nicht beendet");
		}
		// Returns the file's length, not a count of the bytes actually read.
		return file.length();
	}

	/**
	 * Reports the end to listeners and returns the exception, so each call site can notify and
	 * throw in one statement.
	 */
	private TransferException fail(String message, Exception cause) {
		fireEnd(message);
		return new TransferException(message, cause);
	}

	private void fireProgress(int step, String description, boolean indeterminate, long min, long max, long value, String valueText) {
		for (ChannelProgressListener listener : progressListeners) {
			listener.setProgress(channelId, step, description, indeterminate, min, max, value, valueText);
		}
	}

	private void fireEnd(String faultMessage) {
		// faultCode stays -1 unless an upload ended unsuccessfully, so other failures are reported
		// with -1.
		ProgressFault fault = faultMessage != null ? new ProgressFault(faultCode, faultMessage) : null;
		for (ChannelProgressListener listener : progressListeners) {
			listener.endProgress(channelId, fault);
		}
	}
}
