/*
 * Handles generic requests pushed to the client, choosing a handler by the request's method name:
 * showing a notification, preparing a disconnect, or tracking an electronic-invoice export. Every
 * handler returns null, so callers only ever get null or a GenericException. Export progress comes
 * as several messages for one job id: a status-1 message opens a progress frame and stores it in
 * printJobFrames, and a later message with another status takes that frame back out and either
 * shows the error or copies the server's file into the local temp folder and enables open, save
 * and mail actions.
 */
package de.bravania.client;

import de.renvofen.commons.FileUtils;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.notification.NotificationEngine.NotificationType;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.PrintJobMessagePanel;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardFrame;
import de.bravania.share.ExceptionHandler;
import de.bravania.share.JSONUtils;
import de.bravania.share.Utils;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;
import de.bravania.shared.communication.generic.client.core.ClientCoreServiceConstants;
import de.bravania.shared.dto.PrintJobDto;
import de.bravania.shared.dto.PrintJobDto.PostProcessing;
import de.bravania.shared.dto.PrintJobDto.PrintVariation;

import java.awt.CardLayout;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class ClientMessageReceiver implements GenericMessageReceiver, ClientCoreServiceConstants {

	private static Logger logger = Logger.getLogger(ClientMessageReceiver.class);
	
	private Client client;
	
	/**
	 * Open export progress frames, keyed by the job id from the request. An entry is added by a
	 * status-1 message and removed when a later message for the same id finishes, fails or is
	 * rejected.
	 */
	private Map<Integer, MessageDialogData> printJobFrames = new HashMap<>();
	
	public ClientMessageReceiver(Client client) {
		this.client = client;
	}

	/**
	 * Names other than the three handled ones raise NO_SUCH_METHOD with the requested name as
	 * detail.
	 */
	@Override
	public GenericResponse genericMessageReceived(DMSSession dmsSession, GenericRequest request) throws GenericException {
		GenericResponse response = null;
		switch(request.getMethod()) {
			case "showNotification":
				response = showNotification(request);
				break;
			case "prepareDisconnect":
				response = prepareDisconnect(request);
				break;
			case "printJobProgress":
				response = printJobProgress(request);
				break;
			default:
				throw new GenericException(de.bravania.shared.ErrorCode.NO_SUCH_METHOD, request.getMethod());
		}
		
		return response;
	}
	
	/**
	 * "restart" and "shutdownHook" are read with JSONObject.getBoolean, so a request lacking
	 * either fails with a JSONException; "reason" is optional and becomes null when absent.
	 */
	private GenericResponse prepareDisconnect(GenericRequest request) {
		JSONObject params = request.getParams();
		client.getServerEngine().prepareDisconnect(params.getBoolean("restart"), params.getBoolean("shutdownHook"), params.has("reason") ? params.getString("reason") : null);
		return null;
	}
	
	/**
	 * Only "title" and "message" are required. Without other keys the notification is an
	 * Information type with timeout -1, closeable and not kept visible.
	 */
	private GenericResponse showNotification(GenericRequest request) {
		JSONObject params = request.getParams();
		Icon icon = null;
		NotificationType notificationType = NotificationType.Information;
		String title = params.getString("title");
		String content = params.getString("message");
		long timeout = -1;
		boolean closeable = true;
		boolean keepVisible = false;
		if(params.has("icon")) {
			icon = IconUtils.loadIcon("/icons/48x48/" + params.getString("icon"));
		}
		if(params.has("notificationtype")) {
			String notificationTypeString = params.getString("notificationtype");
			// Any unrecognised type string falls back to Information, just like a missing key.
			if("error".equals(notificationTypeString)) {
				notificationType = NotificationType.Error;
			}
			else if("information".equals(notificationTypeString)) {
				notificationType = NotificationType.Information;
			}
			else if("ok".equals(notificationTypeString)) {
				notificationType = NotificationType.Ok;
			}
			else if("warning".equals(notificationTypeString)) {
				notificationType = NotificationType.Warning;
			}
			else {
				notificationType = NotificationType.Information;
			}
		}
		if(params.has("timeout")) {
			timeout = params.getLong("timeout");
		}
		if(params.has("closeable")) {
			closeable = params.getBoolean("closeable");
		}
		if(params.has("keepVisible")) {
			keepVisible = params.getBoolean("keepVisible");
		}
		
		// A notification the user cannot close must not get timeout 0; it is given the default -1
		// instead.
		if(closeable == false && timeout == 0) {
			timeout = -1;
		}
		// A supplied icon takes priority, and the notification type parsed above is then ignored.
		if(icon != null) {
			client.getNotificationEngine().addNotification(icon, title, content, timeout, closeable, keepVisible);
		}
		else {
			client.getNotificationEngine().addNotification(notificationType, title, content, timeout, closeable, keepVisible);
		}
		
		return null;
	}
	
	/**
	 * Numeric keys are read with getInt/getBoolean and are therefore mandatory, while the string
	 * keys default to null. Codes are turned into enums first and validated before any UI is
	 * built, so a bad request throws without opening a frame.
	 */
	private GenericResponse printJobProgress(GenericRequest request) throws GenericException {
		JSONObject params = request.getParams();
		int id = params.getInt("id");
		boolean automatik = params.getBoolean("automatik");
		int nachverarbeitung = params.getInt("nachverarbeitung");
		String belegNummer = JSONUtils.getString(params, "belegnummer", null);
		int belegart = params.getInt("belegart");
		String belegteil = JSONUtils.getString(params, "belegteil", null);
		String kdnr = JSONUtils.getString(params, "kdnr", null);
		String mail = JSONUtils.getString(params, "mail", null);
		String ursprung = JSONUtils.getString(params, "ursprung", null);
		int drucktyp = params.getInt("drucktyp");
		int status = params.getInt("status");
		String error = JSONUtils.getString(params, "error", null);
		String filename = JSONUtils.getString(params, "filename", null);
		
		
		PrintVariation printVariation = PrintVariation.valueOfId(drucktyp);
		PostProcessing postProcessing = PostProcessing.valueOfId(nachverarbeitung);
		PrintJobDto.DocumentType documentType = PrintJobDto.DocumentType.valueOfId(belegart);
		PrintJobDto.DocumentPart documentPart = null;
		
		// Only an unknown post-processing code is tolerated and replaced by MANUELL; unknown print
		// type, document type or document part abort the message.
		if(postProcessing == null) {
			logger.warn("Der Wert für die Nachverarbeitung (" + nachverarbeitung + ") ist ungültig und wird auf 'manuell' gesetzt");
			postProcessing = PostProcessing.MANUELL;
		}
		
		if(printVariation == null) {
			logger.warn("Der Wert für den Drucktyp (" + drucktyp + ") ist ungültig. Verarbeitung dieser Nachricht wird abgebrochen");
			throw new GenericException(de.bravania.shared.ErrorCode.PARAMETER_FORMAT_ERROR, "Unbekannter Drucktyp " + drucktyp);
		}
		
		if(documentType == null) {
			logger.error("Der Wert für die Belegart (" + belegart + ") ist ungültig. Verarbeitung dieser Nachricht wird abgebrochen");
			throw new GenericException(de.bravania.shared.ErrorCode.PARAMETER_FORMAT_ERROR, "Unbekannte Belegart " + belegart);
		}
		
		// A document part is validated only when the request carries one.
		if(belegteil != null) {
			documentPart = PrintJobDto.DocumentPart.valueOfKey(belegteil);
			if(documentPart == null) {
				logger.error("Der Wert für die Belegteil (" + belegteil + ") ist ungültig. Verarbeitung dieser Nachricht wird abgebrochen");
				throw new GenericException(de.bravania.shared.ErrorCode.PARAMETER_FORMAT_ERROR, "Unbekannter Belegteil " + belegteil);
			}
		}
		
		// Requests with any other print variation fall through and return null without touching
		// the UI.
		if(printVariation == PrintVariation.EXTERN || printVariation == PrintVariation.ZUGFERD || printVariation == PrintVariation.XRECHNUNG) {
			
			// status 1 opens the progress frame, any other status finishes the job shown in it
			if(status == 1) {
				String title = null;
		
				// Only invoices get a progress frame; any other document type throws for status 1.
				switch(documentType) {
					case RECHNUNG:
						{
							title = "Elektronische Rechnung";
							
							final PrintJobMessagePanel panel = new PrintJobMessagePanel();
							CardLayout cardLayout = (CardLayout) panel.getCardLayoutPanel().getLayout();
							cardLayout.show(panel.getCardLayoutPanel(), "progressBar");
							panel.getBelegLabel().setText(belegNummer);
							if(automatik == true) {
								panel.getHinweisLabel().setVisible(true);
								panel.getHinweisLabelName().setVisible(true);
								String text = "<html><body>Automatische Dokumentenerstellung durch Kundeneinstellung";
								if(postProcessing == PrintJobDto.PostProcessing.MAIL) {
									text += "<br>Der Kunde wünscht das Dokument per Mail zu erhalten";
								}
								text += "</body></html>";
								panel.getHinweisLabel().setText(text);
							}
							else {
								panel.getHinweisLabel().setVisible(false);
								panel.getHinweisLabelName().setVisible(false);
							}

							// The close button starts disabled and is enabled only once the file
							// is ready, so the frame cannot be dismissed while the export is
							// running.
							final ButtonPanel bp = new ButtonPanel();

							bp.getButton1().setVisible(true);
							bp.getButton1().setEnabled(false);
							bp.getButton1().setText("Schließen");
							bp.getButton1().setIcon(IconUtils.loadIcon("/icons/Basic/16x16/close_window.png"));

							final StandardFrame frame = new StandardFrame();
							// Ignoring the window's close control keeps the close button as the
							// only way out.
							frame.setDefaultCloseOperation(StandardFrame.DO_NOTHING_ON_CLOSE);
							frame.setResizable(false);
							frame.setAlwaysOnTop(true);
							frame.setTitle(title);
							frame.setLeftHeaderIcon(IconUtils.loadIcon("/icons/WordProcessing/40x40/export_pdf.png"));
							if(printVariation == PrintVariation.ZUGFERD) {
								panel.getFormatLabel().setText("ZUGFeRD PDF");
								frame.setHeaderTitle("ZUGFeRD Export");
							}
							else if(printVariation == PrintVariation.XRECHNUNG) {
								panel.getFormatLabel().setText("XRechnung XML");
								frame.setHeaderTitle("XRechnung Export");
							}
							else {
								panel.getFormatLabel().setText("PDF");
								frame.setHeaderTitle("PDF Export");
							}

							frame.setMainComponent(panel);
							frame.setButtonPanel(bp);
							frame.pack();
							frame.setLocationRelativeTo(null);
							frame.setVisible(true);

							// When Utils.getOS() returns 0 the native bring-to-front helper is
							// used, otherwise the Swing one.
							if (Utils.getOS() == 0) {
								UIUtils.bringToFrontNative(frame);
							} else {
								UIUtils.bringToFront(frame);
							}
							
							// Storing the frame, panel and button panel lets the later status
							// message for the same id update this exact frame.
							MessageDialogData data = new MessageDialogData(frame, panel, bp);
							printJobFrames.put(id, data);
							
						} break;
						default:
							logger.error("Unbekannter Dokumenttyp " + documentType);
							throw new GenericException(de.bravania.shared.ErrorCode.PARAMETER_FORMAT_ERROR, "Unbekannter Dokumenttyp " + documentType);
					
				}
			}
			else {
				// A server error ends the job: its frame leaves the map, serves as parent for the
				// error dialog, and is then disposed.
				if(error != null) {
					MessageDialogData data = printJobFrames.remove(id);
					UIUtils.showMessageDialog(data.getFrame(), "<html><body>Das von Ihnen angeforderte Dokument '" + belegNummer + "' konnte nicht vorbereitet werden." +
							"<br><br>Die Fehlermeldung lautete:<br>" +
							"<b>" + error + "</b>" +
						"</body></html>", "Fehler beim Erstellen des Dokuments", 1);
					
					data.getFrame().dispose();
				}
				else {
					// Each rejection path below disposes the job's frame before throwing, so no
					// progress frame is left open.
					if(filename == null) {
						logger.error("Es wurde keine Datei vom Server übermittelt. Eine Verarbeitung ist daher nicht möglich");
						disposePrintJobFrame(id);
						throw new GenericException(de.bravania.shared.ErrorCode.PARAMETER_MISSING, "Es wurde keine Datei angegeben");
					}
					File transferFile = new File(client.getDMSEnvironment().getTmpPath(), filename);
					try {
						// The name is resolved against the DMS temp path and its canonical form
						// must lie strictly below that folder. For example "../x.pdf" resolves
						// outside and is rejected, and "." resolves to the folder itself and is
						// rejected too.
						if(isInsideFolder(new File(client.getDMSEnvironment().getTmpPath(), "."), transferFile) == false) {
							logger.error("Die genannte Datei liegt nicht im TMP-Pfad: " + filename);
							disposePrintJobFrame(id);
							throw new GenericException(de.bravania.shared.ErrorCode.PARAMETER_FORMAT_ERROR, "Ungültiger Dateiname " + filename);
						}
					}
					catch (IOException e) {
						logger.error("Fehler beim Prüfen des Dateipfads", e);
						disposePrintJobFrame(id);
						throw new GenericException("Fehler beim Prüfen des Dateipfads", e);
					}
					if(transferFile.exists() == false) {
						logger.error("Uns wurde eine Datei genannt die nicht existierte: " + transferFile.getAbsolutePath());
						disposePrintJobFrame(id);
						throw new GenericException("Die angegeben Datei " + filename + " wurde nicht im TMP-Pfad gefunden");
					}
					
					final File localUserFile;

					try {
						String ext = FileUtils.getFilenameExtension(transferFile);
						
						// The local copy is named from customer number and document number plus
						// the server file's extension, e.g. kdnr "1001", belegNummer "R-5", ext
						// "pdf" gives "1001_R-5.pdf" in java.io.tmpdir. A missing kdnr or
						// belegNummer becomes the text "null" through string concatenation. The
						// result is checked again because both parts come from the request and may
						// hold path separators.
						String fileName = kdnr + "_" + belegNummer;
						fileName +=  "." + ext;
						localUserFile = new File(System.getProperty("java.io.tmpdir"), fileName);
						if(isInsideFolder(new File(System.getProperty("java.io.tmpdir")), localUserFile) == false) {
							logger.error("Ungültiger lokaler Dateiname: " + fileName);
							disposePrintJobFrame(id);
							throw new GenericException(de.bravania.shared.ErrorCode.PARAMETER_FORMAT_ERROR, "Ungültiger Dateiname " + fileName);
						}
						// Registered before copying, so the copy is removed when the JVM exits
						// unless an action below deletes it earlier.
						localUserFile.deleteOnExit();
						
						FileUtils.copy(transferFile, localUserFile);

						// The frame update runs on the Swing event thread. The entry is taken from
						// the map there, so the actions below work with the captured frame and
						// file rather than the map.
						SwingUtilities.invokeLater(() -> {

							MessageDialogData data = printJobFrames.remove(id);
							final StandardFrame frame = data.getFrame();
							PrintJobMessagePanel panel = data.getPanel();
							
							
							CardLayout cardLayout = (CardLayout) panel.getCardLayoutPanel().getLayout();
							cardLayout.show(panel.getCardLayoutPanel(), "statusLabel");
							
							panel.getStatusLabel().setText("Die Daten wurden erfolgreich erstellt");
							
							ButtonPanel buttonPanel = data.getButtonPanel();
							
							buttonPanel.getButton1().setEnabled(true);
							panel.getOpenButton().setEnabled(true);
							panel.getSaveAsButton().setEnabled(true);
							panel.getSendMailButton().setEnabled(true);
							
							panel.getSaveAsButton().addActionListener(event -> {
								JFileChooser chooser = new JFileChooser();
								chooser.setDialogTitle("Speichern der Datei...");
								chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
								chooser.setSelectedFile(new File(localUserFile.getName()));
								int result = chooser.showSaveDialog(frame);
								if(result == JFileChooser.APPROVE_OPTION) {
									File outFile = chooser.getSelectedFile();
									if(outFile.exists()) {
										int answer = UIUtils.showConfirmDialog(frame, "Die angegebene Datei existiert bereits. Soll die Datei überschrieben werden?", 
												"Datei existiert bereits", "Datei existiert bereits", 3, 4);
										// Any answer other than 1 leaves the existing file
										// untouched and keeps the frame open.
										if(answer != 1) {
											return;
										}
									}
									
									try {
										FileUtils.copy(localUserFile, outFile);
										// After a successful save the temp copy is deleted and the
										// frame closed; if copying fails the frame stays open so
										// the user can try again.
										localUserFile.delete();
										frame.dispose();
									}
									catch (IOException ex) {
										ExceptionHandler.showUnexpectedErrordialog(frame,
												ex,
												null,
												"Fehler beim Kopieren der Datei");
									}
								}
							});
							
							// Opening closes the frame but keeps the temp copy, which is then
							// removed only at JVM exit.
							panel.getOpenButton().addActionListener(event -> {
								try {
									UIUtils.open(localUserFile);
									frame.dispose();
								}
								catch (IOException ex) {
									ExceptionHandler.showUnexpectedErrordialog(frame,
											ex,
											null,
											"Fehler beim Öffnen der Datei");
								}
							});
							
							panel.getSendMailButton().addActionListener(event -> {
								// Builds a mailto URI with the customer address (empty when none
								// is known), subject and body. Spaces become %20 and newlines
								// %0D%0A because java.net.URI rejects raw spaces; "Rechnung R-5"
								// becomes "Rechnung%20R-5".
								String mailTo = "mailto:";
								if(mail != null) {
									mailTo += mail;
								}
								mailTo += "?subject=Rechnung " + belegNummer;
								mailTo += "&body=Sehr geehrte Damen und Herren\n\nanbei erhalten Sie unsere Rechnung im PDF-Format";
								mailTo = mailTo.replace(" ", "%20");
								mailTo = mailTo.replace("\n", "%0D%0A");

								try {
									URI uri = new URI(mailTo);
									Desktop.getDesktop().mail(uri);
									frame.dispose();
									// After the mail client opens, explorer.exe is started with
									// /select on the local file so the user can locate it for
									// attaching.
									new ProcessBuilder().command("explorer.exe","/select,\"" + localUserFile.getAbsolutePath() + "\"")
				                            .start();
								}
								catch (IOException | URISyntaxException ex) {
									ExceptionHandler.showUnexpectedErrordialog(frame,
											ex,
											null,
											"Fehler beim Öffnen der Datei");
								}
							});
							
							buttonPanel.getButton1().addActionListener(event -> {
								int result = UIUtils.showConfirmDialog(frame, 
										"Wenn Sie den Dialog schließen ohne Ihr Dokument zu verarbeiten, werden die Daten verworfen.\nSind Sie sicher das Sie die Daten verwerfen möchten?", 
										"Daten verwerfen?", 
										"Bestätigung zum verwerfen der Daten", 
										3, 
										3);
								
								// Only answer 1 discards the data; any other answer leaves the
								// frame and file in place.
								if(result == 1) {
									if(localUserFile != null) {
										localUserFile.delete();
										frame.dispose();
									}
								}
							});
						});
					}
					catch (IOException e) {
						logger.error("Fehler beim Erstellen der temporären Datei", e);
						disposePrintJobFrame(id);
						throw new GenericException("Fehler beim Erstellen der temporären Datei", e);
					}	
				}

			}
		}
		
		
		return null;
	}
	
	/**
	 * Tolerates ids with no open frame, so the error paths may call it whether or not a status-1
	 * message was received.
	 */
	private void disposePrintJobFrame(int id) {
		MessageDialogData data = printJobFrames.remove(id);
		if(data != null) {
			data.getFrame().dispose();
		}
	}
	
	/**
	 * Both paths are made canonical, which resolves ".." segments and symbolic links before
	 * comparing. Path.startsWith compares whole name elements, so "/tmpx/a" is not inside "/tmp".
	 * The folder itself does not count as inside it.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		Path base = folder.getCanonicalFile().toPath();
		Path target = file.getCanonicalFile().toPath();
		return target.startsWith(base) && target.equals(base) == false;
	}
	
}
