package de.bravania.stubs.cobol;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Stand-in for the COBOL runtime of the DMS (the ACUCobol/isCOBOL programs the client starts in the DMS base path).
 * Started as {@code java -jar DMSDummy.jar <cobFile> ARGS} (development mode) or, through
 * {@code com.iscobol.invoke.Isrun}, as {@code Isrun [-d] -c <config> P<NAME> ARGS}.
 * <p>
 * ARGS are {@code <kuerzel> <password> <firma> <sessionUUID> <port>} or only {@code <dmsSessionID>} for main-menu
 * sub-programs. It shows a window naming the program and its arguments and sends controller-socket commands to the
 * client at 127.0.0.1:&lt;port&gt; (port from the arguments, else from the environment variable DMSDUMMY_PORT, editable
 * in the window):
 * one line per connection, typed in the window or read from the file named by DMSDUMMY_COMMANDS (sent at start).
 * Several commands for one connection (after STARTLOG/STARTIOLOG...) are separated by " ;; ". In commands,
 * ${SESSION} is the session id from the arguments, ${THREAD} the client's DMSCLIENT_THREAD_ID and ${PROGRAM} the
 * program name. Replies are shown in the window. Closing the window (or "Beenden") ends the program with exit code 0.
 */
public class DMSDummy {

	private final String program;
	private final String[] args;
	private volatile int port;
	private final String session;
	private JTextArea log;

	public DMSDummy(String program, String[] args) {
		this.program = program;
		this.args = args;
		if (args.length >= 5 && args[args.length - 1].matches("\\d{5}")) {
			port = Integer.parseInt(args[args.length - 1]);
			session = args[args.length - 2];
		} else {
			String envPort = System.getenv("DMSDUMMY_PORT");
			port = envPort != null ? Integer.parseInt(envPort.trim()) : 0;
			session = args.length > 0 ? args[0] : "";
		}
	}

	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("Aufruf: DMSDummy <programm> [argumente...]");
			System.exit(2);
		}
		run(args[0], Arrays.copyOfRange(args, 1, args.length));
	}

	/**
	 * Shows the window of the program and sends the commands of DMSDUMMY_COMMANDS
	 */
	public static void run(String program, String[] args) {
		final DMSDummy dummy = new DMSDummy(program, args);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				dummy.showWindow();
			}
		});
		String commandFile = System.getenv("DMSDUMMY_COMMANDS");
		if (commandFile != null && !commandFile.isEmpty()) {
			try {
				for (String line : Files.readAllLines(Paths.get(commandFile), StandardCharsets.ISO_8859_1)) {
					if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
						dummy.send(line.trim());
					}
				}
			} catch (IOException e) {
				dummy.print("Befehlsdatei " + commandFile + " nicht lesbar: " + e.getLocalizedMessage());
			}
		}
	}

	/** Replaces ${SESSION}, ${THREAD} and ${PROGRAM} */
	String expand(String command) {
		String thread = System.getenv("DMSCLIENT_THREAD_ID");
		return command.replace("${SESSION}", session).replace("${THREAD}", thread != null ? thread : "0")
				.replace("${PROGRAM}", program);
	}

	/**
	 * Sends the commands of one line over one connection and returns the lines received
	 */
	List<String> send(String line) {
		List<String> received = new ArrayList<String>();
		if (port <= 0) {
			print("Kein Port des Clients bekannt (Argumente oder DMSDUMMY_PORT)");
			return received;
		}
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
			String greeting = in.readLine();
			received.add(greeting);
			print("<< " + greeting);
			for (String command : line.split(" ;; ")) {
				command = expand(command.trim());
				print(">> " + command);
				out.write(command + "\r\n");
				out.flush();
				String reply = in.readLine();
				if (reply == null) {
					break;
				}
				received.add(reply);
				print("<< " + reply);
			}
			// Rest bis zum Schließen durch den Client (z.B. +GOODBYE)
			socket.setSoTimeout(2000);
			try {
				String reply;
				while ((reply = in.readLine()) != null) {
					received.add(reply);
					print("<< " + reply);
				}
			} catch (SocketTimeoutException e) {
				print("(Verbindung bleibt offen, wird geschlossen)");
			}
		} catch (IOException e) {
			print("Fehler: " + e.getLocalizedMessage());
		}
		return received;
	}

	private void print(final String text) {
		System.out.println(text);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (log != null) {
					log.append(text + "\n");
				}
			}
		});
	}

	private void showWindow() {
		JFrame frame = new JFrame("DMS-Programm " + program);
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});

		JPanel info = new JPanel(new BorderLayout());
		info.setBorder(new EmptyBorder(8, 8, 8, 8));
		JLabel name = new JLabel("Programm: " + program);
		name.setFont(name.getFont().deriveFont(Font.BOLD, 16f));
		info.add(name, BorderLayout.NORTH);
		info.add(new JLabel("<html>Argumente: " + String.join(" ", args) + "<br>Thread: " + System.getenv("DMSCLIENT_THREAD_ID") + ", LoginSession: "
				+ System.getenv("DMSCLIENT_LOGINSESSIONID") + ", PRIDANEX_HOST: " + System.getenv("PRIDANEX_HOST") + "</html>"),
				BorderLayout.CENTER);

		log = new JTextArea(15, 70);
		log.setEditable(false);
		log.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

		final JTextField portField = new JTextField(port > 0 ? String.valueOf(port) : "", 5);
		final JTextField command = new JTextField();
		JButton sendButton = new JButton("Senden");
		java.awt.event.ActionListener sendAction = e -> {
			final String text = command.getText().trim();
			if (text.isEmpty()) {
				return;
			}
			command.setText("");
			try {
				port = Integer.parseInt(portField.getText().trim());
			} catch (NumberFormatException e1) {
				port = 0;
			}
			new Thread(() -> send(text), "DMSDummy-Senden").start();
		};
		command.addActionListener(sendAction);
		sendButton.addActionListener(sendAction);
		JPanel input = new JPanel(new BorderLayout(5, 5));
		input.setBorder(new EmptyBorder(5, 8, 8, 8));
		JPanel portPanel = new JPanel(new BorderLayout(5, 5));
		portPanel.add(new JLabel("Port:"), BorderLayout.WEST);
		portPanel.add(portField, BorderLayout.CENTER);
		portPanel.add(new JLabel("Befehl:"), BorderLayout.EAST);
		input.add(portPanel, BorderLayout.WEST);
		input.add(command, BorderLayout.CENTER);
		JButton exitButton = new JButton("Beenden");
		exitButton.addActionListener(e -> System.exit(0));
		JPanel buttons = new JPanel(new BorderLayout(5, 5));
		buttons.add(sendButton, BorderLayout.WEST);
		buttons.add(exitButton, BorderLayout.EAST);
		input.add(buttons, BorderLayout.EAST);

		frame.getContentPane().add(info, BorderLayout.NORTH);
		frame.getContentPane().add(new JScrollPane(log), BorderLayout.CENTER);
		frame.getContentPane().add(input, BorderLayout.SOUTH);
		frame.pack();
		frame.setLocationByPlatform(true);
		frame.setVisible(true);
	}
}
