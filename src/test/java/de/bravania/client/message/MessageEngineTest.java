/*
 * Tests MessageEngine in two ways. First, the static converter that HTML-escapes chat text and
 * turns line breaks, URLs and an emoticon into markup. Second, a full engine start with a Client
 * built as a dynamic proxy that answers four getters and returns null for every other method. The
 * second test is skipped where the system tray is unsupported.
 */
package de.bravania.client.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.bravania.client.Client;
import de.bravania.client.LocalConfig;
import de.bravania.client.server.ServerEngine;

import java.awt.Component;
import java.awt.Container;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.UUID;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

public class MessageEngineTest {

	@Test
	public void chatTextIsEscapedAndGetsLinksAndEmoticons() {
		// The input holds markup, an emoticon, a newline, a URL with a query and a bare www host,
		// so each rewrite rule is hit by one sample.
		String html = MessageEngine.replaceSpecialCodesToHTML("<b>Hallo</b> :-)\nsiehe https://www.example.com/a?b=1 und www.example.org heute");
		assertTrue(html, html.startsWith("&lt;b&gt;Hallo&lt;/b&gt; <img src=\""));
		assertTrue(html, html.contains("<br>siehe  <a href=\"https://www.example.com/a?b=1\">https://www.example.com/a?b=1</a>"));
		assertTrue(html, html.contains(" <a href=\"http://www.example.org\">www.example.org</a>heute"));
		// Text with nothing to rewrite must come back unchanged.
		assertEquals("kein Code", MessageEngine.replaceSpecialCodesToHTML("kein Code"));
	}

	/** --teamOnly: the Starter gives the client no DMS environment; the engine starts and its presence changes. */
	@Test
	public void startsAndChangesPresenceWithoutDMS() throws Exception {
		Assume.assumeTrue("kein Infobereich (trayer unter Xvfb)", SystemTray.isSupported());
		TrayIcon tray = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
		LocalConfig config = new LocalConfig(File.createTempFile("team", ".xml"), "Test");
		UUID uuid = UUID.randomUUID();
		// The one-element array lets the lambda return a ServerEngine created after the proxy,
		// because the engine's constructor needs the client first.
		ServerEngine[] server = new ServerEngine[1];
		Client client = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] { Client.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getLocalUserConfig": return config;
					case "getUuid": return uuid;
					case "getTrayIcon": return tray;
					case "getServerEngine": return server[0];
					default: return null;
					}
				});
		server[0] = new ServerEngine(client);
		MessageEngine messages = new MessageEngine(client);
		messages.startEngine();
		JComboBox<?> states = comboBox(messages); // the contact list's presence state
		// The selection runs on the event dispatch thread so the combo box's listeners fire as
		// they would for a user's choice, and invokeAndWait blocks until they have run, so the
		// next assert sees the new state.
		SwingUtilities.invokeAndWait(() -> states.setSelectedItem(2));
		assertEquals(2, messages.getCurrentPresenceState());
		messages.serverConnected("127.0.0.1");
		messages.shutdownEngine(true);
	}

	/**
	 * Depth-first search of the component tree that returns the first JComboBox found, or null
	 * when there is none.
	 */
	private static JComboBox<?> comboBox(Container container) {
		for (Component c : container.getComponents()) {
			JComboBox<?> found = c instanceof JComboBox ? (JComboBox<?>) c : c instanceof Container ? comboBox((Container) c) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
