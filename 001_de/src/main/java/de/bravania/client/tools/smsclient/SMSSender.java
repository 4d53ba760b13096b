/*
 * Drives a Swing dialog that composes and sends either one SMS to a customer or a mass SMS built
 * from a CSV file, and submits the result asynchronously to the remote "SMSService". Both public
 * entry points, sendSMS and sendMassSMS, call initUI first to create the dialog, then add the
 * panels their mode needs. The modus field decides what approveButtonClicked does: a mass send
 * steps through import settings, column choice and the final compose page before a request is
 * built. Shared fields hold the dialog, the preset tree, the chosen send time and the imported CSV
 * data, while document and focus listeners keep the length counters, number checks and approve
 * button in step. Text presets are loaded from the generic "smsengine" service into a tree and
 * edited through a context menu, and SendSMSAsync receives the server's reply off the event thread
 * and hands all UI work back to it.
 */
package de.bravania.client.tools.smsclient;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.protobuf.InvalidProtocolBufferException;

import de.pridanex.api.comm.AsyncRecallListener;
import de.pridanex.api.comm.endpoint.RemoteException;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.renvofen.commons.FileUtils;
import de.renvofen.csv.driver.ValueFormatException;
import de.renvofen.csv.driver.parser.ParserException;
import de.bravania.client.ClientImpl;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerEngine;
import de.bravania.client.server.service.GenericServiceProxy;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.share.ExceptionHandler;
import de.bravania.share.Utils;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;
import de.bravania.shared.communication.service.sms.SMSServiceMessages;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;

