/*
 * Holds the process-wide client object: it loads local and roaming configuration, assigns a
 * persistent client UUID, starts the engines, tray icon and generic message routing, and runs both
 * orderly and emergency shutdown. getInstance creates the single object, and its constructor
 * registers a JVM shutdown hook. initSystem must succeed before start, and start needs start
 * parameters set beforehand. An orderly shutdown comes from the last lifecycle reference being
 * released, from the tray menu or from the late-night task, while the JVM hook calls terminate
 * instead. The shared isStopping flag lets only the first of shutdown or terminate do any work.
 */
package de.bravania.client;

import de.renvofen.commons.Version;
import de.renvofen.jna.Shell32;
import de.bravania.client.comm.generic.mail.MailServer;
import de.bravania.client.comm.generic.mail.MailServerImpl;
import de.bravania.client.comm.socket.SocketControllerEngine;
import de.bravania.client.db.DatabaseEngine;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.changelogs.ChangelogFrame;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.dms.tools.dat3.DAT3MessageReceiver;
import de.bravania.client.message.MessageEngine;
import de.bravania.client.notification.NotificationEngine;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerEngine;
import de.bravania.client.tools.GenericFormatService;
import de.bravania.client.tools.KeepaliveTask;
import de.bravania.client.tools.boerse.TransferService;
import de.bravania.client.tools.boerse.TransferServiceImpl;
import de.bravania.client.ui.UIUtils;
import de.bravania.share.SingleInstance;
import de.bravania.share.Utils;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;
import de.bravania.starter.StarterParams;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Serves both as the Client and as its own LifecycleService, since getLifecycleService returns
 * this.
 */
public class ClientImpl implements Client, LifecycleService {
  private static final Logger logger = Logger.getLogger(Client.class);
  private static ClientImpl instance;
  /**
   * Ids of deadlocked threads already reported, so the timer task in initSystem logs each
   * deadlocked thread only once however many checks find it.
   */
  private static Set<Long> deadlockedThreads = new HashSet<Long>();
  private static ThreadMXBean mbean = ManagementFactory.getThreadMXBean();
  /**
   * Interval in milliseconds between deadlock checks; the first check runs 10 ms after initSystem
   * schedules it.
   */
  private static final int DEADLOCK_CHECK_PERIOD = 5000;
  /**
   * Upper limit on stack frames captured in each deadlock report.
   */
  private static final int MAX_STACK_DEPTH = 30;
  private static boolean debugging = false;

  /**
   * Creates the object on first call without synchronization; that first call also registers the
   * shutdown hook through the constructor.
   */
  public static ClientImpl getInstance() {
    if (instance == null)
      instance = new ClientImpl();

    return instance;
  }

  public static boolean isDebugging() {
    return debugging;
  }

  /**
   * Logs only when the value actually changes, but assigns it in every case.
   */
  public static void setDebugging(boolean debugging) {
    if (ClientImpl.debugging != debugging)
      if (debugging)
        logger.info("Debugging wurde aktiviert");
      else
        logger.info("Debugging wurde deaktiviert");

    ClientImpl.debugging = debugging;
  }

  /**
   * Replaces the roaming config; initSystem assigns roamingConfig again from its own path, so a
   * config set here before initSystem does not survive it.
   */
  public static void loadConfig(File basePath) {
    getInstance().roamingConfig = new LocalConfig(new File(basePath, "config.xml"), "DMSClient Konfiguration");
  }

  public static void setRoamingConfig(LocalConfig config) {
    getInstance().roamingConfig = config;
  }

  /**
   * Set by shutdown or terminate; once true, both return at once and decrementLifecycleReference
   * ignores further releases.
   */
  private boolean isStopping = false;
  /**
   * When true, shutdown leaves the client.running key in the roaming config, so the next start
   * logs an unclean end and sets the dirty-shutdown flag.
   */
  private boolean shutdownLateNight = false;
  private boolean shutdownForcedByUser = false;

