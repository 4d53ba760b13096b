/*
 * Answers single-line text commands on a socket connection. processInput matches the line's
 * leading keyword, checks the rest with a regular expression, and usually looks up the named
 * DMSSession in the client's DMS environment. It then replies with a line starting "+OK", "-WARN"
 * or "-ERR". Handlers show dialogs, work on files under the environment base path, call remote
 * services through the server engine's comm engine, or start worker threads that run on after the
 * reply. STARTLOG, STARTIOLOG, STARTCSVONLINEEXPORT and STARTSERIALLETTEREXPORT put another
 * ProtocolHandler on the shared ConnectionHandler and set keepAlive; while keepAlive is false,
 * processInput closes the connection after every reply.
 */
package de.bravania.client.comm.socket.protocol;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import de.pridanex.api.comm.endpoint.RemoteException;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.renvofen.commons.FileUtils;
import de.renvofen.commons.FormatException;
import de.renvofen.commons.parameter.Parameter;
import de.renvofen.commons.parameter.ParameterList;
import de.bravania.client.Client;
import de.bravania.client.EngineException;
import de.bravania.client.beans.user.FibuUser;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.beans.user.User;
import de.bravania.client.comm.socket.ConnectionHandler;
import de.bravania.client.comm.socket.ProtocolException;
import de.bravania.client.comm.socket.ProtocolHandler;
import de.bravania.client.dms.AbstractApplication;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.DMSException;
import de.bravania.client.dms.session.ApplicationSession;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.dms.session.DMSSessionException;
import de.bravania.client.dms.session.LegacyDMSSession;
import de.bravania.client.dms.tools.CalendarException;
import de.bravania.client.dms.tools.DMSTools;
import de.bravania.client.dms.tools.DepotauswertungExcelExport;
import de.bravania.client.dms.tools.dataexport.CreateSerialLetterView;
import de.bravania.client.dms.tools.dataexport.ExportContext;
import de.bravania.client.dms.tools.dataexport.ExportFormat;
import de.bravania.client.dms.tools.dataexport.ExportProgressView;
import de.bravania.client.dms.tools.dataexport.SerialLetterView;
import de.bravania.client.dms.tools.ford.FordFSA;
import de.bravania.client.dms.tools.jassy.JassyException;
import de.bravania.client.dms.tools.jassy.JassyFahrzeugimporter;
import de.bravania.client.dms.tools.jlr.topix.WebException;
import de.bravania.client.dms.tools.jlr.topix.bean.Campaign;
import de.bravania.client.dms.tools.onlineexporter.ExportException;
import de.bravania.client.dms.tools.onlineexporter.OnlineExporter;
import de.bravania.client.dms.tools.onlineexporter.SerialLetterExecuteAction;
import de.bravania.client.server.ServerEngine;
import de.bravania.client.server.datatransfer.DataTransferer;
import de.bravania.client.server.datatransfer.TransferException;
import de.bravania.client.tools.filetransfer.FileTransferPane;
import de.bravania.client.tools.smsclient.ReceiverNumber;
import de.bravania.client.tools.support.SupportPane;
import de.bravania.client.tools.updater.UpdaterEngine;
import de.bravania.client.ui.UIUtils;
import de.bravania.share.PrintStreamProxy;
import de.bravania.share.Utils;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;
import de.bravania.shared.communication.generic.server.mail.MailException;
import de.bravania.shared.communication.service.inventur.InventurServiceMessages;
import de.bravania.shared.communication.service.sms.SMSServiceMessages;
import de.bravania.shared.dto.FileStatusCodeDto;
import de.bravania.shared.service.manufacturer.ford.proto.FordMessages;
import de.bravania.starter.Starter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

public class DMSProtocolHandler implements ProtocolHandler {
	
	private static final Logger logger = Logger.getLogger(DMSProtocolHandler.class);
	
	/**
	 * Parses the startDate and previousStartDate values of SENDICALBYMAIL: fourteen digits, year
	 * through second, with no separators. It is static, so every instance of this class shares
	 * this one formatter.
	 */
	private static final SimpleDateFormat timestamp = new SimpleDateFormat( "yyyyMMddHHmmss");
	
	/**
	 * The connection that the replies belong to. A command can give this connection a new protocol
	 * handler. processInput closes it after a reply unless keepAlive is set.
	 */
	private ConnectionHandler connectionHandler;
	
	private Client client;
	
	/**
	 * Only commands that give the connection to another ProtocolHandler set this flag, and they
	 * always set it to true. Nothing here sets it back to false, so once it is set this object no
	 * longer closes the connection.
	 */
	private boolean keepAlive = false;
	
	/**
	 * Keeps both references as given. client supplies the DMS environment, server engine, mail
	 * server and services that the command handlers use.
	 */
	public DMSProtocolHandler(Client client, ConnectionHandler connectionHandler) {
		this.client = client;
		this.connectionHandler = connectionHandler;
	}

	/* (non-Javadoc)
	 * @see de.bravania.client.comm.socket.ProtocolHandler#processConnection()
	 */
	@Override
	public String processConnection() throws ProtocolException {
		// Always answers "+OK" and checks no state.
		return "+OK";
	}

