package de.bravania.client.comm.socket;

import de.bravania.client.Client;
import de.bravania.client.comm.socket.protocol.DMSProtocolHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Die SocketControllerEngine nimmt eingehende Verbindungen auf und betreibt im
 * Betrieb 1x einen Kommunikationsthread und n x viele
 * Kommunikationsverbindungen.
 */
public class SocketControllerEngine {

    /* Logger */
    private static Logger logger = Logger.getLogger(SocketControllerEngine.class);

    /* Kommunikationsthread */
    private SocketCommunicationEngineThread communicationThread;
    /* Client */
    private Client client;
    /* Einschaltung */
    private boolean running = true;

    /* Pool der Kommunikationsverbindungen */
    private List<SocketCommunicationThread> threadPool;
    /**
     * The socket is passed in already bound; getLocalPort reads its port.
     */
    private ServerSocket ss;

    /**
     * Standard-Konstruktor
     * @param client
     * @param serverSocket
     */
    public SocketControllerEngine(Client client, ServerSocket serverSocket) throws IOException {
        this.client= client;
        this.ss = serverSocket;

        communicationThread = new SocketCommunicationEngineThread();
        // Copy-on-write lets the accept thread add entries and connection threads remove
        // themselves while join and shutdown iterate a snapshot, without concurrent modification
        // errors.
        threadPool = Collections.synchronizedList(new CopyOnWriteArrayList<>());
    }

    public int getLocalPort() {
        return this.ss.getLocalPort();
    }

    /**
     * Stoppt alle SocketControllerEngine Threads (sofort), indem der
     * ServerSocket geschlossen wird.
     */
    public void shutdownEngine() {

        // running is cleared before the socket is closed, so the accept loop sees false once
        // accept fails.
        this.running = false;

        try {
            if (ss != null) {
                this.ss.close();
            }
        } catch (IOException e) {
            logger.error("Fehler beim Schließen des ServerSockets", e);
        }

    }

    /**
     * Blockiert bis sich alle Threads dieses Pools beendet haben
     */
    public void join() {
        // Waits only for threads in the pool at this moment. An interrupt skips to the next
        // thread, and the accept thread is joined last.
        for (SocketCommunicationThread thread : threadPool) {
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }

        try {
            communicationThread.join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Trägt den SocketCommunicationThread aus dem Pool aus
     *
     * @param thread
     *            Der beendete Thread
     */
    void removeThread(SocketCommunicationThread thread) {
        // Called by a connection thread when its connection ended on its own.
        this.threadPool.remove(thread);
    }

    /**
     * Startet die Engine.
     */
    public void startEngine() {
        communicationThread.start();
        logger.trace("SocketControllerEngine gestartet auf Port: " + getLocalPort());
    }

    /**
     * Engine: Horcht auf den ServerSocket und startet für alle eingehenden
     * Verbindungen einen neuen CommunicationThread.
     */
    class SocketCommunicationEngineThread extends Thread {
        /**
         * Standard-Konstruktor
         */
        public SocketCommunicationEngineThread() {
            super("SocketComm:Server");
        }

        public void run() {
            while (running) {
                Socket clientSocket = null;
                try {
                    // Warte auf eine Verbindung
                    clientSocket = ss.accept();
                    if (logger.isTraceEnabled() && client.getStartParams().isProtoTrace()) {
                        logger.trace("Neue Verbindung aufgenommen");
                    }
                    // Übergabe an neuen Thread
                    SocketCommunicationThread thread = new SocketCommunicationThread(client, SocketControllerEngine.this, clientSocket);
                    // setzen des Protokoll-Handlers

                    thread.setProtocolHandler(new DMSProtocolHandler(client, thread));

                    // Added before start, so removeThread can never run ahead of the add.
                    threadPool.add(thread);
                    // starten der Communication Thread für Übergabe der
                    // Verarbeitung
                    thread.start();

                } catch (IOException e) {
                    // Verbindung nicht zulassen, Warten auf neue Verbindungen
                }
            }
            try {

                // First every thread is signalled, then all are joined, so the connections shut
                // down in parallel rather than one after another.
                for (SocketCommunicationThread socketCommunicationThread : threadPool) {
                    logger.trace(
                            "Beende SocketCommunicationThread: " + socketCommunicationThread);
                    socketCommunicationThread.shutdown();
                }

                for (SocketCommunicationThread socketCommunicationThread : threadPool) {
                    try {
                        logger.trace(
                                "Warte auf SocketCommunicationThread: " + socketCommunicationThread);
                        socketCommunicationThread.join();
                    } catch (InterruptedException e) {
                    }
                }
            } catch (RuntimeException e) {
                logger.error("Fehler beim Beenden", e);
            }
            logger.trace("SocketCommunicationEngineThread beendet");
        }
    }
}