  /**
   * Count of holders keeping the client alive, guarded by lifecycleLock; dropping to zero or below
   * starts shutdown.
   */
  private int lifecycleReference = 0;

  private Object lifecycleLock = new Object();

  private boolean initialized = false;

  private ShutdownHook shutdownHook;

  private List<ClientSettingsListener> clientSettingsListeners = new ArrayList<ClientSettingsListener>();

  /**
   * JVM shutdown hook; shutdown deactivates it because its own final System.exit would otherwise
   * run terminate a second time.
   */
  class ShutdownHook extends Thread {
    private boolean active = true;

    public ShutdownHook() {
      super("ShutdownHook");
    }

    @Override
    public void run() {
      if (active) {
        logger.info("KILL-Signal erhalten. Client herunter fahren");
        terminate();
      }
    }

    public boolean isActive() {
      return active;
    }

    public void setActive(boolean active) {
      this.active = active;
    }

  }

  /**
   * Registering the hook here means it is in place from the first getInstance call onward.
   */
  private ClientImpl() {
    shutdownHook = new ShutdownHook();
    Runtime.getRuntime().addShutdownHook(shutdownHook);
  }

  /**
   * Requires both paths. Steps run in order: configs, build number, UUID, single-instance check,
   * engines, tray, message receivers, deadlock timer. initialized is set only at the end, so an
   * exception thrown part way leaves start refusing to run.
   */
  public void initSystem(File localBasePath, File roamingBasePath) throws ClientException {
    if (localBasePath == null || roamingBasePath == null)
      throw new ClientException("Keine Basispfade angegeben");

    this.roamingBasePath = roamingBasePath;
    this.localBasePath = localBasePath;

    notificationEngine = new NotificationEngine();

    roamingConfig = new LocalConfig(new File(roamingBasePath, "config.xml"), "DMSClient Konfiguration (Roaming)");
    // Synchronous mode is set on both configs before any property below is written through them.
    roamingConfig.setSynchronous(true);

    localConfig = new LocalConfig(new File(localBasePath, "config.xml"), "DMSClient Konfiguration (Lokal)");
    localConfig.setSynchronous(true);

    // Reads the build from roamingBasePath/app/version.dat; a missing file or an IOException
    // leaves VERSION's build unchanged.
    File versionFile = new File(roamingBasePath, "app" + File.separatorChar + "version.dat");
    if (versionFile.exists()) {
      try {
        int build = Utils.getBuildFromVersionFile(versionFile);
        VERSION.setBuild(build);
      } catch (IOException e1) {
        // ignore
      }
    }

    /** Lösche die UUID im Roaming Verzeichnis */
    roamingConfig.setProperty("client.uuid", null);

    /** uuid laden */
    String uuid = localConfig.getProperty("client.uuid");
    // The UUID is kept only in the local config, and the roaming copy was just removed. A
    // malformed value is logged and left null, so a new UUID is generated below.
    if (uuid != null) {
      try {
        this.uuid = UUID.fromString(uuid);
      } catch (IllegalArgumentException e1) {
        logger.error("Die UUID des Clients war nicht lesbar und muss neu generiert werden", e1);
      }
    }

    /** Uuid wurde nicht geladen bzw reparaturbedürftig */
    if (this.uuid == null) {
      // The new UUID is written back so that later starts load and reuse it.
      this.uuid = UUID.randomUUID();
      localConfig.setProperty("client.uuid", this.uuid.toString());
      logger.info("Neue Client-UUID wurde erzeugt: " + this.uuid.toString());
    }

    try {
      // Both this check and the failures of the engines below are caught and rethrown as a new
      // ClientException carrying the cause.
      singleInstance = new SingleInstance(localBasePath);
      if (singleInstance.isOtherInstanceRunning())
        throw new ClientException("Eine andere Instanz läuft bereits");

      statisticEngine = new StatisticEngine(this);
      statisticEngine.startEngine();

      // The controller engine receives the lock created by the single-instance guard.
      controllerEngine = new SocketControllerEngine(this, singleInstance.createLock());
      controllerEngine.startEngine();

      databaseEngine = new DatabaseEngine(this);

      serverEngine = new ServerEngine(this);

      messageEngine = new MessageEngine(this);

      initTrayIcon();

      LateNightShutdownTask.InstallTask(this);

      // Each target string maps to one receiver; genericMessageReceived dispatches on the
      // request's target, and adding the same target again replaces the earlier receiver.
      addGenericMessageReceiver("core", new ClientMessageReceiver(this));
      addGenericMessageReceiver("Core::Format", new GenericFormatService());
      addGenericMessageReceiver("DAT3", new DAT3MessageReceiver(this));
    } catch (IOException e1) {
      throw new ClientException("Konnte den Socket für den Controller nicht initialisieren: "
          + e1.getLocalizedMessage(), e1);
    } catch (Exception e1) {
      throw new ClientException("Unvorhergesehener Fehler: " + e1.getLocalizedMessage(), e1);
    }

    // Per the log messages, 1 is x86, 2 is amd64 and any other value is unknown.
    switch (Utils.getArch()) {
    case 1:
      logger.trace("Erkannter Arch: x86");
      break;
    case 2:
      logger.trace("Erkannter Arch: amd64");
      break;
    default:
      logger.trace("Erkannter Arch: Unbekannt!");
      break;
    }

    // Any value other than 1, including an unknown one, is logged as 64-bit.
    if (Utils.getArch() == 1)
      logger.info("32Bit System erkannt");
    else
      logger.info("64Bit System erkannt");

    logger.info("Java Version: " + Utils.getJavaVersion());

    if (isUserAnAdmin())
      logger.warn("Der Prozess läuft mit Administratorrechten");

    // findMonitorDeadlockedThreads returns null when no thread is deadlocked. Each new id is
    // recorded and its ThreadInfo with up to MAX_STACK_DEPTH frames is logged at fatal level.
    Utils.getTimer().schedule(new TimerTask() {
      @Override
      public void run() {
        long[] ids = mbean.findMonitorDeadlockedThreads();
        if (ids != null && ids.length > 0) {
          for (long l : ids) {
            Long l1 = l;
            if (!deadlockedThreads.contains(l1)) {
              deadlockedThreads.add(l1);
              ThreadInfo ti = mbean.getThreadInfo(l1, MAX_STACK_DEPTH);
              logger.fatal("Deadlock erkannt!");
              logger.fatal(ti.toString());
            }
          }
        }
      }
    }, 10, DEADLOCK_CHECK_PERIOD);

    initialized = true;
  }

