/*
 * Queries a server-side service for open service campaigns on a vehicle identification number and
 * shows the outcome in HTML windows built from resource templates. checkClaimsForVin is the entry
 * point: it checks the connection and the VIN format, then sends a protobuf request through the
 * server engine and decodes the reply. It then reports through showCampaigns or one of the
 * showError overloads, as the displayControl bit flags allow. Every showError overload builds an
 * HTML fragment and hands it to _showError. That method fills the fragment into the same skeleton
 * template that showCampaigns uses.
 */
package de.bravania.client.dms.tools.ford;

import com.google.protobuf.InvalidProtocolBufferException;

import de.pridanex.api.comm.endpoint.RemoteException;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.renvofen.commons.FormatException;
import de.bravania.client.LoggerUtils;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.dms.tools.DMSTools;
import de.bravania.client.server.ServerEngine;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.client.ui.dialog.StandardFrame;
import de.bravania.share.Utils;
import de.bravania.shared.service.manufacturer.ford.proto.FordMessages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FordFSA {
	private static Logger logger = Logger.getLogger(FordFSA.class);

	/**
	 * Bit flags for displayControl, combined with OR; for example DISPLAY_ERRORS | DISPLAY_HITS
	 * (0x05) shows error and hit windows but stays silent on an empty result.
	 */
	public static final int DISPLAY_ERRORS = 0x01;
	public static final int DISPLAY_NO_HIT = 0x02;
	public static final int DISPLAY_HITS = 0x04;

	/**
	 * Holds the three values shown for an error reported inside the service response; type and
	 * trackingId keep their default text unless XML parsing reaches them.
	 */
	static class FaultInfo {
		private String error;
		private String type = "Unbekannt";
		private String trackingId = "Unbekannt";

		/**
		 * Never returns null. If the message is not an ERROR element or cannot be parsed, error
		 * holds the trimmed, space-collapsed raw message and the failure is only logged.
		 */
		public static FaultInfo parseFrom(
				FordMessages.VehicleNotFoundException exception) {
			String xml = exception.getMessage();
			if (xml == null) {
				xml = "Unbekannt";
			} else {
				xml = xml.trim();
				// Mehrfache Leerzeichen auf eines zurechtstutzen
				xml = xml.replaceAll(" +", " ");
			}
			FaultInfo faultInfo = new FaultInfo();
			faultInfo.error = xml;
			try {
				// Only text that both starts with the ERROR tag and ends with its closing tag is
				// parsed; anything else is logged together with the exception's data.
				if (xml.startsWith("<ERROR") && xml.endsWith("</ERROR>")) {
					InputSource source = new InputSource(new StringReader(xml));
					// A parser that does not support the DOCTYPE feature makes setFeature throw
					// ParserConfigurationException. The catch below logs it, and error keeps the
					// raw text.
					DocumentBuilderFactory dbf = DocumentBuilderFactory
							.newInstance();
					// Keine DTDs/externen Entities in den Fehlerdaten zulassen
					dbf.setFeature(
							"http://apache.org/xml/features/disallow-doctype-decl",
							true);
					dbf.setExpandEntityReferences(false);
					DocumentBuilder db;
					db = dbf.newDocumentBuilder();
					Document document = db.parse(source);
					XPathFactory xpathFactory = XPathFactory.newInstance();
					XPath xpath = xpathFactory.newXPath();
					// XPath string evaluation returns the root's text content. A missing attribute
					// yields an empty string, which replaces the default text. An exception
					// partway through leaves the fields assigned so far in place.
					faultInfo.error = xpath.evaluate("/ERROR", document);
					faultInfo.type = xpath.evaluate("/ERROR/@type", document);
					faultInfo.trackingId = xpath.evaluate("/ERROR/@trackingid",
							document);
				} else {
					logger.warn("Bei der Übergabe handelt es sich um kein erwartetes XML");
					LoggerUtils
							.warn(logger,
									"Die gemeldeten Fehlerdaten lauten: Message:''{0}'', Data:''{1}''",
									exception.getMessage(), exception.getData());
				}
			} catch (XPathExpressionException e) {
				// The four catches log identically, and the partly filled FaultInfo is still
				// returned.
				logger.error(
						"Fehler beim Einlesen der Fault-Informationen: "
								+ e.getLocalizedMessage(), e);
			} catch (ParserConfigurationException e) {
				logger.error(
						"Fehler beim Einlesen der Fault-Informationen: "
								+ e.getLocalizedMessage(), e);
			} catch (SAXException e) {
				logger.error(
						"Fehler beim Einlesen der Fault-Informationen: "
								+ e.getLocalizedMessage(), e);
			} catch (IOException e) {
				logger.error(
						"Fehler beim Einlesen der Fault-Informationen: "
								+ e.getLocalizedMessage(), e);
			}
			return faultInfo;
		}
	}

	/**
	 * Returns null when offline, when the VIN format is invalid, or when the remote call or
	 * decoding fails before the list is read. Otherwise it returns the campaign array, which can
	 * be empty. That array is returned even when the response also carries an error.
	 */
	public static FordMessages.FSA[] checkClaimsForVin(ServerEngine endpointEngine,
			KFZUser user, String vin, int orderNr, int displayControl,
			boolean writeToOrder) {
		if (!endpointEngine.isOnline()) {
			logger.error("Die Ford-FSA-Abfrage kann nicht durchgeführt werden da keine Verbindung mit dem DMS-Server besteht");
			if ((displayControl & DISPLAY_ERRORS) == DISPLAY_ERRORS)
				showError(
						vin,
						orderNr,
						"Sie sind derzeit nicht mit dem DMS-Server verbunden. Eine FSA-Abfrage kann daher nicht durchgeführt werden");
			return null;
		}
		// Utils.checkVinFormat reports a bad VIN by throwing FormatException, and its message is
		// shown to the user.
		try {
			Utils.checkVinFormat(vin);
		} catch (FormatException e) {
			logger.error("Die VIN '" + vin
					+ "' hat kein gültigs Format: "
					+ e.getLocalizedMessage());
			if ((displayControl & DISPLAY_ERRORS) == DISPLAY_ERRORS)
				showError(
						vin,
						orderNr,
						"Die angegebene VIN hat kein gültiges Format: "
								+ e.getLocalizedMessage());
			return null;
		}
		FordMessages.FSA[] campaigns = null;

		FordMessages.GetFSARequest.Builder request = FordMessages.GetFSARequest
				.newBuilder();
		request.setFirma(user.getFirma().getCompanyCode());
		request.setVin(vin);
		// The order number is sent only when writeToOrder is set; otherwise that request field
		// stays unset.
		if (writeToOrder) {
			request.setSaveToOrder(orderNr);
		}
		try {
			// Calls method id 1 of the named remote service with the serialized request. Reply
			// bytes that cannot be decoded raise InvalidProtocolBufferException.
			FordMessages.GetFSAResponse response = FordMessages.GetFSAResponse
					.parseFrom(endpointEngine.getCommEngine()
							.callRemoteMethod("FordCommService",
									(short) 1, request.build().toByteArray()));
			// The list is converted before the error check, so the returned array is the same
			// whether or not an error window is shown.
			campaigns = response.getFsasList().toArray(
					new FordMessages.FSA[0]);
			if (response.hasError()) {
				FordMessages.VehicleNotFoundException exception = response
						.getError();
				logger.error("Ford Etis meldet einen Fehler: "
						+ exception.getMessage());
				if ((displayControl & DISPLAY_ERRORS) == DISPLAY_ERRORS)
					showError(vin, orderNr, exception);
			} else {
				// An empty result goes to showCampaigns too, which then renders the "no open
				// campaign" text instead of a table.
				if (campaigns != null && campaigns.length > 0) {
					if ((displayControl & DISPLAY_HITS) == DISPLAY_HITS)
						showCampaigns(campaigns, vin, orderNr);
				} else {
					if ((displayControl & DISPLAY_NO_HIT) == DISPLAY_NO_HIT)
						showCampaigns(campaigns, vin, orderNr);
				}
			}

		} catch (InvalidProtocolBufferException e) {
			logger.error(
					"Der FSA-Aufruf auf dem Server schlug fehl: "
							+ e.getLocalizedMessage(), e);
			if ((displayControl & DISPLAY_ERRORS) == DISPLAY_ERRORS)
				showError(
						vin,
						orderNr,
						"Unbekannter Fehler: "
								+ e.getLocalizedMessage());
		} catch (ServiceException e) {
			logger.error(
					"Der FSA-Aufruf auf dem Server schlug fehl: "
							+ e.getLocalizedMessage(), e);
			if ((displayControl & DISPLAY_ERRORS) == DISPLAY_ERRORS)
				showError(vin, orderNr, e);
		} catch (RemoteException e) {
			logger.error(
					"Der FSA-Aufruf auf dem Server schlug fehl: "
							+ e.getLocalizedMessage(), e);
			// Remote error code 10 gets a fixed message about the server-side interface or
			// communication; any other code shows its localized message.
			if (e.getCode() == 10) {
				if ((displayControl & DISPLAY_ERRORS) == DISPLAY_ERRORS)
					showError(
							vin,
							orderNr,
							"Die Schnittstelle läuft Serverseitig nicht, oder es gibt Kommunikationsprobleme mit dem PridaNex.\nBitte setzen Sie sich mit unserer Hotline in Verbindung.");
			} else {
				if ((displayControl & DISPLAY_ERRORS) == DISPLAY_ERRORS)
					showError(
							vin,
							orderNr,
							"Unbekannter Fehler: "
									+ e.getLocalizedMessage());
			}
		} catch (InterruptedException e) {
			logger.error(
					"Der FSA-Aufruf auf dem Server schlug fehl: "
							+ e.getLocalizedMessage(), e);
			if ((displayControl & DISPLAY_ERRORS) == DISPLAY_ERRORS)
				showError(
						vin,
						orderNr,
						"Unbekannter Fehler: "
								+ e.getLocalizedMessage());
		}
		return campaigns;
	}

	/**
	 * Fills three templates with MessageFormat: the row pattern gets {0} code, {1} linked
	 * description and {2} icon links; the table gets {0} rows; the skeleton gets {0} timestamp,
	 * {1} VIN, {2} order number, {3} summary text and {4} table. Failures reading a template are
	 * only logged, and no window appears.
	 */
	private static void showCampaigns(FordMessages.FSA[] campaigns, String vin, int orderNr) {
		try {
			String geruest = Utils
					.getResourceStringContent("/res/templates/ford/fsa/campaigns_result_skeleton.html");
			String table = Utils
					.getResourceStringContent("/res/templates/ford/fsa/campaigns_result_success_table.html");
			String row = Utils
					.getResourceStringContent("/res/templates/ford/fsa/campaigns_result_success_row.html");

			String html = "";
			if (campaigns != null && campaigns.length > 0) {
				StringBuffer buf = new StringBuffer();
				for (FordMessages.FSA campaign : campaigns) {
					StringBuilder icons = new StringBuilder();
					// Each link target has the form "type:N,code:C". Type 0 is on the description,
					// and types 1 and 2 are on the two icons. The hyperlink listener relies on
					// this layout.
					icons.append("<a href='type:1,"
							+ "code:"
							+ campaign.getCode()
							+ "'><img border='0' src='"
							+ Utils.getResourceAsURL(
									"/pics/ford/fsa/haendleranschreiben.png")
									.toString() + "'></a>");
					icons.append("&nbsp;&nbsp;<a href='type:2,"
							+ "code:"
							+ campaign.getCode()
							+ "'><img border='0' src='"
							+ Utils.getResourceAsURL(
									"/pics/ford/fsa/kundenanschreiben.png")
									.toString() + "'></a>");
					// The single-quoted hrefs are passed as arguments, not as part of the pattern,
					// so MessageFormat's apostrophe quoting does not touch them.
					buf.append(MessageFormat.format(row, campaign.getCode(),
							"<a href='type:0," + "code:" + campaign.getCode() + "'>"
									+ campaign.getDescription() + "</a>",
							icons.toString()));
				}
				table = MessageFormat.format(table, buf.toString());
				String foundString = "";
				// One campaign uses the singular sentence; for example 3 campaigns give "Es liegen
				// 3 offene Service Aktionen vor:".
				if (campaigns.length == 1) {
					foundString = "Es liegt 1 offene Service Aktion vor:";
				} else {
					foundString = "Es liegen " + campaigns.length
							+ " offene Service Aktionen vor:";
				}
				SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm");
				// The order number is concatenated to a String first. Passed as an int,
				// MessageFormat would apply locale number grouping, turning 12345 into something
				// like "12.345".
				geruest = MessageFormat.format(geruest, f.format(new Date())
						+ " Uhr", vin, orderNr + "", foundString, table);
				html = geruest;
			} else {
				String foundString = "Es liegt keine offene Service Aktion vor";
				SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm");
				geruest = MessageFormat.format(geruest, f.format(new Date())
						+ " Uhr", vin, orderNr + "", foundString, "");
				html = geruest;
			}

			// The close button and Escape both dispose the frame, and DISPOSE_ON_CLOSE does the
			// same for the window's close control.
			final StandardFrame dialog = new StandardFrame();
			dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			dialog.setAlwaysOnTop(false);
			ButtonPanel buttonPanel = new ButtonPanel();
			buttonPanel.getButton1().setText("Schließen");
			buttonPanel.getButton1().setVisible(true);
			buttonPanel.getButton1().setIcon(
					IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
			ActionListener listener = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dialog.dispose();
				}
			};
			buttonPanel.getButton1().addActionListener(listener);
			UIUtils.installEscapeCloseOperation(dialog);
			dialog.setButtonPanel(buttonPanel);
			dialog.setTitle("Abfrage Ford Serviceaktionen");
			dialog.setHeaderTitle("Abfrage Ford Serviceaktionen");
			dialog.setLeftHeaderIcon(IconUtils.loadIcon("/pics/ford-logo.png"));

			// The tooltip maps caret positions relative to each occurrence of the label "Weitere
			// Links:" in the document text.
			JEditorPane htmlPane = new JEditorPane() {
				@Override
				public String getToolTipText(MouseEvent e) {
					int pos = viewToModel(e.getPoint());
					// Positions of 0 or less, including -1 when viewToModel finds no position,
					// give no tooltip.
					if (pos > 0) {
						String text;
						try {
							text = this.getDocument().getText(0,
									this.getDocument().getLength());
							int index = 0;
							int fromIndex = 0;
							while ((index = text.indexOf("Weitere Links:",
									fromIndex)) != -1) {
								// 14 is the label's length; with the label at index 100, the first
								// icon is expected at 115 and the second at 118.
								int icon1 = index + 14 + 1;
								int icon2 = icon1 + 3;
								if (pos == icon1) {
									return "Händleranschreiben";
								} else if (pos == icon2) {
									return "Kundenanschreiben";
								}
								// The search resumes after the current label, so several campaign
								// rows are checked in turn.
								fromIndex = index + 14;
							}
							return null;
						} catch (BadLocationException e1) {
							return null;
						}
					}
					return null;
				}
			};

			htmlPane.setEditable(false);
			// A non-null tooltip text registers the pane with the tooltip manager, which is needed
			// before the overridden getToolTipText is consulted.
			htmlPane.setToolTipText(" ");
			htmlPane.setContentType("text/html");
			HyperlinkListener l = new HyperlinkListener() {
				@Override
				public void hyperlinkUpdate(HyperlinkEvent e) {
					if (HyperlinkEvent.EventType.ACTIVATED == e.getEventType()
							&& e.getDescription().startsWith("type:")) {
						// For "type:1,code:ABC", substring(5, 6) gives "1" and substring(12) gives
						// "ABC"; only single-digit types fit this layout.
						String type = e.getDescription().substring(5, 6);
						String code = e.getDescription().substring(12);
						// The type and code taken from the link are added to the view URL as query
						// parameters.
						DMSTools.openFordSite("http://etis.dealerconnection.com/fsa/view.do?code="
								+ code + "&type=" + type);
					}
				}
			};
			htmlPane.addHyperlinkListener(l);
			htmlPane.setText(html);
			dialog.setMainComponent(new JScrollPane(htmlPane));
			dialog.setSize(530, 480);
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
			UIUtils.bringToFrontNative(dialog);
		} catch (FileNotFoundException e) {
			logger.error(e);
		} catch (IOException e) {
			logger.error(e);
		}
	}

	/**
	 * meldung is used as HTML as given and becomes skeleton argument {3}, with an empty table in
	 * {4}; callers must do any escaping themselves.
	 */
	private static void _showError(String vin, int orderNr, String meldung) {
		try {
			String geruest = Utils
					.getResourceStringContent("/res/templates/ford/fsa/campaigns_result_skeleton.html");
			String html = "";
			SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			geruest = MessageFormat.format(geruest, f.format(new Date())
					+ " Uhr", vin, orderNr + "", meldung, "");
			html = geruest;
			final StandardDialog dialog = new StandardDialog();
			dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			ButtonPanel buttonPanel = new ButtonPanel();
			buttonPanel.getButton1().setText("Schließen");
			buttonPanel.getButton1().setVisible(true);
			buttonPanel.getButton1().setIcon(
					IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
			ActionListener listener = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dialog.dispose();
				}
			};
			buttonPanel.getButton1().addActionListener(listener);
			// The same listener that disposes the dialog is passed to the Escape handling.
			UIUtils.installEscapeOperation(dialog, listener);
			dialog.setButtonPanel(buttonPanel);
			dialog.setTitle("Abfrage Ford Serviceaktionen");
			dialog.setHeaderTitle("Abfrage Ford Serviceaktionen");
			dialog.setLeftHeaderIcon(IconUtils.loadIcon("/pics/ford-logo.png"));

			JEditorPane htmlPane = new JEditorPane();

			htmlPane.setEditable(false);
			htmlPane.setContentType("text/html");
			htmlPane.setText(html);
			UIUtils.installStandardRightClickMenu(htmlPane);
			dialog.setMainComponent(new JScrollPane(htmlPane));
			dialog.setSize(530, 480);
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
			UIUtils.bringToFrontNative(dialog);
			// Focus is requested after the dialog is visible, so that Enter or Space acts on the
			// close button.
			buttonPanel.getButton1().requestFocusInWindow();
		} catch (FileNotFoundException e) {
			logger.error(e);
		} catch (IOException e) {
			logger.error(e);
		}
	}

	/**
	 * Turns plain text into HTML for _showError and wraps it in red spans with a fixed heading
	 * line.
	 */
	private static void showError(String vin, int orderNr, String meldung) {
		meldung = meldung.replace(">", "&gt;");
		meldung = meldung.replace("<", "&lt;");
		// Line breaks are converted after the angle brackets are escaped; done the other way
		// round, the inserted br tags would show as literal text.
		meldung = meldung.replace("\n", "<br>");
		String errorString = "<span style='color:red'>Die Abfrage ergab einen Fehler:</span><br>"
				+ "<span style='color:red'>" + meldung + "</span>";
		_showError(vin, orderNr, errorString);
	}

	/**
	 * The three FaultInfo values go into a table as they are, with no escaping.
	 */
	private static void showError(String vin, int orderNr,
			FordMessages.VehicleNotFoundException exception) {
		FaultInfo fault = FaultInfo.parseFrom(exception);
		StringBuilder errorString = new StringBuilder();
		errorString
				.append("<span style='color:red'>ETIS meldete einen Fehler bei der Abfrage.<br>Die nachfolgende Meldung kommt direkt von Ford:<br><br></span>");
		errorString.append("<table>");
		errorString.append("<tr><td valign=\"top\">Fehlertyp:</td><td>"
				+ fault.type + "</td></tr>");
		errorString
				.append("<tr><td valign=\"top\">Fehlermeldung:</td><td>"
						+ fault.error + "</td></tr>");
		errorString.append("<tr><td valign=\"top\">TrackingId:</td><td>"
				+ fault.trackingId + "</td></tr>");
		errorString.append("</table>");
		_showError(vin, orderNr, errorString.toString());
	}

	private static void showError(String vin, int orderNr,
			ServiceException exception) {
		String fehlermeldung = "";
		// Known service codes map to fixed user messages. Codes 7 and 8 also append the technical
		// message, and any other code shows only that message.
		switch (exception.getCode()) {
		case -10:
			fehlermeldung = "Die Remote-Methode wurde nicht gefunden. Bitte setzen Sie sich mit unserer Hotline in Verbindung.";
			break;
		case 1:
			fehlermeldung = "Das Zertifikat auf dem Server wurde noch nicht eingeladen. Bitte versuchen Sie es erneut.<br>Sollte der Fehler auch weiterhin bestehen bleiben, setzten Sie sich bitte mit unserer Hotline in Verbindung.";
			break;
		case 2:
			fehlermeldung = "Das für die FSA-Abfrage notwendige Zertifikat wurde noch nicht eingeladen.<br>Bitte importieren Sie die Daten wie in unserer Anleitung beschrieben und führen Sie die Abfrage anschließend erneut durch.";
			break;
		case 3:
			fehlermeldung = "Das für die FSA-Abfrage notwendige Zertifikat ist abgelaufen und muss erneuert werden.<br>Bitte importieren Sie die Daten wie in unserer Anleitung beschrieben und führen Sie die Abfrage anschließend erneut durch.";
			break;
		case 4:
			fehlermeldung = "Das Zertifikat auf dem Server wurde von Ford abgelehnt.<br>Bitte importieren Sie die Daten wie in unserer Anleitung beschrieben und führen Sie die Abfrage anschließend erneut durch.";
			break;
		case 5:
			fehlermeldung = "Das Zertifikat auf dem Server ist unvollständig.<br>Bitte importieren Sie die Daten wie in unserer Anleitung beschrieben und führen Sie die Abfrage anschließend erneut durch.";
			break;
		case 7:
			fehlermeldung = "Die Abfrage konnte wegen eines Verbindungsproblems nicht durchgeführt werden.<br><br>Die technische Meldung lautete:<br>"
					+ exception.getLocalizedMessage();
			break;
		case 8:
			fehlermeldung = "Ford lieferte kein gültiges Ergebnis auf diese FSA-Abfrage, was in der Regel auf einen Fehler innerhalb der Ford-Systeme hinweist.<br>Sollten Sie dieses Problem öfter erhalten, wenden Sie sich bitte an unseren Support.<br><br>Die technische Meldung lautete:<br>"
					+ exception.getLocalizedMessage();
			break;
		default:
			fehlermeldung = exception.getLocalizedMessage();
			break;
		}
		// The "00" pattern pads single digits, so code 7 shows as "07", while -10 shows as "-10".
		DecimalFormat df = new DecimalFormat("00");
		String errorString = "<span style='color:red'>Es trat ein Fehler bei der FSA-Abfrage auf:<br><br></span>"
				+ "<table><tr><td valign='top'>Fehlernummer:</td><td>"
				+ df.format(exception.getCode())
				+ "</td></tr>"
				+ "<tr><td valign='top'>Fehlermeldung:</td><td>"
				+ fehlermeldung + "</td></tr></table>";

		_showError(vin, orderNr, errorString);
	}
}
