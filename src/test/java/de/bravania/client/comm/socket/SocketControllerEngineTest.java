/*
 * Talks to a SocketControllerEngine over a loopback socket, line by line in ISO-8859-1. Each test
 * reads the greeting first and checks the reply sequence down to the end of the stream. The third
 * test routes log lines through Utils.configureLogger into a temp file and matches them there.
 */
package de.bravania.client.comm.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.bravania.client.Client;
import de.bravania.share.Utils;
import de.renvofen.commons.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Level;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The local controller socket as the COBOL programs use it (design.md 4.1): greeting, one command, +GOODBYE, close;
 * STARTLOG switches the connection to the log protocol, whose lines reach the client's log.
 */
public class SocketControllerEngineTest {

	private SocketControllerEngine engine;
	private Socket socket;
	private BufferedReader in;
	private Writer out;

	@Before
	public void startEngine() throws Exception {
		// Only getVersion is answered, with a fixed Version that feeds the ping reply; every other
		// Client call returns null.
		Client client = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] { Client.class },
				(proxy, method, args) -> "getVersion".equals(method.getName()) ? new Version(2, 0, 0, null, 17) : null);
		// Port 0 picks a free port, bound to loopback only with a backlog of 50; getLocalPort()
		// tells the test socket where to connect.
		engine = new SocketControllerEngine(client, new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
		engine.startEngine();
		socket = new Socket(InetAddress.getLoopbackAddress(), engine.getLocalPort());
		// A 10 second read timeout turns a missing reply into a failing test instead of a hang.
		socket.setSoTimeout(10000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
	}

	@After
	public void stopEngine() throws Exception {
		// The client socket is closed first, then the engine is shut down, and join() waits until
		// the engine thread has ended before the next test starts.
		socket.close();
		engine.shutdownEngine();
		engine.join();
	}

	private void send(String line) throws Exception {
		// Each command goes out as one CRLF-terminated line and is flushed at once.
		out.write(line + "\r\n");
		out.flush();
	}

	@Test
	public void aCommandIsAnsweredAndTheConnectionClosed() throws Exception {
		assertEquals("+OK", in.readLine());
		send("ping");
		String reply = in.readLine();
		assertTrue(reply, reply.startsWith("+OK DMSClient v"));
		assertEquals("+GOODBYE", in.readLine());
		// A null from readLine means the engine has closed the connection.
		assertNull(in.readLine());
	}

	@Test
	public void anUnknownCommandIsAnErrorAndClosesTheConnection() throws Exception {
		assertEquals("+OK", in.readLine());
		send("FOO bar");
		assertEquals("-ERR Command not unterstood", in.readLine());
		assertEquals("+GOODBYE", in.readLine());
		assertNull(in.readLine());
	}

	@Test
	public void startlogWritesTheLinesToTheClientLogUntilQuit() throws Exception {
		File log = File.createTempFile("client", ".log");
		Utils.configureLogger(log, Level.INFO);
		assertEquals("+OK", in.readLine());
		send("STARTLOG testlog");
		assertEquals("+OK", in.readLine());
		send("WARN Datei KUNDEN gesperrt");
		assertEquals("+OK", in.readLine());
		send("zweite Zeile");
		assertEquals("+OK", in.readLine());
		send("QUIT");
		assertEquals("+OK", in.readLine());
		assertEquals("+GOODBYE", in.readLine());
		assertNull(in.readLine());
		String written = new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1);
		// The leading word WARN becomes the log level, and the logger is named de.bravania.DMSLog
		// plus the name given to STARTLOG; a line without such a word is logged at INFO.
		assertTrue(written, written.matches("(?s).*WARN  de\\.bravania\\.DMSLog\\.testlog .*Datei KUNDEN gesperrt.*"));
		assertTrue(written, written.matches("(?s).*INFO  de\\.bravania\\.DMSLog\\.testlog .*zweite Zeile.*"));
	}
}
