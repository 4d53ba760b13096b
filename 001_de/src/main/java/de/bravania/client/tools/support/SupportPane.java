/*
 * Shows one support window at a time in which a logged-in user writes a request, attaches files or
 * screenshots and mails it to support. A static factory either brings the open window to the front
 * or builds a new one; the constructor fills the inherited form from the login session, and the
 * send button validates the fields and attachment sizes before sendMail builds the message and
 * hands it to the client's mail server. The flags isEmail and isPhone are set during setup, may be
 * set again by the contact dialog in sendMail, and decide both the sender address and the contact
 * lines of the message. The static instance is cleared whenever the frame is disposed, which lets
 * the factory open a fresh window afterwards.
 */
package de.bravania.client.tools.support;

import de.bravania.client.Client;
import de.bravania.client.ClientImpl;
import de.bravania.client.LocalConfig;
import de.bravania.client.beans.user.User;
import de.bravania.client.comm.generic.mail.Attachment;
import de.bravania.client.server.LoginSession;
import de.bravania.client.tools.screenshot.ScreenshotPane;
import de.bravania.client.tools.support.ui.SpecifyAdditionalInfosPanel;
import de.bravania.client.tools.support.ui.SupportPanel;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.client.ui.dialog.StandardFrame;
import de.bravania.share.ExceptionHandler;
import de.bravania.share.ReturnValue;
import de.bravania.share.Utils;
import de.bravania.shared.communication.generic.server.mail.MailException;
import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.dto.EmployeeDto;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.apache.commons.validator.routines.EmailValidator;
import org.apache.log4j.Logger;

public class SupportPane extends SupportPanel {
	
	private static Logger logger = Logger.getLogger(SupportPane.class);

	/**
	 * Per-file limit of 20 * 1024 * 1024 = 20,971,520 bytes, checked in checkAttachmentSize.
	 */
	private static final long			maxAttachmentSize	= 20 * 1024 * 1024;
	/**
	 * Limit on the sum of all attachments, 52,428,800 bytes; also used by the table listener to
	 * colour the size label.
	 */
	private static final long			maxSize				= 50 * 1024 * 1024;

	/**
	 * The single open pane, or null when no window is shown; reset in requestClose and in
	 * windowClosed.
	 */
	private static SupportPane			instance			= null;

	private Client						client;
	private LoginSession				loginSession;
	/**
	 * Requested index for reasonComboBox, applied through setSupportType, which ignores values out
	 * of range.
	 */
	private int							supportType;
	private String						subjectString;
	private String						messageString;
	private StandardFrame				frame;
	private AttachmentTableModel		tableModel;

	/**
	 * A second call while a window is open ignores all of its arguments and only brings the
	 * existing frame to the front.
	 */
	public static void showSupportPane(Client client, LoginSession loginSession, int supportType, String subject,
			String message) {
		if (instance != null) {
			UIUtils.bringToFront(instance.frame);
			return;
		}
		instance = new SupportPane(client, loginSession, supportType, subject, message);
		instance.showFrame();
	}