import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SMSSender {

	private static Logger logger = Logger.getLogger(SMSSender.class);

	
	
	/**
	 * Dialog states read by approveButtonClicked. A single send stays at 1, while a mass send
	 * moves 2 → 3 → 4 with each approve click, one page per state.
	 */
	private static final int MODUS_SINGLE_SMS = 1;
	private static final int MODUS_MASS_SMS_PAGE1 = 2;
	private static final int MODUS_MASS_SMS_PAGE2 = 3;
	private static final int MODUS_MASS_SMS = 4;
	
	/**
	 * One formatter shared by every instance for the send time: day, full month name and year,
	 * then "um", hours:minutes and "Uhr", with month names from the default locale. It is used
	 * from the approve handler and the date picker callback.
	 */
	private static final SimpleDateFormat sendTimeFormat = new SimpleDateFormat("dd. MMMM yyyy 'um' HH:mm 'Uhr'");

	
	
	
	/**
	 * Created anew by initUI; every other method assumes initUI has already run, which is why
	 * sendSMS and sendMassSMS call it before touching the dialog.
	 */
	private SMSDialog dialog;
	/**
	 * Supplies the communication engine that carries both asynchronous send calls.
	 */
	private ServerEngine endpointEngine;
	/**
	 * Invisible root of the preset tree. Its direct children are expected to be GroupNode
	 * instances, because getAllGroups casts each one without a check.
	 */
	private DefaultMutableTreeNode treeRoot;
	private DefaultTreeModel treeModel;
	
	
	
	
	/**
	 * Chooses the icon and text colour in displayNumberInformation; any value other than
	 * INFORMATION gets the red error style.
	 */
	private enum InformationType {
		ERROR,
		INFORMATION
	}
	
	
	/**
	 * Counts how many units a character takes in the SMS length estimate. Characters in the listed
	 * code ranges count 1, while a newline and every other character count 2. For example "Hallo"
	 * sums to 5, but "a{" gives 1 + 2 = 3, because '{' (123) lies just above 'z' (122) and in no
	 * listed range.
	 */
	public static int countGSMCharLength(char character) {
		if (character == '\n') return 2;
		final int c = (int)character;
		// The range from space up to 'Z' covers digits, common punctuation and upper-case letters;
		// '[', the next code after 'Z', is not included and counts 2.
		if (c >= 32 && c <= 'Z') return 1;
		if (c >= 'a' && c <= 'z') return 1;
		if (c == '_') return 1;
		if (c == 161) return 1;
		if (c >= 163 && c <= 165) return 1;
		if (c == 167) return 1;
		if (c == 191) return 1;
		if (c >= 196 && c <= 198) return 1;
		if (c == 201) return 1;
		if (c == 209) return 1;
		if (c == 214) return 1;
		if (c == 216) return 1;
		if (c == 220) return 1;
		if (c == 223) return 1;
		if (c == 225) return 1;
		if (c >= 228 && c <= 233) return 1;
		if (c == 236) return 1;
		if (c >= 241 && c <= 242) return 1;
		if (c == 246) return 1;
		if (c >= 248 && c <= 249) return 1;
		if (c == 252) return 1;
		if (c >= 915 && c <= 916) return 1;
		if (c == 920) return 1;
		if (c == 923) return 1;
		if (c == 926) return 1;
		if (c == 928) return 1;
		if (c == 931) return 1;
		if (c == 934) return 1;
		if (c >= 936 && c <= 937) return 1;
		return 2;
	}
	
	/**
	 * Sums countGSMCharLength over each char of the message. An empty string gives 0, and a null
	 * message throws NullPointerException at msg.length().
	 */
	public static int countSMSLength(String msg) {
		int length = 0;
		for (int i = 0; i < msg.length(); i++) {
			length = length + countGSMCharLength(msg.charAt(i));
		}
		return length;
	}

	
	/**
	 * Initial items only: sendSMS replaces all six with new instances before the tree popup can
	 * open. TreeMenuListener compares the event source with these fields at click time, so it
	 * always sees the replaced items.
	 */
	private JMenuItem groupAdd = new JMenuItem("Gruppe hinzufügen");
	private JMenuItem groupRename = new JMenuItem("Gruppe umbenennen");
	private JMenuItem groupDelete = new JMenuItem("Gruppe entfernen");
	private JMenuItem presetAdd = new JMenuItem("Textbaustein hinzufügen");
	private JMenuItem presetChange = new JMenuItem("Textbaustein bearbeiten");
	private JMenuItem presetDelete = new JMenuItem("Textbaustein löschen");
	
	
	
	/**
	 * Set while checkNumberSyntax writes the normalized number back into the combo box, so that
	 * events caused by that write do not re-enter the check.
	 */
	private boolean ignoreComboboxEvents = false;
	private int modus = MODUS_SINGLE_SMS;
	/**
	 * Becomes non-null once a send request is handed to the engine; cancelButtonClicked treats
	 * non-null as a send already in progress.
	 */
	private SendSMSAsync asyncListener = null;
	/**
	 * Chosen delivery time. Null means send at once and is transmitted as delivery time 0.
	 */
	private Date sendTime = null;
	
	
	
	/**
	 * CSV rows and placeholder mapping for a mass send. The same object is the preview table model
	 * on import page 1.
	 */
	private MassSMSImportData massSMSImportData;
	private ImportPanel importPanel;
	/**
	 * One-based index of the dataset shown on the final mass page. 0 means there is no row to
	 * show, and the display code reads row pointer minus 1.
	 */
	private int massSMSCurrentDatasetRowPointer = 0;
	/**
	 * While true, the message field shows the text with this row's placeholders filled in and is
	 * read-only; the text the user wrote is kept in massSMSPreviewModeSavedMessage.
	 */
	private boolean massSMSPreviewMode = false;
	private String massSMSPreviewModeSavedMessage;
	
	
	
	private String senderProgram;
	/**
	 * Parsed in sendSMS from the customer number; it keeps its previous value when that number is
	 * not numeric.
	 */
	private int singleSMSKdnr = 0;
	private boolean singleSMSIsCustomer = false;
	private LoginSession loginSession = null;
	
	
	
	/**
	 * Only stores the session and the engine; no UI is built until sendSMS or sendMassSMS is
	 * called.
	 */
	public SMSSender(LoginSession loginSession, ServerEngine endpointEngine) {
		this.loginSession = loginSession;
		this.endpointEngine = endpointEngine;
	}
	
	
	
	
	/**
	 * Closes the dialog, but asks first when a send is under way or text has been written. Only an
	 * answer of 1 from the confirmation dialog disposes it; any other answer leaves it open. An
	 * empty message closes the dialog at once.
	 */
	private void cancelButtonClicked() {
		if (asyncListener != null) {
			int answer = UIUtils.showConfirmDialog(dialog, "Der Sendevorgang ist bereits im Gang und kann nicht abgebrochen werden.\n\nMöchten Sie statt dessen den Dialog abbrechen?", "Dialog abbrechen", "Bitte bestätigen", 3, 4);
			if (answer == 1) {
				dialog.dispose();
			}
		} else {
			if (dialog.getMessage().getText().length() == 0) {
				dialog.dispose();
			} else {
				int answer = UIUtils.showConfirmDialog(dialog, "Es wurde bereits ein Text verfasst.\n\nMöchten Sie Ihre Eingabe verwefern und schließen?", "Schließen", "Bitte bestätigen", 3, 4);
				if (answer == 1) {
					dialog.dispose();
				}
			}
		}
	}
	
	/**
	 * Acts on the approve button according to modus. On the two mass import pages it only moves to
	 * the next page; in single mode and on the final mass page it builds a protobuf request and
	 * starts the asynchronous remote call. Local IP, host name and user name are attached to every
	 * request.
	 */
	private void approveButtonClicked() {
		
		URL url = null;
		ImageIcon animatedGif = null;
		
		String localIP = null;
		String localHost = null;
		// Fallback values keep the request buildable when the local address or host name cannot be
		// resolved.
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
		
		
		switch (modus) {
		case MODUS_SINGLE_SMS : 
		
			// The limit is 30 days in milliseconds: 30 × 24 × 3600 × 1000 = 2,592,000,000, which
			// exceeds the int maximum of 2,147,483,647. The L suffixes make the product a long so
			// it does not overflow. Declining the warning returns without sending.
			if (sendTime != null && sendTime.getTime() > System.currentTimeMillis() + 30L*24L*3600L*1000L) {
				int answer = JOptionPane.showConfirmDialog(dialog, "Das Sendedatum liegt über 30 Tage in der Zukunft. Ist das korrekt?", "Sendedatum weit in der Zukunft", JOptionPane.YES_NO_OPTION);
				if (answer != JOptionPane.YES_OPTION) return;
			}
			
			SMSServiceMessages.SendSMSRequest.Builder requestSingleSMS = SMSServiceMessages.SendSMSRequest.newBuilder();
			requestSingleSMS.setLocalHost(localHost);
			requestSingleSMS.setLocalIP(localIP);
			requestSingleSMS.setLocalUser(Utils.getLocalUserName());
			requestSingleSMS.setMessage(dialog.getMessage().getText());
			// Takes whatever the combo editor holds. When checkNumberSyntax succeeded, it has
			// already written back the normalized international form.
			requestSingleSMS.setReceiverNumber(dialog.getReceiverNumbers().getSelectedItem().toString());
			requestSingleSMS.setKdnr(singleSMSKdnr);
			requestSingleSMS.setIsCustomer(singleSMSIsCustomer);
			requestSingleSMS.setSenderProgramm(senderProgram);
			requestSingleSMS.setTest(dialog.getTestSMS().isSelected());
			requestSingleSMS.setLoginSessionId(loginSession.getSessionId());
			// A null send time is encoded as 0 in the request.
			if (sendTime != null) {
				requestSingleSMS.setDeliveryTime(sendTime.getTime());
			} else {
				requestSingleSMS.setDeliveryTime(0);
			}
			
			
			// Processing Icon anzeigen
			url = Utils.getResourceAsURL("/pics/processing.gif");
			// The animated GIF becomes the disabled icon, and the button is its image observer so
			// the animation keeps repainting. Disabling the button then shows the animation and
			// blocks a second click while the call runs.
			animatedGif = new ImageIcon(url);
			dialog.getApproveButton().setDisabledIcon(animatedGif);
			animatedGif.setImageObserver(dialog.getApproveButton());
			dialog.getApproveButton().setEnabled(false);
			
			
			try {
				// The listener is stored before the call so cancelButtonClicked already sees a
				// send in progress. Method number 1 goes with the single request, and
				// SendSMSAsync(false) parses the reply as SendSMSResponse.
				asyncListener = new SendSMSAsync(false);
				endpointEngine.getCommEngine().callRemoteMethodAsync("SMSService", (short) 1, requestSingleSMS.build().toByteArray(), asyncListener, null);
			} catch (de.pridanex.api.comm.endpoint.RemoteException e) {
				logger.error("Fehler während der Übergabe der Daten an den Server: " + e.getLocalizedMessage(), e);
				UIUtils.showMessageDialog(dialog, "Die Nachricht konnte nicht gesendet werden\n\nFehler: " + e.getLocalizedMessage(), "Fehler", 1);
			}
			break;
			
			
			
			// Page 1 → page 2: swaps in the column selection panel.
			case MODUS_MASS_SMS_PAGE1 : 
				massSMSInitPage2();
				break;
			
			// Page 2 → final page: builds the compose view with placeholders and navigation.
			case MODUS_MASS_SMS_PAGE2 : 
				massSMSInitFinalPage();
				break;
			
				
				
			case MODUS_MASS_SMS :
				
				if (sendTime != null && sendTime.getTime() > System.currentTimeMillis() + 30L*24L*3600L*1000L) {
					int answer = JOptionPane.showConfirmDialog(dialog, "Das Sendedatum liegt über 30 Tage in der Zukunft. Ist das korrekt?", "Sendedatum weit in der Zukunft", JOptionPane.YES_NO_OPTION);
					if (answer != JOptionPane.YES_OPTION) return;
				}
				
				
				
				
				// The time reads "sofort" in red when none is set. {0} is the row count and {1} is
				// getSMSCount, which in this mode is the part count for the first dataset times
				// the row count: a 200-unit text needs 2 parts, so 50 rows give 100.
				String sendTimeStr = "<span style='color:red'>sofort</span>";
				if (sendTime != null) {
					sendTimeStr = sendTimeFormat.format(sendTime);
				}
				String notice = MessageFormat.format(""
						+ "<html><head></head><body>"
							+ "<b>Sie sind im Begriff eine Massen-SMS zu versenden</b><br>"
							+ "<br>"
							+ "<b><tt>Anzahl Empfänger : {0}</tt></b><br>"
							+ "<b><tt>Anzahl SMS &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;: {1}*</tt></b><br>"
							+ "<b><tt>Sendezeitpunkt &nbsp;&nbsp;: {2}</tt></b><br>"
							+ "<br>*) Bitte beachten Sie dass abhängig von den Inhalten<br>"
									+ "der Platzhalter die tatsächliche Anzahl der zu<br>"
									+ "sendenden SMS von dem berechneten Wert abweichen kann.<br>"
									+ "Der angezeigte Wert basiert auf den Inhalten des<br>"
									+ "ersten Datensatzes.<br>"
							+ "<br>"
							+ "Wenn Sie den Sendevorgang nun bestätigen, werden die<br>"
							+ "angegebenen Daten an unseren Server übertragen.<br>"
							+ "Ein Abbruch des Vorgangs ist dann nicht mehr möglich.<br>"
							+ "<br>"
							+ "<b>Soll der Sendevorgang jetzt gestartet werden?</b>"
						+ "</body></html>", massSMSImportData.getRowCount(), getSMSCount(), sendTimeStr);
				int response = UIUtils.showConfirmDialog(dialog, notice, "Bestätigung", "Sendevorgang bestätigen", 3, 4);
				// Only a return value of 1 starts the send; anything else leaves the final page
				// open with the data unchanged.
				if (response != 1) return;
				
				
				
				SMSServiceMessages.SendMassSMSRequest.Builder requestMassSMS = SMSServiceMessages.SendMassSMSRequest.newBuilder();
				requestMassSMS.setDeliveryTime(0);
				requestMassSMS.setLocalHost(localHost);
				requestMassSMS.setLocalIP(localIP);
				requestMassSMS.setLocalUser(Utils.getLocalUserName());
				requestMassSMS.setLoginSessionId(loginSession.getSessionId());
				String message;
				// In preview mode the field shows text filled in for one row, so the saved
				// original that still holds the placeholders is sent instead.
				if (massSMSPreviewMode) {
					message = massSMSPreviewModeSavedMessage;
				} else {
					message = dialog.getMessage().getText();
				}
				// Each chosen column's own placeholder, %ColumnName%, is rewritten to %FELD1% …
				// %FELD5% by its position in the index list. With indices {3, 5} naming "Vorname"
				// and "Ort", "%Vorname%" becomes "%FELD1%" and "%Ort%" becomes "%FELD2%". Text
				// that matches no chosen column stays as written.
				int[] placeholderIndices = massSMSImportData.getPlaceholderIndices();
				for (int i = 0; i < placeholderIndices.length; i++) {
					String ownPlaceHolder = "%" + massSMSImportData.getColumnName(placeholderIndices[i]) + "%";
					String apiPlaceHolder = "%FELD" + (i + 1) + "%";
					message = message.replace(ownPlaceHolder, apiPlaceHolder);
				}
				requestMassSMS.setMessage(message);
				requestMassSMS.setTest(dialog.getTestSMS().isSelected());
				if (sendTime != null) {
					requestMassSMS.setDeliveryTime(sendTime.getTime());
				} else {
					requestMassSMS.setDeliveryTime(0);
				}
				int placeholderCount = massSMSImportData.getPlaceholderCount();
				
				// One receiver per imported row; the number comes from the receiver column fixed
				// on the final page setup.
				for (int i = 0; i < massSMSImportData.getRowCount(); i++) {
					SMSServiceMessages.MassSMSReceiver.Builder receiver = SMSServiceMessages.MassSMSReceiver.newBuilder().setReceiverNumber(massSMSImportData.getReceiverNumber(i)); 
					
					// The cases have no break, so a count of 3 runs the branches for 3, 2 and 1
					// and fills placeholders 3 to 1 from data columns 2 to 0. A count of 0 or
					// above 5 fills none; page 2 keeps the selection at five columns or fewer.
					switch (placeholderCount) {
					case 5 : receiver.setPlaceholder5(massSMSImportData.getColumnDataForPlaceholder(i, 4));
					case 4 : receiver.setPlaceholder4(massSMSImportData.getColumnDataForPlaceholder(i, 3));
					case 3 : receiver.setPlaceholder3(massSMSImportData.getColumnDataForPlaceholder(i, 2));
					case 2 : receiver.setPlaceholder2(massSMSImportData.getColumnDataForPlaceholder(i, 1));
					case 1 : receiver.setPlaceholder1(massSMSImportData.getColumnDataForPlaceholder(i, 0));
					default : break;
					}
					
					
					requestMassSMS.addReceiver(receiver);
				}
				
				
				
				// Processing Icon anzeigen
				url = Utils.getResourceAsURL("/pics/processing.gif");
				animatedGif = new ImageIcon(url);
				dialog.getApproveButton().setDisabledIcon(animatedGif);
				animatedGif.setImageObserver(dialog.getApproveButton());
				dialog.getApproveButton().setEnabled(false);
				
				
				try {
					// Method number 2 goes with the mass request, and SendSMSAsync(true) parses
					// the reply as SendMassSMSResponse.
					asyncListener = new SendSMSAsync(true);
					endpointEngine.getCommEngine().callRemoteMethodAsync("SMSService", (short) 2, requestMassSMS.build().toByteArray(), asyncListener, null);
				} catch (de.pridanex.api.comm.endpoint.RemoteException e) {
					logger.error("Fehler während der Übergabe der Daten an den Server: " + e.getLocalizedMessage(), e);
					UIUtils.showMessageDialog(dialog, "Die Nachricht konnte nicht gesendet werden\n\nFehler: " + e.getLocalizedMessage(), "Fehler", 1);
				}
				break;
				
			// Reached only if modus holds a value outside the four constants.
			default :
				UIUtils.showMessageDialog(dialog, "Dieser Modus wird derzeit nicht unterstützt", "Fehler", 1);
				break;
		}
	}
	
	
	/**
	 * Fetches all user presets with "getAllPresets". Each group becomes a GroupNode under
	 * treeRoot, and each entry is attached to the group whose id matches its groupId; all entries
	 * are scanned for every group. Entries whose groupId matches no group are not shown. Service
	 * errors are rethrown as IOException before the system group is added. Requires sendSMS to
	 * have created treeRoot and treeModel first.
	 */
	private void loadData(String salutation, String salutationName) throws IOException {
    	
    	GenericServiceProxy proxy = ClientImpl.getInstance().getServerEngine().getGenericService();
    	GenericRequest request = new GenericRequest("smsengine");
    	request.setMethod("getAllPresets");
    	
    	try {
			GenericResponse response = proxy.sendMessageWithReturn(loginSession, request);
			JSONObject result = response.getResponse();
			JSONArray groups = null;
			// An empty default lets groups be added, without presets, when the response has no
			// "entry" key. Without a "group" key nothing from the response is used at all.
			JSONArray entries = new JSONArray();
			if (result.has("group")) {
				groups = result.getJSONArray("group");
				if (result.has("entry")) entries = result.getJSONArray("entry");
				
				
				GroupNode currentGroup = null;
				PresetNode currentPreset = null;
				
				for (int i = 0; i < groups.length(); i++) {
					JSONObject grp = groups.getJSONObject(i);
					int groupId = grp.getInt("id");
					currentGroup = new GroupNode(groupId, grp.getString("name"));
					treeRoot.add(currentGroup);
					for (int j = 0; j < entries.length(); j++) {
						JSONObject entry = entries.getJSONObject(j);
						if (entry.getInt("groupId") == groupId) {
							currentPreset = new PresetNode(entry.getInt("id"), entry.getString("text"));
							currentGroup.add(currentPreset);
						}
					}
				}
				
			}
		} catch (ServiceException e1) {
			throw new IOException(e1);
		} catch (GenericException e1) {
			throw new IOException(e1);
		}
		
		
    	appendSystemNodes(salutation, salutationName);
    	
    	fireJTreeReload();
    }
	
	
	/**
	 * Adds the fixed system group. It always contains the generic greeting, and it gets a personal
	 * greeting when a salutation or a name is given. Salutation "Herr" with name "N" gives "Herr
	 * N,", the name alone gives "N,", and a text already ending in a comma gets no second one. The
	 * system flag keeps these nodes out of the edit menu entries.
	 */
	private void appendSystemNodes(String salutation, String salutationName) {
    	GroupNode groupNode = new GroupNode(0, "System (Unveränderlich)", true);
    	treeRoot.add(groupNode);
    	PresetNode presetNode  = new PresetNode(0, "Sehr geehrter Kunde,", true);
    	groupNode.add(presetNode);
    	
    	String salut = "";
    	// A salutation made only of blanks passes this test but trims to "", so a following name
    	// is then added without a leading space.
    	if (salutation != null && !"".equals(salutation)) {
    		salut = salut + salutation.trim();
    	}
    	if (salutationName != null && !"".equals(salutationName)) {
    		salutationName = salutationName.trim();
    		if ("".equals(salut)) {
    			salut = salut + salutationName;
    		} else {
    			salut = salut + " " + salutationName;
    		}
    	}
    	if (!"".equals(salut)) {
    		if (!salut.endsWith(",")) {
    			salut = salut + ",";
    		}
    		presetNode = new PresetNode(0, salut, true);
    		groupNode.add(presetNode);
    	}
    }
	
	
	
	/**
	 * Opens the dialog in single mode for one customer. It stores the customer data, builds the UI
	 * and the preset tree with its context menu, fills the receiver combo with the given numbers
	 * that pass normalizeNumber, loads the presets and shows the dialog. Numbers that fail the
	 * check are dropped without notice, and a null array is treated as empty.
	 */
	public void sendSMS (
			String message, String customerNr, boolean isCustomer,
			String customerName, String customerStreet, String customerPlz,
			String customerCity, String salutation, String salutationName,
			String senderProgram,
			ReceiverNumber[] receiverNumbers) {
		
		if (receiverNumbers == null) receiverNumbers = new ReceiverNumber[] { };
		
		this.modus = MODUS_SINGLE_SMS;
		this.senderProgram = senderProgram;
		this.singleSMSIsCustomer = isCustomer;
		// A null or non-numeric customer number throws NumberFormatException, which is swallowed,
		// so singleSMSKdnr keeps its previous value.
		try {
			this.singleSMSKdnr = Integer.parseInt(customerNr);
		} catch (NumberFormatException e) {
		}
		
		// Must run before any dialog access below, since it creates the dialog.
		initUI();
		
		
		
		// A new tree and model on every call, so presets from an earlier dialog are not carried
		// over.
		treeRoot = new DefaultMutableTreeNode();
		treeModel = new DefaultTreeModel(treeRoot);
		JTree jtree = dialog.getPresetTree();
		jtree.setModel(treeModel);
		jtree.setRootVisible(false);
		jtree.setDragEnabled(true);
		jtree.setCellRenderer(new ShortenStringTreeRenderer());
		
		
		
		
		// One listener is shared by all six items and tells them apart by event source.
		ActionListener l = new TreeMenuListener();
		
		groupAdd = new JMenuItem("Gruppe hinzufügen...");
		groupAdd.addActionListener(l);
		groupAdd.setIcon(IconUtils.loadIcon("/icons/16x16/actions/list-add.png"));
		
		groupRename = new JMenuItem("Gruppe umbenennen...");
		groupRename.addActionListener(l);
		groupRename.setIcon(IconUtils.loadIcon("/icons/16x16/actions/edit-rename.png"));
		
		groupDelete = new JMenuItem("Gruppe entfernen");
		groupDelete.addActionListener(l);
		groupDelete.setIcon(IconUtils.loadIcon("/icons/16x16/actions/edit-delete.png"));
		
		presetAdd = new JMenuItem("Textbaustein hinzufügen...");
		presetAdd.addActionListener(l);
		presetAdd.setIcon(IconUtils.loadIcon("/icons/16x16/actions/document-new.png"));
		
		presetChange = new JMenuItem("Textbaustein bearbeiten...");
		presetChange.addActionListener(l);
		presetChange.setIcon(IconUtils.loadIcon("/icons/16x16/actions/document-edit.png"));
		
		presetDelete = new JMenuItem("Textbaustein löschen");
		presetDelete.addActionListener(l);
		presetDelete.setIcon(IconUtils.loadIcon("/icons/16x16/actions/document-close.png"));
		
		dialog.getPresetTree().addMouseListener(new MouseAdapter() {
			
			public void mouseClicked(java.awt.event.MouseEvent e) {
				
				// A right click first selects the row under the pointer so the popup acts on the
				// clicked node; a click on empty space keeps the previous selection. Editable
				// groups offer rename and delete, editable presets offer edit and delete, and
				// system nodes offer only adding a group.
				if (e.getButton() == java.awt.event.MouseEvent.BUTTON3) {
				
					int clickedRow = dialog.getPresetTree().getRowForLocation(e.getX(), e.getY());
					if (clickedRow != -1) {
						dialog.getPresetTree().setSelectionRow(clickedRow);
					}
					
					JPopupMenu popup = new JPopupMenu();
					TreePath path = dialog.getPresetTree().getSelectionPath();
					AbstractNode selectedNode = null;
					
					if (path != null) {
						selectedNode = (AbstractNode)path.getLastPathComponent();
						if (selectedNode instanceof GroupNode) {
							if (!selectedNode.isSystem()) {
								popup.add(groupRename);
								popup.add(groupDelete);
								popup.addSeparator();
							}
						} else if (!selectedNode.isSystem()) {
							popup.add(presetAdd);
							popup.add(presetChange);
							popup.add(presetDelete);
							popup.addSeparator();
						}
					}
					
					
					// Offered with no selection or an editable node. Adding an item that is
					// already in this popup moves it to the end, because a Swing component has a
					// single parent.
					if (selectedNode == null || !selectedNode.isSystem()) {
						popup.add(presetAdd);
					}
					
					popup.add(groupAdd);
					// A preset needs a group to go into, so this item is disabled while the root
					// has no children.
					presetAdd.setEnabled(treeRoot.getChildCount() != 0);
					
					popup.show(dialog.getPresetTree(), e.getX(), e.getY());
				} else if (e.getButton() == java.awt.event.MouseEvent.BUTTON1 && e.getClickCount() == 2) {
					TreePath path = dialog.getPresetTree().getSelectionPath();
					if (path != null) {
						TreeNode selectedNode = (TreeNode)path.getLastPathComponent();
						if (selectedNode instanceof PresetNode) {
							try {
								dialog.getMessage().getDocument().insertString(dialog.getMessage().getDocument().getLength(), selectedNode.toString(), null);
							} catch (BadLocationException e1) {
							}
						}
					}
				}
			}
			
		});
		
		
		
		dialog.getMessagePanelTopInformation().add(dialog.getCustomerInformationPanel());
		
		dialog.getKundeKDNR().setText(customerNr);
		dialog.getKundeName().setText(customerName);
		dialog.getKundeStrasse().setText(customerStreet);
		dialog.getKundeOrt().setText(customerPlz + " " + customerCity);
		
		

		List<ReceiverNumber> numbers = new ArrayList<>();
		
		
		for (int i = 0; i < receiverNumbers.length; i++) {
			try {
				numbers.add(new ReceiverNumber(normalizeNumber(receiverNumbers[i].getNumber()), receiverNumbers[i].getBezeichnung()));
			} catch (MobileNumberFormatException e) {
			}
		}
		
		
		
		// Only checked, normalized numbers reach the list. The editable combo also accepts typed
		// numbers, which are checked when focus leaves it.
		ComboBoxModel model = new DefaultComboBoxModel<>(numbers.toArray(new ReceiverNumber[0]));
		dialog.getReceiverNumbers().setModel(model);
		dialog.getReceiverNumbers().setRenderer(new MyComboboxRenderer());
		
		
		
		
		
		// On focus loss the selection is cleared, the typed number is checked and normalized, and
		// the approve state is updated. On focus gain the whole text is selected so it can be
		// overwritten.
		dialog.getReceiverNumbers().getEditor().getEditorComponent().addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
				((JTextField)dialog.getReceiverNumbers().getEditor().getEditorComponent()).setSelectionEnd(0);
				checkNumberSyntax();
				checkSendConditions();
			}
			public void focusGained(FocusEvent e) {
				((JTextField)dialog.getReceiverNumbers().getEditor().getEditorComponent()).selectAll();
			}
		});
		
		
		
		
		
		// A failed load does not stop the dialog, but the tree then has no nodes, because the
		// system group is only added after a successful load.
		try {
			loadData(salutation, salutationName);
		} catch (IOException e2) {
			UIUtils.showMessageDialog(null, "Fehler beim Laden der Textbausteine\n\n" + e2.getLocalizedMessage(), "Fehler", 1);
		}
		
		
		
		
		
		// The number warning starts hidden, so it does not block checkSendConditions until a check
		// shows a message.
		hideNumberInformation();
		
		dialog.getSplitPane().setRightComponent(dialog.getSingleSMSPresetTreeComponent());
		dialog.getSmsNavigationPanel().add(dialog.getSingleSMSNavigation());
		
		// A non-empty text fires the document listener, which sets the counters and the approve
		// button.
		if (message != null && !"".equals(message)) dialog.getMessage().setText(message);
		
		dialog.setSize(800,600);
		dialog.getSplitPane().setDividerLocation(400);
		dialog.setLocationRelativeTo(null);
		dialog.setResizable(false);
		dialog.setVisible(true);
		UIUtils.bringToFrontNative(dialog);
	}
	
	
	
	/**
	 * Can be called from any thread: off the event dispatch thread it posts itself again with
	 * invokeLater and returns. While the icon is visible, checkSendConditions blocks sending, even
	 * for the INFORMATION type.
	 */
	private void displayNumberInformation(final InformationType informationType, final String message) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					displayNumberInformation(informationType, message);
				}
			});
			return;
		}
		dialog.getNumberInformationIcon().setVisible(true);
		Icon icon = null;
		switch (informationType) {
		case INFORMATION :
			icon = IconUtils.loadIcon("/icons/16x16/status/dialog-information.png");
			dialog.getNumberInformationMessage().setForeground(Color.BLACK);
			break;
		default :
			icon = IconUtils.loadIcon("/icons/16x16/status/dialog-error.png");
			dialog.getNumberInformationMessage().setForeground(Color.RED);
			break;
		}
		dialog.getNumberInformationIcon().setIcon(icon);
		dialog.getNumberInformationMessage().setVisible(true);
		dialog.getNumberInformationMessage().setText(message);
	}
	
	
	/**
	 * Uses the same thread handling. Hiding the icon is what lets checkSendConditions enable
	 * sending again.
	 */
	private void hideNumberInformation() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					hideNumberInformation();
				}
			});
			return;
		}
		dialog.getNumberInformationIcon().setVisible(false);
		dialog.getNumberInformationMessage().setVisible(false);
	}
	
	
	
	/**
	 * Builds import page 1 for the copied CSV file. Changing the character set, separator or
	 * header flag reloads the preview through realodImportData. massSMSImportData must exist
	 * before the charset selection at the end, because that selection fires the item listener.
	 */
	private void massSMSInitPage1(File csvFile) {
		modus = MODUS_MASS_SMS_PAGE1;
		
		ItemListener il = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				try {
					realodImportData();
				} catch (IOException e1) {
					logger.error("Beim Einladen der Daten trat ein Fehler auf: " + e1.getLocalizedMessage(), e1);
					UIUtils.showMessageDialog(dialog, "Beim Einladen der Daten trat ein Fehler auf\n\nFehler: " + e1.getLocalizedMessage(), "Fehler", 1);
				}
			}
		};
		
		
		
		
		// Every charset the running JVM offers, sorted by name.
		SortedMap<String, Charset> charsets = Charset.availableCharsets();
		
		importPanel = new ImportPanel();
		importPanel.getCharacterSet().setModel(new DefaultComboBoxModel<>(charsets.values().toArray()));
		importPanel.getCharacterSet().addItemListener(il);
		
		
		// The button group makes the three separators exclusive. Semicolon is preselected before
		// the action listeners are attached, so that selection triggers no reload.
		ButtonGroup separatorKeyGroup = new ButtonGroup();
		separatorKeyGroup.add(importPanel.getSeparatorOptionKomma());
		separatorKeyGroup.add(importPanel.getSeparatorOptionSemikolon());
		separatorKeyGroup.add(importPanel.getSeparatorOptionTabulator());
		importPanel.getSeparatorOptionSemikolon().setSelected(true);
		
		
		
		
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					realodImportData();
				} catch (IOException e1) {
					logger.error("Beim Einladen der Daten trat ein Fehler auf: " + e1.getLocalizedMessage(), e1);
					UIUtils.showMessageDialog(dialog, "Beim Einladen der Daten trat ein Fehler auf\n\nFehler: " + e1.getLocalizedMessage(), "Fehler", 1);
				}
			}
		};
		
		importPanel.getSeparatorOptionKomma().addActionListener(l);
		importPanel.getSeparatorOptionSemikolon().addActionListener(l);
		importPanel.getSeparatorOptionTabulator().addActionListener(l);
		
		importPanel.getFirstRecordContainsHeader().addItemListener(il);
		
		
		
		massSMSImportData = new MassSMSImportData(csvFile);
		importPanel.getPreviewTable().setModel(massSMSImportData);
		
		// Selecting ISO-8859-15 once the listener and data model exist fires the item listener
		// when it differs from the model's initial first entry; that event performs the first load
		// into the preview table.
		importPanel.getCharacterSet().setSelectedItem(Charset.forName("ISO-8859-15"));
		
		// Page 1 replaces the message panel. The approve button becomes "Weiter" and is enabled
		// again after initUI disabled it.
		dialog.getMainPanel().remove(dialog.getMessagePanel());
		dialog.getMainPanel().add(importPanel.getPage1());
		dialog.getApproveButton().setText("Weiter");
		dialog.getApproveButton().setIcon(IconUtils.loadIcon("/icons/16x16/actions/go-next.png"));
		dialog.getApproveButton().setEnabled(true);
		
	}
	
	
	
	
	
	/**
	 * Shows page 2, where the receiver column and up to five placeholder columns are chosen. The
	 * guessed mobile number column is preselected and marked with a hint icon.
	 */
	private void massSMSInitPage2() {
		modus = MODUS_MASS_SMS_PAGE2;
		
		
		
		dialog.getMainPanel().remove(importPanel.getPage1());
		dialog.getMainPanel().add(importPanel.getPage2());
		dialog.getMainPanel().validate();
		
		
		
		// Ohne Kopfzeile werden die Spalten generisch mit "Spalte 1", "Spalte 2" ... bezeichnet
		List<CSVColumnName> colNames = new ArrayList<>();
		
		// Column labels come from the CSV header when there is one, otherwise from the column
		// count.
		if (massSMSImportData.getHeader() != null) {
			String[] header = massSMSImportData.getHeader();
			for (int i = 0; i < header.length; i++) {
				colNames.add(new CSVColumnName(i, header[i]));
			}
		} else {
			for (int i = 0; i < massSMSImportData.getColumnCount(); i++) {
				colNames.add(new CSVColumnName(i, "Spalte " + (i + 1)));
			}
		}
		
		
		
		importPanel.getReceiverNumberColumn().setModel(new DefaultComboBoxModel<>(colNames.toArray(new CSVColumnName[0])));
		
		
		// -1 means no column was guessed; the combo's first entry then stays selected and the hint
		// is hidden.
		int mobilNumberColumn = massSMSImportData.guessMobileNumberColumn();
		if (mobilNumberColumn > -1) {
			importPanel.getReceiverNumberColumn().setSelectedIndex(mobilNumberColumn);
			importPanel.getGuessedColumnIcon().setVisible(true);
			importPanel.getGuessedColumnMessage().setVisible(true);
		} else {
			importPanel.getGuessedColumnIcon().setVisible(false);
			importPanel.getGuessedColumnMessage().setVisible(false);
		}
		
		
		
		
		// Every column starts as unused. The order of the used list later decides which column
		// becomes FELD1 to FELD5.
		DefaultListModel<CSVColumnName> unusedListModel = new DefaultListModel<>();
		for (CSVColumnName colName : colNames) unusedListModel.addElement(colName);
		importPanel.getUnusedColList().setModel(unusedListModel);
		
		DefaultListModel<CSVColumnName> usedListModel = new DefaultListModel<>();
		importPanel.getUsedColList().setModel(usedListModel);
		
		
		// Moves the selected columns between the two lists. Moving into the used list is allowed
		// only while the total stays at five or fewer: with 4 used and 2 selected, 6 > 5, so
		// nothing moves and the toolkit beeps. Moving back has no limit.
		ActionListener l = new ActionListener() {
			
			public void actionPerformed(ActionEvent event) {
				if (event.getSource() == importPanel.getUseSelectedButton()) {
					List<?> selectedValues = importPanel.getUnusedColList().getSelectedValuesList();
					if (selectedValues.size() + usedListModel.getSize() <= 5) {
						for (Object object : selectedValues) usedListModel.addElement((CSVColumnName)object);
						for (Object object : selectedValues) unusedListModel.removeElement(object);
					} else {
						Toolkit.getDefaultToolkit().beep();
					}
				} else {
					List<?> selectedValues = importPanel.getUsedColList().getSelectedValuesList();
					for (Object object : selectedValues) unusedListModel.addElement((CSVColumnName)object);
					for (Object object : selectedValues) usedListModel.removeElement(object);
				}
			}
			
		};
		
		importPanel.getUseSelectedButton().addActionListener(l);
		importPanel.getUnuseSelectedButton().addActionListener(l);
	}
	
	
	
	/**
	 * Changes the one-based row pointer from the button's action command and redraws: "first" sets
	 * 1 and "last" sets the row count. The enabled state set in massSMSDisplayCurrentData keeps
	 * previous and next within 1 to size().
	 */
	private void navigationButtonClicked(ActionEvent e) {
		if ("first".equals(e.getActionCommand())) {
			massSMSCurrentDatasetRowPointer = 1;
			massSMSDisplayCurrentData();
		} else if ("previous".equals(e.getActionCommand())) {
			massSMSCurrentDatasetRowPointer--;
			massSMSDisplayCurrentData();
		} else if ("next".equals(e.getActionCommand())) {
			massSMSCurrentDatasetRowPointer++;
			massSMSDisplayCurrentData();
		} else if ("last".equals(e.getActionCommand())) {
			massSMSCurrentDatasetRowPointer = massSMSImportData.size();
			massSMSDisplayCurrentData();
		}
	}
	
	
	/**
	 * Enables first/previous only above row 1 and next/last only below the last row. For 3 rows
	 * and pointer 3, first/previous are on and next/last are off. It then shows the current row's
	 * number and placeholder values, and in preview mode refills the message from the saved text.
	 * With pointer 0 the value labels are cleared.
	 */
	private void massSMSDisplayCurrentData() {
		if (massSMSCurrentDatasetRowPointer > 1) {
			dialog.getGoFirstView().setEnabled(true);
			dialog.getGoPreviousView().setEnabled(true);
		} else {
			dialog.getGoFirstView().setEnabled(false);
			dialog.getGoPreviousView().setEnabled(false);
		}
		
		if (massSMSCurrentDatasetRowPointer < massSMSImportData.size()) {
			dialog.getGoLastView().setEnabled(true);
			dialog.getGoNextView().setEnabled(true);
		} else {
			dialog.getGoLastView().setEnabled(false);
			dialog.getGoNextView().setEnabled(false);
		}
		
	  if (massSMSCurrentDatasetRowPointer != 0) {
		  dialog.getDataSetCurrentRow().setText("" + massSMSCurrentDatasetRowPointer);
		  dialog.getPlaceholderNumberValueLabel().setText(massSMSImportData.getReceiverNumber(massSMSCurrentDatasetRowPointer-1));
		  // No breaks: a count of n sets the labels n down to 1 from placeholder columns n−1 down
		  // to 0.
		  switch (massSMSImportData.getPlaceholderCount()) {
		   case 5 : dialog.getPlaceholder5ValueLabel().setText(massSMSImportData.getColumnDataForPlaceholder(massSMSCurrentDatasetRowPointer-1,4));
		   case 4 : dialog.getPlaceholder4ValueLabel().setText(massSMSImportData.getColumnDataForPlaceholder(massSMSCurrentDatasetRowPointer-1,3));
		   case 3 : dialog.getPlaceholder3ValueLabel().setText(massSMSImportData.getColumnDataForPlaceholder(massSMSCurrentDatasetRowPointer-1,2));
		   case 2 : dialog.getPlaceholder2ValueLabel().setText(massSMSImportData.getColumnDataForPlaceholder(massSMSCurrentDatasetRowPointer-1,1));
		   case 1 : dialog.getPlaceholder1ValueLabel().setText(massSMSImportData.getColumnDataForPlaceholder(massSMSCurrentDatasetRowPointer-1,0));
		  }
		  
		  if (massSMSPreviewMode) {
			  dialog.getMessage().setText(massSMSImportData.replacePlaceholder(massSMSPreviewModeSavedMessage, massSMSCurrentDatasetRowPointer - 1));
		  }
	  } else {
		  dialog.getPlaceholderNumberValueLabel().setText("");
		  switch (massSMSImportData.getPlaceholderCount()) {
		   case 5 : dialog.getPlaceholder5ValueLabel().setText("");
		   case 4 : dialog.getPlaceholder4ValueLabel().setText("");
		   case 3 : dialog.getPlaceholder3ValueLabel().setText("");
		   case 2 : dialog.getPlaceholder2ValueLabel().setText("");
		   case 1 : dialog.getPlaceholder1ValueLabel().setText("");
		           break;
		   // Counts outside 1 to 5 leave the labels as they are.
		   default : return;
		  }
	  }
	}
	
	
	
	/**
	 * Builds the final mass page. It rereads the CSV with the chosen receiver column, reports
	 * filtered numbers, fixes the placeholder indices from the used list, wires navigation and
	 * preview, hides unused placeholder labels and swaps the message panel back in. It must run
	 * after page 2, whose combo and used list it reads.
	 */
	private void massSMSInitFinalPage() {
		modus = MODUS_MASS_SMS;
		
		
		
		// Die Nummern nochmal rausfiltern
		massSMSImportData.setReceiverNumberColumnIndex(((CSVColumnName)importPanel.getReceiverNumberColumn().getSelectedItem()).getColumnNumber());
		
		// Load errors are reported, but the page is still built from whatever massSMSImportData
		// then holds; a ValueFormatException is only logged.
		try {
			massSMSImportData.reloadDataWithCSVReader();
		} catch (ParserException e) {
			UIUtils.showMessageDialog(dialog, "Fehler beim Einladen der CSV-Daten\n\n" + e.getLocalizedMessage(), "Fehler", 1);
		} catch (IOException e) {
			UIUtils.showMessageDialog(dialog, "Fehler beim Einladen der CSV-Daten\n\n" + e.getLocalizedMessage(), "Fehler", 1);
		} catch (ValueFormatException e) {
			logger.error(e.getLocalizedMessage(), e);
		}
		
		
		
		int falseNumbers = massSMSImportData.getFalseNumberCount();
		if (falseNumbers > 0) {
			dialog.getMassNumbersFilteredMessage().setText("Es wurden " + falseNumbers + " ungültige Nummern aussortiert");
			dialog.getMassNumbersFilteredIcon().setVisible(true);
			dialog.getMassNumbersFilteredMessage().setVisible(true);
		} else {
			dialog.getMassNumbersFilteredIcon().setVisible(false);
			dialog.getMassNumbersFilteredMessage().setVisible(false);
			
		}
		
		
		
		// Position i in the used list becomes placeholder i+1: its column number goes into
		// selectedIndices and "%name%" goes into the drag list beside the message.
		Object[] placeholderColumns = ((DefaultListModel)importPanel.getUsedColList().getModel()).toArray();
		DefaultListModel<String> listModel = new DefaultListModel<>();
		int[] selectedIndices = new int[placeholderColumns.length];
		for (int i = 0; i < placeholderColumns.length; i++) {
			CSVColumnName colName = (CSVColumnName)placeholderColumns[i];
			selectedIndices[i] = colName.getColumnNumber();
			listModel.addElement("%" + colName.getColumnName() + "%");
		}
		massSMSImportData.setPlaceholderIndices(selectedIndices);
		dialog.getMassSMSplaceHolderList().setModel(listModel);
		dialog.getMassSMSplaceHolderList().setDragEnabled(true);
		
		
		// Forwards to navigationButtonClicked, which tells the buttons apart by action command.
		ActionListener dataSurferListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigationButtonClicked(e);
			}
		};
		
		dialog.getGoFirstView().addActionListener(dataSurferListener);
		dialog.getGoPreviousView().addActionListener(dataSurferListener);
		dialog.getGoNextView().addActionListener(dataSurferListener);
		dialog.getGoLastView().addActionListener(dataSurferListener);
		
		// With no rows the pointer stays 0, and the display clears the value labels.
		if (massSMSImportData.size() > 0) {
			massSMSCurrentDatasetRowPointer = 1;
		}
		massSMSDisplayCurrentData();
		
		dialog.getDataSetRowcount().setText("" + massSMSImportData.size());
		
		
		// Each of the five label pairs is shown with its column name only if that many columns
		// were chosen; two used columns, for example, hide pairs 3 to 5.
		if (placeholderColumns.length > 0) {
			dialog.getPlaceholder1NameLabel().setText(massSMSImportData.getColumnNameForPlaceholder(0) + ":");
		} else {
			dialog.getPlaceholder1NameLabel().setVisible(false);
			dialog.getPlaceholder1ValueLabel().setVisible(false);
		}
		
		if (placeholderColumns.length > 1) {
			dialog.getPlaceholder2NameLabel().setText(massSMSImportData.getColumnNameForPlaceholder(1) + ":");
		} else {
			dialog.getPlaceholder2NameLabel().setVisible(false);
			dialog.getPlaceholder2ValueLabel().setVisible(false);
		}
		
		if (placeholderColumns.length > 2) {
			dialog.getPlaceholder3NameLabel().setText(massSMSImportData.getColumnNameForPlaceholder(2) + ":");
		} else {
			dialog.getPlaceholder3NameLabel().setVisible(false);
			dialog.getPlaceholder3ValueLabel().setVisible(false);
		}
		
		if (placeholderColumns.length > 3) {
			dialog.getPlaceholder4NameLabel().setText(massSMSImportData.getColumnNameForPlaceholder(3) + ":");
		} else {
			dialog.getPlaceholder4NameLabel().setVisible(false);
			dialog.getPlaceholder4ValueLabel().setVisible(false);
		}
		
		if (placeholderColumns.length > 4) {
			dialog.getPlaceholder5NameLabel().setText(massSMSImportData.getColumnNameForPlaceholder(4) + ":");
		} else {
			dialog.getPlaceholder5NameLabel().setVisible(false);
			dialog.getPlaceholder5ValueLabel().setVisible(false);
		}
		
		
		// Turning preview on saves the user's text and locks the field before the redisplay fills
		// in the placeholders. Turning it off restores the saved text and unlocks editing.
		// approveButtonClicked sends the saved text while preview is on.
		dialog.getPreviewMessageToggleButton().addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (dialog.getPreviewMessageToggleButton().isSelected()) {
					massSMSPreviewMode = true;
					dialog.getMessage().setEditable(false);
					massSMSPreviewModeSavedMessage = dialog.getMessage().getText();
					massSMSDisplayCurrentData();
				} else {
					massSMSPreviewMode = false;
					dialog.getMessage().setEditable(true);
					dialog.getMessage().setText(massSMSPreviewModeSavedMessage);
					massSMSPreviewModeSavedMessage = null;
					massSMSDisplayCurrentData();
				}
			}
		});
		
		
		
		dialog.getMessagePanelTopInformation().add(dialog.getMassSMSDataInformationPanel());
		dialog.getSmsNavigationPanel().add(dialog.getMassSMSNavigation());
		dialog.getMassSMSCountInfoIcon().setVisible(true);
		
		dialog.getApproveButton().setIcon(IconUtils.loadIcon("/icons/16x16/actions/mail-send.png"));
		dialog.getApproveButton().setText("SMS Senden");
		
		dialog.getSplitPane().setRightComponent(dialog.getMassSMSplaceHolderListComponent());
		dialog.getSplitPane().setDividerLocation(400);
		
		
		dialog.getMainPanel().remove(importPanel.getPage2());
		dialog.getMainPanel().add(dialog.getMessagePanel());
		dialog.getMainPanel().validate();
		
		
		// Sets the counters for the text already in the field; outside single mode they are based
		// on the first row.
		caluclateSMSLength();
				
	}
	
	
	
	
	/**
	 * Starts a mass send from a CSV file. A failed existence or read check throws
	 * FileNotFoundException before any UI is built. After initUI, a temporary copy is made and
	 * marked for deletion when the JVM exits, and import page 1 opens on that copy; createTempFile
	 * can throw IOException after the dialog already exists.
	 */
	public void sendMassSMS (File csvFile) throws IOException {
		
		modus = MODUS_MASS_SMS_PAGE1;
		
		
		if (!csvFile.exists()) throw new FileNotFoundException("Die angegebene Datei existiert nicht");
		if (!csvFile.canRead()) throw new FileNotFoundException("Die angegebene Datei ist nicht lesbar");
		
		
		initUI();
		
		/*
		 * Die Datei wird in eine temporäre Datei kopiert,
		 * nur diese Kopie wird weiterverarbeitet
		 */
		File tmpFile = File.createTempFile("masssms", ".csv");
		tmpFile.deleteOnExit();
		FileUtils.copy(csvFile, tmpFile);
		
		massSMSInitPage1(tmpFile);
		
		
		dialog.setSize(800,600);
		dialog.setLocationRelativeTo(null);
		dialog.setResizable(false);
		dialog.setVisible(true);
		UIUtils.bringToFrontNative(dialog);
		
	}
	
	
	
	/**
	 * Lädt die Import-Daten (erneut) ein
	 * @throws IOException
	 */
	private void realodImportData () throws IOException {
		
		// Semicolon is the default when no separator button is selected. The separator, quote
		// character, charset and header flag are read from page 1 and passed to reloadData.
		char separatorKey = ';';
		
		if (importPanel.getSeparatorOptionKomma().isSelected()) {
			separatorKey = ',';
		} else if (importPanel.getSeparatorOptionSemikolon().isSelected()) {
			separatorKey = ';';
		} else if (importPanel.getSeparatorOptionTabulator().isSelected()) {
			separatorKey = '\t';
		}
		
		
		// Only the first character of the selected quote entry is used.
		char quoteKey = importPanel.getQuoteKey().getSelectedItem().toString().charAt(0);
		
		
		massSMSImportData.reloadData(
				(Charset)importPanel.getCharacterSet().getSelectedItem(), 
				quoteKey, 
				separatorKey, 
				importPanel.getFirstRecordContainsHeader().isSelected()
						);
	}
	
	
	
	
	
	/**
	 * Checks and normalizes a number with libphonenumber, parsing numbers without a country prefix
	 * as German. The number must be valid, of MOBILE type and have country code 49; otherwise
	 * MobileNumberFormatException carries the reason. A parse failure maps to the same message as
	 * an invalid number. The result is the INTERNATIONAL format starting with "+49", which is what
	 * is shown and sent.
	 */
	static String normalizeNumber (String phoneNumberStr) throws MobileNumberFormatException {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			try {
				Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phoneNumberStr, "DE");
				if (!phoneUtil.isValidNumber(phoneNumber)) {
					throw new MobileNumberFormatException("Keine gültige Telefonnummer");
				}
				if (phoneUtil.getNumberType(phoneNumber) != PhoneNumberUtil.PhoneNumberType.MOBILE) {
					throw new MobileNumberFormatException("Keine gültige Mobilnummer");
				}
				// A foreign mobile number, for example one starting with "+43", can pass the first
				// two checks but is rejected here.
				if (phoneNumber.getCountryCode() != 49) {
					throw new MobileNumberFormatException("Derzeit sind nur deutsche Mobilnummern zugelassen");
				}
				return phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
			} catch (NumberParseException e) {
				throw new MobileNumberFormatException("Keine gültige Telefonnummer");
			}
	}
	
	/**
	 * Reloads the whole model and expands every row. getRowCount grows as rows expand, so the loop
	 * also reaches groups that move further down.
	 */
	private void fireJTreeReload() {
    	treeModel.reload();
    	for(int i = 0; i < dialog.getPresetTree().getRowCount(); i++) {
    		dialog.getPresetTree().expandRow(i);
    	}
    }
	
	
	
	/**
	 * Creates a new dialog and wires what both modes share: the message document with its filter
	 * and listeners, the send-time link and clear button, close and button handling, and the test
	 * checkbox. The approve button is left disabled; each mode enables it later.
	 */
	private void initUI() {
		dialog = new SMSDialog((Dialog)null);
		
		dialog.setTitle("Senden einer Kurznachricht");
		// Closing the window then goes through cancelButtonClicked via the window listener, so
		// written text or a running send is confirmed first.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		DefaultStyledDocument doc = new DefaultStyledDocument();
		
		dialog.getMessage().setDocument(doc);
		addDocumentListener(doc);
		// The filter, built with 1500, decides which insertions the document accepts; the listener
		// attached just before sees every accepted change.
		doc.setDocumentFilter(new DocumentSizeFilter(1500));
		
		
		// Hintergrund an das Label angleichen und den Rand des HTML-Feldes entfernen
		final JEditorPane pane = dialog.getSendTime();
		// The link text takes the label's font family and size so the pane matches the label next
		// to it.
		final JLabel label = dialog.getSendTimeValue();
		pane.setBackground(label.getBackground());
		pane.setBorder(null);
		pane.setText("<html>" + 
				"<body marginwidth='0' marginheight='0' topmargin='0' leftmargin='0'>" +
				"<span style='font-family:" + label.getFont().getFamily() + ";font-size:" + label.getFont().getSize() + "'>" +
					"<a href='sendTime'>Sendezeitpunkt:</a>" +
				"</span>" +
				"</body>" +
			"</html>");
		
		// Clearing returns to sending at once.
		dialog.getSendTimeClear().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.getSendTimeClear().setVisible(false);
				dialog.getSendTimeValue().setText("Sofort");
				sendTime = null;
			}
		});
		
		// Activating the "sendTime" link opens a date-time picker seeded with the current send
		// time. A past choice is rejected with a hint and resets to sending at once; a future one
		// is stored, shown formatted, and makes the clear button visible.
		pane.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					UIUtils.DatePickerRecall recall = new UIUtils.DatePickerRecall() {
						public void pickerCallFinished(Date selectedDate) {
							if (selectedDate.getTime() < System.currentTimeMillis()) {
								UIUtils.showMessageDialog(dialog, "Der gewählte Zeitpunkt liegt in der Vergangenheit", "Hinweis", 2);
								dialog.getSendTimeClear().setVisible(false);
								dialog.getSendTimeValue().setText("Sofort");
								sendTime = null;
							} else {
								sendTime = selectedDate;
								dialog.getSendTimeValue().setText(sendTimeFormat.format(sendTime));
								dialog.getSendTimeClear().setVisible(true);
							}
						}
					};
					
					UIUtils.showDateTimePickupPopup(dialog.getSendTime(), sendTime, recall);
					
				}
			}
		});
		
		
		
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancelButtonClicked();
			}
		});
		
		ActionListener buttonListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == dialog.getCancelButton()) {
					cancelButtonClicked();
				} else if (e.getSource() == dialog.getApproveButton()) {
					approveButtonClicked();
				}
			}
		};
		
		dialog.getCancelButton().addActionListener(buttonListener);
		dialog.getApproveButton().addActionListener(buttonListener);
		
		UIUtils.installEscapeOperation(dialog, dialog.getCancelButton());
		
		
		dialog.getTestSMS().setSelected(false);
		// Visible only for users whose Kuerzel equals one of two fixed values. When it is checked,
		// the send result is shown in detail before the dialog closes.
		dialog.getTestSMS().setVisible(loginSession.getUser().getKuerzel().equals("%31") || loginSession.getUser().getKuerzel().equals("$wF"));
		
		((DefaultComboBoxModel)dialog.getReceiverNumbers().getModel()).removeAllElements();
		dialog.getApproveButton().setEnabled(false);
	}
	
	
	
	
	/**
	 * Checks the number in the combo editor and writes back the normalized form. An empty entry
	 * shows an information hint, which also blocks sending; an invalid one turns the text red and
	 * shows the reason. The check is skipped during its own write-back and on import page 1.
	 */
	private void checkNumberSyntax() {
		if (ignoreComboboxEvents) return;
		if (modus == MODUS_MASS_SMS_PAGE1) return;
		JComboBox<?> combo = dialog.getReceiverNumbers();
		String activeNumber = null;
		if (dialog.getReceiverNumbers().getSelectedItem() != null) {
			activeNumber = dialog.getReceiverNumbers().getSelectedItem().toString();
		}
		if (activeNumber == null || "".equals(activeNumber)) {
			displayNumberInformation(InformationType.INFORMATION, "Bitte eine Empfängernummer angeben");
			return;
		}
		try {
			// Set before setSelectedItem, whose events could otherwise call back into this check;
			// finally clears it on every path.
			ignoreComboboxEvents = true;
			activeNumber = normalizeNumber(activeNumber);
			combo.setSelectedItem(activeNumber);
			combo.getEditor().getEditorComponent().setForeground(Color.BLACK);
			hideNumberInformation();
		} catch (MobileNumberFormatException e) {
			combo.getEditor().getEditorComponent().setForeground(Color.RED);
			displayNumberInformation(InformationType.ERROR, e.getLocalizedMessage());
		} finally {
			ignoreComboboxEvents = false;
		}
	}
	
	
	/**
	 * Single mode measures the raw text. Other modes measure the text with placeholders filled
	 * from row 0, so the value depends on the first dataset's contents.
	 */
	private int getSMSLength() {
		int length = 0;
		
		if (modus == MODUS_SINGLE_SMS) {
			length = countSMSLength(dialog.getMessage().getText());
		} else {
			length = countSMSLength(massSMSImportData.replacePlaceholder(dialog.getMessage().getText(), 0));
		}
		
		return length;
	}
	
	/**
	 * Up to 160 units is one SMS; longer texts are split into 153-unit parts, rounded up. So 160 →
	 * 1, 161 → 1 remainder 8 → 2, 306 → 2 and 307 → 3. On the final mass page the result is
	 * multiplied by the row count. An empty text still counts as 1.
	 */
	private int getSMSCount() {
		int length = getSMSLength();
		int count = 1;
		if (length > 160) {
			count = length / 153;
			if (length % 153 != 0) count++;
		}
		
		if (modus == MODUS_MASS_SMS) {
			count = count * massSMSImportData.size();
		}
		
		return count;
	}
	
	
	private void caluclateSMSLength() {
		dialog.getSmsLength().setText("" + getSMSLength());
		dialog.getSmsCount().setText("" + getSMSCount());
	}
	
	/**
	 * Sending is allowed only when no number message is visible and the message is not empty.
	 */
	private void checkSendConditions() {
		if (dialog.getNumberInformationIcon().isVisible() || dialog.getMessage().getText().length() == 0) {
			dialog.getApproveButton().setEnabled(false);
		} else {
			dialog.getApproveButton().setEnabled(true);
		}
	}
	
	
	/**
	 * Installiert einen Listener, welcher alle von 
	 * dem Dokument angegebenen Events überwacht
	 * @param doc
	 */
	private void addDocumentListener(Document doc) {
		// All three document events refresh the counters and the approve state, so typing,
		// deleting, inserted presets and preview refills are all covered.
		doc.addDocumentListener(new DocumentListener() {
			public void removeUpdate(DocumentEvent e) {
				caluclateSMSLength();
				checkSendConditions();
			}
			public void insertUpdate(DocumentEvent e) {
				caluclateSMSLength();
				checkSendConditions();
			}
			public void changedUpdate(DocumentEvent e) {
				caluclateSMSLength();
				checkSendConditions();
			}
		});
	}
	
	
	
	/**
	 * Collects the root's children for the group selector; a child that is not a GroupNode would
	 * fail the cast.
	 */
	private GroupNode[] getAllGroups() {
		GroupNode[] groups = new GroupNode[treeRoot.getChildCount()];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = (GroupNode)treeRoot.getChildAt(i);
		}
		return groups;
	}
	
	

	
	
	
	/**
	 * Receives the outcome of one asynchronous send. Its callbacks may run on a communication
	 * thread, so every UI change is posted with invokeLater. The ignoreResponse flag, checked
	 * first, suppresses all handling, and massSMS selects which response type the reply is parsed
	 * as.
	 */
	class SendSMSAsync implements AsyncRecallListener {

		private boolean ignoreResponse = false;
		private boolean massSMS = false;
		
		public SendSMSAsync (boolean massSMS) {
			this.massSMS = massSMS;
		}
		
		
		public boolean isIgnoreResponse() {
			return ignoreResponse;
		}

		/**
		 * Setzt ein Flag, dass angibt, dass der eigentliche
		 * Recall-Aufruf ignoriert werden soll.
		 * @param value
		 */
		public synchronized void setIgnoreResponse(boolean value) {
			this.ignoreResponse = value;
		}

		/**
		 * With the test checkbox set, the parsed reply is shown with its counts (and the SMS id
		 * for a single send) before the dialog closes; otherwise the dialog simply closes. An
		 * unparsable reply is logged and reported, and also closes the dialog.
		 */
		public synchronized void remoteMethodInvocationFinished(Object identifier, byte[] data) {
			if (this.ignoreResponse) return;
			
			try {
				if (!massSMS) {
					SMSServiceMessages.SendSMSResponse singleSMSResponse = SMSServiceMessages.SendSMSResponse.parseFrom(data);
					
					if (dialog.getTestSMS().isSelected()) {
						// The buffer is effectively final, so the posted Runnable can capture it.
						StringBuilder buf = new StringBuilder();
						buf.append("<html><body>");
							buf.append("<b>SMS wurde erfolgreich übertragen</b><br><br>");
							buf.append("SMS-ID: <b>").append(singleSMSResponse.getSmsID()).append("</b><br>");
							buf.append("Anzahl SMS: <b>").append(singleSMSResponse.getSmsCount()).append("</b><br>");
							buf.append("Rest SMS diesen Monat: <b>").append(singleSMSResponse.getSmsLeft()).append("</b><br>");
							buf.append("Anzahl SMS diesen Monat: <b>").append(singleSMSResponse.getSmsThisMonth()).append("</b><br>");
							buf.append("Anzahl SMS dieses Jahr: <b>").append(singleSMSResponse.getSmsThisYear()).append("</b>");
						buf.append("</html></body>");
						SwingUtilities.invokeLater(new Runnable() { public void run() {
							UIUtils.showMessageDialog(dialog, buf.toString(), "Übertragung erfolgreich", 2);
							dialog.dispose();
						}});
					} else {
						SwingUtilities.invokeLater(new Runnable() { public void run() {
							dialog.dispose();
						}});
					}
				} else {
					SMSServiceMessages.SendMassSMSResponse massSMSResponse = SMSServiceMessages.SendMassSMSResponse.parseFrom(data);
					if (dialog.getTestSMS().isSelected()) {
						StringBuilder buf = new StringBuilder();
						buf.append("<html><body>");
							buf.append("<b>SMS wurde erfolgreich übertragen</b><br><br>");
							buf.append("Anzahl SMS: <b>").append(massSMSResponse.getSmsCount()).append("</b><br>");
							buf.append("Rest SMS diesen Monat: <b>").append(massSMSResponse.getSmsLeft()).append("</b><br>");
							buf.append("Anzahl SMS diesen Monat: <b>").append(massSMSResponse.getSmsThisMonth()).append("</b><br>");
							buf.append("Anzahl SMS dieses Jahr: <b>").append(massSMSResponse.getSmsThisYear()).append("</b>");
						buf.append("</html></body>");
						SwingUtilities.invokeLater(new Runnable() { public void run() {
							UIUtils.showMessageDialog(dialog, buf.toString(), "Übertragung erfolgreich", 2);
							dialog.dispose();
						}});
					} else {
						SwingUtilities.invokeLater(new Runnable() { public void run() {
							dialog.dispose();
						}});
					}
				}
			} catch (InvalidProtocolBufferException e) {
				logger.error("Fehler beim Empfang der Antwort vom Server: " + e.getLocalizedMessage(), e);
				SwingUtilities.invokeLater(new Runnable() { public void run() {
					UIUtils.showMessageDialog(dialog, "Fehler beim Empfang der Antwort vom Server\n\n" + e.getLocalizedMessage(), "Fehler", 1);
					dialog.dispose();
				}});
			}
		}

		/**
		 * Both failure overloads share failed; this compiles because ServiceException is a
		 * RemoteException subtype.
		 */
		public void remoteMethodInvocationFailed(Object identifier, ServiceException serviceException) {
			failed(serviceException);
		}

		public void remoteMethodInvocationFailed(Object identifier, de.pridanex.api.comm.endpoint.RemoteException remoteException) {
			failed(remoteException);
		}
		
		/**
		 * Removes the processing animation from the button, logs and reports the error naming the
		 * kind of send, then closes the dialog.
		 */
		private void failed(final RemoteException e) {
			if (this.ignoreResponse) return;
			
			SwingUtilities.invokeLater(new Runnable() { public void run() {
				dialog.getApproveButton().setDisabledIcon(null);
				logger.error("Fehler während der Übertragung: " + e.getLocalizedMessage(), e);
				UIUtils.showMessageDialog(dialog, "Fehler während der Übertragung der " + (massSMS ? "Massen-SMS" : "Kurznachricht") + "\n\n" + e.getLocalizedMessage(), "Fehler", 1);
				dialog.dispose();
			}});
		}
		
	}
	
	
	
	/**
	 * Handles the six preset tree menu items. Each action calls the "smsengine" service first and
	 * changes the local tree only if that call returned without an exception; a failed call leaves
	 * the tree as it was and shows an error dialog.
	 */
	class TreeMenuListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			// The selection may be null. Rename, edit and delete then do nothing, while both add
			// actions still work.
			TreePath path = dialog.getPresetTree().getSelectionPath();
			MutableTreeNode selectedNode = null;
			if (path != null) {
				selectedNode = (MutableTreeNode)path.getLastPathComponent();
			}
			
			GenericServiceProxy proxy = ClientImpl.getInstance().getServerEngine().getGenericService();
			GenericRequest request = new GenericRequest("smsengine");
			
			
			try {
				if (e.getSource() == groupAdd) {
					// A cancelled input returns null and skips the call; an empty name is still
					// sent.
					String name = JOptionPane.showInputDialog(dialog, "Name der Gruppe");
					if (name != null) {
						
						request.setMethod("addPresetGroup").put("name", name);
						GenericResponse response = proxy.sendMessageWithReturn(loginSession, request);
						// The new group gets the id returned by the server and is inserted at the
						// end through the model, so the view updates.
						GroupNode group = new GroupNode(response.getResponse().getInt("id"), name);
						treeModel.insertNodeInto(group, treeRoot, treeRoot.getChildCount());
						
					}
				} else if (e.getSource() == groupRename) {
					if (selectedNode != null && selectedNode instanceof GroupNode) {
						GroupNode group = (GroupNode)selectedNode;
						String name = JOptionPane.showInputDialog(dialog, "Name der Gruppe", group.toString());
						if (name != null) {
							
							request.setMethod("changePresetGroup").put("id", group.getId()).put("name", name);
							proxy.sendMessageWithReturn(loginSession, request);
							group.setUserObject(name);
							treeModel.nodeChanged(group);
						}
					}
				} else if (e.getSource() == presetAdd) {
					// The selector lists every root group, the system group included. The selected
					// group, or the parent of a selected preset, is preselected. Only a return of
					// 4 from the dialog adds the entry.
					AddPresetPanel panel = new AddPresetPanel();
					panel.getGroupSelector().setModel(new DefaultComboBoxModel<>(getAllGroups()));
					if (selectedNode != null) {
						if (selectedNode instanceof GroupNode) {
							GroupNode selectedGroup = (GroupNode)selectedNode;
							panel.getGroupSelector().setSelectedItem(selectedGroup);
						} else {
							PresetNode selectedPreset = (PresetNode)selectedNode;
							panel.getGroupSelector().setSelectedItem(selectedPreset.getParent());
						}
					}
					int answer = UIUtils.showConfirmDialog(dialog, panel, "Textbaustein", "Hinzufügen eines Textbausteins", 12);
					if (answer == 4) {
						String preset = panel.getPresetText().getText();
						GroupNode groupNode = (GroupNode)panel.getGroupSelector().getSelectedItem();
						
						request.setMethod("addPresetEntry").put("groupId", groupNode.getId()).put("text", preset);
						GenericResponse response = proxy.sendMessageWithReturn(loginSession, request);
						PresetNode newPreset = new PresetNode(response.getResponse().getInt("id"), preset);
						
						// Inserted through the model, then every row is expanded so the new entry
						// is visible.
						treeModel.insertNodeInto(newPreset, groupNode, groupNode.getChildCount());
						for(int i = 0; i < dialog.getPresetTree().getRowCount(); i++) {
							dialog.getPresetTree().expandRow(i);
						}
					}
				} else if (e.getSource() == presetDelete) {
					if (selectedNode != null && selectedNode instanceof PresetNode) {
						// Only YES deletes; NO and CANCEL leave the preset in place.
						int answer = JOptionPane.showConfirmDialog(dialog, "Den ausgewählten Textbaustein löschen?", "Textbaustein löschen", JOptionPane.YES_NO_CANCEL_OPTION);
						if (answer == JOptionPane.YES_OPTION) {
							
							request.setMethod("deletePresetEntry").put("id", ((PresetNode)selectedNode).getId());
							proxy.sendMessageWithReturn(loginSession, request);
							
							treeModel.removeNodeFromParent(selectedNode);
						}
					}
				} else if (e.getSource() == groupDelete) {
					if (selectedNode != null && selectedNode instanceof GroupNode) {
						int answer = JOptionPane.showConfirmDialog(dialog, "Die ausgewählte Gruppe löschen?\n\nDamit werden auch alle enthaltenen Textbausteine gelöscht!", "Gruppe löschen", JOptionPane.YES_NO_CANCEL_OPTION);
						if (answer == JOptionPane.YES_OPTION) {
							
							request.setMethod("deletePresetGroup").put("id", ((GroupNode)selectedNode).getId());
							proxy.sendMessageWithReturn(loginSession, request);
							
							// The local node is removed together with all its child presets.
							treeModel.removeNodeFromParent(selectedNode);
						}
					}
				} else if (e.getSource() == presetChange) {
					if (selectedNode != null && selectedNode instanceof PresetNode) {
						AddPresetPanel panel = new AddPresetPanel();
						panel.getGroupSelector().setModel(new DefaultComboBoxModel<>(getAllGroups()));
						PresetNode selectedPreset = (PresetNode)selectedNode;
						// The old parent is kept to choose between a node refresh and a move.
						GroupNode currentParent = (GroupNode)selectedPreset.getParent();
						panel.getGroupSelector().setSelectedItem(selectedPreset.getParent());
						panel.getPresetText().setText(selectedNode.toString());
						int answer = UIUtils.showConfirmDialog(dialog, panel, "Textbaustein", "Ändern eines Textbausteins", 12);
						if (answer == 4) {
							GroupNode newGroupNode = (GroupNode)panel.getGroupSelector().getSelectedItem();
							
							request.setMethod("changePresetEntry").put("id", ((PresetNode)selectedNode).getId()).put("groupId", newGroupNode.getId()).put("text", panel.getPresetText().getText());
							proxy.sendMessageWithReturn(loginSession, request);
							
							selectedPreset.setUserObject(panel.getPresetText().getText());
							
							// Same group: only the label changes. A different group: add moves the
							// node out of its old parent, so the whole model is reloaded and
							// expanded instead of firing single-node events.
							if (newGroupNode == currentParent) {
								treeModel.nodeChanged(selectedNode);
							} else {
								newGroupNode.add(selectedPreset);
								fireJTreeReload();
							}
						}
					}
				}
			} catch (ServiceException e1) {
				ExceptionHandler.showUnexpectedErrordialog(dialog, e1, null, "Unerwarteter Fehler beim Ändern der SMS-Textbausteine");
			} catch (GenericException e1) {
				ExceptionHandler.showUnexpectedErrordialog(dialog, e1, null, "Unerwarteter Fehler beim Ändern der SMS-Textbausteine");
			}
		}
		
	}
	
}