	/**
	 * Tests the keywords with startsWith in the order written below, so a line goes to the first
	 * branch whose keyword is a prefix of it. Only "shutdown" and "ping" are matched
	 * case-insensitively against the whole line. Exceptions that the branches do not catch leave
	 * this method after the finally block has run.
	 */
	@Override
	public String processInput(String input) throws ProtocolException {
		
		// The try exists only for the finally block, so that every return and every thrown
		// exception closes the connection when no handover took place.
		try {
			// The whole line is lower-cased, so "SHUTDOWN" or "Ping" also match, but "ping now"
			// does not.
			if("shutdown".equals(input.toLowerCase())) {
				client.shutdown();
				return "+OK";
			} else if("ping".equals(input.toLowerCase())) {
				// Example: the line "PING" gives "+OK DMSClient v" followed by the client's
				// version text.
				return "+OK DMSClient v" + client.getVersion().toString();
			}
			
			// Each branch below assigns a fresh pattern and matcher to these two locals.
			Pattern p = null;
			Matcher m = null;
			
			if(input.startsWith("STARTDMSPROCESS")) {
				// Example: "STARTDMSPROCESS ab-12 305" gives sessionID "ab-12" and program "305".
				// The session token allows word characters and hyphens; the program token allows
				// word characters only.
				p = Pattern.compile("STARTDMSPROCESS ([\\w-]+) (\\w+)");
				m = p.matcher(input);
				
				if(m.matches()) {
					
					String sessionID = m.group(1);
					String program = m.group(2);
					
					// The program token may contain letters, and then parseInt throws a
					// NumberFormatException that this branch does not catch. The DMS program id is
					// turned into an internal UID through DMSID2Uid, and -1 stays as the UID when
					// the id has no entry.
					int dmsProgramId = Integer.parseInt(program);
					DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
					int programUID = -1;
					if (AbstractApplication.DMSID2Uid.containsKey(dmsProgramId)) {
						programUID = AbstractApplication.DMSID2Uid.get(dmsProgramId);
					}
					DMSApplication prog = DMSApplication.UID2DMSApplication.get(programUID);
					// The program is checked before the session, so an unknown program is reported
					// even when the session is missing as well.
					if(prog == null) {
						logger.warn("STARTDMSPROCESS wurde mit einem Unbekannten Programm aufgerufen: " + input);
						return "-ERR No such program";
					} else if(session == null) {
						return "-ERR No such session";
					} else if(session instanceof LegacyDMSSession) {
						LegacyDMSSession legacyDMSSession = (LegacyDMSSession)session;
					
						// IOException and DMSSessionException both turn into the same "-ERR Error
						// starting new Process" reply, with the exception message appended.
						try {
							legacyDMSSession.startDMSProcess(prog);
							return "+OK";
						} catch (IOException e) {
							return "-ERR Error starting new Process: " + e.getMessage();
						} catch (DMSSessionException e) {
							return "-ERR Error starting new Process: " + e.getMessage();
						}
						
					} else {
						return "-ERR Session is not a legacy session";
					}
				} else {
					return "-ERR Protocol Error";
				}
			} else if(input.startsWith("SETDMSSESSION")) {
				// Example: "SETDMSSESSION ab-12 X7" stores "X7" as the DMS-side session id on the
				// legacy session. Hyphens are not allowed in the second token.
				p = Pattern.compile("SETDMSSESSION ([\\w-]+) (\\w+)");
				m = p.matcher(input);
				
				if(m.matches()) {
					String sessionID = m.group(1);
					String dmsSessionID = m.group(2);
					
					DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
					
					if(session == null) {
						return "-ERR No such session";
					} else if(session instanceof LegacyDMSSession) {
						LegacyDMSSession legacyDMSSession = (LegacyDMSSession)session;
						
						// The session keeps the new id. The reply is "+OK" whether or not an id
						// was stored before.
						legacyDMSSession.setDmsSessionID(dmsSessionID);
						return "+OK";
					} else {
						return "-ERR Session is not a legacy session";
					}
					
				} else {
					return "-ERR Protocol Error";
				}
			} else if(input.startsWith("NEWDMSSESSION")) {
				// The argument group is optional. A bare "NEWDMSSESSION" only opens the login
				// through startApplication(). "NEWDMSSESSION u pw 3 prog" logs in user "u" with
				// password "pw" for company 3 and starts "prog". The company token must be exactly
				// one character, and the greedy groups decide where spaces inside the other values
				// are split.
				p = Pattern.compile("NEWDMSSESSION( (.+) (.+) (.) (.+))?");
				m = p.matcher(input);
				
				if(m.matches()) {
					
					DMSEnvironment dmsEnvironment = client.getDMSEnvironment();
					
					// Checked before any argument is parsed, so a missing environment gets this
					// error even for a well-formed line.
					if(dmsEnvironment == null) {
						return "-ERR Keine DMS-Umgebung vorhanden";
					}
					
					User userToLogin = null;
					AbstractApplication programToStart = null;
					
					try {
						if(m.group(1) != null ) {
							String param_user = m.group(2);
							String param_pass = m.group(3);
							// Lower-casing lets "F" and "f" both select a FibuUser. Any other
							// character is parsed as a company number for a KFZUser; a letter
							// makes parseInt fail, and the catch below replies "-ERR" with the
							// exception message.
							String param_firma = m.group(4).toLowerCase();
							String param_prog = m.group(5);
							
							User user = null;
							if("f".equals(param_firma)) {
								user = new FibuUser(param_user, param_pass);
							} else {
								int firma = Integer.parseInt(param_firma);
								user = new KFZUser(param_user, param_pass, firma);
							}
							// The program name is looked up lower-cased in Starter.StartProgram. A
							// name with no entry leaves the program null, and it is passed on that
							// way.
							AbstractApplication program = Starter.StartProgram.get(param_prog.toLowerCase());
							
							userToLogin = user;
							programToStart = program;
						}
					} catch(NumberFormatException e) {
						return "-ERR " + e.getLocalizedMessage();
					}
					
					// Final copies so the anonymous thread can capture them; the loop-free locals
					// above are not effectively final because they are assigned inside the try.
					final User t_userToLogin = userToLogin;
					final AbstractApplication t_programToStart = programToStart;
					
					// The login runs on a new thread, so "+OK" is returned and the connection
					// closed without waiting for it. A DMSException at that point is only logged
					// and shown in a message dialog; the caller has already received "+OK".
					new Thread() {

						@Override
						public void run() {
							try {
								if(t_userToLogin != null) {
									dmsEnvironment.startApplication(t_userToLogin, t_programToStart);
								} else {
									dmsEnvironment.startApplication();
								}
							} catch (DMSException e) {
								logger.error("Fehler beim Starten des Logindialogs", e);
								UIUtils.showMessageDialog(null, "Fehler beim Starten des Logindialogs: " + e.getLocalizedMessage(), "Fehler", 1);
							}
						}
						
					}.start();
					
					return "+OK";
				} else {
					return "-ERR Protocol Error";
				}
				
			} else if(input.startsWith("STARTUPDATE")) {
				// Example: "STARTUPDATE ab-12". Nothing may follow the session id.
				p = Pattern.compile("STARTUPDATE ([\\w-]+)");
				m = p.matcher(input);
				
				if(m.matches()) {
					String sessionID = m.group(1);
					
					DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
					
					if(session == null) {
						return "-ERR No such session";
					} 
					
					User loggedUser = session.getUser();
					
					// Only a session whose user has admin rights may start the updater.
					if(!loggedUser.isAdmin()) {
						return "-ERR admin rights needed";
					}
					
					try {
						// host stays null when the server engine reports no remote address, and
						// UpdaterEngine receives it that way.
						InetSocketAddress serverAddress = client.getServerEngine().getRemoteSocketAddress();
						
						String host = null;
						if(serverAddress != null) {
							host = serverAddress.getHostString();
						}
						
						new UpdaterEngine(client.getLifecycleService(), loggedUser, host).startEngine();
						return "+OK";
					} catch (EngineException e) {
						return "-ERR " + e.getLocalizedMessage();
					}
				} else {
					return "-ERR Protocol Error";
				}
			} else if(input.startsWith("STARTCHANGELOG")) {
				p = Pattern.compile("STARTCHANGELOG ([\\w-]+)");
				m = p.matcher(input);
				
				if(m.matches()) {
					String sessionID = m.group(1);
					
					// The session id is only checked for existence; the changelog itself does not
					// depend on the session.
					DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
					
					if(session == null) {
						return "-ERR No such session";
					} 
					
					try {
						// Reads "changelog.dat" from the environment base path; a JAXBException
						// from displaying it becomes a logged "-ERR" reply.
						File changelog = new File(client.getDMSEnvironment().getBasePath(), "changelog.dat");
					
						client.displayChangelogs(changelog);
						return "+OK";
					} catch (JAXBException e) {
						logger.error("Fehler bei der Anzeige der Changelogs: " + e.getLocalizedMessage());
						return "-ERR Fehler bei der Anzeige der Changelogs: " + e.getLocalizedMessage();
					}
				} else {
					return "-ERR Protocol Error";
				}
			} else if(input.startsWith("HKPWEBSERVICE")) {
				// Accepts the keyword with any suffix and answers "+OK" without doing anything
				// else.
				return "+OK";
			} else if(input.startsWith("JAGUARVINCHECK")) {
				return jaguarVINCheck(input);
			} else if(input.startsWith("LANDROVERVINCHECK")) {
				return landroverVINCheck(input);
			} else if(input.startsWith("FORDSERVICE")) {
				return fordService(input);
			} else if(input.startsWith("SENDSMS")) {
				return sendSMS(input);
			} else if(input.startsWith("STARTLOG")) {
				// Unlike most commands, the input is trimmed before matching, so trailing spaces
				// or a line ending do not cause a protocol error. The log name allows only word
				// characters.
				p = Pattern.compile("STARTLOG ([\\w]+)");
				m = p.matcher(input.trim());
				
				if(m.matches()) {
					String logName = m.group(1);
					
					// LogProtocol gets the connection handler and takes over the connection.
					// Setting keepAlive stops the finally block from closing the connection under
					// it.
					LogProtocol logProtocol = new LogProtocol(client, logName, connectionHandler);
					connectionHandler.setProtocolHandler(logProtocol);
					keepAlive = true;
					
					return "+OK";
				} else {
					return "-ERR Protocol Error";
				}
			} else if(input.startsWith("STARTIOLOG")) {
				// Example: "STARTIOLOG 4711" looks up the application session of thread 4711. A
				// digit string too long for an int makes parseInt throw a NumberFormatException,
				// which is not caught here.
				p = Pattern.compile("STARTIOLOG ([\\d]+)");
				m = p.matcher(input.trim());
				
				if(m.matches()) {
					int threadId = Integer.parseInt(m.group(1));
					
					ApplicationSession applicationSession = client.getDMSEnvironment().getApplicationSessionByThreadId(threadId);
					if(applicationSession != null) {
						// The application session creates the I/O log handler for this connection.
						// After that the connection stays open for that handler, exactly as with
						// STARTLOG.
						ProtocolHandler protocol = applicationSession.getIOLogProtocolHandler(connectionHandler);
						
						connectionHandler.setProtocolHandler(protocol);
						
						keepAlive = true;
						
						return "+OK";
					} else {
						return "-ERR Thread nicht gefunden";
					}
					
				} else {
					return "-ERR Protocol Error";
				}
			} else if(input.startsWith("FORD-CHECKSHEET")) {
				p = Pattern.compile("FORD-CHECKSHEET (.+)");
				
				m = p.matcher(input);
				
				if(m.matches()) {
					String arguments = m.group(1);
					
					// Utils.parseArguments splits the argument text into tokens; its quoting rules
					// decide how values with spaces are written.
					String[] args = Utils.parseArguments(arguments);
					if(args.length == 0) {
						return "-ERR Wrong number of parameters";
					} else if(args[0].equals("--")) {
						ParameterList params = Utils.parseParameterList(args);
						
						DMSTools.openFordChecksheet(
								params.getParameter("customerName").getValue(),
								params.getParameter("company").getValue(),
								params.getParameter("address1").getValue(),
								params.getParameter("address2").getValue(),
								params.getParameter("address3").getValue(),
								params.getParameter("address4").getValue(),
								params.getParameter("telephone").getValue(),
								params.getParameter("vin").getValue(),
								params.getParameter("repairNumber").getValue(),
								params.getParameter("registrationNumber").getValue(),
								params.getParameter("registrationDate").getValue(),
								params.getParameter("vehicleMileage").getValue(),
								params.getParameter("radioCode").getValue());
						
						return "+OK";
					} else if(args.length == 6) {
						DMSTools.openFordChecksheet("", "", "", "", "", "", "", args[0], args[1], args[2], args[3], args[4], args[5]);
						return "+OK";
					} else {
						return "-ERR Wrong number of arguments";
					}
				} else {
					return "-ERR Protocol Error";
				}
			} else if(input.startsWith("CSVTOOLS")) {
				// Example: "CSVTOOLS open daten\\liste.csv 1 0" gives method "open" and three
				// arguments: a path and two flags.
				p = Pattern.compile("CSVTOOLS ([\\w-]+) (.*)?");
				
				m = p.matcher(input);
				
				if(m.matches()) {
					String method = m.group(1);
					String arguments = m.group(2);
					
					String[] args = Utils.parseArguments(arguments);
					
					// Exactly three arguments are required, whichever method is named.
					if(args.length != 3) {
						return "-ERR Wrong number of arguments";
					}
					
					// Backslashes become the platform separator before the path is resolved, so
					// "daten\\liste.csv" becomes "daten/liste.csv" where the separator is '/'.
					args[0] = args[0].replace('\\', File.separatorChar);
					
					try {
						// The path is taken relative to the DMS environment base path.
						File inputFile = new File(client.getDMSEnvironment().getBasePath(), args[0]);
						
						if("open".equals(method)) {
							// Each flag is true only for the exact text "1"; any other value gives
							// false. Both methods read the file as ISO8859-1.
							DMSTools.csvtools_open(inputFile, "ISO8859-1", "1".equals(args[1]), "1".equals(args[2]));
						} else if("saveas".equals(method)) {
							DMSTools.csvtools_saveas(inputFile, "ISO8859-1", "1".equals(args[1]), "1".equals(args[2]));
						} else {
							return "-ERR Unknown method " + method;
						}
						
						return "+OK";
					} catch (Exception e) {
						logger.error(e.getLocalizedMessage(), e);
						return "-ERR " + e.getLocalizedMessage();
					}
				} else {
					return "-ERR Protocol Error";
				}
			} else if(input.startsWith("STARTCSVONLINEEXPORT")) {
				return startCSVOnlineExport(input);
			} else if(input.startsWith("CONVERT-DEPOTAUSWERTUNG")) {
				// The command needs at least one argument after the keyword; the first one is the
				// CSV path, relative to the base path.
				p = Pattern.compile("CONVERT-DEPOTAUSWERTUNG (.*)");
				
				m = p.matcher(input);
				
				if(m.matches()) {
					
					String arguments = m.group(1);
					
					String[] args = Utils.parseArguments(arguments);
					
					File csvFile = new File(client.getDMSEnvironment().getBasePath(), args[0]);
					
					// Fails early, before a thread is started, when the file is missing or
					// unreadable.
					if(!csvFile.exists() || !csvFile.canRead()) {
						return "-ERR Datei nicht vorhanden oder nicht lesbar";
					}
					
					try {
						// The worker thread gets a temporary copy rather than the original file,
						// and the JVM deletes that copy on exit. An IOException while creating or
						// copying it is the only failure this command reports back.
						File tmpFile = File.createTempFile("depotconvert", ".csv");
						tmpFile.deleteOnExit();
						FileUtils.copy(csvFile, tmpFile);
						
						// DepotauswertungExcelExport.exportCSV runs on its own thread and "+OK" is
						// returned at once, so problems during the conversion never reach this
						// reply.
						Runnable r = new Runnable() {
							
							@Override
							public void run() {
								
								DepotauswertungExcelExport.exportCSV(tmpFile);
								
							}
						};
						new Thread(r).start();
						
						return "+OK";
					} catch (IOException e) {
						logger.error("Der Konvertierungsprozess für die Depotauswertung konnte nicht initialisiert werden: " + e.getLocalizedMessage(), e);
						return "-ERR Konvertierungsvorgang konnte nicht gestartet werden. " +
								"Fehler beim Anlegen der temporären Datei: " + e.getLocalizedMessage();
					}
					
				} else {
					return "-ERR Protocol Error";
				}
			} else if(input.startsWith("STARTJASSYFAHRZEUGIMPORT")) {
				return startJassyFahrzeugimport(input);
			} else if(input.startsWith("WORDWRITELETTER")) {
				return wordWriteLetter(input);
			} else if(input.startsWith("STARTSUPPORT")) {
				return startSupport(input);
			} else if(input.startsWith("INVENTURSERVICE")) {
				return inventurService(input);
			} else if(input.startsWith("TRANSFERDATATOFERNAUSOFT")) {
				return transferDataToRenvofen(input);
			} else if(input.startsWith("STARTTRANSFERDIALOG")) {
				// Opens the file transfer pane for the client; the rest of the line is ignored.
				FileTransferPane.ShowFileTransferPane(client);
				return "+OK";
			} else if(input.startsWith("STARTSERIALLETTEREXPORT")) {
				return startSerialLetterExport(input);
			} else if(input.startsWith("EXECUTEANDWAIT")) {
				return executeAndWait(input);
			} else if(input.startsWith("QUERYPAREX")) {
				return queryParex(input);
			} else if(input.startsWith("SENDICALBYMAIL")) {
				return sendCalendarByMail(input);
			} else if(input.startsWith("DATAEXPORT")) {
				return dataExport(input);
			} else if(input.startsWith("STARTBOERSETRANSFER")) {
				return startBoerseTransfer(input);
			} else if(input.startsWith("PROGRAM")) {
				return program(input);
			} else if(input.startsWith("FILESTATUSCODE")) {
				return fileStatusCode(input);
			} else if(input.startsWith("GENERIC ")) {
				return genericParameterMessage(input);
			} else if(input.startsWith("JSONGENERIC ")) {
				return genericJSONMessage(input);
			} else {
				return "-ERR Command not unterstood";
			}

		} finally {
			// Closes the connection after the reply unless a command handed it to another
			// ProtocolHandler.
			if(!keepAlive) {
				connectionHandler.closeConnection();
			}
		}
	}