	private void sendMail(final Client client, User user) throws MailException {
		String mailTo = "support@vendor.example";
		// In development builds the recipient is switched to a different address.
		if (LocalConfig.DEVELOPMENT) {
			mailTo = "info@vendor.example";
		}
		// With a known address only its syntax is checked, and a bad address aborts sending with a
		// MailException. Without one, a modal dialog asks for contact data first.
		if (isEmail) {
			if (!EmailValidator.getInstance().isValid(emailAddress.getText())) {
				throw new MailException("Die Mailadresse '" + emailAddress.getText() + "' ist syntaktisch nicht korrekt");
			}
		} else {
		final StandardDialog dialog = new StandardDialog();
		final SpecifyAdditionalInfosPanel panel = new SpecifyAdditionalInfosPanel();
		final ButtonPanel buttonPanel = new ButtonPanel();

		// Mutable holder, because the anonymous listener cannot assign a local variable; it tells
		// the code after setVisible whether the user confirmed.
		final ReturnValue<Boolean> approved = new ReturnValue<Boolean>(false);

		final ActionListener approvalListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == buttonPanel.getButton1()) {
					// Ticking the checkbox skips the address entirely, so isEmail stays false and
					// the mail goes out from the no-reply sender. Otherwise an empty or malformed
					// address keeps the dialog open.
					if (!panel.getEmailCheckbox().isSelected()) {
						String email = panel.getEmail().getText();
						if (email.length() <= 0) {
							UIUtils.showMessageDialog(dialog, "Sie haben keine Mailadresse angegeben.\nFalls Sie keine Mailadresse besitzen, aktivieren Sie bitte die entsprechende Checkbox.", "Bitte Adresse angeben", 1);
							return;
						}
						if (!EmailValidator.getInstance().isValid(email)) {
							UIUtils.showMessageDialog(dialog, "Die Mailadresse '" + panel.getEmail().getText() + "' ist syntaktisch nicht korrekt.\nBitte überprüfen Sie Ihre Eingabe.", "Bitte Eingaben prüfen", 1);
							return;
						}
						isEmail = true;
						emailAddress.setText(panel.getEmail().getText());
					}
					// The phone number is optional; only a non-empty entry sets isPhone and
					// replaces the label text.
					if (panel.getPhone().getText().length() > 0) {
						isPhone = true;
						phoneNumber.setText(panel.getPhone().getText());
					}
					approved.setValue(true);
					dialog.dispose();
				}
				if (e.getSource() == buttonPanel.getButton2()) {
					int anwser = UIUtils.showConfirmDialog(dialog, "Wenn Sie jetzt abbrechen gehen Ihre Eingaben verloren. Möchten Sie wirklich abbrechen?", "Eingaben gehen verloren", "Eingaben gehen verloren", 3, 3);
					// The dialog is closed only when the confirmation returns 1; any other answer
					// leaves it open for further input.
					if (anwser == 1) {
						dialog.dispose();
					} 
				}
			}
		};
		
		// Prefills the dialog with the phone number already known from the employee record.
		if (isPhone) {
			panel.getPhone().setText(phoneNumber.getText());
		}

		buttonPanel.getButton1().setVisible(true);
		buttonPanel.getButton1().setText("Weiter");
		buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok-apply.png"));
		buttonPanel.getButton1().addActionListener(approvalListener);

		buttonPanel.getButton2().setVisible(true);
		buttonPanel.getButton2().setText("Abbrechen");
		buttonPanel.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-cancel.png"));
		buttonPanel.getButton2().addActionListener(approvalListener);

		dialog.setTitle("Angabe weiterer Daten");
		dialog.setHeaderTitle("Bitte teilen Sie uns Ihre Mailadresse mit");
		// The window close button does nothing, so the dialog can only end through one of the two
		// buttons and their listener.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		dialog.setMainComponent(panel);
		dialog.setButtonPanel(buttonPanel);
		dialog.pack();
		dialog.setLocationRelativeTo(frame);
		// Because the dialog is document-modal, this call blocks until the listener disposes it.
		// approved is then false after a cancel, and the method returns without sending.
		dialog.setVisible(true);
		if (!approved.getValue()) {
			return;
		}
		}
		String anfrageTyp = "";
		// Maps the combo index to the tag in the subject line. checkFields has already rejected
		// index 0, so the default branch only covers indices beyond 4.
		switch (reasonComboBox.getSelectedIndex()) {
		case 1:
			anfrageTyp = "Support";
			break;
		case 2:
			anfrageTyp = "Wunsch";
			break;
		case 3:
			anfrageTyp = "Fehler";
			break;
		case 4:
			anfrageTyp = "Mitteilung";
			break;
		default:
			anfrageTyp = "Unbekannt";
			break;
		}
		// The template uses placeholders that are replaced one after another below; the customer
		// number is concatenated with "" so that a non-string value becomes text.
		String message = "Ich möchte " + reasonComboBox.getSelectedItem().toString() + "\n\n"
				+ "------- Mitteilung --------\n" + "%MESSAGE%\n\n\n" + "------- Kundendaten -------\n" + "KDNR:  %CUSTOMER-NUMBER%\n"
				+ "Name:  %CUSTOMER-NAME%\n" + "Firma: %CUSTOMER-COMPANY%\n\n" + "----- Ansprechpartner -----\n"
				+ "Name:    %CUSTOMER-USER-NAME%\n" + "Email:   %CUSTOMER-USER-EMAIL%\n"
				+ "Telefon: %CUSTOMER-USER-PHONE%";
		message = message.replace("%CUSTOMER-NUMBER%", "" + client.getDMSEnvironment().getCustomerNumber());
		message = message.replace("%CUSTOMER-NAME%", client.getDMSEnvironment().getCustomerName());
		message = message.replace("%CUSTOMER-COMPANY%", companyInformation.getText());
		message = message.replace("%MESSAGE%", messageText.getText());
		message = message.replace("%CUSTOMER-USER-NAME%", "" + customerName.getText());
		// When no address or phone is known, a dash stands in for it in the contact section.
		message = message.replace("%CUSTOMER-USER-EMAIL%", "" + (isEmail ? emailAddress.getText() : "-"));
		message = message.replace("%CUSTOMER-USER-PHONE%", "" + (isPhone ? phoneNumber.getText() : "-"));

		// The sender is the user's own address if one is known, so support can reply to it
		// directly; the attachments are passed as an array snapshot of the table model.
		client.getMailServer().sendMail(isEmail ? emailAddress.getText() : "noreply@vendor.example", 
				mailTo, "Support-Anfrage [" + anfrageTyp + "]: " + subject.getText(), message, getAttachments());
	}

	private JMenuItem addFileAttachment, addScreenshotAttachment;
	private JPopupMenu popup;

	private SupportPane(Client client, LoginSession loginSession, int supportType,
			String subject, String message) {
		this.client = client;
		this.loginSession = loginSession;
		this.supportType  = supportType;
		this.subjectString = subject;
		this.messageString = message;
		initUI();
	}

	private void initUI() {
		frame = new StandardFrame();
		ButtonPanel buttonPanel = new ButtonPanel();

		// Closing through the window decoration is routed to requestClose by the window listener,
		// so unsent input is not lost without confirmation.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.setTitle("Vendor Support");
		frame.setHeaderTitle("Vendor Support-Modul");
		frame.setButtonPanel(buttonPanel);
		
		buttonPanel.getButton1().setText("Nachricht absenden");
		buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/mail-send.png"));
		buttonPanel.getButton1().setVisible(true);
		buttonPanel.getButton2().setText("Beenden");
		buttonPanel.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
		buttonPanel.getButton2().setVisible(true);

		buttonPanel.getButton1().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Checks run in order: form fields first, then attachment sizes. A failing check
				// only shows a message and leaves the frame open.
				if (!checkFields()) {
					UIUtils.showMessageDialog(frame, "Bitte prüfen Sie Ihre Eingaben. Es wurden nicht alle Felder korrekt ausgefüllt.", "Falsche oder fehlerhafte Eingabe", 1);
					return;
				} 
				if (!checkAttachmentSize()) {
					UIUtils.showMessageDialog(frame, "Bitte prüfen Sie Ihre Dateianhänge.\nDie Einzelgröße von 20MB" +
							" und eine Gesamtgröße von 50MB dürfen nicht überschritten werden!", "Datengröße überschreitet Maximum", 1);
					return;
				}
				try {
					sendMail(client, loginSession.getUser());
					// The frame is disposed only when sendMail returns without throwing; a
					// MailException keeps it open with the user's input intact.
					frame.dispose();
				} catch (MailException e1) {
					logger.error("Beim Versenden der Nachricht trat ein Fehler auf: " + e1.getLocalizedMessage(), e1);
					UIUtils.showMessageDialog(frame, "Beim Versenden der Nachricht trat ein Fehler auf: " + e1.getLocalizedMessage(), "Fehler beim Senden der Nachricht", 1);
				}
			}
		});

		buttonPanel.getButton2().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				requestClose();
			}
		});
		
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// Also clears the singleton when the frame is disposed by any other path, such as
				// the escape close operation installed at the end of initUI.
				instance = null;
			}

			@Override
			public void windowClosing(WindowEvent e) {
				requestClose();
			}
		});

		String name = null;
		String email = null;
		String telefon = null;
		String firma = null;

		// An employee record supplies the name with a salutation, the work email, the phone and
		// the company as "Name [Code]". Without one, only the user name is known and the company
		// is shown as unknown.
		if (loginSession.getMitarbeiter() != null) {
			EmployeeDto mitarbeiter = loginSession.getMitarbeiter();

			name = mitarbeiter.getFullName();
			// A sex of 'M' or 'W' adds the matching German salutation; any other value leaves the
			// plain full name.
			if (mitarbeiter.getSex() == 'M') {
				name = "Herr " + name;
			}
			if (mitarbeiter.getSex() == 'W') {
				name = "Frau " + name;
			}
			email = mitarbeiter.getEmailWork();
			telefon = mitarbeiter.getPhoneFixedWork();
			CompanyDto company = client.getDMSEnvironment().getCompany(loginSession.getMitarbeiter().getCompanyCode());
			firma = company.getName() + " [" + company.getCompanyCode() + "]";
		} else {
			name = loginSession.getUser().getUsername();
			firma = "Unbekannt";
		}

		setSupportType(supportType);
		customerName.setText(name);
		// Only a non-empty address sets isEmail. Otherwise the label shows an italic HTML
		// placeholder, and sendMail will later ask for an address.
		if (email != null && !"".equals(email)) {
			emailAddress.setText(email);
			isEmail = true;
		} else {
			emailAddress.setText("<html><body><i>&lt;nicht angegeben&gt;</i></body></html>");
		}

		// The same rule applies to the phone: empty or null keeps isPhone false and shows the
		// placeholder.
		if (telefon != null && !"".equals(telefon)) {
			phoneNumber.setText(telefon);
			isPhone = true;
		} else {
			phoneNumber.setText("<html><body><i>&lt;nicht angegeben&gt;</i></body></html>");
		}

		companyInformation.setText(firma);
		subject.setText(subjectString);
		messageText.setText(messageString);

		attachmentButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SupportPane.this.showAttachmentPopup(e);
			}
		});
		
		UIUtils.installStandardRightClickMenu(messageText);
		UIUtils.installStandardRightClickMenu(subject);
		UIUtils.installStandardRightClickMenu(customerName);
		UIUtils.installStandardRightClickMenu(emailAddress);
		UIUtils.installStandardRightClickMenu(phoneNumber);
		
		// Jetzt folgt die Arbeit mit der Tabelle und den Anhängen

		tableModel = new AttachmentTableModel(); 
		attachmentsTable.setModel(tableModel);
		attachmentsTable.setTableHeader(null);

		// Listener für Tabelle und Anhänge installieren

		tableModel.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				// Recomputes the count and total size from the files on every model change,
				// summing file lengths read from disk. For example, two files of 30 MB and 25 MB
				// total 55 MB, which exceeds maxSize, so the label turns bold red.
				int rows = tableModel.getRowCount();
				if (rows == 0) {
					getAttachmentCountLabel().setText("Keine Anh\u00E4nge");
					getAttachmentSizeLabel().setText("");
				} else {
					long sumSize = 0;
					for (Attachment attachment : tableModel.getAttachments()) {
						sumSize += attachment.getFile().length();
					}
					if (rows == 1) {
						getAttachmentCountLabel().setText("1 Anhang");
					} else {
						getAttachmentCountLabel().setText("" + rows + " Anh\u00E4nge");
					}
					JLabel label = SupportPane.this.getAttachmentSizeLabel();
					label.setText(Utils.humanReadableByteCount(sumSize, false));
					if (sumSize > maxSize) {
						label.setFont(label.getFont().deriveFont(Font.BOLD));
						label.setForeground(Color.red);
					} else {
						label.setFont(label.getFont().deriveFont(Font.PLAIN));
						label.setForeground(Color.black);
					}
				}
				// Any model change disables delete, since the previous selection may no longer
				// point at the same rows; a later click re-enables it.
				deleteAttachmentButton.setEnabled(false);
			}
		});

		attachmentsTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				deleteAttachmentButton.setEnabled(!(attachmentsTable.getSelectedRow() == -1));
			}
		});

		deleteAttachmentButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// For selected rows [1, 3], removing 3 first leaves row 1 where it was. Removing 1
				// first would shift the old row 3 to index 2 and delete the wrong entry.
				int rows[] = attachmentsTable.getSelectedRows();
				// Wir fliegen von hinten heraus, damit die Indizes nicht so verändert werden.
				for (int i = rows.length - 1; i >= 0; i--) {
					tableModel.removeAttachment(rows[i]);
				}
			}
		});

		AttachmentRenderer attachmentRenderer = new AttachmentRenderer();
		// Column 0 is narrowed to 23 pixels and column 2 to 80, and the rows are made 7 pixels
		// taller than the default.
		attachmentsTable.getColumnModel().getColumn(0).setMaxWidth(23);
		attachmentsTable.setDefaultRenderer(Object.class, attachmentRenderer);
		attachmentsTable.getColumnModel().getColumn(2).setMaxWidth(80);
		attachmentsTable.setRowHeight(attachmentsTable.getRowHeight() + 7);

		frame.setMainComponent(this);
		UIUtils.installEscapeCloseOperation(frame);
	}

	private void showFrame() {
		// Opens at 930 by 600, does not shrink below that, and is centred on the screen because
		// the location is relative to null.
		frame.setSize(930, 600);
		frame.setMinimumSize(new Dimension(930, 600));
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	/**
	 * Out-of-range types leave the combo unchanged. With five entries (indices 0 to 4), 0 and 5
	 * are ignored while 3 selects index 3; index 0 is never set here.
	 */
	public void setSupportType(int type) {
		if (type < 1) {
			return;
		}
		if (type > reasonComboBox.getModel().getSize() - 1) {
			return;
		}
		reasonComboBox.setSelectedIndex(type);
	}

	public Attachment[] getAttachments() {
		return tableModel.getAttachments().toArray(new Attachment[0]);
	}

	/**
	 * Every check is evaluated and any failure makes the result false: no reason chosen (index
	 * below 1), a subject that fails its own check, or an empty message.
	 */
	private boolean checkFields() {
		boolean somethingMissing = false;
		if (reasonComboBox.getSelectedIndex() < 1) {
			somethingMissing = true;
		}
		if (!subject.checkSyntax()) {
			somethingMissing = true;
		}
		if ("".equals(messageText.getText())) {
			somethingMissing = true;
		}
		return !somethingMissing;
	}

	/**
	 * Fails on the first file over 20 MB; otherwise it compares the sum. For example, three files
	 * of 18 MB each pass singly but total 54 MB, which is more than 50 MB, so the result is false.
	 */
	private boolean checkAttachmentSize() {
		long count = 0;
		for (Attachment attachment : tableModel.getAttachments()) {
			long size = attachment.getFile().length();
			if (size > maxAttachmentSize) {
				return false;
			} 
			count += size;
		}
		return (count <= maxSize);
	}

	private int screenshotCount = 0;

	/**
	 * Built lazily on first use and then reused; one listener serves both items and tells them
	 * apart by event source.
	 */
	private JPopupMenu getPopup() {
		if (popup == null) {
			popup = new JPopupMenu("Dateianh\u00E4nge");
			addFileAttachment = new JMenuItem("Datei anh\u00E4ngen", IconUtils.loadIcon("/icons/16x16/actions/document-open.png"));
			addScreenshotAttachment = new JMenuItem("Screenshot anh\u00E4ngen", IconUtils.loadIcon("/icons/16x16/actions/screenshot.png"));
			popup.add(addFileAttachment);
			popup.add(addScreenshotAttachment);
			ActionListener addAttachmentListener = new ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (e.getSource() == addScreenshotAttachment) {
						// The frame is iconified so the capture does not show it, and it is
						// restored afterwards whether or not a screenshot was approved or saved.
						frame.setExtendedState(JFrame.ICONIFIED);
						BufferedImage screenshot = ScreenshotPane.showApproveScreenshotPane(frame);
						if (screenshot != null) {
							try {
								File tempFile = File.createTempFile("screenshot", ".png");
								// The temporary PNG is removed when the JVM exits, not when the
								// attachment is deleted from the table.
								tempFile.deleteOnExit();
								ImageIO.write(screenshot, "png", tempFile);
								// The counter advances only after the image has been written,
								// giving names like screenshot-0.png and screenshot-1.png in order
								// of success.
								Attachment attachment = new Attachment(tempFile, "screenshot-" + screenshotCount++ + ".png");
								tableModel.addAttachment(attachment);
							} catch (IOException e1) {
								logger.error("Fehler beim erzeugen des Screenshots: " + e1.getLocalizedMessage(), e1);
								ExceptionHandler.showUnexpectedErrordialog(frame, e1);
							}
						}
						frame.setExtendedState(JFrame.NORMAL);
					} else {
						String lastPath = ClientImpl.getInstance().getLocalUserConfig().getProperty("support.attachments.files.lastSelectedPath");
						JFileChooser chooser = new JFileChooser(lastPath);
						chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
						chooser.setMultiSelectionEnabled(true);
						int result = chooser.showOpenDialog(frame);
						if (result == JFileChooser.APPROVE_OPTION) {
							File files[] = chooser.getSelectedFiles();
							for (int i = 0; i < files.length; i++) {
								Attachment attachment = new Attachment(files[i]);
								tableModel.addAttachment(attachment);
							} 
							// Remembers the absolute path of the chooser's selected file under the
							// config key, and the next chooser opens from there.
							ClientImpl.getInstance().getLocalUserConfig().setProperty("support.attachments.files.lastSelectedPath", chooser.getSelectedFile().getAbsolutePath());
						}
					}
				}
			};
			addFileAttachment.addActionListener(addAttachmentListener);
			addScreenshotAttachment.addActionListener(addAttachmentListener);
		}
		return popup;
	}

	private void showAttachmentPopup(ActionEvent e) {
		JPopupMenu popup = getPopup();
        popup.show(attachmentButton, 0, attachmentButton.getHeight());		
	}
	
	private boolean isEmail = false;
	private boolean isPhone = false;

	private void requestClose() {
		// With no attachments and an empty message the window closes at once; otherwise it closes
		// only when the confirmation returns 1.
		if (tableModel.getRowCount() <= 0 && messageText.getDocument().getLength() <= 0) {
			frame.dispose();
			instance = null;
		} else {
			int answer = UIUtils.showConfirmDialog(frame, "Wenn Sie das"
					+ " Supportprogramm nun schließen, gehen alle Eingaben unwiderruflich verloren.\n"
					+ "Möchten Sie das Programm beenden?", "Bitte bestätigen",
					"Eingaben gehen verloren", 3);
			if (answer == 1) {
				frame.dispose();
				instance = null;
			}
		}
	}
}
