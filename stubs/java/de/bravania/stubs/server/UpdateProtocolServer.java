/*
 * Stand-in for the BRAVANIA server's line protocol on TCP port 37268 (design.md 4.4): the update system driven by
 * the client's updater (de.bravania.client.tools.updater) and the single-line commands of
 * ServerEngine.sendSingleLineProtocolMessage. Updates are files in a folder of its own:
 * <subsystem>-<name>.zip with subsystem core, api, plugins, java, acu, client or dms; a DMS update may have
 * <file>.properties beside it (version, build, hotDeployment, deploymentDuration, description). Installing copies
 * the file with progress lines into <folder>/installed and removes it from the folder; server updates other than
 * "client" end with a reboot of this listener. Lines: +OK, -ERR, +PROCESSING, +RESPONSE (ISO-8859-1, CRLF).
 * Started with the stand-in by UpdateProtocolService, or alone (logins from <data>/dms.json):
 *
 *   java -cp <classpath> de.bravania.stubs.server.UpdateProtocolServer [DATA-DIR [PORT]]
 */
package de.bravania.stubs.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateProtocolServer {

	/** Checks a login; returns null when refused, else whether the user is an admin */
	public interface Authenticator {
		Boolean authenticate(String kuerzel, String firma, String password);
	}

	/** Checks whether the DMS may be locked for an update; returns null if so, else the reason */
	public interface LockCheck {
		String refusal(String kuerzel);
	}

	public static final int DEFAULT_PORT = 37268;
	static final String[] SERVER_SUBSYSTEMS = { "core", "api", "plugins", "java", "acu", "client" };
	private static final int CHUNK = 64 * 1024;

	private final File folder;
	private final Authenticator authenticator;
	private final InetAddress bindAddress;
	private volatile int port;
	private volatile long rebootMillis = 5000;
	private volatile long stepDelayMillis = 200;
	private volatile ServerSocket serverSocket;
	private volatile boolean running;
	private final List<Socket> clients = new ArrayList<>();
	private volatile LockCheck lockCheck = kuerzel -> null;

	/** DMS updates still to install after a reboot ("resume update") */
	private volatile boolean resumePending = false;

	public UpdateProtocolServer(File folder, InetAddress bindAddress, int port, Authenticator authenticator) {
		this.folder = folder;
		this.bindAddress = bindAddress;
		this.port = port;
		this.authenticator = authenticator;
	}

	public static void main(String[] args) throws Exception {
		File data = new File(args.length > 0 ? args[0] : "standin-data");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
		DmsData dms = DmsData.load(data);
		File folder = new File(data, "updates");
		folder.mkdirs();
		new UpdateProtocolServer(folder, InetAddress.getLoopbackAddress(), port,
				(kuerzel, firma, password) -> UpdateProtocolService.authenticate(dms, kuerzel, firma, password)).start();
		Thread.currentThread().join();
	}

	public void setRebootMillis(long rebootMillis) {
		this.rebootMillis = rebootMillis;
	}

	public void setStepDelayMillis(long stepDelayMillis) {
		this.stepDelayMillis = stepDelayMillis;
	}

	public void setLockCheck(LockCheck lockCheck) {
		this.lockCheck = lockCheck;
	}

	public int getPort() {
		return port;
	}

	public synchronized void start() throws IOException {
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(bindAddress, port));
		port = ss.getLocalPort();
		serverSocket = ss;
		running = true;
		Thread t = new Thread(() -> acceptLoop(ss), "UpdateProtocolServer-" + port);
		t.setDaemon(true);
		t.start();
		log("listening on " + bindAddress.getHostAddress() + ":" + port + ", updates in " + folder.getAbsolutePath());
	}

	public synchronized void stop() {
		running = false;
		closeAll();
	}

	private synchronized void closeAll() {
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (IOException e) {
		}
		synchronized (clients) {
			for (Socket s : clients) {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
			clients.clear();
		}
	}

	/** Closes the port and all connections and opens the port again after the reboot time */
	private void reboot() {
		log("server reboot");
		closeAll();
		Thread t = new Thread(() -> {
			try {
				Thread.sleep(rebootMillis);
				if (running) start();
			} catch (Exception e) {
				log("restart failed: " + e);
			}
		}, "UpdateProtocolServer-reboot");
		t.setDaemon(true);
		t.start();
	}

	private void acceptLoop(ServerSocket ss) {
		while (!ss.isClosed()) {
			try {
				Socket s = ss.accept();
				synchronized (clients) {
					clients.add(s);
				}
				Thread t = new Thread(() -> serve(s), "UpdateProtocolClient");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// Socket geschlossen
			}
		}
	}

	private static void log(String s) {
		System.out.println("[update-protocol] " + s);
	}

	// ------------------------------------------------------------------ Sitzung

	private class Session {
		final BufferedReader in;
		final BufferedWriter out;
		String kuerzel;
		boolean admin;
		boolean updateMode;

		Session(Socket s) throws IOException {
			in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1));
		}

		void send(String line) throws IOException {
			out.write(line);
			out.write("\r\n");
			out.flush();
		}

		String read() throws IOException {
			String line = in.readLine();
			if (line == null) throw new IOException("connection closed");
			return line;
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			Session session = new Session(s);
			session.send("+OK BRAVANIA server line protocol");
			String line;
			while ((line = session.in.readLine()) != null) {
				if (!handle(session, line.trim())) break;
			}
		} catch (IOException e) {
			// Verbindung beendet
		} finally {
			synchronized (clients) {
				clients.remove(socket);
			}
		}
	}

	/** @return false when the connection is to be closed */
	private boolean handle(Session session, String line) throws IOException {
		if ("quit".equals(line)) {
			session.send("+OK bye");
			return false;
		} else if ("auth".equals(line)) {
			session.send("+OK send user and pass");
			String user = session.read();
			String pass = session.read();
			Matcher m = Pattern.compile("user (.+)#(.*)").matcher(user);
			Boolean admin = null;
			if (m.matches() && pass.startsWith("pass ")) {
				admin = authenticator.authenticate(m.group(1), m.group(2), pass.substring(5));
			}
			if (admin == null) {
				session.send("-ERR authentication failed");
			} else {
				session.kuerzel = m.group(1);
				session.admin = admin;
				session.send("+OK logged in as " + session.kuerzel);
			}
		} else if ("slp".equals(line)) {
			session.send("+OK");
			String command = session.read();
			Files.write(new File(folder, "slp.log").toPath(),
					(new Date() + " " + (session.kuerzel == null ? "-" : session.kuerzel) + " " + command + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			session.send("+OK");
		} else if ("update".equals(line)) {
			if (session.kuerzel == null) {
				session.send("-ERR not authenticated");
			} else if (!session.admin) {
				session.send("-ERR admin rights needed");
			} else {
				session.updateMode = true;
				session.send("+OK update system");
			}
		} else if (!session.updateMode) {
			session.send("-ERR unknown command");
		} else if ("check all updates".equals(line)) {
			session.send("+PROCESSING checking updates");
			session.send("+OK " + availableUpdates());
		} else if (line.startsWith("request ")) {
			String value = request(line.substring("request ".length()));
			session.send(value == null ? "-ERR unknown request" : "+RESPONSE " + value);
		} else if ("install updates".equals(line)) {
			return installUpdates(session);
		} else if ("resume update".equals(line)) {
			session.send("+PROCESSING resume update");
			boolean dms = resumePending && !updates("dms").isEmpty();
			resumePending = false;
			if (dms) {
				session.send("+PROCESSING dms updates");
				installDMSUpdates(session);
			}
			session.send("+OK update finished");
		} else {
			session.send("-ERR unknown command");
		}
		return true;
	}

	// ------------------------------------------------------------------ Updates

	List<File> updates(String subsystem) {
		File[] files = folder.listFiles((dir, name) -> name.startsWith(subsystem + "-") && name.endsWith(".zip"));
		List<File> list = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
		list.sort(null);
		return list;
	}

	private Properties dmsProperties(File update) throws IOException {
		Properties p = new Properties();
		File f = new File(update.getPath().replaceAll("\\.zip$", ".properties"));
		if (f.exists()) {
			try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
				p.load(r);
			}
		}
		Matcher m = Pattern.compile("dms-(.+)-(\\d+)\\.zip").matcher(update.getName());
		if (m.matches()) {
			p.putIfAbsent("version", m.group(1));
			p.putIfAbsent("build", m.group(2));
		}
		p.putIfAbsent("version", update.getName());
		p.putIfAbsent("build", "0");
		p.putIfAbsent("hotDeployment", "false");
		p.putIfAbsent("deploymentDuration", "1");
		p.putIfAbsent("description", "");
		return p;
	}

	private boolean dmsNeedsLock() throws IOException {
		for (File f : updates("dms")) {
			if (!Boolean.parseBoolean(dmsProperties(f).getProperty("hotDeployment"))) return true;
		}
		return false;
	}

	String availableUpdates() throws IOException {
		StringBuilder b = new StringBuilder("available updates: ");
		for (String sub : SERVER_SUBSYSTEMS) {
			b.append(sub).append(sizes(updates(sub))).append(", ");
		}
		String dms = sizes(updates("dms"));
		if (!updates("dms").isEmpty() && dmsNeedsLock()) {
			dms = dms.substring(0, dms.length() - 1) + ",lock]";
		}
		return b.append("dms").append(dms).toString();
	}

	private static String sizes(List<File> files) {
		long bytes = 0;
		for (File f : files) bytes += f.length();
		return "[" + files.size() + "," + bytes + "]";
	}

	/** Answers "dms.get(i).getXxx()" about the i-th DMS update */
	private String request(String expression) throws IOException {
		Matcher m = Pattern.compile("dms\\.get\\((\\d+)\\)\\.(.+)").matcher(expression);
		if (!m.matches()) return null;
		List<File> dms = updates("dms");
		int i = Integer.parseInt(m.group(1));
		if (i >= dms.size()) return null;
		File f = dms.get(i);
		Properties p = dmsProperties(f);
		switch (m.group(2)) {
		case "getDmsVersion()": return p.getProperty("version");
		case "getDmsBuildNr()": return p.getProperty("build");
		case "isHotDeployment()": return p.getProperty("hotDeployment");
		case "getDeploymentDuration()": return p.getProperty("deploymentDuration");
		case "getDate()": return "" + f.lastModified();
		case "getDownloadInformation().getSize()": return "" + f.length();
		case "getDescription()": return p.getProperty("description").replace("\n", "\\n");
		default: return null;
		}
	}

	private boolean installUpdates(Session session) throws IOException {
		boolean server = false;
		for (String sub : SERVER_SUBSYSTEMS) server |= !updates(sub).isEmpty();
		boolean dms = !updates("dms").isEmpty();
		if (!server && !dms) {
			session.send("+OK update finished");
			return true;
		}
		if (server) {
			session.send("+PROCESSING server updates");
			boolean reboot = false;
			for (String sub : SERVER_SUBSYSTEMS) {
				for (File f : updates(sub)) {
					session.send("+PROCESSING start " + sub + " download " + f.getName() + " " + f.length() + " bytes");
					install(session, f);
					session.send("+PROCESSING finished download");
					reboot |= !"client".equals(sub);
				}
			}
			session.send("+PROCESSING finished server updates");
			if (reboot) {
				resumePending = dms;
				session.send("+OK server reboot");
				reboot();
				return false;
			}
		}
		if (dms) {
			session.send("+PROCESSING dms updates");
			installDMSUpdates(session);
		}
		session.send("+OK update finished");
		return true;
	}

	private void installDMSUpdates(Session session) throws IOException {
		boolean lock = dmsNeedsLock();
		File lockFile = new File(folder, "UPDATE.lock");
		if (lock) {
			String refusal;
			while ((refusal = lockCheck.refusal(session.kuerzel)) != null) {
				session.send("-ERR dms lock failed: " + refusal);
				if (!"retry".equals(session.read().trim())) throw new IOException("update aborted by the client");
			}
			Files.write(lockFile.toPath(), ("locked by " + session.kuerzel + "\n").getBytes(StandardCharsets.ISO_8859_1));
			session.send("+PROCESSING dms locked");
		}
		try {
			for (File f : updates("dms")) {
				session.send("+PROCESSING start dms download " + f.getName() + " " + f.length() + " bytes");
				File copy = install(session, f);
				session.send("+PROCESSING finished download");
				session.send("+PROCESSING start dms install " + f.getName());
				int subSteps = 3;
				for (int i = 0; i < subSteps; i++) {
					session.send("+PROCESSING install progress 1 0 1 0 " + subSteps + " " + i
							+ " ROUTINE DESCRIPTION:" + copy.getName() + " MAINSTEP DESCRIPTION:Installation SUBSTEP DESCRIPTION:Teil " + (i + 1));
					pause();
				}
				session.send("+PROCESSING finished install");
			}
		} finally {
			if (lock) {
				Files.deleteIfExists(lockFile.toPath());
			}
		}
		if (lock) session.send("+PROCESSING dms lock released");
		session.send("+PROCESSING finished dms updates");
	}

	/** Copies the update into the "installed" folder with progress lines and removes it from the update folder */
	private File install(Session session, File update) throws IOException {
		File installed = new File(folder, "installed");
		installed.mkdirs();
		File target = new File(installed, update.getName());
		long start = System.currentTimeMillis();
		long done = 0;
		byte[] buf = new byte[CHUNK];
		try (InputStream in = new FileInputStream(update); OutputStream out = new FileOutputStream(target)) {
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				done += n;
				long millis = System.currentTimeMillis() - start;
				long speed = millis > 0 ? done * 1000 / millis : -1;
				long eta = speed > 0 ? (update.length() - done) / speed : -1;
				session.send("+PROCESSING download progress " + done + " " + speed + " " + eta);
				pause();
			}
		}
		File props = new File(update.getPath().replaceAll("\\.zip$", ".properties"));
		if (props.exists()) props.renameTo(new File(installed, props.getName()));
		Files.delete(update.toPath());
		return target;
	}

	private void pause() {
		try {
			Thread.sleep(stepDelayMillis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
