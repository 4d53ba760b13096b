/*
 * Lets the user write one message to every employee of a company, optionally including employees
 * who are logged off. showPane builds each window on the event dispatch thread, using the shared
 * layout from SendNormalMessagePane.createFrame. There is no registry, so several such windows can
 * be open at once. send checks the text and the company login, fills a global MessageDto and hands
 * it to MessageEngine.sendGlobalMessage.
 */
package de.bravania.client.message;

import de.bravania.client.server.LoginSession;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.dto.message.MessageDto;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Eingabe und Versand einer Nachricht an alle Mitarbeiter einer Firma
 */
public class SendGlobalMessagePane {

	public static void showPane(final MessageEngine engine, final CompanyDto company) {
		SwingUtilities.invokeLater(() -> new SendGlobalMessagePane(engine, company));
	}

	private final MessageEngine engine;
	private final CompanyDto company;
	private final JFrame frame;
	private final JTextArea text = new JTextArea();
	private final JCheckBox offlineContacts = new JCheckBox("Auch an abgemeldete Mitarbeiter (Zustellung bei der nächsten Anmeldung)");

	private SendGlobalMessagePane(MessageEngine engine, CompanyDto company) {
		this.engine = engine;
		this.company = company;
		JButton send = new JButton("Senden", IconUtils.loadIcon("/icons/16x16/actions/message-send.png"));
		JButton cancel = new JButton("Abbrechen", IconUtils.loadIcon("/icons/16x16/actions/dialog-cancel.png"));
		frame = SendNormalMessagePane.createFrame("Globale Nachricht", "alle Mitarbeiter der Firma " + company.getName(), text, offlineContacts, send,
				cancel);
		// createFrame sets DO_NOTHING_ON_CLOSE, so the window has to be disposed here explicitly.
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				frame.dispose();
			}
		});
		send.addActionListener(e -> send());
		cancel.addActionListener(e -> frame.dispose());
		frame.setVisible(true);
		text.requestFocusInWindow();
	}

	private void send() {
		String message = text.getText().trim();
		// Blank text is ignored, and the window stays open.
		if (message.isEmpty()) {
			return;
		}
		// The login is looked up at send time. If it is gone, an information dialog appears and
		// the window stays open with the text kept.
		LoginSession loginSession = engine.findLoginSessionForCompany(company);
		if (loginSession == null) {
			UIUtils.showMessageDialog(frame, "Sie sind in der Firma " + company.getName() + " nicht mehr angemeldet.", "Fehler",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Only the sender is set, not an owner. The checkbox decides whether logged-off employees
		// are included.
		MessageDto dto = new MessageDto();
		dto.setSender(loginSession.getMitarbeiter().getId());
		dto.setType(1);
		dto.setGlobal(true);
		dto.setMessage(message);
		engine.sendGlobalMessage(company, loginSession, dto, offlineContacts.isSelected());
		frame.dispose();
	}

}