  @Override
  public void start() throws ClientException {
    ensureInitialized();

    if (isGlobalTrace()) {
      Logger rootLogger = Logger.getLogger("de.bravania");
      rootLogger.setLevel(Level.TRACE);
      logger.warn("Aktiviere den Tracelog für die libInterClientComm.dll und libServerComm.dll im DMSClient Basispfad");
      System.setProperty("dll-tracelog", "true");
    }

    // Database and server engines start first; the mail and transfer services are built afterwards
    // from the server engine's generic service.
    databaseEngine.startEngine();
    serverEngine.startEngine();
    if (!startParams.isDmsOnly()) // --dmsOnly: ohne Kommunikationsmodul
      messageEngine.startEngine();
    this.mailServer = new MailServerImpl(this, serverEngine.getGenericService());
    this.boerseTransferService = new TransferServiceImpl(this, serverEngine.getGenericService());

    // Interval in milliseconds from the local config, used as both the initial delay and the
    // period; without the key no keepalive runs. For example, 30000 sends the first keepalive
    // after 30 s and then one every 30 s.
    Long keepAlive = localConfig.getLong("keepalive.interval");
    if (keepAlive != null) {
      logger.info("Starte Keepalive im Intervall von " + keepAlive + " ms");
      KeepaliveTask keepaliveTask = new KeepaliveTask(this);
      Utils.getTimer().schedule(keepaliveTask, keepAlive, keepAlive);
    }

    // client.running is deleted by an orderly shutdown. Finding it still true means the last run
    // ended otherwise, so the dirty flag is set and client.running stays true.
    if (roamingConfig.getBoolean("client.running") == true) {
      logger.warn("Der DMSClient wurde das letzte mal nicht sauber beendet");
      roamingConfig.setBoolean("client.dirty-shutdown-flag", true);
    } else {
      roamingConfig.setBoolean("client.running", true);
    }
  }

