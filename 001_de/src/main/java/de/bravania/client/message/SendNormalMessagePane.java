/*
 * Lets the user write a normal message to one contact, with at most one window per contact.
 * showPane registers a new pane in the static openPanes map under the class lock, and the pane
 * builds its window later on the event dispatch thread. A second call brings the existing window
 * forward. send fills a MessageDto and passes it to MessageEngine.sendNormalMessage, and close
 * removes the map entry and disposes the window. SendGlobalMessagePane also uses createFrame.
 */
package de.bravania.client.message;

import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.shared.dto.message.MessageDto;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Eingabe und Versand einer Nachricht an einen Kontakt
 */
public class SendNormalMessagePane {

	/**
	 * Holds one entry per contact, from showPane until close.
	 */
	private static Map<Contact, SendNormalMessagePane> openPanes = new HashMap<Contact, SendNormalMessagePane>();

	public static synchronized void showPane(final MessageEngine engine, final Contact contact) {
		SendNormalMessagePane pane = openPanes.get(contact);
		if (pane == null) {
			openPanes.put(contact, new SendNormalMessagePane(engine, contact));
		} else if (pane.frame != null) {
			UIUtils.bringToFront(pane.frame);
		}
	}

	/**
	 * Fenster mit Empfängerzeile, Texteingabe und den Knöpfen Senden/Abbrechen
	 */
	static JFrame createFrame(String title, String receiver, JTextArea text, JComponent options, JButton send, JButton cancel) {
		JFrame frame = new JFrame(title);
		frame.setIconImage(IconUtils.loadImage("/icons/cps-fernau.png"));
		// Callers must add their own window listener to close the frame.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		UIUtils.installStandardRightClickMenu(text);

		JPanel south = new JPanel(new BorderLayout());
		// options is optional: SendGlobalMessagePane passes its checkbox, and this class passes
		// null.
		if (options != null) {
			south.add(options, BorderLayout.CENTER);
		}
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(send);
		buttons.add(cancel);
		south.add(buttons, BorderLayout.SOUTH);

		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(new EmptyBorder(5, 5, 5, 5));
		content.add(new JLabel("An: " + receiver), BorderLayout.NORTH);
		content.add(new JScrollPane(text), BorderLayout.CENTER);
		content.add(south, BorderLayout.SOUTH);
		frame.setContentPane(content);
		frame.setSize(450, 300);
		frame.setLocationRelativeTo(null);
		return frame;
	}

	private final MessageEngine engine;
	private final Contact contact;
	private JFrame frame;
	private final JTextArea text = new JTextArea();

	private SendNormalMessagePane(MessageEngine engine, Contact contact) {
		this.engine = engine;
		this.contact = contact;
		// Only schedules the UI, so showPane can register the pane right away.
		SwingUtilities.invokeLater(this::initUI);
	}

	private void initUI() {
		JButton send = new JButton("Senden", IconUtils.loadIcon("/icons/16x16/actions/message-send.png"));
		JButton cancel = new JButton("Abbrechen", IconUtils.loadIcon("/icons/16x16/actions/dialog-cancel.png"));
		frame = createFrame("Nachricht an " + contact.getMitarbeiter().getFullName(), contact.getMitarbeiter().getFullName(), text, null, send, cancel);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		send.addActionListener(e -> send());
		cancel.addActionListener(e -> close());
		frame.setVisible(true);
		text.requestFocusInWindow();
	}

	private void send() {
		String message = text.getText().trim();
		// Blank or whitespace-only text is ignored, and the window stays open.
		if (message.isEmpty()) {
			return;
		}
		MessageDto dto = new MessageDto();
		// The owner is the recipient contact, and the sender is the user of the contact's login
		// session. Type 1 marks a normal message.
		dto.setOwner(contact.getMitarbeiter().getId());
		dto.setSender(contact.getLoginSession().getMitarbeiter().getId());
		dto.setType(1);
		dto.setMessage(message);
		engine.sendNormalMessage(contact, dto);
		close();
	}

	private void close() {
		// Uses the same class lock as the static synchronized showPane.
		synchronized (SendNormalMessagePane.class) {
			openPanes.remove(contact);
		}
		frame.dispose();
	}

}
