/*
 * Keeps at most one chat window per contact in a static map, so openPane and showPane create a
 * pane only when none is registered, and showPane otherwise brings the existing frame to the
 * front. The constructor moves all UI work onto the Swing event thread: it builds the frame,
 * writes the released history, registers itself as contact listener, appends the buffered unread
 * messages, refreshes the presence icon and shows the frame. Listener callbacks append presence
 * lines and type-2 messages to an HTML document in the history pane. Closing the window saves
 * size, position and divider location, then removes the map entry and the listener and disposes
 * the frame.
 */
package de.bravania.client.message;

import de.renvofen.commons.config.Config;
import de.bravania.client.Client;
import de.bravania.client.message.ui.ChatPanel;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.share.Utils;
import de.bravania.shared.dto.message.MessageDto;
import de.bravania.shared.dto.message.PresenceStateDto;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.log4j.Logger;

public class ChatPane implements ContactListener {

	/**
	 * Öffnet einen Chatpane
	 * 
	 * @param contact Kontakt
	 */
	public static synchronized void openPane(final Client client, final Contact contact) {
		// Unlike showPane, an existing pane is left where it is; a new pane still becomes visible
		// because its constructor queues showFrame.
		ChatPane panel = contactOpenPanes.get(contact);
		if (panel == null) {
			panel = new ChatPane(client, contact);
			contactOpenPanes.put(contact, panel);
		}
	}
	
	/**
	 * Zeigt einen Chatpane des Kontakts an. 
	 * Wird der Pane für den Kontakt bereits angezeigt, wird er nach vorne geholt.
	 * 
	 * @param contact
	 */
	public static synchronized void showPane(final Client client, final Contact contact) {
		ChatPane panel = contactOpenPanes.get(contact);
		if (panel == null) {
			panel = new ChatPane(client, contact);
			contactOpenPanes.put(contact, panel);
		} else {
			UIUtils.bringToFront(panel.frame);
		}

	}

	/**
	 * Ist der Chatpane für einen Kontakt geöffnet?
	 * 
	 * @param contact
	 * @return true wenn ja
	 */
	public static synchronized boolean isPaneVisible(Contact contact) {
		// True as soon as a pane is registered, even before its frame is built on the event
		// thread, and until windowClosing removes the entry.
		return contactOpenPanes.containsKey(contact);
	}

	private static Logger logger = Logger.getLogger(ChatPane.class);

	/**
	 * Speichert alle offenen Dialoge
	 */
	private static Map<Contact, ChatPane> contactOpenPanes = new HashMap<Contact, ChatPane>();

	/**
	 * Aktueller Client
	 */
	private Client client;

	/**
	 * Kontakt, mit dem in diesem Pane gechattet wird
	 */
	private Contact contact;

	/**
	 * Fenster des Chatpanes
	 */
	private JFrame frame;

	/**
	 * Panel des Eintrags
	 */
	private ChatPanel panel;

	/**
	 * HTML-Kit für die Darstellung im HTML-Format
	 */
	private HTMLEditorKit htmlKit;

	/**
	 * HTML-Dokument für die Darstellung im HTML-Format
	 */
	private HTMLDocument htmlDoc;
	
	/**
	 * Benutzerconfig
	 */
	private Config config;

	/**
	 * Erstellt ein neues Panel zu einem Kontakt
	 */
	public ChatPane(Client client, Contact contact) {
		this.client = client;
		this.contact = contact;

		// Read once here for showFrame and read again in saveParameters before each write.
		this.config = client.getLocalUserConfig();
		
		// Alles im SWING-Thread ausführen
		SwingUtilities.invokeLater(new Runnable() {
			// The listener is registered before the buffered unread messages are released, so a
			// message arriving in between is either in that release or triggers newUnreadMessage,
			// whose append is queued behind this runnable.
			@Override
			public void run() {

				// Neues Fenster erzeugen
				initUI();

				// Historie laden
				appendMessages(ChatPane.this.contact.getReleasedChatMessages(), false);

				// Kontaktlistener anmelden
				ChatPane.this.contact.addContactListener(ChatPane.this);

				// Zwischengespeicherte Nachrichten übertragen
				appendMessages(ChatPane.this.contact.releaseUnreadChatMessages(), false);

				// Status anzeigen
				revalidatePresenceIcon();

				// GUI-Anzeigen
				showFrame();

			}
		});

	}

