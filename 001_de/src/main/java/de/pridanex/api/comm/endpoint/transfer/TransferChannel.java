package de.pridanex.api.comm.endpoint.transfer;

import de.pridanex.api.comm.CommUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Diese Klasse übernimmt die Verwaltung der physischen Verbindung (Socket,TCP)
 * zu den Kommunikationspartnern für einen Transfer (Sender und Empfänger)
 * 
 */
public class TransferChannel {

	private static final Logger logger = Logger.getLogger(TransferChannel.class);

	private static final int DEFAULT_TIMEOUT = 5000; // Timeout für
														// Datenübertragungen

	private static final int MTU = 40 * 1024; // MTU für Transfer

	private static final long CONNECTION_WAIT_TIMEOUT = 30 * 1000; // 30
																	// Sekunden

	/**
	 * Hier werden alle möglichen Zustände aufgelistet in denen der Transfer
	 * sich befinden kann
	 * 
	 */
	public enum State {
		WAIT_FOR_CONNECTION, WAIT_FOR_SENDER, WAIT_FOR_RECEIVER, TRANSFER, TRANSFER_FINISHING,

		STOPPED
	}

	/**
	 * Gibt den aktuellen Zustand des Channels an
	 */
	private State state = null;

	/**
	 * Die Identifikationsnummer des Channels
	 */
	private UUID channelId;

	/**
	 * Verbindung zum Sender
	 */
	private LocalConnection sender;

	/**
	 * Verbindung zum Empfänger
	 */
	private LocalConnection receiver;

	/**
	 * Thread zur Bearbeitung abgesendeter Worker. Bei der Verbindungsaufnahme
	 * wird dieser Thread auch für die Verhandlungen verwendet (Negotiating). In
	 * dieser Phase wird er auch Negotiating-Thread genannt.
	 */
	private WorkingThread workerThread1;

	/**
	 * Thread zur Bearbeitung abgesendeter Worker. Dieser Thread wird erst
	 * benötigt wenn die Transfer-Phase angefangen hat.
	 */
	private WorkingThread workerThread2;

	/**
	 * DataOutputStream zum Sender
	 */
	private DataOutputStream senderOutput;

	/**
	 * DataOutputStream zum Empfänger
	 */
	private DataOutputStream receiverOutput;

	/**
	 * DataInputStream zum Sender
	 */
	private DataInputStream senderInput;

	/**
	 * DataInputStream zum Empfänger
	 */
	private DataInputStream receiverInput;

	/**
	 * Ein ExecutorService zur Bearbeitung von zeitlich begrenzten Aufgaben
	 */
	private ExecutorService timeoutExecutorService;

	/**
	 * Gibt an, ob wir den ExecutorService verwalten oder ob der ExecutorService
	 * von aussen verwaltet wird
	 */
	private boolean ourTimeoutExecutorService = false;

	/**
	 * Liste der Listener, die über Zustandsänderungen informiert werden
	 */
	private List<TransferChannelListener> transferChannelListeners = new CopyOnWriteArrayList<>();

	/**
	 * Proxy, der Pakete vom Sender zum Empfänger weitergibt
	 */
	private SenderToReceiverProxy senderToReceiverProxy;

	/**
	 * Proxy, der Pakete vom Empfänger zum Sender weitergibt
	 */
	private ReceiverToSenderProxy receiverToSenderProxy;

	/**
	 * Gibt an, ob der Channel gerade unterbrochen wird
	 */
	private boolean flag_interrupting = false;

	/**
	 * Timeout Timer für Operationen, z.Bsp. zum Aufbauen von Verbindungen
	 */
	private Timer timer;

	/**
	 * Schliesst den Channel wieder wenn die Verbindung nicht nach einer
	 * bestimmten Zeit hergestellt wurde
	 */
	private TimoutShutdownTask shutdownTask;

