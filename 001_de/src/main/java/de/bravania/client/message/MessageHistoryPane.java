/*
 * Renders a contact's messages and chats as HTML and shows them in a read-only window. showPane
 * moves to the event dispatch thread and builds the page through historyToHTML. historyToHTML
 * formats each message with messageToHTML and names its sender with senderName, and showFrame
 * opens the result. MessageLogPane and ReceiveNormalMessagePane reuse these helpers.
 */
package de.bravania.client.message;

import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.share.Utils;
import de.bravania.shared.dto.message.MessageDto;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Zeigt die Historie (Nachrichten und Chats) mit einem Kontakt
 */
public class MessageHistoryPane {

	public static void showPane(final MessageEngine engine, final Contact contact) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				showFrame("Historie: " + contact.getMitarbeiter().getFullName(), historyToHTML(contact, contact.getHistory()));
			}
		});
	}

	/**
	 * Name des Absenders einer Nachricht aus Sicht des Kontakts
	 */
	static String senderName(Contact contact, MessageDto message) {
		// A message whose sender id is the contact's employee id came from the contact. Any other
		// sender is taken to be the user of the contact's login session.
		if (message.getSender() == contact.getMitarbeiter().getId()) {
			return contact.getMitarbeiter().getFullName();
		}
		return contact.getLoginSession().getMitarbeiter().getFullName();
	}

	/**
	 * Eine Nachricht als HTML-Absatz
	 */
	static String messageToHTML(String header, MessageDto message) {
		// A missing send time leaves the brackets empty. Type 2 is labelled as chat, and every
		// other type as message.
		String time = message.getSendTime() != null ? Utils.df_fullDateWithTime.format(message.getSendTime()) : "";
		// Only the header's angle brackets are escaped here. The message body goes through
		// MessageEngine.replaceSpecialCodesToHTML instead.
		return "<div><font color=\"gray\">[" + time + "] " + (message.getType() == 2 ? "Chat" : "Nachricht") + "</font> <b>"
				+ header.replace("<", "&lt;").replace(">", "&gt;") + "</b><br>" + MessageEngine.replaceSpecialCodesToHTML(message.getMessage())
				+ "</div>";
	}

	static String historyToHTML(Contact contact, List<MessageDto> messages) {
		StringBuilder sb = new StringBuilder("<html><body>");
		// An empty history still yields a complete page that shows a notice.
		if (messages.isEmpty()) {
			sb.append("<i>Keine Nachrichten vorhanden</i>");
		}
		for (MessageDto message : messages) {
			sb.append(messageToHTML(senderName(contact, message), message));
		}
		return sb.append("</body></html>").toString();
	}

	/**
	 * Must be called on the event dispatch thread, as the callers do. The window disposes itself
	 * when closed and is returned to the caller.
	 */
	static JFrame showFrame(String title, String html) {
		final JFrame frame = new JFrame(title);
		frame.setIconImage(IconUtils.loadImage("/icons/cps-fernau.png"));
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		JEditorPane pane = new JEditorPane("text/html", html);
		pane.setEditable(false);
		UIUtils.installStandardRightClickMenu(pane);
		UIUtils.installStandardHyperlinkListener(pane);

		JButton close = new JButton("Schließen", IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
		close.addActionListener(e -> frame.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(close);

		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(new EmptyBorder(5, 5, 5, 5));
		content.add(new JScrollPane(pane), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		frame.setContentPane(content);
		frame.setSize(550, 450);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		return frame;
	}

}
