/*
 * Runs ServerconnectionImpl against a one-connection loopback server thread that writes CRLF-ended
 * lines in ISO-8859-1. The constructor connects and reads the greeting, and a -ERR greeting ends
 * in an IOException carrying the server's text. After that, readMessage maps each line by its
 * prefix (+PROCESSING, +OK, +RESPONSE, -ERR) to a Message subclass whose getMessage is the text
 * after the prefix. A line without such a prefix and the end of the stream both raise IOException.
 */
package de.bravania.client.tools.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.bravania.client.tools.updater.messages.ERRMessage;
import de.bravania.client.tools.updater.messages.Message;
import de.bravania.client.tools.updater.messages.OKMessage;
import de.bravania.client.tools.updater.messages.ProcessingMessage;
import de.bravania.client.tools.updater.messages.ResponseMessage;
import de.bravania.client.tools.updater.ui.UIUpdater;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ServerconnectionImplTest {

	private static UIUpdater noUI() {
		// UIUpdater proxy whose methods do nothing and return null, so the connection can report
		// to it without a real UI.
		return (UIUpdater) Proxy.newProxyInstance(UIUpdater.class.getClassLoader(), new Class<?>[] { UIUpdater.class }, (p, m, a) -> null);
	}

	/** Serves one connection: greets, checks the line the client sends, then sends the given lines and closes */
	private static Thread serve(ServerSocket ss, String greeting, String expected, String... lines) {
		Thread t = new Thread(() -> {
			try (Socket s = ss.accept()) {
				OutputStream out = s.getOutputStream();
				out.write((greeting + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				if (expected != null) {
					// Only one line is read; if it differs from the expected command, the thread
					// sends nothing more and closes, and the client then sees the end of the
					// stream.
					String got = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
					if (!expected.equals(got)) return;
				}
				for (String l : lines) out.write((l + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			} catch (IOException e) {
			}
		});
		t.start();
		return t;
	}

	@Test
	public void readsTheUpdateProtocolLinesAsTheirMessageTypes() throws Exception {
		// Port 0 picks a free port, read back with getLocalPort, and the loopback address keeps
		// the connection on this machine.
		try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// The protocol lines are sent only after the client's println matches the expected
			// text exactly.
			serve(ss, "+OK ready", "check all updates", "+PROCESSING checking updates",
					"+OK available updates: core[0,0]", "+RESPONSE 4.2", "-ERR dms lock failed: user logged in", "+OK", "hello");
			ServerconnectionImpl con = new ServerconnectionImpl("127.0.0.1", ss.getLocalPort(), noUI());
			con.println("check all updates");

			Message m = con.readMessage();
			assertTrue(m instanceof ProcessingMessage);
			assertEquals("checking updates", m.getMessage());
			m = con.readMessage();
			assertTrue(m instanceof OKMessage);
			assertEquals("available updates: core[0,0]", m.getMessage());
			// toStringRAW gives the whole line with its prefix, while getMessage drops the prefix
			// and the space after it.
			assertEquals("+OK available updates: core[0,0]", m.toStringRAW());
			m = con.readMessage();
			assertTrue(m instanceof ResponseMessage);
			assertEquals("4.2", m.getMessage());
			m = con.readMessage();
			assertTrue(m instanceof ERRMessage);
			assertEquals("dms lock failed: user logged in", m.getMessage());
			m = con.readMessage();
			assertTrue(m instanceof OKMessage);
			// A bare +OK yields an empty message, not null.
			assertEquals("", m.getMessage());
			try {
				con.readMessage();
				fail("a line without type is no message");
			} catch (IOException expected) {
			}
			// After the last line the server closes the socket, so a further read throws rather
			// than returning null.
			try {
				con.readMessage();
				fail("end of connection");
			} catch (IOException expected) {
			}
			con.closeConnection();
			assertTrue(!con.isConnected());
		}
	}

	@Test
	public void refusesAServerThatDoesNotGreetWithOK() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// Without an expected line, the server sends only the greeting and closes.
			serve(ss, "-ERR too many connections", null);
			try {
				new ServerconnectionImpl("127.0.0.1", ss.getLocalPort(), noUI());
				fail();
			} catch (IOException expected) {
				assertTrue(expected.getMessage().contains("too many connections"));
			}
		}
	}
}