	/**
	 * Startet einen CSV-Export
	 * 
	 * Format: STARTCSVONLINEEXPORT <saveAs:(1|0)> <rows:Number>
	 */
	private String startCSVOnlineExport(String input) {
		
		// Example: "STARTCSVONLINEEXPORT 1 -1" asks for save-as with rows -1, while
		// "STARTCSVONLINEEXPORT 0 250" opens with 250 rows. The input is trimmed before matching.
		Pattern p = Pattern.compile("STARTCSVONLINEEXPORT ([1|0]) (-?[\\d]+)");
		
		Matcher m = p.matcher(input.trim());
		
		if(m.matches()) {
			try {
				String saveAs = m.group(1);
				int rows = Integer.parseInt(m.group(2));
				
				// saveAs is true only for "1". A null exporter is reported as a cancel by the
				// user, and the connection is then closed as usual.
				OnlineExporter exporter = DMSTools.csvtools_onlineexport("1".equals(saveAs), rows);
				if(exporter == null) {
					return "-ERR Vorgang vom Benutzer abgebrochen";
				}
				
				// CSVOnlineExport takes over the connection with the new exporter, and keepAlive
				// keeps the connection open for it.
				CSVOnlineExport protocol = new CSVOnlineExport(connectionHandler, exporter);
				
				connectionHandler.setProtocolHandler(protocol);
				
				keepAlive = true;
				
				return "+OK";
			} catch(NumberFormatException e) {
				logger.error("Der CSVOnlineExport-Vorgang konnte nicht gestartet werden: " + e.getLocalizedMessage(), e);
				return "-ERR " + e.getLocalizedMessage();
			} catch (ExportException e) {
				logger.error("Der CSVOnlineExport-Vorgang konnte nicht gestartet werden: " + e.getLocalizedMessage(), e);
				return "-ERR " + e.getLocalizedMessage();
			}
		} else {
			return "-ERR Protocol Error (wrong format for STARTCSVONLINEEXPORT)";
		}
	}
	
	/**
	 * Starts a serial-letter export for a session. It needs named parameters inputFile, letterName
	 * and action, checks that the input file exists, and then hands the connection to a
	 * CSVOnlineExport over the exporter from DMSTools.serielLetterExport, as STARTCSVONLINEEXPORT
	 * does.
	 */
	private String startSerialLetterExport(String input) {
		Pattern p = Pattern.compile("STARTSERIALLETTEREXPORT ([\\w-]+) (.*)");
		
		Matcher m = p.matcher(input);
		
		if(m.matches()) {
			
			String sessionID = m.group(1);
			String arguments = m.group(2);
			
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			
			if(session == null) {
				return "-ERR No such session";
			}
			
			ParameterList params = Utils.parseParameter(arguments);
			
			// All three parameters must be present; their values may still be empty here.
			if(!(params.containsParameter("inputFile") && params.containsParameter("letterName") && params.containsParameter("action"))) {
				return "-ERR Fehlender Parameter";
			}
			
			String inputFilePath = params.getParameter("inputFile").getValue();
			String letterName = params.getParameter("letterName").getValue();
			
			String action = params.getParameter("action").getValue();
			
			SerialLetterExecuteAction executeAction = null;
			
			// action "1" opens the serial letter and "2" prints it. Any other value leaves
			// executeAction null, and it is passed on that way.
			if("1".equals(action)) {
				executeAction = SerialLetterExecuteAction.SerienbriefÖffnen;
			} else if("2".equals(action)) {
				executeAction = SerialLetterExecuteAction.SerienbriefDrucken;
			}
			
			// The path is resolved against the session's own DMS environment base path, not the
			// client's.
			File inputFile = new File(session.getDMSEnvironment().getBasePath(), inputFilePath);
			
			if(!inputFile.exists()) {
				return "-ERR Die angegebene Serienbriefdatei konnte nicht gefunden werden: " + inputFilePath;
			}
			
			try {
				OnlineExporter exporter = DMSTools.serielLetterExport(session, inputFile, letterName, executeAction);
				
				CSVOnlineExport protocol = new CSVOnlineExport(connectionHandler, exporter);
				
				connectionHandler.setProtocolHandler(protocol);
				
				keepAlive = true;
				
				return "+OK";
			} catch (ExportException e) {
				logger.error("Der Serienbriefvorgang konnte nicht gestartet werden: " + e.getLocalizedMessage(), e);
				return "-ERR " + e.getLocalizedMessage();
			}
		} else {
			return "-ERR Protocol Error (wrong format for STARTCSVONLINEEXPORT)";
		}
	}
	
	/**
	 * Handles LANDROVERVINCHECK. The only method is checkClaimsForVin. It checks the trailing
	 * arguments, then queries the VIN service of the session's DmsTools on a worker thread and
	 * replies "+OK" before any result is known.
	 */
	private String landroverVINCheck(String input) {
		// The outer pattern leaves everything after the method name, including the leading space,
		// in group 3, and the inner pattern below expects that space.
		Pattern p = Pattern.compile("LANDROVERVINCHECK ([\\w-]+) ([\\w-]+)(.*)?");
		
		Matcher m = p.matcher(input);
		
		if(m.matches()) {
			String sessionID = m.group(1);
			String method = m.group(2);
			final DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			
			if(session == null) {
				return "-ERR No such session";
			} else if("checkClaimsForVin".equals(method)) {
				if(m.group(3) == null) {
					return "-ERR Missing required parameters";
				}
				
				// Example: " SALXY123 A4711 2 1" gives VIN "SALXY123", order number "A4711",
				// displayControl 2 and sendResult 1. sendResult must be exactly one digit.
				p = Pattern.compile(" ([\\w]+) ([\\w]+) ([\\d]+) ([\\d])");
				
				m = p.matcher(m.group(3));
				
				if(m.matches()) {
					final String vin = m.group(1);
					final String auftragsNr = m.group(2);
					final int displayControl = Integer.parseInt(m.group(3));
					final int sendResult = Integer.parseInt(m.group(4));
					
					// With sendResult 0 the campaigns are fetched but never forwarded. With a
					// non-zero value they go to the DMS through sendClaimsToDMS with the success
					// flag set to true.
					Runnable r = new Runnable() {
						
						@Override
						public void run() {
							try {
								Campaign[] campaigns = session.getDmsTools().getLandroverVINService().checkClaimsForVin(vin, auftragsNr, displayControl);
								if(sendResult != 0) {
									session.getDmsTools().getLandroverVINService().sendClaimsToDMS(vin, auftragsNr, true, campaigns, null);
								}
							} catch (WebException e) {
								if(sendResult != 0) {
									try {
										session.getDmsTools().getLandroverVINService().sendClaimsToDMS(vin, auftragsNr, false, null, e.getLocalizedMessage());
									} catch (Throwable e1) {
										logger.error(e.getLocalizedMessage(), e);
									}
								}
							} catch (Throwable e) {
								logger.error(e.getLocalizedMessage(), e);
							}
						}
					};
					// Results never come back on this connection, which is closed after the "+OK".
					new Thread(r).start();
					
					return "+OK";
				} else {
					return "-ERR Wrong types of parameters";
				}
				
			} else {
				return "-ERR No such method '" + method + "'";
			}
		} else {
			return "-ERR Protocol Error";
		}
	}
	
	/**
	 * Handles JAGUARVINCHECK in the same way as landroverVINCheck, with the same argument format,
	 * but goes through getJaguarVINService of the session's DmsTools.
	 */
	private String jaguarVINCheck(String input) {
		Pattern p = Pattern.compile("JAGUARVINCHECK ([\\w-]+) ([\\w-]+)(.*)?");
		
		Matcher m = p.matcher(input);
		
		if(m.matches()) {
			String sessionID = m.group(1);
			String method = m.group(2);
			final DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			
			if(session == null) {
				return "-ERR No such session";
			} else if("checkClaimsForVin".equals(method)) {
				if(m.group(3) == null) {
					return "-ERR Missing required parameters";
				}
				
				// Example: " SAJAB99 A4711 0 0" fetches the campaigns without sending anything to
				// the DMS, because sendResult is 0.
				p = Pattern.compile(" ([\\w]+) ([\\w]+) ([\\d]+) ([\\d])");
				
				m = p.matcher(m.group(3));
				
				if(m.matches()) {
					final String vin = m.group(1);
					final String auftragsNr = m.group(2);
					final int displayControl = Integer.parseInt(m.group(3));
					final int sendResult = Integer.parseInt(m.group(4));
					
					Runnable r = new Runnable() {
						
						@Override
						public void run() {
							try {
								Campaign[] campaigns = session.getDmsTools().getJaguarVINService().checkClaimsForVin(vin, auftragsNr, displayControl);
								if(sendResult != 0) {
									session.getDmsTools().getJaguarVINService().sendClaimsToDMS(vin, auftragsNr, true, campaigns, null);
								}
							} catch (WebException e) {
								if(sendResult != 0) {
									try {
										session.getDmsTools().getJaguarVINService().sendClaimsToDMS(vin, auftragsNr, false, null, e.getLocalizedMessage());
									} catch (Throwable e1) {
										logger.error(e.getLocalizedMessage(), e);
									}
								}
							} catch (Throwable e) {
								logger.error(e.getLocalizedMessage(), e);
							}
						}
					};
					new Thread(r).start();
					
					return "+OK";
				} else {
					return "-ERR Wrong types of parameters";
				}
				
			} else {
				return "-ERR No such method '" + method + "'";
			}
		} else {
			return "-ERR Protocol Error";
		}
	}
	
