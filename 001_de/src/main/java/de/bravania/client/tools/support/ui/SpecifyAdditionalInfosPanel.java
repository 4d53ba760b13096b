/*
 * Builds a small form that asks for a mail address, or for a tick stating there is none, plus a
 * phone number. Callers get the email field, the checkbox and the phone field through getters. The
 * panel only lays out and links its fields; reading and checking the input is left to the caller.
 */
package de.bravania.client.tools.support.ui;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Abfrage von Mailadresse (oder der Angabe, keine zu haben) und Telefonnummer für die Supportanfrage.
 */
public class SpecifyAdditionalInfosPanel extends JPanel {

	public SpecifyAdditionalInfosPanel() {
		initComponents();
	}

	public JTextField getEmail() {
		return email;
	}

	public JCheckBox getEmailCheckbox() {
		return emailCheckbox;
	}

	public JTextField getPhone() {
		return phone;
	}

	private JLabel label1;
	private JLabel label2;
	private JTextField email;
	private JCheckBox emailCheckbox;
	private JLabel label3;
	private JTextField phone;

	private void initComponents() {
		label1 = new JLabel();
		label2 = new JLabel();
		email = new JTextField();
		emailCheckbox = new JCheckBox();
		label3 = new JLabel();
		phone = new JTextField();

		//======== this ========
		setBorder(new EmptyBorder(10, 10, 10, 10));
		// Two columns, with labels at 80px and inputs at least 250px that grow; four rows hold the
		// intro text, email, checkbox and phone.
		setLayout(new MigLayout("hidemode 3", "[80px,fill][250px,grow,fill]", "[][][][]"));

		// The html wrapper lets the label wrap its long text; the cell spans both columns.
		label1.setText("<html><body>Damit wir Ihnen antworten können, geben Sie bitte Ihre Mailadresse an.</body></html>");
		add(label1, "cell 0 0 2 1");

		label2.setText("E-Mail");
		add(label2, "cell 0 1");
		add(email, "cell 1 1");

		emailCheckbox.setText("Ich besitze keine Mailadresse");
		// Ticking the checkbox disables the email field and unticking enables it again; the text
		// already in the field is left as is.
		emailCheckbox.addItemListener(e -> email.setEnabled(!emailCheckbox.isSelected()));
		add(emailCheckbox, "cell 1 2");

		label3.setText("Telefon");
		add(label3, "cell 0 3");
		add(phone, "cell 1 3");
	}
}