	@Override
	public void presenceStateChanged(final Contact contact, final PresenceStateDto oldState, final PresenceStateDto newState) {
		// revalidatePresenceIcon queues its own task, so the icon update and the status line below
		// run as two separate event-thread tasks.
		revalidatePresenceIcon();

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Placeholders: {0} colour, {1} current time, {2} contact name, {3} status text;
				// only the presence message inside {3} is escaped.
				String pattern = "<div><font color=\"{0}\">[{1}] *** {2} ist {3}</font>";
				String color = "green";
				String name = contact.getMitarbeiter().getFullName();
				String presenceText = PresenceStateDto.stateIdToString(newState.getState());
				// A status message such as a<b becomes " [a&lt;b]" appended after the state name.
				if (newState.getMessage() != null) {
					presenceText = presenceText + " [" + escapeHtml(newState.getMessage()) + "]";
				}
				try {
					// Inserting at getLength appends at the end of the document; the 0, 0, null
					// arguments pop and push no tags.
					htmlKit.insertHTML(htmlDoc, htmlDoc.getLength(), 
							MessageFormat.format(pattern, color, Utils.df_fullTime.format(new Date()), name, presenceText), 0, 0, null);
				} catch (BadLocationException | IOException e) {
					logger.error("Fehler beim einfügen von Text", e);
				}
			}
		});
	}

	@Override
	public void newUnreadMessage(final Contact contact, int type) {
		// Only type 2 is shown here, the same type that outgoing messages get in the key listener;
		// external is true so an inactive window gets marked.
		switch (type) {
		case 2:
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					appendMessages(contact.releaseUnreadChatMessages(), true);
				}
			});
			break;
		default:
			// do nothing
		}

	}

	@Override
	public void unreadMessagesFlushed(Contact contact, int type) {
		// do nothing
	}


	/**
	 * Fügt neue Nachrichten zur Historie dazu
	 * 
	 * @param messages Nachrichten
	 */
	private void appendMessages(List<MessageDto> messages, boolean external) {
		// A null or empty list changes nothing, not even the window title.
		if (messages != null && messages.size() > 0) {

			for (MessageDto message : messages) {

				String pattern = "<div><font color=\"{0}\">[{1}] &lt;{2}&gt; {3}</font>"; 
				String color = "";
				String name = "";

				// A sender equal to the contact's employee id is shown blue with the contact's
				// name; every other sender is treated as the logged-in user and shown red with
				// that user's name.
				if (message.getSender() == contact.getMitarbeiter().getId()) {
					color = "blue";
					name = contact.getMitarbeiter().getFullName();
				} else {
					color = "red";
					name = contact.getLoginSession().getMitarbeiter().getFullName();
				}

				try {
					// The body goes through MessageEngine.replaceSpecialCodesToHTML, not
					// escapeHtml, before it is inserted.
					htmlKit.insertHTML(htmlDoc, htmlDoc.getLength(), 
							MessageFormat.format(pattern, color, Utils.df_fullTime.format(message.getSendTime()), name, MessageEngine.replaceSpecialCodesToHTML(message.getMessage())), 0, 0, null);
				} catch (BadLocationException | IOException e) {
					logger.error("Fehler beim einfügen von Text", e);
				}

			}

			// Only messages arriving through the listener, and only while the window lacks focus,
			// prefix the title with "* "; windowActivated resets it.
			if (external && ! frame.isActive()) {

				frame.setTitle("* " + contact.getMitarbeiter().getFullName());

				if (config.getBoolean("message.events.new-message.raise")) {
					// Raising is skipped while the local presence state is 4, the state shown with
					// the dnd icon.
					if (client.getMessageEngine().getCurrentPresenceState() != 4) {
						UIUtils.bringToFront(frame);
					}
				}
			}

		}

	}

	/**
	 * Maskiert HTML-Sonderzeichen in einem Text
	 * 
	 * @param text Text
	 * @return maskierter Text
	 */
	private static String escapeHtml(String text) {
		// Escapes only & < > and "; for example Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;.
		// A null text fails at text.length(), so the caller checks for null first.
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Zeigt das Icon mit der Statusanzeige neu an.
	 */
	private void revalidatePresenceIcon() {

		// Queued on the event thread so listener callbacks may call it from any thread; it uses
		// panel, which initUI sets in the constructor task queued earlier.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				PresenceStateDto presenceState = contact.getPresenceState();

				panel.getOnlineStateIcon().setToolTipText(presenceState.getMessage());

				// A state with no case here leaves the previous icon in place.
				switch (presenceState.getState()) {
				case 0:
					panel.getOnlineStateIcon().setIcon(IconUtils.loadIcon("/icons/16x16/roster/offline.png"));
					break;
				case 1:
					panel.getOnlineStateIcon().setIcon(IconUtils.loadIcon("/icons/16x16/roster/online.png"));
					break;

				case 2:
					panel.getOnlineStateIcon().setIcon(IconUtils.loadIcon("/icons/16x16/roster/away.png"));
					break;

				case 3:
					panel.getOnlineStateIcon().setIcon(IconUtils.loadIcon("/icons/16x16/roster/xa.png"));
					break;

				case 4:
					panel.getOnlineStateIcon().setIcon(IconUtils.loadIcon("/icons/16x16/roster/dnd.png"));
					break;

				case 9:
					panel.getOnlineStateIcon().setIcon(IconUtils.loadIcon("/icons/16x16/roster/invisible.png"));
					break;

				}
			}
		});
	}


	/**
	 * Erzeugt das User-Interface
	 */
	private void initUI() {
		panel = new ChatPanel();
		frame = new JFrame(contact.getMitarbeiter().getFullName());
		frame.setIconImage(IconUtils.loadImage("/icons/cps-fernau.png"));
		// Closing does nothing by itself, so the windowClosing handler below performs all cleanup
		// and disposes the frame.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				frame.setTitle(contact.getMitarbeiter().getFullName());
			}
			@Override
			public void windowClosing(WindowEvent e) {
				// Runs before dispose, while isVisible still holds, so the last geometry is
				// stored.
				saveParameters();
				// Same lock as the static synchronized methods, which guard every other access to
				// the map.
				synchronized (ChatPane.class) {
					contactOpenPanes.remove(contact);
				}
				contact.removeContactListener(ChatPane.this);
				frame.dispose();
			}
		});

		frame.addComponentListener(new ComponentListener() {
			@Override
			public void componentShown(ComponentEvent e) {}
			@Override
			public void componentHidden(ComponentEvent e) {}
			@Override
			public void componentResized(ComponentEvent e) {
				// Each resize or move writes to the config at once.
				saveParameters();
			}
			@Override
			public void componentMoved(ComponentEvent e) {
				saveParameters();
			}
		});

		// Tastatureingaben im Nachrichtenfeld
		panel.getMessage().addKeyListener(new KeyAdapter() {

			@Override
			public void keyTyped(KeyEvent e) {
				// Shift + Enter fügt eine neue Zeile ein, Enter allein sendet
				if (e.getModifiers() == KeyEvent.SHIFT_MASK && e.getKeyChar() == KeyEvent.VK_ENTER) {

					try {
						// Wenn gleichzeitig SHIFT UND ENTER (= neue Zeile) gedrückt wird, muss ENTER durch \n ersetzt werden
						panel.getMessage().getDocument().insertString(panel.getMessage().getCaretPosition(), "\n", null);
					} catch (BadLocationException e1) {
						logger.error("Fehler beim einfügen von Text in das Dokument", e1);
					}

				} else if (e.getKeyChar() == KeyEvent.VK_ENTER) {

					try {
						// Removes the one character before the caret, which this code treats as
						// the typed newline; a failure is only logged and sending continues.
						panel.getMessage().getDocument().remove(panel.getMessage().getCaretPosition() - 1, 1);
					} catch (BadLocationException e1) {
						logger.error("Fehler beim entfernen von Text aus dem Dokument", e1);
					}

					String text = panel.getMessage().getText();
					// An empty field sends nothing and leaves the history unchanged.
					if (text.length() == 0) {
						return;
					}
					// Trailing newlines are stripped, e.g. "hi\n\n" becomes "hi"; inner newlines
					// stay.
					text = text.replaceAll("\n+$", "");

					panel.getMessage().setText(null);

					// Owner is the contact, sender is the logged-in user and type is 2, so
					// appendMessages shows it red with the user's name.
					MessageDto message = new MessageDto();
					message.setOwner(contact.getMitarbeiter().getId());
					message.setSender(contact.getLoginSession().getMitarbeiter().getId());
					message.setType(2);
					message.setMessage(text);
					client.getMessageEngine().sendNormalMessage(contact, message);

					List<MessageDto> messages = new ArrayList<MessageDto>();
					messages.add(message);

					// external is false, so an own message never marks the title or raises the
					// window.
					appendMessages(messages, false);

				}
			}
		});

		panel.getEmoticonButton().addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				final JPopupMenu popupMenu = new JPopupMenu();
				Collection<Emoticon> emoticons = Emoticon.getEmoticons();
				// Columns are floor(sqrt(n)) + 1, e.g. 20 emoticons give 5 columns; GridLayout(0,
				// cols) adds rows as needed.
				int cols = (int) Math.sqrt(emoticons.size()) + 1;
				JPanel p = new JPanel(new GridLayout(0, cols));
				p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

				// One listener serves every label; it finds the text to insert in the label's
				// client property.
				MouseListener listener = new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent e) {

						try {
							JLabel l = (JLabel) e.getComponent();
							// Inserts the emoticon's first code with one space on each side at the
							// caret, then closes the popup and returns focus to the input.
							panel.getMessage().getDocument().insertString(panel.getMessage().getCaretPosition(),
									" " + (String) l.getClientProperty("code") + " ", null);
							popupMenu.setVisible(false);
							panel.getMessage().requestFocusInWindow();
						} catch (BadLocationException e1) {
							logger.error("Fehler beim einfügen von Text in das Dokument", e1);
						}

					}
					@Override
					public void mouseEntered(MouseEvent e) {
						JLabel l = (JLabel) e.getComponent();
						// Turning opaque on hover makes the white background set below visible as
						// a highlight.
						l.setOpaque(true);
						l.repaint();
					}
					@Override
					public void mouseExited(MouseEvent e) {
						JLabel l = (JLabel) e.getComponent();
						l.setOpaque(false);
						l.repaint();
					}
				};

				JLabel l = null;

				for (Emoticon emoticon : emoticons) {
					l = new JLabel(emoticon.getIcon());
					l.setBackground(Color.WHITE);
					l.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
					l.setToolTipText(Utils.joinArray(", ", (Object[]) emoticon.getCodes()));
					// The tooltip lists every code joined by ", ", but only the first code is
					// inserted.
					l.putClientProperty("code", emoticon.getCodes()[0]);
					l.addMouseListener(listener);
					p.add(l);
				}

				popupMenu.add(p);
				// Opens directly below the emoticon button.
				popupMenu.show(panel.getEmoticonButton(), 0, panel.getEmoticonButton().getHeight());
			}
		});

		frame.setContentPane(panel);

		panel.getReceiver().setText(contact.getMitarbeiter().getFullName());

		htmlKit = new HTMLEditorKit();
		htmlDoc = new HTMLDocument();
		panel.getHistoryPane().setEditorKit(htmlKit);
		panel.getHistoryPane().setDocument(htmlDoc);

		String onlineState = null;
		// State 0 reads as offline; every other state, including away or dnd, is reported as
		// online.
		if (contact.getPresenceState().getState() == 0){
			onlineState = "offline";
		} else {
			onlineState = "online";
		}

		String initText = "<div>" + 
				"<font color=\"green\">*** " + Utils.df_fullDate.format(new Date()) + "</font>" + "<br>" +
				"<font color=\"green\">[" + Utils.df_fullTime.format(new Date()) + "] *** &lt;"+contact.getMitarbeiter().getFullName() + "&gt; ist " + onlineState + "</font>" + 
				"</div>";

		try {
			htmlKit.insertHTML(htmlDoc, htmlDoc.getLength(), initText, 0, 0, null);
		} catch (BadLocationException | IOException e) {
			logger.error("Fehler beim einfügen von Text", e);
		}

		UIUtils.installStandardRightClickMenu(panel.getMessage());
		UIUtils.installStandardRightClickMenu(panel.getHistoryPane());
		UIUtils.installStandardHyperlinkListener(panel.getHistoryPane());
	}

	/**
	 * Zeigt das Frame an
	 */
	private void showFrame() {
		// Defaults: 650 x 380 size, centered on screen when no position is stored, divider at 200.
		Dimension size =  config.getDimension("message.chatpane.size", new Dimension(650, 380));
		frame.setSize(size);
		Point p = config.getPoint("message.chatpane.position");
		if (p != null) {
			frame.setLocation(p);
		} else {
			frame.setLocationRelativeTo(null);			
		}
		panel.getSplitPane().setDividerLocation(config.getInteger("message.chatpane.devider.location", 200));
		frame.setVisible(true);
		panel.getMessage().requestFocusInWindow();
	}
	
	private void saveParameters() {
		// Size and position events that fire while the frame is hidden do not overwrite the stored
		// values.
		if (frame.isVisible()) {
			config = client.getLocalUserConfig();
			config.setDimension("message.chatpane.size", frame.getSize());
			config.setPoint("message.chatpane.position", frame.getLocation());
			config.setInteger("message.chatpane.devider.location", panel.getSplitPane().getDividerLocation());
		}
	}

}