	/**
	 * Handles FORDSERVICE methods for a session. checkClaimsForVin works in the background through
	 * FordFSA. The other methods build a protobuf request that carries the session employee's
	 * company code and call a numbered method of the remote "FordCommService" synchronously. Their
	 * reply is "+OK" followed by the response's file name or contract id.
	 */
	private String fordService(String input) {
		Pattern p = Pattern.compile("FORDSERVICE ([\\w-]+) ([\\w-]+)(.*)?");
		
		Matcher m = p.matcher(input);
		
		if(m.matches()) {
			String sessionID = m.group(1);
			String method = m.group(2);
			final DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			
			if(session == null) {
				return "-ERR No such session";
			} else if("checkClaimsForVin".equals(method)) {
				if(m.group(3) == null) {
					return "-ERR Missing required parameters";
				}
				
				p = Pattern.compile(" ([\\w]+) ([\\w]+) ([\\d]+) ([\\d])");
				
				m = p.matcher(m.group(3));
				
				if(m.matches()) {
					final String vin = m.group(1);
					// The order number token allows letters, but parseInt needs digits; a
					// non-numeric value throws a NumberFormatException that is not caught in this
					// method.
					final int orderNr = Integer.parseInt(m.group(2));
					final int displayControl = Integer.parseInt(m.group(3));
					final int sendResult = Integer.parseInt(m.group(4));
					
					Runnable r = new Runnable() {
						
						@Override
						public void run() {
							// FordFSA receives the session user cast to KFZUser, and a boolean
							// that is true for any sendResult digit above 0.
							FordFSA.checkClaimsForVin(client.getServerEngine(), (KFZUser)session.getUser(), vin, orderNr, displayControl, sendResult>0);
						}
					};
					new Thread(r).start();
					
					return "+OK";
				} else {
					return "-ERR Wrong types of parameters";
				}
				
			} else if("getFhdOffersByCustomerId".equals(method)) {
				if(m.group(3) == null) {
					return "-ERR Missing required parameters";
				}
				
				// Example: " D123 K456" gives dealerCode "D123" and customerId "K456". Both tokens
				// are word characters only.
				p = Pattern.compile(" ([\\w]+) ([\\w]+)");
				
				m = p.matcher(m.group(3));
				
				if(m.matches()) {
					String dealerCode = m.group(1);
					String customerId = m.group(2);
					
					FordMessages.GetFHDOffersByCustomerIDRequest request = FordMessages.GetFHDOffersByCustomerIDRequest.newBuilder()
							.setDealerCode(dealerCode)
							.setCustomerId(customerId)
							.setCompanyCode(session.getLoginSession().getMitarbeiter().getCompanyCode())
							.build();
					try {
						// Remote method 2; any exception, including a protobuf parse failure,
						// becomes "-ERR" with its message.
						FordMessages.GetFHDOffersByCustomerIDResponse response = FordMessages.GetFHDOffersByCustomerIDResponse.parseFrom(
								client.getServerEngine().getCommEngine().callRemoteMethod("FordCommService", (short)2, request.toByteArray()));
						
						return "+OK " + response.getResponseFileName();
					} catch (Exception e) {
						return "-ERR " + e.getLocalizedMessage();
					}
				} else {
					return "-ERR Wrong types of parameters";
				}
			} else if("getFhdOfferByOfferId".equals(method)) {
				if(m.group(3) == null) {
					return "-ERR Missing required parameters";
				}
				
				// Example: " D123 98765" gives dealerCode "D123" and offerId 98765. Too many
				// digits overflow parseInt, and that exception is not caught here.
				p = Pattern.compile(" ([\\w]+) ([\\d]+)");
				
				m = p.matcher(m.group(3));
				
				if(m.matches()) {
					String dealerCode = m.group(1);
					int offerId = Integer.parseInt(m.group(2));
					
					FordMessages.GetFHDOfferByOfferIDRequest request = FordMessages.GetFHDOfferByOfferIDRequest.newBuilder()
							.setDealerCode(dealerCode)
							.setOfferId(offerId)
							.setCompanyCode(session.getLoginSession().getMitarbeiter().getCompanyCode())
							.build();
					try {
						// Remote method 3.
						FordMessages.GetFHDOfferByOfferIDResponse response = FordMessages.GetFHDOfferByOfferIDResponse.parseFrom(
								client.getServerEngine().getCommEngine().callRemoteMethod("FordCommService", (short)3, request.toByteArray()));
						
						return "+OK " + response.getResponseFileName();
					} catch (Exception e) {
						return "-ERR " + e.getLocalizedMessage();
					}
				} else {
					return "-ERR Wrong types of parameters";
				}
			} else if("getFhdContractsByCustomerId".equals(method)) {
				if(m.group(3) == null) {
					return "-ERR Missing required parameters";
				}
				
				p = Pattern.compile(" ([\\w]+) ([\\w]+)");
				
				m = p.matcher(m.group(3));
				
				if(m.matches()) {
					String dealerCode = m.group(1);
					String customerId = m.group(2);
					
					FordMessages.GetFHDContractsByCustomerIDRequest request = FordMessages.GetFHDContractsByCustomerIDRequest.newBuilder()
							.setDealerCode(dealerCode)
							.setCustomerId(customerId)
							.setCompanyCode(session.getLoginSession().getMitarbeiter().getCompanyCode())
							.build();
					try {
						// Remote method 4, with the same arguments as getFhdOffersByCustomerId.
						FordMessages.GetFHDContractsByCustomerIDResponse response = FordMessages.GetFHDContractsByCustomerIDResponse.parseFrom(
								client.getServerEngine().getCommEngine().callRemoteMethod("FordCommService", (short)4, request.toByteArray()));
						
						return "+OK " + response.getResponseFileName();
					} catch (Exception e) {
						return "-ERR " + e.getLocalizedMessage();
					}
				} else {
					return "-ERR Wrong types of parameters";
				}
			} else if("getFhdContractByContractId".equals(method)) {
				if(m.group(3) == null) {
					return "-ERR Missing required parameters";
				}
				
				// Same format as getFhdOfferByOfferId, but the number is a contract id.
				p = Pattern.compile(" ([\\w]+) ([\\d]+)");
				
				m = p.matcher(m.group(3));
				
				if(m.matches()) {
					String dealerCode = m.group(1);
					int contractId = Integer.parseInt(m.group(2));
					
					FordMessages.GetFHDContractByContractIDRequest request = FordMessages.GetFHDContractByContractIDRequest.newBuilder()
							.setDealerCode(dealerCode)
							.setContractId(contractId)
							.setCompanyCode(session.getLoginSession().getMitarbeiter().getCompanyCode())
							.build();
					try {
						// Remote method 5.
						FordMessages.GetFHDContractByContractIDResponse response = FordMessages.GetFHDContractByContractIDResponse.parseFrom(
								client.getServerEngine().getCommEngine().callRemoteMethod("FordCommService", (short)5, request.toByteArray()));
						
						return "+OK " + response.getResponseFileName();
					} catch (Exception e) {
						return "-ERR " + e.getLocalizedMessage();
					}
				} else {
					return "-ERR Wrong types of parameters";
				}
			} else if("insertCustomer".equals(method)) {
				if(m.group(3) == null) {
					logger.error("[fordService] Missing required parameters for Line: " + input);
					return "-ERR Missing required parameters";
				}
				
				// Everything after the dealer code, spaces included, becomes the file name; for
				// example " D123 C:\\tmp\\kunde 1.xml" gives the file name "C:\\tmp\\kunde 1.xml".
				p = Pattern.compile(" ([\\w]+) (.+)");
				
				m = p.matcher(m.group(3));
				
				if(m.matches()) {
					String dealerCode = m.group(1);
					String fileName = m.group(2);
					
					FordMessages.InsertFHDCustomerRequest request = FordMessages.InsertFHDCustomerRequest.newBuilder()
							.setDealerCode(dealerCode)
							.setFileName(fileName)
							.setCompanyCode(session.getLoginSession().getMitarbeiter().getCompanyCode())
							.build();
					try {
						// Remote method 6. On this path errors are logged together with the whole
						// input line.
						FordMessages.InsertFHDCustomerResponse response = FordMessages.InsertFHDCustomerResponse.parseFrom(
								client.getServerEngine().getCommEngine().callRemoteMethod("FordCommService", (short)6, request.toByteArray()));
						
						return "+OK " + response.getResponseFileName();
					} catch (Exception e) {
						logger.error("[fordService] Exception for Line: " + input, e);
						return "-ERR " + e.getLocalizedMessage();
					}
				} else {
					logger.error("[fordService] Wrong types of parameters: " + input);
					return "-ERR Wrong types of parameters";
				}
			} else if("offerSold".equals(method)) {
				if(m.group(3) == null) {
					logger.error("[fordService] Missing required parameters for Line: " + input);
					return "-ERR Missing required parameters";
				}
				
				// Exactly seventeen tokens, none containing a space and each preceded by one
				// space; with sixteen or eighteen tokens the match fails.
				p = Pattern.compile(" ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+)");
				
				m = p.matcher(m.group(3));
				
				if(m.matches()) {
					// groupId counts up from 1, so the order of the reads below must stay the same
					// as the token order of the command.
					int groupId = 1;
					String dealerCode = m.group(groupId++);
					String offerID = m.group(groupId++);
					String cdsUserId = m.group(groupId++);
					String customerId = m.group(groupId++);
					String soldDate = m.group(groupId++);
					String valueHauspreis = m.group(groupId++);
					String valueDiscBase = m.group(groupId++);
					String valueDiscOpt = m.group(groupId++);
					String valueTransport = m.group(groupId++);
					String valueRegistration = m.group(groupId++);
					String valueConfigIsNettoFlag = m.group(groupId++);
					String valueUpfrontPaym = m.group(groupId++);
					String valueUpfrontPaymIsNetto = m.group(groupId++);
					String valueGWTreadeIn = m.group(groupId++);
					String valueGWTreadInIsNetto = m.group(groupId++);
					String valueTransferFee = m.group(groupId++);
					String valueTransferFeeIsNetto = m.group(groupId++);
					
					try {
						
						// Integer fields go through parseInt, and the first non-numeric one ends
						// in the NumberFormatException catch below. Boolean fields use
						// Boolean.parseBoolean, so only "true" in any letter case gives true, and
						// "1" or "ja" give false.
						FordMessages.OfferSoldRequest request = FordMessages.OfferSoldRequest.newBuilder()
								.setDealerCode(dealerCode)
								.setOfferID(Integer.parseInt(offerID))
								.setCdsUserId(cdsUserId)
								.setCustomerId(customerId)
								.setSoldDate(soldDate)
								.setValueHauspreis(Integer.parseInt(valueHauspreis))
								.setValueDiscBase(Integer.parseInt(valueDiscBase))
								.setValueDiscOpt(Integer.parseInt(valueDiscOpt))
								.setValueTransport(Integer.parseInt(valueTransport))
								.setValueRegistration(Integer.parseInt(valueRegistration))
								.setValueConfigIsNettoFlag(Boolean.parseBoolean(valueConfigIsNettoFlag))
								.setValueUpfrontPaym(Integer.parseInt(valueUpfrontPaym))
								.setValueUpfrontPaymIsNetto(Boolean.parseBoolean(valueUpfrontPaymIsNetto))
								.setValueGWTreadeIn(Integer.parseInt(valueGWTreadeIn))
								.setValueGWTreadInIsNetto(Boolean.parseBoolean(valueGWTreadInIsNetto))
								.setValueTransferFee(Integer.parseInt(valueTransferFee))
								.setValueTransferFeeIsNetto(Boolean.parseBoolean(valueTransferFeeIsNetto))
								.setCompanyCode(session.getLoginSession().getMitarbeiter().getCompanyCode())
								.build();
						
						// Remote method 7; the reply carries the contract id instead of a file
						// name.
						FordMessages.OfferSoldResponse response = FordMessages.OfferSoldResponse.parseFrom(
								client.getServerEngine().getCommEngine().callRemoteMethod("FordCommService", (short)7, request.toByteArray()));
						
						return "+OK " + response.getContractId();
						
					} catch(NumberFormatException e) {
						logger.error("[fordService] Ein Parameter war nicht numerisch: " + input, e);
						return "-ERR Ein Parameter war nicht numerisch";
					} catch (Exception e) {
						logger.error("[fordService] Exception for Line: " + input, e);
						return "-ERR " + e.getLocalizedMessage();
					}
				} else {
					logger.error("[fordService] Wrong types of parameters: " + input);
					return "-ERR Wrong types of parameters";
				}
			} else {
				logger.error("[fordService] No such method: " + method);
				return "-ERR No such method '" + method + "'";
			}
		} else {
			logger.error("[fordService] Protocol Error: " + input);
			return "-ERR Protocol Error";
		}
	}
	
