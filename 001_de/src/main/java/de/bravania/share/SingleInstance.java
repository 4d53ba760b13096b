package de.bravania.share;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * Stellt sicher, dass je Basispfad nur ein Client läuft.
 * <p>
 * Die laufende Instanz hält einen ServerSocket auf der Loopback-Adresse ({@link #createLock()}, der Socket des
 * Controllers) und schreibt dessen Port in die Datei <code>controller.port</code> im Basispfad. Eine weitere Instanz
 * findet so den Port und prüft mit einem Verbindungsaufbau, ob dort noch jemand horcht.
 */
public class SingleInstance {

	private static final Logger logger = Logger.getLogger(SingleInstance.class);

	static final String PORT_FILE = "controller.port";

	private static final int CONNECT_TIMEOUT = 2000;

	private final File portFile;

	private ServerSocket serverSocket;

	private int remotePort = -1;

	/**
	 * @param basePath Basispfad des Clients, wird angelegt, falls er fehlt
	 * @throws IOException wenn der Basispfad nicht angelegt werden kann
	 */
	public SingleInstance(File basePath) throws IOException {
		if (!basePath.isDirectory() && !basePath.mkdirs())
			throw new IOException("Der Pfad " + basePath.getAbsolutePath() + " konnte nicht angelegt werden");
		this.portFile = new File(basePath, PORT_FILE);
	}

	/**
	 * @return true, wenn eine andere Instanz ihren Port hinterlegt hat und auf diesem erreichbar ist
	 */
	public boolean isOtherInstanceRunning() {
		remotePort = -1;
		if (!portFile.isFile())
			return false;
		int port;
		try {
			port = Integer.parseInt(new String(Files.readAllBytes(portFile.toPath()), StandardCharsets.ISO_8859_1).trim());
		} catch (IOException | NumberFormatException e) {
			logger.warn("Die Portdatei " + portFile.getAbsolutePath() + " ist nicht lesbar: " + e.getLocalizedMessage());
			return false;
		}
		if (serverSocket != null && serverSocket.getLocalPort() == port)
			return false;
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), CONNECT_TIMEOUT);
			remotePort = port;
			return true;
		} catch (IOException e) {
			logger.debug("Auf Port " + port + " läuft keine Instanz mehr");
			return false;
		}
	}

	/**
	 * @return der Port der laufenden Instanz, nachdem {@link #isOtherInstanceRunning()} true geliefert hat, sonst -1
	 */
	public int getRemotePort() {
		return remotePort;
	}

	/**
	 * Öffnet den ServerSocket dieser Instanz auf einem freien Port der Loopback-Adresse und hinterlegt den Port
	 * @return der ServerSocket für den Controller
	 */
	public synchronized ServerSocket createLock() throws IOException {
		if (serverSocket != null)
			return serverSocket;
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		try {
			Files.write(portFile.toPath(), String.valueOf(ss.getLocalPort()).getBytes(StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			ss.close();
			throw e;
		}
		serverSocket = ss;
		logger.debug("Instanz-Port " + ss.getLocalPort() + " hinterlegt in " + portFile.getAbsolutePath());
		return ss;
	}

	/**
	 * Gibt den Lock frei: schließt den ServerSocket und entfernt die Portdatei
	 */
	public synchronized void shutdown() {
		if (serverSocket == null)
			return;
		try {
			serverSocket.close();
		} catch (IOException e) {
			// bereits geschlossen
		}
		if (!portFile.delete())
			logger.warn("Die Portdatei " + portFile.getAbsolutePath() + " konnte nicht gelöscht werden");
		serverSocket = null;
	}
}