  /**
   * technische Felder
   */
  private File roamingBasePath;
  private File localBasePath;

  /**
   * UUID des Clients
   */
  private UUID uuid;

  /**
   * Client Config
   */
  private LocalConfig roamingConfig;

  /**
   * Lokale Config
   */
  private LocalConfig localConfig;

  private StarterParams startParams;

  @Override
  public StarterParams getStartParams() {
    return startParams;
  }

  @Override
  public void setStartParams(StarterParams startParams) {
    this.startParams = startParams;
  }

  @Override
  public UUID getUuid() {
    return uuid;
  }

  @Override
  public void incrementLifecycleReference() {
    synchronized (lifecycleLock) {
      lifecycleReference++;
    }
  }

  @Override
  public void decrementLifecycleReference() {
    synchronized (lifecycleLock) {
      if (isStopping)
        return;

      lifecycleReference--;
      if (lifecycleReference <= 0) {
        logger.info("Die letzte Lifecycle-Referenz wurde gelöst. Der Client wird herunter gefahren");
        shutdown();
      }
    }
  }

  /**
   * Returns the roaming config, the one stored per user.
   */
  @Override
  public LocalConfig getLocalUserConfig() {
    return roamingConfig;
  }

  @Override
  public LocalConfig getLocalClientConfig() {
    return localConfig;
  }

  private SocketControllerEngine controllerEngine;
  private StatisticEngine statisticEngine;

  @Override
  public ServerProperties getUserProperties() {
    return userProperties;
  }

  private ServerProperties userProperties;
  private ServerProperties userHostProperties;

  @Override
  public ServerProperties getUserHostProperties() {
    return userHostProperties;
  }

  private TrayIcon trayIcon;

  @Override
  public TrayIcon getTrayIcon() {
    return trayIcon;
  }

  private SingleInstance singleInstance;
  private DMSEnvironment dmsEnvironment;

  @Override
  public boolean isShutdownLateNight() {
    return shutdownLateNight;
  }

  @Override
  public boolean isShutdownForcedByUser() {
    return shutdownForcedByUser;
  }

  @Override
  public boolean isGlobalTrace() {
    // Tracing is switched on by the mere presence of a file named GLOBAL_TRACE in the
    // environment's config path; without an environment the result is false.
    if (dmsEnvironment != null)
      return (new File(dmsEnvironment.getConfigPath(), "GLOBAL_TRACE"))
          .exists();
    else
      return false;
  }

  @Override
  public boolean isUserAnAdmin() {
    // The Shell32 call is made only on Windows because of the short-circuit.
    return Utils.isWindowsOS() && Shell32.INSTANCE.IsUserAnAdmin();
  }

  private Map<String, GenericMessageReceiver> genericReceivers = new HashMap<String, GenericMessageReceiver>();

  /**
   * A null receiver removes the target. The method synchronizes on this, the same monitor used for
   * the lookup in genericMessageReceived.
   */
  @Override
  public synchronized void addGenericMessageReceiver(String target, GenericMessageReceiver receiver) {
    if (receiver == null)
      genericReceivers.remove(target);
    else
      genericReceivers.put(target, receiver);
  }