	/**
	 * Handles INVENTURSERVICE start, export, reopen, close and delete. It reads named parameters,
	 * builds the protobuf request that fits the method with the company code of the session's
	 * KFZUser, and calls the matching numbered method of the remote "InventurService". The
	 * response body is not read; only the exception, if any, decides the reply.
	 */
	private String inventurService(String input) {
		ServerEngine endpointEngine = client.getServerEngine();
		// Group 3 takes the rest of the line and can be empty; Utils.parseParameter reads named
		// parameters from it.
		Pattern p = Pattern.compile("INVENTURSERVICE ([\\w-]+) ([\\w-]+)(.*)");
		Matcher m = p.matcher(input);
		
		if(m.matches()) {
			String sessionID = m.group(1);
			String method = m.group(2);
			String arguments = m.group(3);
			
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			if(session == null) {
				return "-ERR No such session";
			}
			
			ParameterList params = Utils.parseParameter(arguments);
			short targetMethod = 0;
			
			byte[] targetMethodParams = null;
			
			// jahr, lfdnr and hersteller are required for every method; with any of them missing
			// the reply is "-ERR Fehlender Parameter" before the method name is checked.
			if(params.containsParameter("jahr") && params.containsParameter("lfdnr") && params.containsParameter("hersteller")) {
				int jahr = 0;
				int lfdnr = 0;
				try {
					// Both numbers are parsed before the method branch, so a non-numeric value is
					// reported even for an unknown method.
					jahr = Integer.parseInt(params.getParameter("jahr").getValue());
					lfdnr = Integer.parseInt(params.getParameter("lfdnr").getValue());
				} catch(NumberFormatException e) {
					return "-ERR Jahr oder laufende Nummer war nicht numerisch";
				}
				
				if("start".equals(method)) {
					
					// Only start also needs a name.
					if(!params.containsParameter("name")) {
						return "-ERR Fehlender Parameter";
					}
					
					InventurServiceMessages.StartInventurRequest request = InventurServiceMessages.StartInventurRequest.newBuilder()
							.setFirma(((KFZUser)session.getUser()).getFirma().getCompanyCode())
							.setJahr(jahr)
							.setLfdnr(lfdnr)
							.setHersteller(params.getParameter("hersteller").getValue())
							.setName(params.getParameter("name").getValue())
							.build();
					
					targetMethodParams = request.toByteArray(); 
					// Method numbers on the remote service: start 1, export 2, close 3, delete 4,
					// reopen 5.
					targetMethod = 1;
				} else if("export".equals(method)) {
					InventurServiceMessages.ExportInventurRequest request = InventurServiceMessages.ExportInventurRequest.newBuilder()
							.setFirma(((KFZUser)session.getUser()).getFirma().getCompanyCode())
							.setJahr(jahr)
							.setLfdnr(lfdnr)
							.setHersteller(params.getParameter("hersteller").getValue())
							.build();
					
					targetMethodParams = request.toByteArray(); 
					targetMethod = 2;
				} else if("reopen".equals(method)) {
					// reopen sends the same message type as export; only the method number 5 tells
					// them apart.
					InventurServiceMessages.ExportInventurRequest request = InventurServiceMessages.ExportInventurRequest.newBuilder()
							.setFirma(((KFZUser)session.getUser()).getFirma().getCompanyCode())
							.setJahr(jahr)
							.setLfdnr(lfdnr)
							.setHersteller(params.getParameter("hersteller").getValue())
							.build();
					
					targetMethodParams = request.toByteArray(); 
					targetMethod = 5;
				} else if("close".equals(method)) {
					
					// force is true when the parameter is present at all, whatever its value.
					boolean force = params.containsParameter("force");
					
					InventurServiceMessages.CloseInventurRequest request = InventurServiceMessages.CloseInventurRequest.newBuilder()
							.setFirma(((KFZUser)session.getUser()).getFirma().getCompanyCode())
							.setJahr(jahr)
							.setLfdnr(lfdnr)
							.setHersteller(params.getParameter("hersteller").getValue())
							.setForce(force)
							.build();
					
					targetMethodParams = request.toByteArray(); 
					targetMethod = 3;
				} else if("delete".equals(method)) {
					
					boolean force = params.containsParameter("force");
					
					// delete sends a CloseInventurRequest, force flag included, with method number
					// 4.
					InventurServiceMessages.CloseInventurRequest request = InventurServiceMessages.CloseInventurRequest.newBuilder()
							.setFirma(((KFZUser)session.getUser()).getFirma().getCompanyCode())
							.setJahr(jahr)
							.setLfdnr(lfdnr)
							.setHersteller(params.getParameter("hersteller").getValue())
							.setForce(force)
							.build();
					
					targetMethodParams = request.toByteArray(); 
					targetMethod = 4;
				} else {
					return "-ERR No such method '" + method + "'";
				}
				
				try {
					endpointEngine.getCommEngine().callRemoteMethod("InventurService", targetMethod, targetMethodParams);
					
					return "+OK";
				} catch (ServiceException e) {
					// A ServiceException with code 50 becomes a "-WARN" reply and is not logged;
					// any other code gives a logged "-ERR".
					if(e.getCode() == 50) {
						return "-WARN " + e.getLocalizedMessage();
					} else {
						logger.error("Fehler beim Aufruf des InventurService: " + e.getLocalizedMessage(), e);
						return "-ERR " + e.getLocalizedMessage();
					}
				} catch (RemoteException e) {
					logger.error("Fehler beim Aufruf des InventurService: " + e.getLocalizedMessage(), e);
					return "-ERR " + e.getLocalizedMessage();
				} catch (InterruptedException e) {
					logger.error("Fehler beim Aufruf des InventurService: " + e.getLocalizedMessage(), e);
					return "-ERR " + e.getLocalizedMessage();
				}
			} else {
				return "-ERR Fehlender Parameter";
			}
		} else {
			return "-ERR Protocol Error";
		}
	}
	
	/**
	 * Handles SENDICALBYMAIL. It checks eleven required named parameters, parses the numbers and
	 * timestamps, and sends one calendar entry through DMSTools.sendCalendarByMail on the client's
	 * mail server. The reply is "+OK" followed by the uid that the call returns.
	 */
	private String sendCalendarByMail(String input) {
		Pattern p = Pattern.compile("SENDICALBYMAIL ([\\w-]+) (.*)");
		Matcher m = p.matcher(input);
		
		if(m.matches()) {
			String sessionID = m.group(1);
			String arguments = m.group(2);
			
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			
			if(session == null) {
				return "-ERR No such session";
			}
			
			ParameterList params = Utils.parseParameter(arguments);
			
			// Every listed value must be non-empty according to Utils.ensureNotEmpty; uid and
			// previousStartDate are optional and are not in this list.
			if(!Utils.ensureNotEmpty(
				params.getParameterValue("method"),
				params.getParameterValue("sequence"),
				params.getParameterValue("title"),
				params.getParameterValue("description"),
				params.getParameterValue("startDate"),
				params.getParameterValue("duration"),
				params.getParameterValue("location"),
				params.getParameterValue("organizerName"),
				params.getParameterValue("organizerMail"),
				params.getParameterValue("receiverName"),
				params.getParameterValue("receiverMail")
			)) {
				return "-ERR Fehlender Parameter";
			}
			
			String methodString = null;
			String uid = null;
			int sequence = 0;
			String title = null;
			String description = null;
			Date startDate = null;
			Date previousStartDate = null;
			int duration = 0;
			String location = null;
			String organizerName = null;
			String organizerMail = null;
			String receiverName = null;
			String receiverMail = null;
			DMSTools.CalendarMethod method = null;
			
			try {
				methodString = params.getParameter("method").getValue();
				// A non-numeric sequence or duration throws here and is caught by the last catch
				// block below.
				sequence = Integer.parseInt(params.getParameter("sequence").getValue());
				title = params.getParameter("title").getValue();
				description = params.getParameter("description").getValue();
				// startDate must follow the shared fourteen-digit timestamp pattern; a
				// ParseException is caught by the last catch block as well.
				startDate = timestamp.parse(params.getParameter("startDate").getValue());
				duration = Integer.parseInt(params.getParameter("duration").getValue());
				location = params.getParameter("location").getValue();
				organizerName = params.getParameter("organizerName").getValue();
				organizerMail = params.getParameter("organizerMail").getValue();
				receiverName = params.getParameter("receiverName").getValue();
				receiverMail = params.getParameter("receiverMail").getValue();
				
				// uid may be null here; it is passed on as given, and the uid returned by the send
				// call is the value used in the reply.
				uid = params.getParameterValue("uid");
				
				// previousStartDate is parsed only when present and non-empty; otherwise it stays
				// null.
				if(params.getParameterValue("previousStartDate") != null && !params.getParameterValue("previousStartDate").equals("")) {
					previousStartDate = timestamp.parse(params.getParameter("previousStartDate").getValue());
				}
				
				// Only the exact upper-case words PUBLISH and CANCEL are accepted; "publish" gets
				// the parameter error reply.
				if("PUBLISH".equals(methodString)) {
					method = DMSTools.CalendarMethod.PUBLISH;
				} else if("CANCEL".equals(methodString)) {
					method = DMSTools.CalendarMethod.CANCEL;
				} else {
					return "-ERR Parameterfehler (Unbekannter type: " + methodString + ")";
				}
				
				uid = DMSTools.sendCalendarByMail(client.getMailServer(), method, uid, sequence, title, description, startDate,
						previousStartDate, duration, location, organizerName, organizerMail, receiverName, receiverMail);
		
				return "+OK " + uid;
			} catch (CalendarException e) {
				logger.error("SENDICALBYMAIL: Fehler beim Senden der Mail: " + e.getLocalizedMessage(), e);
				return "-ERR Fehler beim Senden der Email: " + e.getLocalizedMessage();
			} catch (MailException e) {
				logger.error("SENDICALBYMAIL: Fehler beim Senden der Mail: " + e.getLocalizedMessage(), e);
				return "-ERR Fehler beim Senden der Email: " + e.getLocalizedMessage();
			} catch (Exception e) {
				logger.error("SENDICALBYMAIL: Fehler beim Senden der Mail: " + e.getLocalizedMessage(), e);
				return "-ERR Fehler beim Senden der Email: " + e.getLocalizedMessage();
			}
			
		} else {
			return "-ERR Protocol Error";
		}
	}
	
	/**
	 * Handles WORDWRITELETTER. It resolves the document path and an optional save path, collects
	 * placeholder pairs from the named parameters, and calls
	 * DMSTools.openDocumentInWordAndReplacePlaceholder. An IllegalArgumentException thrown
	 * anywhere inside becomes a protocol error.
	 */
	private String wordWriteLetter(String input) {
		
		try {
			Pattern p = Pattern.compile("WORDWRITELETTER ([\\w-]+) (.*)");
			
			Matcher m = p.matcher(input);
			
			if(!m.matches()) {
				return "-ERR Protocol Error";
			}
			
			String sessionID = m.group(1);
			String arguments = m.group(2);
			
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			
			if(session == null) {
				return "-ERR No such session";
			}
			
			ParameterList params = Utils.parseParameter(arguments);
			
			String documentStr = params.getParameter("document").getValue();
			String saveAsPathStr = params.getParameter("saveAsPath").getValue();
			
			// document is required; saveAsPath may be missing or empty.
			if(documentStr == null || "".equals(documentStr)) {
				return "-ERR Fehlender Parameter 'document'"; 
			}
			
			// Pfad ohne Laufwerksbuchstaben unter Windows: Laufwerk des Basisverzeichnisses voranstellen
			if(documentStr.startsWith(""+File.separatorChar) && Utils.getOS() == 2) {
				// Example: with the base path "D:\\dms" and the document "\\vorlagen\\brief.doc",
				// the first two characters "D:" are put in front, which gives
				// "D:\\vorlagen\\brief.doc".
				String driveLetter = client.getDMSEnvironment().getBasePath().getAbsolutePath().substring(0, 2);
				documentStr = driveLetter + documentStr;
			}
			
			File document = new File(documentStr);
			// Paths that are still relative are resolved against the DMS environment base path.
			if(!document.isAbsolute()) {
				document = new File(client.getDMSEnvironment().getBasePath(), documentStr); 
			}
			
			// The document must exist, be readable and be a regular file; a directory is rejected.
			if(!document.exists() || !document.canRead() || !document.isFile()) {
				return "-ERR Das angegebene Dokument existiert nicht oder ist nicht lesbar";
			}
			
			
			// Stays null when no save path is given, and is passed on as null.
			File saveAsPath = null;
			
			if(saveAsPathStr != null && !"".equals(saveAsPathStr)) {
				
				// Pfad ohne Laufwerksbuchstaben unter Windows: Laufwerk des Basisverzeichnisses voranstellen
				if(saveAsPathStr.startsWith(""+File.separatorChar) && Utils.getOS() == 2) {
					String driveLetter = client.getDMSEnvironment().getBasePath().getAbsolutePath().substring(0, 2);
					saveAsPathStr = driveLetter + saveAsPathStr;
				}
				
				saveAsPath = new File(saveAsPathStr);
				if(!saveAsPath.isAbsolute()) {
					saveAsPath = new File(client.getDMSEnvironment().getBasePath(), saveAsPathStr);
				}
			}
			
			DMSTools.Placeholder[] placeholders = null;
			
			// Each placeholder parameter must carry at least two values. The first two become the
			// two Placeholder constructor arguments in order, and further values are ignored.
			// Without any placeholder parameter the array stays null.
			if(params.containsParameter("placeholder")) {
				Parameter[] paramPlaceholders = params.getParameters("placeholder");
				placeholders = new DMSTools.Placeholder[paramPlaceholders.length];
				for(int i=0; i<placeholders.length; i++) {
					String[] vals = paramPlaceholders[i].getValues();
					placeholders[i] = new DMSTools.Placeholder(vals[0], vals[1]);
				}
			}
			
			DMSTools.openDocumentInWordAndReplacePlaceholder(document, saveAsPath, placeholders);
			
			return "+OK";
			
		} catch (IllegalArgumentException e) {
			logger.error(e);
			return "-ERR Protocol Error";
		}
	}
	
