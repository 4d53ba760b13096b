/*
 * Serves one accepted socket connection as a line protocol in ISO-8859-1. run writes the protocol
 * handler's greeting, passes each received line to processInput, writes every non-null reply as a
 * CRLF-terminated line and finally sends the disconnection reply. The protocol handler must be set
 * through setProtocolHandler before the thread starts, because run calls it without a null check.
 * closeConnection only clears the active flag, while shutdown also closes the socket to break a
 * blocked read. A thread that ends without shutdown removes itself from its engine's pool.
 */
package de.bravania.client.comm.socket;

import de.bravania.client.Client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * SocketCommunicationThread.
 *
 */
public class SocketCommunicationThread extends Thread implements
        ConnectionHandler {

    /* Logger */
    private static Logger logger = Logger
            .getLogger(SocketCommunicationThread.class);

    private Socket clientSocket;
    private ProtocolHandler protocolHandler;
    private SocketControllerEngine socketCommunicationServer;
    /**
     * Guards both the outer and the inner loop; closeConnection and shutdown clear it.
     */
    private boolean active = true;
    private BufferedWriter out = null;
    private BufferedReader in = null;
    /**
     * Set only by shutdown; run uses it to treat the resulting IOException as expected and to skip
     * removing itself from the pool.
     */
    private boolean shutdown = false;
    private Client client;

    /**
     * Standard-Konstruktor
     *
     * @param client
     * @param socketCommunicationServer
     *            Referenz auf Engine, um sich selber aus deren Pool austragen
     *            zu können
     * @param clientSocket
     */
    public SocketCommunicationThread(Client client,
            SocketControllerEngine socketCommunicationServer, Socket clientSocket) {
        super("SocketComm:Client");
        this.client = client;
        this.socketCommunicationServer = socketCommunicationServer;
        this.clientSocket = clientSocket;
    }

    /**
     * Programmiert diesen Thread und seinen Socket zum herunterfahren
     */
    public void shutdown() {
        this.active = false;
        this.shutdown = true;
        try {
            // Closing the socket makes a pending readLine throw IOException, which ends run;
            // errors from close are ignored.
            this.clientSocket.close();
        } catch (IOException e) {
        }
    }

    public void run() {
        try {
            out = new BufferedWriter(new OutputStreamWriter(clientSocket
                    .getOutputStream(), "ISO8859-1"));
            in = new BufferedReader(new InputStreamReader(clientSocket
                    .getInputStream(), "ISO8859-1"));

            // Verbindungsaufnahme starten

            while (active) {

                String input = null;
                String response = null;

                // Aufruf des Protokoll-Handlers, um Verbindung aufzunehmen
                response = protocolHandler.processConnection();
                // A null result means the handler has no greeting, so nothing is written.
                if (response != null) {
                    println(response);
                }

                // Lesen und Verarbeiten von Zeilen
                while (active && (input = in.readLine()) != null) {

                    // Tracing needs both the trace log level and the protocol-trace start
                    // parameter.
                    if (logger.isTraceEnabled() && this.client.getStartParams().isProtoTrace()) {
                        logger.trace("Socket input: " + input);
                    }

                    response = protocolHandler.processInput(input);
                    if (response != null) {
                        println(response);
                    }

                }
                // Reached when the peer ends the stream or active is cleared; the outer loop
                // starts a new greeting only while active is still true.
                response = protocolHandler.processDisconnection();
                if (response != null) {
                    println(response);
                }
            }

        } catch (IOException e) {
            // After shutdown, tries to notify the peer; a write failure on the closed socket is
            // ignored.
            if (this.shutdown && out != null) {
                try {
                    println("SERVERSHUTDOWN IN PROGRESS");
                } catch (IOException e1) {
                }
            } else {
                logger.fatal(e.getMessage(), e);
            }
        } catch (RuntimeException e) {
            // Runtime and protocol errors are logged and end this connection only.
            logger.fatal(e.getMessage(), e);
        } catch (ProtocolException e) {
            logger.fatal(e.getMessage(), e);
        } finally {
            // Each close has its own try, so a failure in one does not skip closing the others.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }

            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }

            }
            if (clientSocket != null) {
                try {
                    clientSocket.close();
                } catch (Exception e) {
                }

            }
        }
        // During shutdown the engine walks its pool itself and joins each thread, so only a
        // connection that ended on its own removes itself.
        if (!this.shutdown) {
            this.socketCommunicationServer.removeThread(this);
        }
        if (logger.isTraceEnabled() && this.client.getStartParams().isProtoTrace()) {
            logger.trace("Socket wird geschlossen");
        }
    }

    public void closeConnection() {
        // Does not close the socket, so a blocked readLine keeps waiting until the next line or
        // end of stream.
        active = false;
    }

    /**
     * @return Liefert das Feld protocolHandler.
     */
    public ProtocolHandler getProtocolHandler() {
        return protocolHandler;
    }

    /**
     * @param protocolHandler
     *            Setzt das Feld protocolHandler.
     */
    public void setProtocolHandler(ProtocolHandler protocolHandler) {
        this.protocolHandler = protocolHandler;
    }

    public String toString() {
        return "SocketCommunicationThread, Socket: " + clientSocket.toString();
    }

    /**
     * Ausgabe der übergebenen Zeile auf den Socket der Verbindung.
     *
     * @param line
     *            Die auszugebende Zeile
     */
    private void println(String line) throws IOException {
        if (logger.isTraceEnabled() && this.client.getStartParams().isProtoTrace()) {
            logger.trace("SocketOutput: " + line);
        }
        // Each reply goes out as one line ending in CRLF and is flushed at once, so the peer sees
        // it without waiting for the buffer to fill.
        out.write(line);
        out.write("\r\n");
        out.flush();
    }

}
