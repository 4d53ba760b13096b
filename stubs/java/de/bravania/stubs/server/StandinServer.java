/*
 * Stand-in for the BRAVANIA/PridaNex server (design.md 4.2, 5): a server built on the server side of
 * de.pridanex.api.comm. Listens on 127.0.0.1:37271 (options --port, --bind), does the handshake, answers the core
 * service "ProtocollCore" (engine name "BRAVANIA Server", its service list, time, transfer requests), runs the
 * transfer server (files in <data>/transfer, endpoint StandinFileTransfer.ID = 1, transfer data = relative path),
 * sends heartbeats and logs every call (console and <data>/standin.log).
 *
 *   java -cp <classpath> de.bravania.stubs.server.StandinServer [--port 37271] [--data DIR] [--bind 127.0.0.1]
 *        [--transfer-port 0] [--heartbeat 30] [--debug]
 *
 * Adding a service = ONE class: a non-abstract subclass of StandinService with a public no-argument constructor,
 * anywhere in package de.bravania.stubs.server (or below). It is found on the classpath at start, e.g.
 *
 *   public class FooService extends StandinService {
 *       public FooService() {
 *           super("FooService");                                  // name the client calls
 *           method(1, "getFoo", "liefert Foo", FooRequest::parseFrom, (session, req) -> {
 *               if (req.getX().isEmpty()) throw new ServiceException(100, "x fehlt");   // code reaches the caller
 *               return FooResponse.newBuilder().setY(...).build();                     // or null: empty answer
 *           });
 *       }
 *       protected void init(StandinServer server) throws Exception { ... server.getDataDir() ... }  // optional
 *   }
 *
 * Inside a handler: session.setSessionAttribute/getSessionAttribute keep per-connection state; getServer() gives
 * getDataDir(), getSessions() (the ESTABLISHED client connections), getService(Class), getTransferDir(). To push a
 * call to a client: session.callRemoteMethod("GenericService", (short) 1, request.toByteArray()) (waits for the
 * answer; do it outside the handler thread or after answering when the client might be waiting on us) or
 * callRemoteMethodAsync(..., null) without answer. A service that also implements ServerTransferEndpoint is
 * registered as transfer endpoint too. A further listener of a service takes sidePort(property, default) as its port
 * (a free port when the stand-in itself runs on a free port, so tests run side by side). Tests: new StandinServer(0, dir).start(), getPort(), stop();
 * addService(...) before start() adds an extra instance.
 */
package de.bravania.stubs.server;

