/*
 * Shuts engines down one after another on a single daemon thread. Callers enqueue engines with
 * addEngineShutdown, and run takes them from a blocking queue and calls shutdownEngine(true) on
 * each. A sentinel engine ends the loop. getInstance creates and starts the worker lazily. Once
 * the worker is no longer STARTED, addEngineShutdown shuts the engine down on the caller's thread
 * instead.
 */
package de.bravania.client;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Fährt Engines, die ohne Warten beendet werden sollen, nacheinander in einem Hintergrund-Thread herunter.
 */
public class EngineShutdownWorker extends AbstractEngine implements Runnable {

	private static final Logger logger = Logger.getLogger(EngineShutdownWorker.class);

	/**
	 * Sentinel queued by shutdownEngine; run compares by identity and returns when it reaches it,
	 * after every engine queued earlier.
	 */
	private static final Engine END = new AbstractEngine() {
		@Override
		public void startEngine() {
		}

		@Override
		public void shutdownEngine(boolean wait) {
		}
	};

	private static EngineShutdownWorker instance;

	public static synchronized EngineShutdownWorker getInstance() {
		if (instance == null) {
			instance = new EngineShutdownWorker();
			instance.startEngine();
		}
		return instance;
	}

	private final LinkedBlockingQueue<Engine> queue = new LinkedBlockingQueue<Engine>();
	private Thread thread;

	private EngineShutdownWorker() {
	}

	@Override
	public synchronized void startEngine() {
		if (thread != null)
			return;
		setEngineState(EngineState.STARTING);
		thread = new Thread(this, "EngineShutdownWorker");
		// Daemon, so engines still waiting in the queue do not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		setEngineState(EngineState.STARTED);
	}

	public void addEngineShutdown(Engine engine) {
		// After a stop nothing drains the queue any more, so the engine is shut down synchronously
		// here.
		if (getEngineState() != EngineState.STARTED) {
			try {
				engine.shutdownEngine(true);
			} catch (EngineException e) {
				logger.error("Fehler beim Herunterfahren von " + engine, e);
			}
			return;
		}
		queue.add(engine);
	}

	@Override
	public void run() {
		while (true) {
			Engine engine;
			try {
				engine = queue.take();
			} catch (InterruptedException e) {
				return;
			}
			if (engine == END)
				return;
			try {
				engine.shutdownEngine(true);
			} catch (Exception e) {
				logger.error("Fehler beim Herunterfahren von " + engine, e);
			}
		}
	}

	@Override
	public void shutdownEngine(boolean wait) throws EngineException {
		Thread t;
		synchronized (this) {
			if (getEngineState() != EngineState.STARTED)
				return;
			setEngineState(EngineState.STOPPING);
			t = thread;
		}
		queue.add(END);
		if (wait) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		setEngineState(EngineState.STOPPED);
	}
}
