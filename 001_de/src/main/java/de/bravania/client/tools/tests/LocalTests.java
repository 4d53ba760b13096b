/*
 * Opens a window with an output area that lists pass or fail lines for checks of the local setup.
 * When built with a session, it adds a second tab whose buttons send requests to the server
 * service "Ford::XFI". The window is built on the Swing event thread, while the checks and each
 * server request run on their own new threads. Both write results only through print, which hands
 * each line back to the event thread in call order. The session field decides whether the XFI tab
 * exists, and sendXFI is reached only from that tab.
 */
package de.bravania.client.tools.tests;

import de.bravania.client.Client;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.session.MainDMSSession;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardFrame;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;

import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Testprogramme für Administratoren: prüft die lokale Umgebung (DMS-Pfad, Lizenz, Controller-Socket,
 * Serververbindung) und bietet mit angemeldeter Sitzung die Ford-XFI-Testszenarien (Server-Dienst "Ford::XFI").
 */
public class LocalTests {

	private static final Logger logger = Logger.getLogger(LocalTests.class);

	private Client client;
	private MainDMSSession session;
	private JTextArea output;

	public LocalTests(Client client) {
		// Without a session, only the local checks are offered; both the session check and the XFI
		// tab are skipped.
		this(client, null);
	}

	public LocalTests(Client client, MainDMSSession session) {
		this.client = client;
		this.session = session;
	}

