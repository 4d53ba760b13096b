/*
 * Shows a contact's unread normal messages in one window per contact and appends any that arrive
 * while it is open. showPane either creates the window or makes the existing one fetch new
 * messages and come to the front. The open panes live in a static map guarded by the class lock.
 * Each pane registers as a ContactListener only after its UI exists. close removes the pane from
 * the map, unregisters it and disposes the frame, so the map and the listener registrations stay
 * in step.
 */
package de.bravania.client.message;

import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.shared.dto.message.MessageDto;
import de.bravania.shared.dto.message.PresenceStateDto;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Zeigt die eingegangenen (ungelesenen) Nachrichten eines Kontakts an und gibt sie dabei frei
 */
public class ReceiveNormalMessagePane implements ContactListener {

	/**
	 * Holds at most one pane per contact. An entry exists from showPane until close, including the
	 * time before the frame is built.
	 */
	private static Map<Contact, ReceiveNormalMessagePane> openPanes = new HashMap<Contact, ReceiveNormalMessagePane>();

	public static synchronized void showPane(MessageEngine engine, Contact contact) {
		ReceiveNormalMessagePane pane = openPanes.get(contact);
		if (pane == null) {
			pane = new ReceiveNormalMessagePane(engine, contact);
			openPanes.put(contact, pane);
		} else {
			// An existing pane fetches and raises its window instead of opening a second one.
			pane.releaseMessages(true);
		}
	}

	public static synchronized boolean isPaneVisible(Contact contact) {
		// Returns true as soon as a pane is registered, even before its frame appears.
		return openPanes.containsKey(contact);
	}

	private final MessageEngine engine;
	private final Contact contact;
	private JFrame frame;
	private JEditorPane messagesPane;
	/**
	 * Grows with every fetched message, so the pane shows everything received while it is open.
	 */
	private final StringBuilder html = new StringBuilder();

	private ReceiveNormalMessagePane(MessageEngine engine, Contact contact) {
		this.engine = engine;
		this.contact = contact;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The UI must exist before the listener is added and before the first fetch,
				// because releaseMessages does nothing while frame is null. The first fetch does
				// not raise the window, since the window is about to be shown anyway.
				initUI();
				ReceiveNormalMessagePane.this.contact.addContactListener(ReceiveNormalMessagePane.this);
				releaseMessages(false);
				frame.setVisible(true);
			}
		});
	}

	@Override
	public void presenceStateChanged(Contact contact, PresenceStateDto oldState, PresenceStateDto newState) {
	}

	@Override
	public void newUnreadMessage(Contact contact, int type) {
		// Only type 1 messages are shown here; chats are ignored.
		if (type == 1) {
			releaseMessages(true);
		}
	}

	@Override
	public void unreadMessagesFlushed(Contact contact, int type) {
	}

	private void releaseMessages(final boolean raise) {
		if (!SwingUtilities.isEventDispatchThread()) {
			// Re-posts itself so that frame, messagesPane and html are touched only on the event
			// dispatch thread.
			SwingUtilities.invokeLater(() -> releaseMessages(raise));
			return;
		}
		// A call that comes before initUI has run returns without fetching. The messages are left
		// for the first fetch in the constructor's task.
		if (frame == null) {
			return;
		}
		List<MessageDto> messages = contact.releaseUnreadNormalMessages();
		if (messages.isEmpty()) {
			return;
		}
		for (MessageDto message : messages) {
			html.append(MessageHistoryPane.messageToHTML(MessageHistoryPane.senderName(contact, message), message));
		}
		// The whole text is replaced each time, built from everything gathered so far.
		messagesPane.setText("<html><body>" + html + "</body></html>");
		if (raise) {
			UIUtils.bringToFront(frame);
		}
	}

	private void initUI() {
		frame = new JFrame("Nachricht von " + contact.getMitarbeiter().getFullName());
		frame.setIconImage(IconUtils.loadImage("/icons/cps-fernau.png"));
		// Closing the window goes through close, so the map entry and the listener are removed
		// too.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
		});

		messagesPane = new JEditorPane("text/html", "");
		messagesPane.setEditable(false);
		UIUtils.installStandardRightClickMenu(messagesPane);
		UIUtils.installStandardHyperlinkListener(messagesPane);

		JButton answer = new JButton("Antworten", IconUtils.loadIcon("/icons/16x16/actions/message-send.png"));
		answer.addActionListener(e -> {
			// The pane closes before the reply window opens; type 1 is a normal message.
			close();
			engine.sendMessage(contact, 1);
		});
		JButton close = new JButton("Schließen", IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
		close.addActionListener(e -> close());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(answer);
		buttons.add(close);

		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(new EmptyBorder(5, 5, 5, 5));
		content.add(new JScrollPane(messagesPane), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		frame.setContentPane(content);
		frame.setSize(450, 300);
		frame.setLocationRelativeTo(null);
	}

	private void close() {
		synchronized (ReceiveNormalMessagePane.class) {
			openPanes.remove(contact);
		}
		contact.removeContactListener(this);
		frame.dispose();
	}

}