  @Override
  public GenericResponse genericMessageReceived(DMSSession dmsSession, GenericRequest request)
      throws GenericException {
    GenericMessageReceiver receiver = null;
    // The lock is held only for the lookup; the receiver itself runs outside it.
    synchronized (this) {
      receiver = genericReceivers.get(request.getTarget());
    }

    // A GenericException from a receiver is logged and rethrown unchanged, and a RuntimeException
    // is wrapped into a GenericException.
    try {
      if (receiver != null)
        return receiver.genericMessageReceived(dmsSession, request);
    } catch (GenericException e) {
      logger.error("GenericException im Modul '" + request.getTarget() + "'", e);
      throw e;
    } catch (RuntimeException e) {
      logger.error("RuntimeException im Modul '" + request.getTarget() + "'", e);
      throw new GenericException("Laufzeitfehler im Modul '" + request.getTarget(), e);
    }

    // Reached when no receiver is registered for the target.
    throw new GenericException("Target nicht gefunden: '" + request.getTarget() + "'");
  }

  /**
   * The flag must be set before shutdown runs, because shutdown reads it to decide whether to keep
   * client.running.
   */
  void shutdownLateNight() {
    shutdownLateNight = true;
    shutdown();
  }

  void shutdownForcedByUser() {
    shutdownForcedByUser = true;
    shutdown();
  }

  @Override
  public synchronized void shutdown() {
    if (isStopping)
      return;

    isStopping = true;
    shutdownHook.setActive(false);

    final TimerTask foreceShutdownTask = new TimerTask() {
      @Override
      public void run() {
        logger.warn("Der Client benötigt zu lange zum herunter fahren. Shutdown wird jetzt forciert");
        System.exit(0);
      }
    };

    logger.trace("Client wird beendet");
    if (!shutdownLateNight)
      roamingConfig.delete("client.running");

    // run is synchronized so that wait(100) is called while the thread holds its own monitor,
    // which wait requires.
    new Thread("Shutdown-Thread") {
      @Override
      public synchronized void run() {
        try {
          this.wait(100);
        } catch (InterruptedException e) {

        }

        logger.trace("Beende alle Dienste");

        // Settings are saved before any engine stops. Each engine shutdown has its own catch, so
        // an EngineException in one does not skip the rest; any other exception jumps straight to
        // the finally block.
        try {

          if (clientSettings != null) {
            logger.trace("Client Settings speichern");
            clientSettings.save();
          }

          if (userProperties != null) {
            logger.trace("User Settings speichern");
            userProperties.save();
          }

          if (userHostProperties != null) {
            logger.trace("UserHost Settings speichern");
            userHostProperties.save();
          }

          logger.trace("ControllerEngine herunter fahren");
          controllerEngine.shutdownEngine();
          logger.trace("ControllerEngine joinen");
          controllerEngine.join();

          if (dmsEnvironment != null)
            try {
              logger.trace("DMSEnvironment herunter fahren");
              dmsEnvironment.shutdownEngine(true);
            } catch (EngineException e) {
              logger.error(e);
            }

          try {
            logger.trace("EngineShutdownWorker herunter fahren");
            EngineShutdownWorker.getInstance().shutdownEngine(true);
          } catch (EngineException e) {
            logger.error(e);
          }

          try {
            logger.trace("statisticEngine herunter fahren");
            statisticEngine.shutdownEngine(true);
          } catch (EngineException e) {
            logger.error(e);
          }

          try {
            logger.trace("messageEngine herunter fahren");
            messageEngine.shutdownEngine(true);
          } catch (EngineException e) {
            logger.error(e);
          }

          try {
            logger.trace("databaseEngine herunter fahren");
            databaseEngine.shutdownEngine(true);
          } catch (EngineException e) {
            logger.error(e);
          }

          try {
            logger.trace("serverEngine herunter fahren");
            serverEngine.shutdownEngine(true);
          } catch (EngineException e) {
            logger.error(e);
          }

          if (singleInstance != null) {
            logger.trace("singleInstance herunter fahren");
            singleInstance.shutdown();
          }
        } finally {
          logger.info("Client wurde herunter gefahren");
          foreceShutdownTask.cancel();
          System.exit(0);
        }
      };
    }.start();

    Utils.getTimer().schedule(foreceShutdownTask, 60 * 1000);
  }