	/**
	 * Handles STARTJASSYFAHRZEUGIMPORT. It needs the filenamePrefix parameter and gets the
	 * importer from JassyFahrzeugimporter.getInstance with the session's login, the server engine
	 * and the DMS environment. startImport is then called before "+OK" is returned.
	 */
	private String startJassyFahrzeugimport(String input) {
		
		try {
			Pattern p = Pattern.compile("STARTJASSYFAHRZEUGIMPORT ([\\w-]+) (.*)");

			Matcher m = p.matcher(input);

			if (!m.matches()) {
				return "-ERR Protocol Error";
			}

			String sessionID = m.group(1);
			String arguments = m.group(2);

			DMSSession session = client.getDMSEnvironment()
					.getDMSSessionBySessionID(sessionID);

			if (session == null) {
				return "-ERR No such session";
			}

			ParameterList params = Utils.parseParameter(arguments);

			String filenamePrefix = params.getParameter("filenamePrefix")
					.getValue();

			// Only a null value is rejected; an empty prefix is passed through.
			if (filenamePrefix == null) {
				return "-ERR Fehlender Parameter 'filenamePrefix'";
			}
			
			try {
				JassyFahrzeugimporter importer = JassyFahrzeugimporter.getInstance(
						session.getLoginSession(), client.getServerEngine(), client.getDMSEnvironment(), filenamePrefix);
				importer.startImport();
				
				return "+OK";
			} catch (JassyException e) {
				logger.error(e.getLocalizedMessage(), e);
				return "-ERR " +e.getLocalizedMessage();
			}
			
		} catch (IllegalArgumentException e) {
			logger.error(e);
			return "-ERR Protocol Error";
		}
	}
	
	/**
	 * Handles DATAEXPORT, which is several calls long. createNewSession makes an ExportContext and
	 * replies with its id. Every later call passes that id as the "session" parameter, which is
	 * separate from the DMS session id in the command. These calls add headers, rows and values,
	 * or start saving, opening or serial-letter output with a listener view, or abort or close the
	 * context.
	 */
	private String dataExport(String input) {
		
		Pattern p = Pattern.compile("DATAEXPORT ([\\w-]+) ([\\w-]+)(.*)?");
		
		Matcher m = p.matcher(input);
		
		if(m.matches()) {
			String sessionID = m.group(1);
			String method = m.group(2);
			String arguments = m.group(3);
			
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			if(session == null) {
				return "-ERR No such session";
			}
			
			ParameterList params = Utils.parseParameter(arguments);
			// createNewSession is the only method that needs no existing export context; the
			// parsed parameters are not used on this path.
			if("createNewSession".equals(method)) {
				ExportContext context = ExportContext.createNewDataExportContext();
				
				return "+OK " + context.getId();
			} else {
				try { 
					int sessionId = 0;

					// The session parameter must be an integer id returned by an earlier
					// createNewSession; an unknown id gets its own error reply.
					if(!params.containsParameter("session")) {
						return "-ERR Es wurde keine Session angegeben";
					}
					sessionId = Integer.parseInt(params.getParameterValue("session"));
					
					ExportContext context = ExportContext.getDataExportContext(sessionId);

					if(context == null) {
						return "-ERR Die angegebene Session konnte nicht gefunden werden (" + sessionId + ")";
					}
					
					if("startSaveAs".equals(method)) {
						// The progress view is registered before the start call, so it receives
						// events from the beginning of the export.
						ExportProgressView view = new ExportProgressView(context);
						context.addExportListener(view);
						
						int rows = 0;
						
						// Without a rows parameter, rows is -1; "rows=100" gives 100.
						if(!params.containsParameter("rows")) {
							rows = -1;
						} else {
							rows = Integer.parseInt(params.getParameterValue("rows"));
						}
						
						context.startSaveAs(rows);
					} else if("startOpen".equals(method)) {
						ExportProgressView view = new ExportProgressView(context);
						context.addExportListener(view);
						
						int rows = 0;
						
						if(!params.containsParameter("rows")) {
							rows = -1;
						} else {
							rows = Integer.parseInt(params.getParameterValue("rows"));
						}
						
						context.startOpen(rows);
					} else if("startSerialLetter".equals(method)) {
						String inputFile = params.getParameterValue("inputFile");
						String letterName = params.getParameterValue("letterName");
						// A missing action makes parseInt(null) throw a NumberFormatException,
						// which becomes "-ERR Formatfehler". A value other than 1 or 2 leaves
						// executeAction null.
						int action = Integer.parseInt(params.getParameterValue("action"));
						File wordDocument = new File(session.getDMSEnvironment().getBasePath(), inputFile);
						de.bravania.client.dms.tools.dataexport.SerialLetterExecuteAction executeAction = null;
						if(action == 1) {
							executeAction = de.bravania.client.dms.tools.dataexport.SerialLetterExecuteAction.SerienbriefÖffnen;
						} else if(action == 2) {
							executeAction = de.bravania.client.dms.tools.dataexport.SerialLetterExecuteAction.SerienbriefDrucken;
						}
						
						SerialLetterView view = new SerialLetterView(context, session.getLoginSession(), wordDocument, letterName, executeAction);
						context.addExportListener(view);
						
						int rows = 0;
						
						if(!params.containsParameter("rows")) {
							rows = -1;
						} else {
							rows = Integer.parseInt(params.getParameterValue("rows"));
						}
						
						// The serial-letter data is written to a temporary CSV file that is
						// deleted on JVM exit; SerialLetterView receives the document and letter
						// name.
						File tmpFile = File.createTempFile("serienbrief", ".csv");
						tmpFile.deleteOnExit();
						
						context.startSave(tmpFile, ExportFormat.CSV, rows);
					} else if("startCreateSerialLetter".equals(method)) {
						CreateSerialLetterView view = new CreateSerialLetterView(context, session.getLoginSession());
						context.addExportListener(view);
						
						File tmpFile = File.createTempFile("serienbrief", ".csv");
						tmpFile.deleteOnExit();
						
						// Creating a serial letter always exports every row (-1), with no rows
						// parameter read.
						context.startSave(tmpFile, ExportFormat.CSV, -1);
					} else if("appendHeader".equals(method)) {
						int dataType = 0;
						
						String name = params.getParameterValue("name");
						String javaFormat = params.getParameterValue("dataFormat");
						String excelFormat = params.getParameterValue("visualExcelFormat");
						// Without a dataType the header gets type 1; name and the two formats may
						// be null.
						if(!params.containsParameter("dataType")) {
							dataType = 1;
						} else {
							dataType = Integer.parseInt(params.getParameterValue("dataType"));
						}
						context.appendHeader(name, dataType, javaFormat, excelFormat);
					} else if("startData".equals(method)) {
						context.startData();
					} else if("createNewRow".equals(method)) {
						context.createNewRow();
					} else if("appendData".equals(method)) {
						Parameter[] parameters = params.getParameters("value");
						
						// dataType defaults to 0 here, which appends every value as plain text
						// without formats. Any other value appends each value with that type and
						// the given formats. Example: three value parameters with dataType=2 give
						// three typed appendData calls.
						int dataType = 0;
						String javaFormat = params.getParameterValue("dataFormat");
						String excelFormat = params.getParameterValue("visualExcelFormat");
						
						if(params.containsParameter("dataType")) {
							dataType = Integer.parseInt(params.getParameterValue("dataType"));
						}
						
						if(dataType == 0) {
							for(Parameter parameter:parameters) {
								context.appendData(parameter.getValue());
							}
						} else {
							for(Parameter parameter:parameters) {
								context.appendData(parameter.getValue(), dataType, javaFormat, excelFormat);
							}
						}
						
					} else if("appendDataset".equals(method)) {
						// Appends all value parameters as plain values in one call; the count is
						// written at trace level.
						Parameter[] parameters = params.getParameters("value");
						
						logger.trace("Es werden " + parameters.length + " Werte auf einmal hinzugefügt");
						
						for(Parameter parameter:parameters) {
							context.appendData(parameter.getValue());
						}
					} else if("aboard".equals(method)) {
						String reason = params.getParameterValue("reason");
						
						// The reason may be null when the parameter is missing.
						context.aboard(reason);
					} else if("close".equals(method)) {
						context.close();
					} else {
						return "-ERR Unbekannte Methode (" + method + ")";
					}
					
					return "+OK";
					
				} catch(NumberFormatException e) {
					logger.error("Fehler beim einlesen der Übergabedaten", e);
					return "-ERR Formatfehler: " + e.getLocalizedMessage();
				} catch (de.bravania.client.dms.tools.dataexport.ExportException e) {
					logger.error("Fehler während des Datenexports", e);
					
					// Only an ExportException whose message is exactly this cancel text is
					// answered with "-WARN"; every other export failure gets "-ERR" with the
					// method name.
					if("Der Vorgang wurde vom Benutzer abgebrochen".equals(e.getMessage())) {
						return "-WARN " + e.getLocalizedMessage();
					}
					
					return "-ERR Fehler beim Aufruf von '" + method + "': " + e.getLocalizedMessage();
				} catch(IOException e) {
					logger.error("Fehler während des Datenexports", e);
					return "-ERR Fehler beim Erstellen der temporären Ausgabedatei: " + e.getLocalizedMessage();
				}
			}
		} else {
			return "-ERR Protocol Error";
		}
	}
	