import de.pridanex.api.comm.CommunicationManager;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.ConnectionState;
import de.pridanex.api.comm.endpoint.ConnectionStateListener;
import de.pridanex.api.comm.endpoint.TransferEndpoint;
import de.pridanex.api.comm.endpoint.server.ServerCommEngine;
import de.pridanex.api.comm.endpoint.server.ServerConnectionSession;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class StandinServer {

	public static final int DEFAULT_PORT = 37271;
	public static final String ENGINE_TYPE_NAME = "BRAVANIA Server";

	private static final Logger logger = Logger.getLogger("de.bravania.stubs.server");
	private static final String PACKAGE = StandinServer.class.getPackage().getName();

	private final int port;
	private final File dataDir;
	private InetAddress bindAddress = InetAddress.getLoopbackAddress();
	private int transferPort = 0;
	private long heartbeatMillis = 30000;
	private final List<StandinService> services = new CopyOnWriteArrayList<StandinService>();
	private ServerCommEngine engine;

	/** @param port 0 = a free port */
	public StandinServer(int port, File dataDir) {
		this.port = port;
		this.dataDir = dataDir;
	}

	public void setBindAddress(InetAddress bindAddress) {
		this.bindAddress = bindAddress;
	}

	public void setTransferPort(int transferPort) {
		this.transferPort = transferPort;
	}

	public void setHeartbeatMillis(long heartbeatMillis) {
		this.heartbeatMillis = heartbeatMillis;
	}

	/** Adds a service instance (before start) besides the ones found on the classpath. */
	public void addService(StandinService service) {
		services.add(service);
	}

	public File getDataDir() {
		return dataDir;
	}

	public File getTransferDir() {
		return new File(dataDir, "transfer");
	}

	public ServerCommEngine getCommEngine() {
		return engine;
	}

	public int getPort() {
		return engine == null ? port : engine.getPort();
	}

	/** The client connections that are ESTABLISHED. */
	public List<ServerConnectionSession> getSessions() {
		List<ServerConnectionSession> result = new ArrayList<ServerConnectionSession>();
		if (engine == null) return result;
		for (ServerConnectionSession session : engine.getConnectionSessions()) {
			if (session.getConnectionState() == ConnectionState.ESTABLISHED) result.add(session);
		}
		return result;
	}

	/**
	 * Port for a further listener of a service: the system property if set, else 0 (a free port) when this stand-in
	 * runs on a free port (tests), else the default.
	 */
	public int sidePort(String property, int defaultPort) {
		return Integer.getInteger(property, port == 0 ? 0 : defaultPort);
	}

	public <T extends StandinService> T getService(Class<T> type) {
		for (StandinService service : services) {
			if (type.isInstance(service)) return type.cast(service);
		}
		return null;
	}

	public List<StandinService> getServices() {
		return Collections.unmodifiableList(services);
	}

	public synchronized void start() throws Exception {
		getTransferDir().mkdirs();
		List<Class<?>> present = new ArrayList<Class<?>>();
		for (StandinService service : services) present.add(service.getClass());
		for (Class<? extends StandinService> type : findServiceClasses()) {
			if (!present.contains(type)) services.add(type.getConstructor().newInstance());
		}

		engine = CommunicationManager.createServerCommEngine(ENGINE_TYPE_NAME);
		engine.setBindAddress(bindAddress);
		engine.setPort(port);
		engine.setTransferServerPort(transferPort);
		engine.setHeartbeatInterval(heartbeatMillis);
		engine.getProtocolServer().addTransferEndpoint(new StandinFileTransfer(getTransferDir()));
		for (StandinService service : services) {
			service.attach(this);
			engine.getProtocolServer().addLocalService(service);
			if (service instanceof TransferEndpoint) {
				engine.getProtocolServer().addTransferEndpoint((TransferEndpoint) service);
			}
		}
		engine.addConnectionStateListener(new ConnectionStateListener() {
			@Override
			public void connectionStateChanged(ConnectionSession session, ConnectionState previousState, ConnectionState newState) {
				if (newState == ConnectionState.ESTABLISHED || newState == ConnectionState.DISCONNECTED) {
					logger.info(session + " " + newState + (newState == ConnectionState.ESTABLISHED ? " (" + session.getRemoteEngineTypeName() + ")" : ""));
				}
			}
		});
		engine.startEngine();
		StringBuilder names = new StringBuilder();
		for (StandinService service : services) names.append(' ').append(service.getServiceName());
		logger.info("BRAVANIA server stand-in on " + bindAddress.getHostAddress() + ":" + getPort() + ", data " + dataDir
				+ ", services:" + names);
	}

	public synchronized void stop() {
		if (engine != null) engine.stopEngine();
		for (StandinService service : services) {
			try {
				service.shutdown();
			} catch (RuntimeException e) {
				logger.error(e, e);
			}
		}
		logger.info("BRAVANIA server stand-in stopped");
	}

	/** The StandinService classes in this package and below on the classpath (directories and jars). */
	@SuppressWarnings("unchecked")
	static List<Class<? extends StandinService>> findServiceClasses() throws IOException {
		ClassLoader loader = StandinServer.class.getClassLoader();
		String path = PACKAGE.replace('.', '/');
		TreeSet<String> names = new TreeSet<String>();
		Enumeration<URL> urls = loader.getResources(path);
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			if ("file".equals(url.getProtocol())) {
				try {
					collect(new File(url.toURI()), PACKAGE, names);
				} catch (URISyntaxException e) {
					throw new IOException(e);
				}
			} else {
				URLConnection connection = url.openConnection();
				if (connection instanceof JarURLConnection) {
					try (JarFile jar = ((JarURLConnection) connection).getJarFile()) {
						for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
							String name = e.nextElement().getName();
							if (name.startsWith(path + "/") && name.endsWith(".class")) {
								names.add(name.substring(0, name.length() - 6).replace('/', '.'));
							}
						}
					}
				}
			}
		}
		List<Class<? extends StandinService>> result = new ArrayList<Class<? extends StandinService>>();
		for (String name : names) {
			if (name.indexOf('$') >= 0) continue;
			try {
				Class<?> type = Class.forName(name, false, loader);
				if (StandinService.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())
						&& Modifier.isPublic(type.getModifiers())) {
					type.getConstructor();
					result.add((Class<? extends StandinService>) type);
				}
			} catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
				logger.debug("not a service: " + name + " (" + e + ")");
			}
		}
		return result;
	}

	private static void collect(File dir, String pkg, TreeSet<String> names) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) {
				collect(f, pkg + "." + f.getName(), names);
			} else if (f.getName().endsWith(".class")) {
				names.add(pkg + "." + f.getName().substring(0, f.getName().length() - 6));
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Options options = new Options();
		options.addOption(Option.builder().longOpt("port").hasArg().argName("PORT").desc("port (default " + DEFAULT_PORT + ")").build());
		options.addOption(Option.builder().longOpt("data").hasArg().argName("DIR").desc("data folder (default standin-data)").build());
		options.addOption(Option.builder().longOpt("bind").hasArg().argName("ADDR").desc("listen address (default 127.0.0.1)").build());
		options.addOption(Option.builder().longOpt("transfer-port").hasArg().argName("PORT").desc("transfer server port (default: free port)").build());
		options.addOption(Option.builder().longOpt("heartbeat").hasArg().argName("SECONDS").desc("heartbeat interval (default 30)").build());
		options.addOption(Option.builder().longOpt("debug").desc("log the protocol in detail").build());
		options.addOption(Option.builder().longOpt("help").build());
		CommandLine cmd;
		try {
			cmd = new DefaultParser().parse(options, args);
		} catch (ParseException e) {
			System.err.println(e.getMessage());
			new HelpFormatter().printHelp("StandinServer", options);
			System.exit(2);
			return;
		}
		if (cmd.hasOption("help")) {
			new HelpFormatter().printHelp("StandinServer", options);
			return;
		}
		File data = new File(cmd.getOptionValue("data", "standin-data")).getAbsoluteFile();
		data.mkdirs();

		PatternLayout layout = new PatternLayout("%d{HH:mm:ss,SSS} %-5p [%t] %c{1}: %m%n");
		Logger root = Logger.getRootLogger();
		root.removeAllAppenders();
		root.addAppender(new ConsoleAppender(layout));
		root.addAppender(new FileAppender(layout, new File(data, "standin.log").getPath(), true));
		root.setLevel(Level.INFO);
		if (cmd.hasOption("debug")) {
			Logger.getLogger("de.pridanex.api.comm").setLevel(Level.TRACE);
			logger.setLevel(Level.DEBUG);
		}

		final StandinServer server = new StandinServer(Integer.parseInt(cmd.getOptionValue("port", String.valueOf(DEFAULT_PORT))), data);
		if (cmd.hasOption("bind")) server.setBindAddress(InetAddress.getByName(cmd.getOptionValue("bind")));
		server.setTransferPort(Integer.parseInt(cmd.getOptionValue("transfer-port", "0")));
		server.setHeartbeatMillis(1000L * Integer.parseInt(cmd.getOptionValue("heartbeat", "30")));
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread("StandinServer shutdown") {
			@Override
			public void run() {
				server.stop();
			}
		});
		Thread.currentThread().join();
	}
}