  /**
   * Called by the shutdown hook while the JVM is already exiting. It stops fewer parts than
   * shutdown, saves no settings and calls no System.exit; the closing one-second sleep delays only
   * the final log line.
   */
  public synchronized void terminate() {
    if (isStopping)
      return;

    isStopping = true;
    logger.warn("Client wird terminiert");

    try {
      serverEngine.shutdownEngine(true);
    } catch (EngineException e) {
      logger.error(e);
    }

    if (dmsEnvironment != null)
      try {
        dmsEnvironment.shutdownEngine(true);
      } catch (EngineException e) {
        logger.error(e);
      }

    controllerEngine.shutdownEngine();
    controllerEngine.join();

    try {
      EngineShutdownWorker.getInstance().shutdownEngine(true);
    } catch (EngineException e) {
      logger.error(e);
    }

    try {
      statisticEngine.shutdownEngine(true);
    } catch (EngineException e) {
      logger.error(e);
    }

    if (singleInstance != null)
      singleInstance.shutdown();

    try {
      Thread.sleep(1000);
    } catch (InterruptedException e) {
      // ignore
    }
    logger.info("Client wurde herunter gefahren");
  }

  @Override
  public SocketControllerEngine getControllerEngine() {
    return controllerEngine;
  }

  @Override
  public StatisticEngine getStatisticEngine() {
    return statisticEngine;
  }

  @Override
  public File getRoamingBasePath() {
    return roamingBasePath;
  }

  @Override
  public File getLocalBasePath() {
    return localBasePath;
  }

  @Override
  public Version getVersion() {
    return VERSION;
  }

  private NotificationEngine notificationEngine;

  @Override
  public NotificationEngine getNotificationEngine() {
    return notificationEngine;
  }

  private ServerEngine serverEngine;
  private MessageEngine messageEngine;

  @Override
  public ServerEngine getServerEngine() {
    return serverEngine;
  }

  @Override
  public LifecycleService getLifecycleService() {
    return this;
  }

  /**
   * Publishes the base path as the system property dms.base.path and starts the environment before
   * storing it. If startEngine throws, the field keeps its previous value.
   */
  @Override
  public void setDmsEnvironment(DMSEnvironment dmsEnvironment) throws EngineException {
    dmsEnvironment.setClient(this);
    if ((dmsEnvironment != null) && (dmsEnvironment.getBasePath().getAbsolutePath() != null)) {
      System.setProperty("dms.base.path", dmsEnvironment.getBasePath().getAbsolutePath());
    }

    dmsEnvironment.startEngine();

    this.dmsEnvironment = dmsEnvironment;
  }

  @Override
  public DMSEnvironment getDMSEnvironment() {
    return dmsEnvironment;
  }

  @Override
  public MessageEngine getMessageEngine() {
    return messageEngine;
  }

  private void ensureInitialized() {
    if (!initialized)
      throw new RuntimeException("Client nicht initialisiert");
  }