	/**
	 * Handles SENDSMS. singleSMSDialog can send one SMS directly through the remote "SMSService"
	 * when autoSend is given and the first number passes the checks; otherwise it opens the
	 * session's SMS sender with all fields. massSMSDialog passes a CSV file to the session's SMS
	 * sender and deletes it afterwards.
	 */
	private String sendSMS(String input) {
		
		Pattern p = Pattern.compile("SENDSMS ([\\w-]+) ([\\w-]+)(.*)?");
		
		Matcher m = p.matcher(input);
		
		if(m.matches()) {
			String sessionID = m.group(1);
			String method = m.group(2);
			String arguments = m.group(3);
			
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			
			if(session == null) {
				return "-ERR No such session";
			} else if("singleSMSDialog".equals(method)) {
				String[] args = null;
				try {
					args = Utils.parseArguments(arguments);
				} catch (FormatException e) {
					return "-ERR Fehler bei der Interpretation der Übergaben:" + e.getLocalizedMessage();
				}
				
				if(args.length == 0) {
					return "-ERR Wrong number of parameters";
				}
				
				// Tokens from Utils.parseArguments are turned into named parameters.
				ParameterList params = Utils.parseParameterList(args);
				
				ReceiverNumber[] receiverArr = null;
				// Each phoneNumber parameter must carry two values, which become the two
				// ReceiverNumber constructor arguments in order; without any phoneNumber parameter
				// receiverArr stays null.
				if(params.containsParameter("phoneNumber")) {
					Parameter[] numbers = params.getParameters("phoneNumber");
					
					receiverArr = new ReceiverNumber[numbers.length];
					for(int i=0; i<receiverArr.length;i++) {
						String[] vals = numbers[i].getValues();
						receiverArr[i] = new ReceiverNumber(vals[0], vals[1]);
					}
				}
				
				boolean automaticSend = false;
				
				// Every check on the direct path only logs its failure and leaves automaticSend
				// false, so any rejected direct send falls back to the dialog instead of an error
				// reply.
				if(params.containsParameter("autoSend")) {
					if(receiverArr != null && receiverArr.length != 0) {
						if(!params.containsParameter("message")) {
							logger.error("Direktversand der SMS schlug fehl: Kein SMS-Text angegeben");
						} else {
							String message = params.getParameter("message").getValue();
							
							if(message == null || message.length() == 0) {
								logger.error("Direktversand der SMS schlug fehl: Der SMS-Text war leer");
							} else {
								PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

								boolean numberValid = false;
								
								try {
									// Only the first receiver is checked and used for direct
									// sending. With the default region "DE", a number without a
									// country prefix is read as a number in Germany.
									Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(receiverArr[0].getNumber(), "DE");

									if(phoneUtil.isValidNumber(phoneNumber)) {
										if(phoneUtil.getNumberType(phoneNumber) == PhoneNumberUtil.PhoneNumberType.MOBILE) {
											// The number must be valid, of the MOBILE type and
											// carry country code 49; for example, a valid mobile
											// number with code 43 is rejected.
											if(phoneNumber.getCountryCode() == 49) {
												numberValid = true;
											} else {
												logger.error("Direktversand der SMS schlug fehl: Derzeit sind nur deutsche Mobilnummern zugelassen");
											}
										} else {
											logger.error("Direktversand der SMS schlug fehl: Keine gültige Mobilnummer: " + receiverArr[0].getNumber());
										}
									} else {
										logger.error("Direktversand der SMS schlug fehl: Keine gültige Telefonnummer: " + receiverArr[0].getNumber());
									}
								} catch (NumberParseException e) {
									logger.error("Direktversand der SMS schlug fehl: Keine gültige Telefonnummer: " + receiverArr[0].getNumber(), e);
								}
								
								if(numberValid) {
									int kdnr = 0;
									try {
										// A non-numeric customer number is logged and the customer
										// number stays 0.
										kdnr = Integer.parseInt(params.getParameter("customerNr").getValue());
									} catch(NumberFormatException e) {
										logger.warn("Die angegebene Kundennummer ist nicht numerisch: " + params.getParameter("customerNr").getValue(), e);
									}
									
									String localIP = null;
									String localHost = null;

									try {
										localIP = Utils.getLocalHost().getHostAddress();
									} catch (UnknownHostException e1) {
										localIP = "0.0.0.0";
									}

									try {
										localHost = Utils.getLocalHostName();
									} catch (UnknownHostException e1) {
										localHost = "<unbekannt>";
									}
									
									SMSServiceMessages.SendSMSRequest.Builder requestSingleSMS = SMSServiceMessages.SendSMSRequest.newBuilder();
									requestSingleSMS.setLocalHost(localHost);
									requestSingleSMS.setLocalIP(localIP);
									requestSingleSMS.setLocalUser(Utils.getLocalUserName());
									requestSingleSMS.setMessage(message);
									requestSingleSMS.setReceiverNumber(receiverArr[0].getNumber());
									requestSingleSMS.setKdnr(kdnr);
									requestSingleSMS.setIsCustomer(params.containsParameter("isCustomer"));
									requestSingleSMS.setSenderProgramm(params.getParameter("senderProgram").getValue());		
									
									try {
										// Remote method 1 is called asynchronously with no
										// callbacks. automaticSend is set once the call has been
										// handed over without a RemoteException, not when delivery
										// is confirmed.
										client.getServerEngine().getCommEngine().callRemoteMethodAsync("SMSService", (short)1, requestSingleSMS.build().toByteArray(), null, null);
										automaticSend = true;
									} catch (RemoteException e) {
										logger.error("Direktversand der SMS schlug fehl: Fehler während der Übergabe der Daten an den Server: " + e.getLocalizedMessage(), e);
									}
								}
							}
						}
					} else {
						logger.error("Direktversand der SMS schlug fehl: Keine Mobilnummer angegeben");
					}
				}
				
				// The fallback reads every listed parameter, including message and senderProgram,
				// and passes the possibly null receiver array on unchanged.
				if(!automaticSend) {
					session.createSMSSender().sendSMS(
							params.getParameter("message").getValue(),
							params.getParameter("customerNr").getValue(),
							params.containsParameter("isCustomer"),
							params.getParameter("customerName").getValue(),
							params.getParameter("customerStreet").getValue(),
							params.getParameter("customerPlz").getValue(),
							params.getParameter("customerCity").getValue(),
							params.getParameter("salutation").getValue(),
							params.getParameter("salutationName").getValue(),
							params.getParameter("senderProgram").getValue(),
							receiverArr
							);
				}
				
				return "+OK";
				
			} else if("massSMSDialog".equals(method)) {
				String[] args = null;
				try {
					args = Utils.parseArguments(arguments);
				} catch (FormatException e) {
					return "-ERR Fehler bei der Interpretation der Übergaben:" + e.getLocalizedMessage();
				}
				
				// massSMSDialog takes exactly one argument, the CSV path relative to the base
				// path, with backslashes converted to the platform separator.
				if(args.length != 1) {
					return "-ERR Wrong number of parameters";
				}
				
				args[0] = args[0].replace('\\', File.separatorChar);
				
				File csvFile = new File(client.getDMSEnvironment().getBasePath(), args[0]);
				try {
					session.createSMSSender().sendMassSMS(csvFile);
					// The file is deleted only after sendMassSMS returns; on an IOException it
					// stays in place and the message is returned.
					csvFile.delete();
					
					return "+OK";
				} catch (IOException e) {
					return "-ERR " + e.getLocalizedMessage();
				}
				
			} else {
				return "-ERR No such method '" + method + "'";
			}
			
		} else {
			return "-ERR Protocol Error";
		}
		
	}
	
	/**
	 * Handles STARTSUPPORT. It opens the support pane for the session's login with a numeric type
	 * and the subject and message parameters.
	 */
	private String startSupport(String input) {
		Pattern p = Pattern.compile("STARTSUPPORT ([\\w-]+) (.*)?");
		
		Matcher m = p.matcher(input);
		
		if(m.matches()) {
			String sessionID = m.group(1);
			String arguments = m.group(2);
			
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			
			if(session == null) {
				return "-ERR No such session";
			}
			
			String[] args = Utils.parseArguments(arguments);
			if(args.length == 0) {
				return "-ERR Wrong number of parameters";
			}
			
			ParameterList params = Utils.parseParameterList(args);
			// type stays 0 when it is missing or not numeric; the non-numeric case is only logged
			// as a warning.
			int type = 0;
			if(params.containsParameter("type")) {
				try {
					type = Integer.parseInt(params.getParameter("type").getValue());
				} catch(NumberFormatException e) {
					logger.warn("[startSupport] Der Übergabeparameter 'type' konnte nicht als Nummer eingelasen werden");
				}
			}
			SupportPane.showSupportPane(
					client,
					session.getLoginSession(),
					type,
					params.getParameter("subject").getValue(),
					params.getParameter("message").getValue());
			
			return "+OK";
		} else {
			return "-ERR Protocol Error";
		}
	}
	
	/**
	 * Handles EXECUTEANDWAIT. It runs a command in a directory, both given after the session id
	 * and split at " -- ". The handler thread waits until the process ends, and "+OK" is returned
	 * only for exit code 0.
	 */
	private String executeAndWait(String input) {
		Pattern p = Pattern.compile("EXECUTEANDWAIT ([\\w-]+) (.*)?");
		
		Matcher m = p.matcher(input);
		
		if(m.matches()) {
			String sessionID = m.group(1);
			String arguments = m.group(2);
			
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			
			if(session == null) {
				return "-ERR No such session";
			}
			
			// The separator must have a space on each side; "dir--cmd" or "dir -- " without a
			// space before the dashes is rejected.
			if(!arguments.contains(" -- ")) {
				return "-ERR Fehlernder ' -- ' Trenner";
			}
			
			// The text is split at the first " -- ". Example: "tools -- prog.exe /q x" gives the
			// path "tools" and the command "prog.exe /q x"; any later " -- " stays inside the
			// command.
			String pathname  = arguments.substring(0, arguments.indexOf(" -- ")).trim();
			String command   = arguments.substring(arguments.indexOf(" -- ")+4).trim();
			
			// Pfad ohne Laufwerksbuchstaben unter Windows: Laufwerk des Basisverzeichnisses voranstellen
			if(command.startsWith("\\") && Utils.getOS() == 2) {
				String fullPath = session.getDMSEnvironment().getBasePath().getAbsolutePath();
				String driveLetter = fullPath.substring(0, 2);
			
				logger.warn("command fängt mit einer absoluten Pfadangabe innerhalb des aktuellen Laufwerks an '" + command + "'. Setze den Laufwerksbuchstaben '" + driveLetter  + "' davor");
				
				command = driveLetter + command;
			}
			
			// Pfad ohne Laufwerksbuchstaben unter Windows: Laufwerk des Basisverzeichnisses voranstellen
			if(pathname.startsWith("\\") && Utils.getOS() == 2) {
				String fullPath = session.getDMSEnvironment().getBasePath().getAbsolutePath();
				String driveLetter = fullPath.substring(0, 2);
			
				logger.warn("pathname fängt mit einer absoluten Pfadangabe innerhalb des aktuellen Laufwerks an '" + pathname + "'. Setze den Laufwerksbuchstaben '" + driveLetter  + "' davor");
				
				pathname = driveLetter + pathname;
			}
			
			// A relative directory is resolved against the session's environment base path, and it
			// must be an existing directory.
			File dir = new File(pathname);
			if(!dir.isAbsolute()) {
				dir = new File(session.getDMSEnvironment().getBasePath(), pathname);
			}
			
			if(!dir.isDirectory()) {
				return "-ERR Angegebenes Verzeichnis '" + pathname + "' wurde nicht gefunden";
			}
			
			// Standard output and standard error are collected in memory through PrintStreamProxy,
			// and only a non-zero exit writes them to the log.
			ByteArrayOutputStream stdOut = new ByteArrayOutputStream();
			ByteArrayOutputStream errOut = new ByteArrayOutputStream();
			
			PrintStreamProxy outProxy = new PrintStreamProxy("outputstream proxy", stdOut);
			PrintStreamProxy errProxy = new PrintStreamProxy("outputstream proxy", errOut);
			
			// The command is split into tokens for ProcessBuilder and started directly, not
			// through a shell.
			String[] args = Utils.parseArguments(command);
			ProcessBuilder pb = new ProcessBuilder(args);
			pb.directory(dir);
			
			try {
				Process process = pb.start();
				outProxy.setInputStream(process.getInputStream());
				errProxy.setInputStream(process.getErrorStream());
				
				// Blocks until the process exits, so this connection gets no reply until then.
				// Example: exit code 3 gives "-ERR Exit 3".
				int exitCode = process.waitFor();
				
				if(exitCode == 0) {
					return "+OK";
				} else {
					logger.error("Der Prozess terminierte abnormal. Exitcode " + exitCode);
					logger.error("Output-Stream: " + new String(stdOut.toByteArray()));
					logger.error("Error-Stream: " + new String(errOut.toByteArray()));
					return "-ERR Exit " + exitCode;
				}
			} catch (IOException e) {
				return "-ERR " + e.getLocalizedMessage();
			} catch (InterruptedException e) {
				return "-ERR " + e.getLocalizedMessage();
			}
		} else {
			return "-ERR Protocol Error";
		}
	}
	
	/**
	 * Handles TRANSFERDATATOFERNAUSOFT. It configures a DataTransferer from the server engine with
	 * files and option flags taken from the arguments, then starts the transfer.
	 */
	private String transferDataToRenvofen(String input) {
		Pattern p = Pattern.compile("TRANSFERDATATOFERNAUSOFT ([\\w-]+) (.*)?");
		
		Matcher m = p.matcher(input);
		
		if(m.matches()) {
			String sessionID = m.group(1);
			String arguments = m.group(2);
			
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			
			if(session == null) {
				return "-ERR No such session";
			}
			
			String[] args = Utils.parseArguments(arguments);
			if(args.length == 0) {
				return "-ERR Wrong number of parameters";
			}

			ParameterList params = Utils.parseParameterList(args);
			
			DataTransferer dataTransferer = client.getServerEngine().createDataTransferer();
			
			// Each file parameter adds one file, in the given order.
			for(Parameter file:params.getParameters("file")) {
				dataTransferer.addFile(file.getValue());
			}
			
			if(params.containsParameter("basePath")) {
				dataTransferer.setBasePath(params.getParameter("basePath").getValue());
			}
			
			// The three options are switched on by the presence of their parameter, whatever its
			// value; missing means false.
			dataTransferer.setDeleteOnFinish(params.containsParameter("deleteOnFinish"));
			dataTransferer.setDisplayDefaultProgressNotification(params.containsParameter("visibleToUser"));
			dataTransferer.setAsynchronousTransfer(params.containsParameter("asynchronous"));
			
			try {
				// A TransferException becomes "-ERR" with its message. Whether the call waits for
				// the transfer depends on the asynchronous option passed to the transferer.
				dataTransferer.startTransfer();
				
				return "+OK";
			} catch (TransferException e) {
				return "-ERR " + e.getLocalizedMessage();
			}
		} else {
			return "-ERR Protocol Error";
		}
	}
	