	/**
	 * Öffnet das Fenster der Testprogramme und startet die Prüfungen der lokalen Umgebung im Hintergrund
	 */
	public void startTests() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				showFrame();
			}
		});
	}

	private void showFrame() {
		final StandardFrame frame = new StandardFrame();
		// The output area is created only here, so print and runChecksInBackground can be used
		// only after showFrame has run.
		output = new JTextArea(25, 80);
		output.setEditable(false);
		output.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Lokale Umgebung", new JScrollPane(output));
		if (session != null) {
			tabs.addTab("Ford XFI", createXFIPanel());
		}

		ButtonPanel buttons = new ButtonPanel();
		buttons.getButton1().setVisible(true);
		buttons.getButton1().setText("Erneut prüfen");
		buttons.getButton1().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				runChecksInBackground();
			}
		});
		buttons.getButton2().setVisible(true);
		buttons.getButton2().setText("Schließen");
		buttons.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
		buttons.getButton2().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.dispose();
			}
		});

		frame.setTitle("Testprogramme");
		frame.setHeaderTitle("Testprogramme");
		frame.setMainComponent(tabs);
		frame.setButtonPanel(buttons);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);

		// The first run starts only after the frame is visible, so results appear in the open
		// window.
		runChecksInBackground();
	}

	private void runChecksInBackground() {
		// Clearing happens on the calling event thread before the worker starts, so earlier lines
		// are gone before new ones arrive through print.
		output.setText("");
		new Thread("LocalTests") {
			@Override
			public void run() {
				runChecks();
			}
		}.start();
	}

	private void print(final String line) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Appending is deferred to the event thread because Swing components must not be
				// changed from the worker threads that call print.
				output.append(line + "\n");
			}
		});
	}

	private void check(String name, boolean ok, String details) {
		// For example, check("Test", false, "Grund") prints "[FEHL] Test: Grund", and
		// check("Changelog", true, null) prints "[ OK ] Changelog" with no colon.
		print((ok ? "[ OK ] " : "[FEHL] ") + name + (details != null ? ": " + details : ""));
	}

	private void runChecks() {
		print("Client v" + client.getVersion() + ", Java " + System.getProperty("java.version") + ", " + System.getProperty("os.name"));

		DMSEnvironment env = client.getDMSEnvironment();
		if (env == null) {
			check("DMS-Umgebung", false, "keine DMS-Umgebung eingerichtet");
		} else {
			check("DMS-Pfad", env.getBasePath().isDirectory(), env.getBasePath().getAbsolutePath());
			check("Konfiguration", env.getConfigFile().isFile(), env.getConfigFile().getAbsolutePath());
			// Always marked OK; the line only reports which runtime the environment uses.
			check("Laufzeit", true, env.isACUEnvironment() ? "ACUCobol" : "isCOBOL");
			check("Sperre", env.getLockStatus() == DMSEnvironment.LockStatus.NO_LOCK, env.getLockStatus().toString());
			check("Changelog", new File(env.getBasePath(), "changelog.dat").isFile(), null);
			try {
				// Only whether loading throws counts. A LicenseException marks the check failed
				// and shows its message.
				env.getLicense();
				check("Lizenz", true, null);
			} catch (de.bravania.shared.license.LicenseException e) {
				check("Lizenz", false, e.getLocalizedMessage());
			}
			check("Laufende Sitzungen", true, "" + env.getRunningSessions().size());
		}

		int port = client.getControllerEngine().getLocalPort();
		try (Socket socket = new Socket()) {
			// The connect waits at most 2 seconds and each later read at most 5, so an
			// unresponsive controller becomes an IOException and a failed check instead of a
			// hanging thread.
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2000);
			socket.setSoTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO8859-1"));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), "ISO8859-1");
			String greeting = in.readLine();
			out.write("ping\r\n");
			out.flush();
			String reply = in.readLine();
			// Passes only if the first line is exactly +OK and the answer to ping starts with +OK.
			// A closed connection gives a null reply and fails.
			check("Controller-Socket (Port " + port + ")", "+OK".equals(greeting) && reply != null && reply.startsWith("+OK"), reply);
		} catch (IOException e) {
			check("Controller-Socket (Port " + port + ")", false, e.getLocalizedMessage());
		}

		boolean online = client.getServerEngine().isOnline();
		check("Serververbindung", online, online ? "" + client.getServerEngine().getRemoteSocketAddress() : "nicht verbunden");
		if (session != null) {
			check("Sitzung", true, session.getUser().getKuerzel() + " in Firma " + session.getCompany().getCompanyCode());
		}
		print("Prüfung beendet");
	}

	private FordXFITestSzenarioPanel createXFIPanel() {
		final FordXFITestSzenarioPanel panel = new FordXFITestSzenarioPanel();
		panel.getStartTestSzenraioButton().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				GenericRequest request = new GenericRequest("Ford::XFI", "startTestSzenario");
				request.put("interface", (String) panel.getTargetInterface().getSelectedItem());
				request.put("evaluationType", (String) panel.getEvaluationType().getSelectedItem());
				request.put("triggerId", panel.getTriggerId().getText());
				sendXFI(request);
			}
		});
		panel.getStartLiveButton().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				GenericRequest request = new GenericRequest("Ford::XFI", "switchToLive");
				request.put("interface", (String) panel.getTargetInterface().getSelectedItem());
				sendXFI(request);
			}
		});
		panel.getUploadFile().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				// Cancelling or closing the chooser sends nothing.
				if (chooser.showOpenDialog(panel) != JFileChooser.APPROVE_OPTION) {
					return;
				}
				try {
					File file = chooser.getSelectedFile();
					GenericRequest request = new GenericRequest("Ford::XFI", "uploadFile");
					request.put("interface", (String) panel.getTargetInterface().getSelectedItem());
					request.put("fileName", file.getName());
					// The whole file is read into memory and sent Base64-encoded in a single
					// request, so it must fit in memory.
					request.put("data", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
					sendXFI(request);
				} catch (IOException e1) {
					print("Datei konnte nicht gelesen werden: " + e1.getLocalizedMessage());
				}
			}
		});
		return panel;
	}

	private void sendXFI(final GenericRequest request) {
		// The company code is added on the calling event thread before the worker starts, so every
		// XFI request carries it in addition to the fields set by the button handlers.
		request.put("firma", session.getCompany().getCompanyCode());
		new Thread("LocalTests-XFI") {
			@Override
			public void run() {
				try {
					GenericResponse response = client.getServerEngine().getGenericService().sendMessageWithReturn(session.getLoginSession(), request);
					print("Ford XFI " + request.getMethod() + ": " + response.getResponse());
				} catch (Exception e) {
					logger.error("Ford XFI " + request.getMethod() + " fehlgeschlagen", e);
					print("Ford XFI " + request.getMethod() + " fehlgeschlagen: " + e.getLocalizedMessage());
				}
			}
		}.start();
	}
}