	/**
	 * Konstruktor zum Erstellen eines Channels
	 * 
	 * @param channelId
	 *            Identifikationsnummer des Channels
	 * @param timeoutExecutorService
	 *            ExecutorService für Timeouts dessen Verwaltung von aussen
	 *            durchgeführt wird
	 * @param timer
	 *            Timer für Timeout Aufgaben<br>
	 *            Dessen Verwaltung von aussen durchgeführt wird
	 */
	public TransferChannel(UUID channelId, ExecutorService timeoutExecutorService, Timer timer) {
		this.channelId = channelId;
		this.timeoutExecutorService = timeoutExecutorService;
		this.timer = timer;

		// The shutdown task fires 30000 ms after construction unless entering TRANSFER or cleanup
		// cancels it first.
		shutdownTask = new TimoutShutdownTask(this);
		timer.schedule(shutdownTask, CONNECTION_WAIT_TIMEOUT);

		ourTimeoutExecutorService = false;

		// Der Negotiating Thread wird noch nicht gestartet
		workerThread1 = new WorkingThread();
		workerThread1.setName("Negotiating");

		// Der Zustand wird erst gesetzt wenn die Thread-Variablen schon
		// erstellt wurden, da die Zustandsänderung den Thread startet
		setState(State.WAIT_FOR_CONNECTION);
	}

	/**
	 * Konstruktor zum Erstellen eines Channels
	 * 
	 * @param channelId
	 *            Identifikationsnummer des Channels
	 */
	public TransferChannel(UUID channelId) {
		// The timer is a daemon, so it does not keep the JVM alive on its own.
		this(channelId, Executors.newCachedThreadPool(), new Timer("ConnectionTimoutTimer", true));

		// This must follow this(...), because the delegated constructor sets the flag to false.
		// Only with it set does cleanup shut down the executor and timer created here.
		ourTimeoutExecutorService = true;
	}

	/**
	 * Registriere einen neuen TransferChannelListener
	 * 
	 * @param listener
	 */
	public void addTransferChannelListener(TransferChannelListener listener) {
		// Erstmal gucken ob wir den schon kennen ...
		boolean isAlreadyRegistered = false;
		// Compares by identity, so the same listener object is never added twice. The
		// copy-on-write list lets listeners be added or removed while setState is iterating.
		for (TransferChannelListener l : transferChannelListeners) {
			if (l == listener) {
				// Den hatten wir schon, kein Grund noch weiter zu suchen...
				isAlreadyRegistered = true;
				break;
			}
		}

		// Listener noch nicht bekannt, dann hinzufügen
		if (!isAlreadyRegistered)
			transferChannelListeners.add(listener);
	}

	/**
	 * Einen TransferChannelListener entfernen
	 * 
	 * @param listener
	 */
	public void removeTransferChannelListener(TransferChannelListener listener) {
		transferChannelListeners.remove(listener);
	}