  /**
   * Runs only where a system tray is supported. Any exception is printed and swallowed, so
   * initSystem carries on and trayIcon may stay null.
   */
  private void initTrayIcon() {
    if (SystemTray.isSupported()) {
      SystemTray tray = SystemTray.getSystemTray();
      try {

        trayIcon = new TrayIcon(ImageIO.read(Utils.getResourceAsStream(UIUtils.getTrayIconPath() + "cps-fernau.png")));
        trayIcon.setToolTip("KFZ3000");

        PopupMenu popupMenu = new PopupMenu();

        MenuItem menuItem = new MenuItem("Beenden");
        menuItem.addActionListener(new ActionListener() {

          @Override
          public void actionPerformed(ActionEvent e) {
            int answer = UIUtils
                .showConfirmDialog(null, "<html><b>Es sind noch Anwendungen geöffnet!</b>"
                    + "<br>Wenn Sie fortfahren werden diese Programme geschlossen."
                    + "<br>Anwendung wirklich beenden?</html>", "Beenden bestätigen", "Beenden bestätigen",
                    3);
            // Only an answer of 1 from the dialog leads to a user-forced shutdown.
            if (answer == 1) {
              logger.warn("Das Beenden der Anwendung wurde nach Abfrage gewünscht");
              shutdownForcedByUser();
            }
          }
        });

        popupMenu.add(menuItem);

        trayIcon.setPopupMenu(popupMenu);

        tray.add(trayIcon);

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void displayChangelogs(File changelog) throws JAXBException {
    ChangelogFrame changelogFrame = new ChangelogFrame(changelog, -1L);
    changelogFrame.getMarkAsSeenCheckBox().setVisible(false);
    changelogFrame.setSize(800, 600);
    changelogFrame.setLocationRelativeTo(null);
    changelogFrame.setVisible(true);

    // Records a program start with the code 21 in the statistic engine.
    statisticEngine.addProgram_starts(21);
  }

  @Override
  public void setPridaNexHost(String hostName) {
    // The host is combined with the fixed port 37271.
    serverEngine.setTargetAddress(hostName, 37271);
  }

  @Override
  public MailServer getMailServer() {
    return mailServer;
  }

  private MailServer mailServer;

  @Override
  public DatabaseEngine getDatabaseEngine() {
    return databaseEngine;
  }

  private DatabaseEngine databaseEngine;

  @Override
  public TransferService getBoerseTransferService() {
    return boerseTransferService;
  }

  private TransferService boerseTransferService;

  @Override
  public void loadClientSettingsForFirstLoginSession(LoginSession loginSession) {
    if (this.clientSettings == null)
      this.clientSettings = new ClientSettings(this.serverEngine.createServerConfig(loginSession.getUser()));

    if (this.userProperties == null)
      this.userProperties = new ServerProperties(
          this.serverEngine.createServerConfig(loginSession.getUser()), false);

    if (this.userHostProperties == null)
      this.userHostProperties = new ServerProperties(
          this.serverEngine.createServerConfig(loginSession.getUser()), true);

    clientSettingsLoaded = true;
  }

  private boolean clientSettingsLoaded;
  private ClientSettings clientSettings;

  @Override
  public boolean isClientSettingsLoaded() {
    return this.clientSettingsLoaded;
  }

  @Override
  public ClientSettings getClientSettings() {
    return clientSettings;
  }

  @Override
  public TestSettingsResult setClientSettings(ClientSettings settings) {
    ClientSettings oldSettings = this.clientSettings;

    TestSettingsResult result = new TestSettingsResult();
    SettingsChangeEvent event = new SettingsChangeEvent(oldSettings, settings);
    for (ClientSettingsListener clientSettingsListener : this.clientSettingsListeners) {
      TestSettingsResult partialResult = clientSettingsListener.testSettings(event);
      if (partialResult != null)
        result.appendTestSettingsResult(partialResult);
    }

    if (!result.isError()) {
      this.clientSettings = new ClientSettings(this.clientSettings.getServerConfig(), settings.getProperties());
      event = new SettingsChangeEvent(oldSettings, this.clientSettings);
      for (ClientSettingsListener clientSettingsListener : this.clientSettingsListeners)
        clientSettingsListener.settingsChange(event);
    }

    return result;
  }

  @Override
  public void addClientSettingsListener(ClientSettingsListener listener) {
    // Duplicates are detected by identity (==), so two equal but distinct listeners are both kept.
    boolean isAlreadyRegistered = false;
    for (ClientSettingsListener l : this.clientSettingsListeners) {
      if (l == listener) {
        isAlreadyRegistered = true;
        break;
      }
    }

    if (!isAlreadyRegistered)
      this.clientSettingsListeners.add(listener);
  }

  @Override
  public void removeClientSettingsListener(ClientSettingsListener listener) {
    // List.remove matches by equals, unlike the identity check in addClientSettingsListener.
    this.clientSettingsListeners.remove(listener);
  }

}