	/**
	 * Handles QUERYPAREX. It asks the session's DmsTools whether a part number exists for a brand
	 * and replies "+OK 1" or "+OK 0".
	 */
	private String queryParex(String input) {
		Pattern p = Pattern.compile("QUERYPAREX ([\\w-]+) (.*)?");
		
		Matcher m = p.matcher(input);
		
		if(m.matches()) {
			String sessionID = m.group(1);
			String arguments = m.group(2);
			
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			
			if(session == null) {
				return "-ERR No such session";
			}
			
			ParameterList params = Utils.parseParameter(arguments);
			
			// Both internalBrand and partNumber are required; their values are passed through
			// without further checks.
			if(!params.containsParameter("internalBrand") || !params.containsParameter("partNumber")) {
				return "-ERR Fehlender Parameter";
			}
			
			boolean result = session.getDmsTools().parexCheckPart(params.getParameter("internalBrand").getValue(),
							params.getParameter("partNumber").getValue());
			
			return "+OK " + (result?1:0);
		} else {
			return "-ERR Protocol Error";
		}
	}
	
	/**
	 * Handles STARTBOERSETRANSFER for the targets "mobile", "modix" and "netconnection", each a
	 * call on the client's BoerseTransferService with the session's login.
	 */
	private String startBoerseTransfer(String input) {
		Pattern p = Pattern.compile("STARTBOERSETRANSFER ([\\w-]+) ([\\w-]+)(.*)?");
		
		Matcher m = p.matcher(input);
		
		if(m.matches()) {
			String sessionID = m.group(1);
			String boerse = m.group(2);
			String arguments = m.group(3);
			
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			
			// A session whose user is not a KFZUser is answered exactly like a missing session.
			if(session == null || !(session.getUser() instanceof KFZUser)) {
				return "-ERR No such session";
			}
			
			ParameterList params = Utils.parseParameter(arguments);
			try {
				if("mobile".equals(boerse)) {
					// "mobile" needs all four values to be non-empty; withPictures and keepFiles
					// are true only for "true" in any letter case.
					if(!params.notEmpty("username", "password", "withPictures", "keepFiles")) {
						return "-ERR Parameter unvollständig";
					}
					
					String username = params.getParameterValue("username");
					String password = params.getParameterValue("password");
					boolean withPictures = Boolean.parseBoolean(params.getParameterValue("withPictures")); 
					boolean keepFiles = Boolean.parseBoolean(params.getParameterValue("keepFiles"));
					
					client.getBoerseTransferService().mobileTransfer(session.getLoginSession(), username, password, withPictures, keepFiles);
					
					return "+OK";
				} else if("modix".equals(boerse)) {
					if(!params.notEmpty("username", "password", "keepFiles")) {
						return "-ERR Parameter unvollständig";
					}
					
					String username = params.getParameterValue("username");
					String password = params.getParameterValue("password");
					boolean keepFiles = Boolean.parseBoolean(params.getParameterValue("keepFiles"));
					
					client.getBoerseTransferService().modixTransfer(session.getLoginSession(), username, password, keepFiles);
					
					return "+OK";
				} else if("netconnection".equals(boerse)) {
					
					// "netconnection" reads no parameters and only marks the login for transfer.
					client.getBoerseTransferService().netConnectionMarkForTransfer(session.getLoginSession());
					
					return "+OK";
				} else {
					return "-ERR Boerse nicht unterstützt: " + boerse;
				}
			} catch(de.bravania.client.tools.boerse.TransferException e) {
				logger.error(e.getLocalizedMessage(), e);
				return "-ERR " + e.getLocalizedMessage();
			}
		} else {
			return "-ERR Protocol Error";
		}
	}

	/**
	 * Handles PROGRAM window-opened and window-closing. A DMS program id is mapped to a
	 * DMSApplication as STARTDMSPROCESS does, and the session records or releases that program's
	 * native window.
	 */
	private String program(String input) {
		Pattern p = Pattern.compile("PROGRAM ([\\w-]+) ([\\w-]+)(.*)?");
		
		Matcher m = p.matcher(input);
		
		if(m.matches()) {
			String sessionID = m.group(1);
			String option = m.group(2);
			String arguments = m.group(3);
			
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			
			if(session == null || !(session.getUser() instanceof KFZUser)) {
				return "-ERR No such session";
			}
			
			ParameterList params = Utils.parseParameter(arguments);
			if("window-opened".equals(option)) {
				if(!params.notEmpty("program", "handle")) {
					return "-ERR Parameter unvollständig";
				}
				
				// handle and program must be numeric; a NumberFormatException here is not caught
				// in this method.
				long handle = Long.parseLong(params.getParameterValue("handle"));
				int dmsProgramId = Integer.parseInt(params.getParameterValue("program"));
				
				int programUID = -1;
				if (AbstractApplication.DMSID2Uid.containsKey(dmsProgramId)) {
					programUID = AbstractApplication.DMSID2Uid.get(dmsProgramId);
				}
				DMSApplication prog = DMSApplication.UID2DMSApplication.get(programUID);
				// A UID of -1 means the DMS id had no entry in DMSID2Uid; that case and a UID
				// without an application get the same error.
				if(programUID == -1 || prog == null) {
					logger.warn("STARTDMSPROCESS wurde mit einem Unbekannten Programm aufgerufen: " + input);
					return "-ERR No such program";
				}
				
				// The numeric handle is wrapped as a JNA Pointer value and then as a WinDef.HWND
				// for the session.
				session.setWindowHandleForApplication(prog, new WinDef.HWND(new Pointer(handle)));
			} else if("window-closing".equals(option)) {
				if(!params.notEmpty("program")) {
					return "-ERR Parameter unvollständig";
				}
				
				int dmsProgramId = Integer.parseInt(params.getParameterValue("program"));
				
				int programUID = -1;
				if (AbstractApplication.DMSID2Uid.containsKey(dmsProgramId)) {
					programUID = AbstractApplication.DMSID2Uid.get(dmsProgramId);
				}
				DMSApplication prog = DMSApplication.UID2DMSApplication.get(programUID);
				if(prog == null) {
					logger.warn("PROGRAM window-opened wurde mit einem Unbekannten Programm aufgerufen: " + input);
					return "-ERR No such program";
				}
				
				// window-closing needs only the program parameter.
				session.windowClosingForApplication(prog);
			} else {
				return "-ERR unbekannte Option "+ option;
			}
			return "+OK";
		} else {
			return "-ERR Protocol Error";
		}
	}
	
	/**
	 * Handles FILESTATUSCODE. It finds the application session by thread id and reports a
	 * FileStatusCodeDto, stamped with the current time, to that application session.
	 */
	private String fileStatusCode(String input) {
		// Example: "FILESTATUSCODE ab-12 4711 statusA=..." where 4711 is the thread id; the
		// session token in group 1 is never looked up.
		Pattern p = Pattern.compile("FILESTATUSCODE ([\\w-]+) (\\d+) (.*)?");
		
		Matcher m = p.matcher(input);
		
		if(m.matches()) {
			int threadID = Integer.parseInt(m.group(2));
			String arguments = m.group(3);
			
			ApplicationSession applicationSession = client.getDMSEnvironment().getApplicationSessionByThreadId(threadID);
			if(applicationSession == null) {
				logger.error("No applicationSession for ThreadID " + threadID);
				return "-ERR applicationSession not found";
			}
			
			ParameterList params = Utils.parseParameter(arguments);
			
			// An empty statusB is stored as null, while statusA, datei and programmName are passed
			// as given, null included. The UID comes from the application of the found session.
			FileStatusCodeDto fileStatusCode = new FileStatusCodeDto(applicationSession.getApplication().getUid(), new Date(), params.getParameterValue("statusA"), (params.getParameterValue("statusB") != null && !"".equals(params.getParameterValue("statusB"))) ? params.getParameterValue("statusB"):null, params.getParameterValue("datei"), params.getParameterValue("programmName"));
			
			applicationSession.fileStatusHappened(fileStatusCode);
			
			return "+OK";
		} else {
			return "-ERR Protocol Error";
		}
	}
	
	/**
	 * Handles GENERIC. It passes a module name, a method name and the parsed named parameters to
	 * the session context's handleGenericMessage, and sends back any non-empty result after "+OK".
	 */
	private String genericParameterMessage(String input) {
		// The module token may also contain '_' and ':', but the method token may not.
		Pattern p = Pattern.compile("GENERIC ([\\w-]+) ([\\w-_:]+) ([\\w-]+) (.*)?");
		
		Matcher m = p.matcher(input);
		
		if(m.matches()) {
			String sessionID = m.group(1);
			String module = m.group(2);
			String method = m.group(3);
			String arguments = m.group(4);
			
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			
			if(session == null || !(session.getUser() instanceof KFZUser)) {
				return "-ERR No such session";
			}
			
			ParameterList parameterList = Utils.parseParameter(arguments);
			
			try {
				String result = client.getDMSEnvironment().getDmsSessionContext().handleGenericMessage(session, module, method, parameterList);
				// When Utils.ensureNotEmpty reports the result as empty, the reply is a bare
				// "+OK"; otherwise the result follows after a space.
				if(!Utils.ensureNotEmpty(result)) {
					return "+OK";
				}
				return "+OK " + result;
			} catch (GenericDMSMessageReceiverException e) {
				return "-ERR " + e.getLocalizedMessage();
			} catch (RuntimeException e) {
				logger.error("Fehler während der Ausführung der Methode '" + method + "' auf Modul '" + module + "'", e);
				return "-ERR " + e.getLocalizedMessage();
			}
		} else {
			return "-ERR Protocol Error";
		}
	}
	
	/**
	 * Handles JSONGENERIC. It parses the rest of the line as a GenericRequest and passes it to the
	 * client's generic receiver for the session. The response, or the error, is sent back as JSON.
	 */
	private String genericJSONMessage(String input) {
		Pattern p = Pattern.compile("JSONGENERIC ([\\w-]+) (\\d+) (.*)?");
		
		Matcher m = p.matcher(input);
		
		if(m.matches()) {
			String sessionID = m.group(1);
			Integer.parseInt(m.group(2));
			String jsonStr = m.group(3);
			
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			
			if(session == null || !(session.getUser() instanceof KFZUser)) {
				return "-ERR No such session";
			}
			
			try {
				// Everything after the numeric field, spaces included, must be the JSON text of
				// the request.
				GenericRequest request = GenericRequest.parseFrom(jsonStr);
				
				GenericResponse response = client.genericMessageReceived(session, request);
				if(response == null) {
					return "+OK";
				} else {
					return "+OK " + response.toJSON().toString();
				}
				
			} catch (GenericException e) {
				// A GenericException still gives "+OK"; the error travels inside the JSON, and
				// only runtime exceptions produce "-ERR".
				return "+OK " + e.toJSON().toString();
			} catch (RuntimeException e) {
				logger.error("Fehler beim Aufruf des generischen Receivers", e);
				return "-ERR " + e.getLocalizedMessage();
			}
		} else {
			return "-ERR Protocol Error";
		}
	}
	
	/**
	 * Always answers "+GOODBYE", regardless of state.
	 */
	@Override
	public String processDisconnection() throws ProtocolException {
		return "+GOODBYE";
	}

	public ConnectionHandler getConnectionHandler() {
		return connectionHandler;
	}

	/**
	 * Replaces the connection that later replies belong to; processInput's finally block closes
	 * whichever handler is set at that moment.
	 */
	public void setConnectionHandler(ConnectionHandler connectionHandler) {
		this.connectionHandler = connectionHandler;
	}

}