	/**
	 * Ändere den Zustand, den Thread und informiere alle Listener über die
	 * Änderung
	 * 
	 * @param state
	 *            Neuer Zustand
	 */
	private void setState(State state) {
		// Alten Zustand merken für die Listener
		State previousState = this.state;

		// Neuen Zustand speichern
		this.state = state;

		// Alle Listener informieren
		for (TransferChannelListener transferChannelListener : transferChannelListeners)
			transferChannelListener.transferChannelStateChanged(this, previousState, state);

		// Zustandsänderungen protokollieren
		logger.trace("Zustandswechsel: " + previousState + " -> " + state + (flag_interrupting ? " [interrupting]" : ""));

		// Handeln wenn nötig
		switch (state) {
		// Listeners have already been notified at this point, on the thread that changed the
		// state. This state is entered only from the constructor, because Thread.start may be
		// called just once per thread.
		case WAIT_FOR_CONNECTION:
			// Den Negotiating-Thread starten, der die Verhandlungen
			// mit den Verbindungen durchführt
			workerThread1.start();
			break;
		// workerThread1 is the thread running the current negotiation task, so it is already
		// started and only gets the proxy queued behind that task. workerThread2 is new and must
		// be started here.
		case TRANSFER:
			// Transfer Phase anfangen:
			shutdownTask.cancel();
			try {
				// Sender>Receiver Thread im Proxy Modus starten
				workerThread1.setName("Proxy Sender>Receiver");
				// The start code 0x80 is written only after both proxies are queued, so the
				// sender's first command is read by a proxy.
				senderToReceiverProxy = new SenderToReceiverProxy(workerThread1, MTU);
				workerThread1.offerNextWork(senderToReceiverProxy);

				// Den Thread für den Empfänger erstellen und starten
				workerThread2 = new WorkingThread();
				workerThread2.setName("Proxy Receiver>Sender");
				receiverToSenderProxy = new ReceiverToSenderProxy(workerThread2);
				workerThread2.offerNextWork(receiverToSenderProxy);
				workerThread2.start();

				// Senden des Start-Transfers Codes fuer Raw mode
				// (0x80)
				senderOutput.writeByte(0x80);
				senderOutput.flush();
			} catch (IOException e) {
				// Interupt senden
				interruptChannel((byte) 0xB0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Liefere die LocalConnection des Senders
	 * 
	 * @return Local Connection des Senders
	 */
	public LocalConnection getSender() {
		return sender;
	}

	/**
	 * Setze den Sender an diesen TransferChannel
	 * 
	 * @param sender
	 * @throws IOException
	 */
	public void setSender(LocalConnection sender) throws IOException {

		// Calls in any other state are ignored: the sender is not replaced and no streams are
		// created.
		if (state != State.WAIT_FOR_CONNECTION && state != State.WAIT_FOR_SENDER)
			return;

		logger.trace("Melde Sender an");
		this.sender = sender;

		// Streams erstellen
		senderInput = new DataInputStream(new BufferedInputStream(sender.getLocalInputStream()));
		senderOutput = new DataOutputStream(new BufferedOutputStream(sender.getLocalOutputStream()));

		// Verhandlungen auf dem Negotiating-Thread durchführen
		workerThread1.offerNextWork(new Runnable() {
			@Override
			public void run() {
				// weiter jetzt muss das Willkommenspaket gesendet werden
				try {
					// This runs on workerThread1, which runs negotiations one after another.
					// Whichever partner finishes first moves the state to WAIT_FOR_RECEIVER, and
					// the second partner moves it to TRANSFER.
					logger.trace("Sende Willkommenspaket an den Sender");
					sendWelcomePacket(senderOutput);

					logger.trace("Sende Optionen an den Sender");
					sendOptionsToRemoteStation(senderOutput, senderInput);

					// Die Verbindung ist aufgebaut und es ist bereit für den
					// nächsten Partner
					if (state == State.WAIT_FOR_CONNECTION)
						setState(State.WAIT_FOR_RECEIVER);
					else
						setState(State.TRANSFER);
				} catch (IOException e) {
					// A local I/O failure interrupts with 0xB0. An error frame from the partner
					// passes on its own code.
					logger.error(e.getLocalizedMessage(), e);
					interruptChannel((byte) 0xB0);
				} catch (RemoteException e) {
					logger.error(e.getLocalizedMessage(), e);
					interruptChannel(e.getErrorCode());
				}
			}
		});
	}

	/**
	 * Liefere die LocalConnection des Empfängers
	 * 
	 * @return Local Connection des Empfängers
	 */
	public LocalConnection getReceiver() {
		return receiver;
	}

	/**
	 * Setze den Empfänger auf diesen Transfer
	 * 
	 * @param receiver
	 * @throws IOException
	 */
	public void setReceiver(LocalConnection receiver) throws IOException {

		// Calls in any other state are ignored: the receiver is not replaced and no streams are
		// created.
		if (state != State.WAIT_FOR_CONNECTION && state != State.WAIT_FOR_RECEIVER)
			return;

		logger.trace("Melde Empfänger an");
		this.receiver = receiver;

		// Streams erstellen
		receiverInput = new DataInputStream(new BufferedInputStream(receiver.getLocalInputStream()));
		receiverOutput = new DataOutputStream(new BufferedOutputStream(receiver.getLocalOutputStream()));

		// Verhandlungen auf dem Negotiating-Thread durchführen
		workerThread1.offerNextWork(new Runnable() {
			@Override
			public void run() {
				// weiter jetzt muss das Willkommenspaket gesendet werden
				try {
					// This runs after any queued sender negotiation, so the state check below sees
					// that negotiation's outcome.
					logger.trace("Sende Willkommenspaket an den Empfänger");
					sendWelcomePacket(receiverOutput);

					logger.trace("Sende Optionen an den Empfänger");
					sendOptionsToRemoteStation(receiverOutput, receiverInput);

					// Die Verbindung ist aufgebaut und es ist bereit für den
					// nächsten Partner
					if (state == State.WAIT_FOR_CONNECTION)
						setState(State.WAIT_FOR_SENDER);
					else
						setState(State.TRANSFER);

				} catch (IOException e) {
					logger.error(e.getLocalizedMessage(), e);
					interruptChannel((byte) 0xB0);
				} catch (RemoteException e) {
					logger.error(e.getLocalizedMessage(), e);
					interruptChannel(e.getErrorCode());
				}
			}
		});
	}

	/**
	 * Low-Level Implementation für das senden von Optionen des Transfer Servers
	 * 
	 * @param dataOutputStream
	 * @param dataInputStream
	 * @throws IOException
	 * @throws RemoteException
	 */
	private void sendOptionsToRemoteStation(DataOutputStream dataOutputStream, DataInputStream dataInputStream) throws IOException, RemoteException {
		// Senden der Konfiguration. Einstellen der MTU = 40 * 1024 Byte

		// Senden der MTU Option
		dataOutputStream.write(new byte[] { 0x10, 0x01 });
		// Senden der Paketgroesse (2 Bytes) und Payload (4 Bytes)
		dataOutputStream.writeShort(4);
		// The option frame is 0x10 0x01, a 2-byte length of 4, then the 4-byte big-endian MTU of
		// 40 * 1024 = 40960. That makes 8 bytes in total.
		dataOutputStream.writeInt(MTU);
		// The reply to the MTU option is read without a time limit. Anything other than 0x10 0x00
		// ends negotiation with an IOException.
		dataOutputStream.flush();

		// Auf Bestaetigung warten
		byte[] answer = readBytes(dataInputStream, 2);

		// Antwort ueberpruefen
		if (answer[0] == 0x10 && answer[1] == 0x00) {
			// Parameter erfolgreich zugewiesen

			// Senden des Ende Pakets. Ende der Verhandlung:
			dataOutputStream.write(new byte[] { 0x10, (byte) 0xFF });
			// The end frame is 0x10 0xFF with length 0, 4 bytes in total. Its acknowledgement must
			// arrive within DEFAULT_TIMEOUT.
			dataOutputStream.writeShort(0);
			dataOutputStream.flush();

			// Warte jetzt auf letztes Bestaetigungspaket
			answer = readBytesWithTimeout(dataInputStream, 2, DEFAULT_TIMEOUT);

			// Überprüfen
			if (answer[0] == 0x10 && answer[1] == 0x00) {
				// Hat alles geklappt es darf weiter gehen.....
				return;
			}

			// Verhandlung hat nicht geklappt
			throw new IOException("Protokollfehler. Der Client hat nicht wie erwartet geantwortet.");

		} else {
			throw new IOException("Protokollfehler. Der Client hat nicht wie erwartet geantwortet.");
		}
	}

	/**
	 * Sendet das Willkommenspaket an den übergebenen Empfänger
	 * 
	 * @param dataOutputStream
	 *            Remote outputStream
	 * @throws IOException
	 */
	private void sendWelcomePacket(DataOutputStream dataOutputStream) throws IOException {
		// This is a fixed 8-byte packet sent to each partner before the options. No reply is read
		// for it.
		dataOutputStream.write(new byte[] { (byte) 0xe3, 0x01, 0x01, 0x0, 0x0, 0x0, 0x0, 0x0 });
		dataOutputStream.flush();
	}

	/**
	 * Methode zum Auslesen von einem Inputstream (übergebe) bis das Paket voll
	 * ist
	 * 
	 * @param len
	 *            Länge des Paketes
	 * @return Das gelesene Daten
	 * @throws IOException
	 * @throws RemoteException
	 */
	private byte[] readBytes(DataInputStream dataInputStream, int len) throws IOException, RemoteException {
		// len must be at least 1, since the first byte is read on its own. A first byte of 0xFF
		// marks an error frame: the next byte is the remote error code, and the rest of the packet
		// is not read.
		byte[] buf = new byte[len];
		buf[0] = dataInputStream.readByte();
		if (buf[0] == (byte) 0xFF)
			throw new RemoteException(dataInputStream.readByte());

		int bytesRead = 0;
		int offset = 1;

		int read = 0;

		// read may return fewer bytes than requested, so this loops until len - 1 bytes follow the
		// first one. For len 10 that is 1 + 9 bytes.
		while (bytesRead < len - 1) {
			read = dataInputStream.read(buf, offset + bytesRead, len - 1 - bytesRead);
			if (read == -1) {
				// Ende des Streams und nicht genug Daten da
				throw new IOException("Protokollfehler. Der Stream endete vorzeitig");
			} else
				bytesRead += read;
		}

		if (bytesRead != len - 1) {
			throw new IOException("Protokollfehler. Es wurden weniger Daten gesendet als erwartet wurden. (empfangen:" + read + ",erwartet:" + len + ")");
		}

		return buf;
	}

	/**
	 * Methode zum Auslesen von einem Inputstream (übergebe) bis das Paket voll
	 * ist, mit Zeitbegrenzung
	 * 
	 * @param len
	 *            Länge des Paketes
	 * @return Das gelesene Daten
	 * @throws IOException
	 * @throws RemoteException
	 */
	private byte[] readBytesWithTimeout(final DataInputStream dataInputStream, final int len, long timeout) throws IOException, RemoteException {
		// The blocking read runs on timeoutExecutorService, so the caller can stop waiting after
		// timeout ms.
		Callable<byte[]> readTask = new Callable<byte[]>() {
			@Override
			public byte[] call() throws Exception {
				return readBytes(dataInputStream, len);
			}
		};
		try {
			Future<byte[]> future = timeoutExecutorService.submit(readTask);
			return future.get(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			throw new IOException(e);
		} catch (ExecutionException e) {
			// IOException and RemoteException are rethrown unchanged, so callers see the same
			// exceptions as from readBytes. Anything else is wrapped in an IOException.
			Throwable ex = e.getCause();
			if (ex instanceof IOException)
				throw (IOException) ex;
			if (ex instanceof RemoteException) {
				throw (RemoteException) ex;
			}
			throw new IOException(ex);
		} catch (TimeoutException e) {
			// Wenn Timeout erreicht Fehlercode 0x10 zurückgeben:
			throw new RemoteException((byte) 0x10);
		}
	}

	/**
	 * Liefere den aktuellen Zustand
	 * 
	 * @return Aktuelle Zustand
	 */
	public State getState() {
		return state;
	}

	/**
	 * Liefere die Id des Channels
	 * 
	 * @return Id
	 */
	public UUID getChannelId() {
		return channelId;
	}

	/**
	 * Synchronized, and flag_interrupting is never reset, so only the first call per channel acts.
	 * Later reasons are dropped, and shutdown becomes a no-op as well.
	 */
	protected synchronized void interruptChannel(final byte reason) {
		if (state == State.STOPPED || flag_interrupting)
			// Weitere Zustandsänderungen wegen Fehlerbehandlungen NICHT erlauben
			return;

		logger.debug("Channel wird unterbrochen. Reason: " + CommUtils.Hexdump(new byte[] { reason }));
		flag_interrupting = true;

		// Alle Threads beenden in Abhängigkeit des aktuellen Zustandes
		switch (state) {
		case WAIT_FOR_CONNECTION:
		case WAIT_FOR_RECEIVER:
		case WAIT_FOR_SENDER:
			// This is queued behind any negotiation still running on workerThread1. The error
			// frame 0xFF plus reason goes only to partners whose streams exist, and write failures
			// are ignored.
			workerThread1.offerNextWork(new Runnable() {

				@Override
				public void run() {
					if (senderOutput != null)
						try {
							senderOutput.write(new byte[] { (byte) 0xFF, reason });
							senderOutput.flush();
						} catch (IOException e1) {
						}

					if (receiverOutput != null)
						try {
							receiverOutput.write(new byte[] { (byte) 0xFF, reason });
							receiverOutput.flush();
						} catch (IOException e1) {
						}
					// Noch benutzte aber nicht mehr gebrauchte Threads
					// und Ressourcen beenden:
					workerThread1.shutdown();
				}
			});
			break;
		case TRANSFER:
		case TRANSFER_FINISHING:
			// This only sets the proxies' flags. Each proxy checks its flag between reads, so
			// stopping can take until the current read ends or times out after DEFAULT_TIMEOUT.
			receiverToSenderProxy.interrupt(reason);
			senderToReceiverProxy.interrupt(reason);
			break;
		default:
			break;
		}
	}

	/**
	 * Stoppe diesen Transfer Channel
	 */
	public void shutdown() {
		if (state == State.STOPPED || flag_interrupting)
			// Weitere Zustandsänderungen wegen Fehlerbehandlungen NICHT erlauben
			return;

		// Unterbrechung durch Code 0xC0
		interruptChannel((byte) 0xC0);
	}

	/**
	 * Behandelt den wirklichen Shutdown des Channels
	 */
	private void cleanup() {
		// Runs once, after both worker threads have finished.
		if (sender != null)
			sender.closeLocalConnection();

		if (receiver != null)
			receiver.closeLocalConnection();

		shutdownTask.cancel();

		// Nur selbst verwaltete Ressourcen beenden
		if (ourTimeoutExecutorService) {
			// Only the executor and timer created by the one-argument constructor are stopped.
			// Ones passed in from outside keep running.
			timeoutExecutorService.shutdown();
			timer.cancel();
		}
	}

	/**
	 * Methode wird von den WorkingThreads nach Beendigung aufgerufen
	 * 
	 * @param thread
	 *            Thread der beendet wurde
	 */
	private synchronized void workerFinished(WorkingThread thread) {
		// Each WorkingThread calls this once as it exits. Before TRANSFER workerThread2 is null,
		// so workerThread1 ending alone leads to cleanup and STOPPED.
		if (workerThread1 == thread)
			workerThread1 = null;
		else
			workerThread2 = null;

		if (workerThread1 == null && workerThread2 == null) {
			// Alle Threads beendet: aufräumen
			cleanup();
			setState(State.STOPPED);
		}
	}

	/**
	 * Wandle vier Bytes in eine Integer Zahl um
	 * 
	 * @param b1
	 * @param b2
	 * @param b3
	 * @param b4
	 * @return Zahl als Integer
	 */
	private int convertBytesToInt(byte b1, byte b2, byte b3, byte b4) {
		// Big-endian. For example 0x00 0x00 0x01 0x2C gives 300. The 0xff masks stop sign
		// extension: unmasked, a byte 0x80 would become -128 and set all the high bits.
		return (b1 & 0xff) << 8 * 3 | (b2 & 0xff) << 8 * 2 | (b3 & 0xff) << 8 * 1 | b4 & 0xff;
	}

	/** Bearbeitet das Weiterleiten von Daten vom Empfänger zum Sender */
	class ReceiverToSenderProxy implements Runnable {
		private byte interruptCode = 0;
		private boolean interrupt = false;
		private WorkingThread myThread;

		public ReceiverToSenderProxy(WorkingThread myThread) {
			this.myThread = myThread;
		}

		private void interrupt(byte interruptCode) {
			this.interruptCode = interruptCode;
			interrupt = true;
		}

		@Override
		public void run() {
			try {
				// Solange im Proxy Modus bleiben bis das
				// Bestätigungspaket 0xF0 0x8F empfangen wurde
				byte[] acknowledge;
				// Each receiver packet is exactly 10 bytes and must start with 0xF0. It is
				// forwarded before the loop condition is checked, so the closing 0xF0 0x8F also
				// reaches the sender.
				do {
					// Wurde der Transfer abgebrochen? Dann Transfer beenden!
					if (interrupt)
						break;

					acknowledge = readBytesWithTimeout(receiverInput, 10, DEFAULT_TIMEOUT);

					if (acknowledge[0] != (byte) 0xF0) {
						logger.error("Der Empfänger hat ein ungültiges Paket gesendet (" + CommUtils.Hexdump(acknowledge) + "). Es werden nur Bestäigungspakete erwartet");
						// Interupt senden
						interruptChannel((byte) 0xB0);

						break;
					}

					// Paket an den Sender weiterleiten
					senderOutput.write(acknowledge);
					senderOutput.flush();

				} while (acknowledge[0] != (byte) 0xF0 || acknowledge[1] != (byte) 0x8F);
			} catch (IOException e) {
				logger.error(e.getLocalizedMessage(), e);
				// Interupt senden
				interruptChannel((byte) 0xB0);
			} catch (RemoteException e) {
				logger.error(e.getLocalizedMessage(), e);
				// Interupt senden
				interruptChannel(e.getErrorCode());
			}
			// The flag is set by interruptChannel, and the sender gets 0xFF plus the code once the
			// loop has exited.
			if (interrupt) {
				try {
					senderOutput.write(new byte[] { (byte) 0xFF, interruptCode });
				} catch (IOException e) {
					// Ignore
				}
			}
			// Noch benutzte aber nicht mehr gebrauchte Threads
			// und Ressourcen beenden:
			myThread.shutdown();

		}
	}

	/**
	 * SenderToReceiverProxy Bearbeitet das Weiterleiten von Daten vom Sender
	 * zum Empfänger
	 */
	class SenderToReceiverProxy implements Runnable {
		private int mtu = 0;
		private byte interruptCode = 0;
		private boolean interrupt = false;
		private WorkingThread myThread;

		public SenderToReceiverProxy(WorkingThread myThread, int mtu) {
			this.myThread = myThread;
			this.mtu = mtu;
		}

		private void interrupt(byte interruptCode) {
			this.interruptCode = interruptCode;
			interrupt = true;
		}

		@Override
		public void run() {
			try {
				// Solange im Proxy Modus bleiben bis der
				// Code 0x8F empfangen wurde (oder ein Interrupt)
				byte[] transfers;
				// Reads one command byte at a time. 0x8F is forwarded and ends the loop, 0x81
				// opens a run of data packets, and anything else interrupts with 0xB0.
				transferLoop: while (!interrupt) {
					transfers = readBytesWithTimeout(senderInput, 1, DEFAULT_TIMEOUT);

					// Wurde der Code 0x8F gesendet?
					if (transfers[0] == (byte) 0x8F) {
						// An den Empfänger weiterleiten und beenden
						receiverOutput.writeByte(0x8F);
						receiverOutput.flush();
						break;
					}

					if (transfers[0] == (byte) 0x81) {
						// Ankündigung eines Transfers erhalten. Weiterleiten
						// und die Datenpakete weitergeben
						receiverOutput.writeByte(0x81);
						receiverOutput.flush();

						boolean dataAvailable = true;

						while (dataAvailable && !interrupt) {
							// Each data packet is read as exactly mtu bytes, 40960 here, and
							// forwarded whole. Byte 0 is 0x90, byte 1 is 0x01, or 0xFF for the
							// last packet, and bytes 2 to 5 hold the payload length.
							byte[] data = readBytesWithTimeout(senderInput, mtu, DEFAULT_TIMEOUT);

							// Ist es ein gültiges Datenpaket? (0xFF = letztes Paket)
							if (data[0] == (byte) 0x90 && (data[1] == 0x01 || data[1] == (byte) 0xFF)) {
								if (data[1] == (byte) 0xFF)
									dataAvailable = false;
							} else {
								// Logs the first 10 bytes, so mtu must be at least 10.
								logger.error("Protokollfehler: Das empfangene Datenpaket ist kein gültiges Datenpaket: " + CommUtils.Hexdump(new byte[] { data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7], data[8], data[9] }));
								// Verbindung unterbrechen:
								interruptChannel((byte) 0xB0);
								break transferLoop;
							}

							// validiere Länge:
							int length = convertBytesToInt(data[2], data[3], data[4], data[5]);
							// The 6 header bytes leave at most mtu - 6 = 40954 payload bytes. A
							// length of 0 is rejected as well.
							if (length < 0x01 || length > mtu - 6) {
								logger.error("Protokollfehler: Die Längenangabe von " + length + " kann nicht mit der eingestellten MTU von " + mtu + " zusammen passen");
								interruptChannel((byte) 0xB0);
								break transferLoop;
							}

							// Paket an den Empfänger weiterleiten
							receiverOutput.write(data);
							receiverOutput.flush();
						}
					} else {
						logger.error("Der Sender hat ein unerwartets Paket gesendet (" + CommUtils.Hexdump(transfers) + "). Es wurde auf den Start weiterer Transfers gewartet");
						// Interupt senden
						interruptChannel((byte) 0xB0);
						break;
					}
				}
			} catch (IOException e) {
				logger.error(e.getLocalizedMessage(), e);
				// Interupt senden
				interruptChannel((byte) 0xB0);
			} catch (RemoteException e) {
				logger.error(e.getLocalizedMessage(), e);
				// Interupt senden
				interruptChannel(e.getErrorCode());
			}

			// The receiver gets 0xFF plus the code only after the loop has exited, whether it
			// ended by reading or by the flag.
			if (interrupt) {
				try {
					receiverOutput.write(new byte[] { (byte) 0xFF, interruptCode });
				} catch (IOException e) {
					// Ignore
				}
			}

			// Noch benutzte aber nicht mehr gebrauchte Threads
			// und Ressourcen beenden:
			myThread.shutdown();
		}
	}

	/**
	 * Dieser Thread erledigt Arbeiten unabhängig von anderen Threads. Er
	 * bekommt Aufgaben über eine Warteschlange und arbeitet sie nacheinander
	 * ab, bis er beendet wird.
	 * 
	 */
	class WorkingThread extends Thread {

		private LinkedBlockingQueue<Runnable> workings;

		private boolean running = true;

		public WorkingThread() {
			workings = new LinkedBlockingQueue<>();
		}

		private void shutdown() {
			running = false;
		}

		private void offerNextWork(Runnable r) {
			workings.offer(r);
		}

		@Override
		public void run() {
			// Warte auf Arbeit
			while (running) {
				try {
					// Tasks run one at a time in queue order. shutdown is only called from inside
					// a task, so the loop ends right after that task returns, and anything still
					// queued is dropped.
					Runnable r = workings.take();
					// Arbeite
					r.run();
				} catch (InterruptedException e) {
					// An interrupt while waiting interrupts the channel with 0xB0 but does not end
					// this loop by itself.
					interruptChannel((byte) 0xB0);
				}
			}
			// Reached only after shutdown. The channel cleans up once both threads have reported
			// here.
			workerFinished(this);
		}
	}
}
