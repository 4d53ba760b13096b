/*
 * Lays out the support request form. A growing left panel holds the reason combo box, the subject
 * field and a wrapping message area, and a fixed 300px right column stacks the contact block above
 * the attachment block. Most inputs are protected fields, so a subclass or code in the same
 * package can fill them and attach behavior. The two attachment summary labels are exposed through
 * getters instead. Only layout and initial texts are set here; no listeners are registered.
 */
package de.bravania.client.tools.support.ui;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Formular der Supportanfrage: Ansprechpartner, Anliegen, Betreff, Nachricht und Anhänge.
 */
public class SupportPanel extends JPanel {

	/**
	 * Eingabefeld für den Betreff, das einen leeren Betreff ablehnt.
	 */
	public static class SubjectField extends JTextField {

		/**
		 * Passes only when at least one character remains after trimming, so a subject of only
		 * spaces fails.
		 */
		public boolean checkSyntax() {
			return getText().trim().length() > 0;
		}
	}

	public SupportPanel() {
		initComponents();
	}

	public JLabel getAttachmentCountLabel() {
		return attachmentCountLabel;
	}

	public JLabel getAttachmentSizeLabel() {
		return attachmentSizeLabel;
	}

	private JPanel contactPanel;
	private JLabel label1;
	/**
	 * The name is an editable text field, while email, phone and company below are plain labels
	 * the user cannot edit.
	 */
	protected JTextField customerName;
	private JLabel label2;
	protected JLabel emailAddress;
	private JLabel label3;
	protected JLabel phoneNumber;
	private JLabel label4;
	protected JLabel companyInformation;
	private JPanel requestPanel;
	private JLabel label5;
	protected JComboBox<String> reasonComboBox;
	private JLabel label6;
	protected SubjectField subject;
	private JLabel label7;
	private JScrollPane messageScrollPane;
	protected JTextArea messageText;
	private JPanel attachmentPanel;
	private JScrollPane attachmentsScrollPane;
	protected JTable attachmentsTable;
	protected JButton attachmentButton;
	protected JButton deleteAttachmentButton;
	private JLabel attachmentCountLabel;
	private JLabel attachmentSizeLabel;

	private void initComponents() {
		contactPanel = new JPanel();
		label1 = new JLabel();
		customerName = new JTextField();
		label2 = new JLabel();
		emailAddress = new JLabel();
		label3 = new JLabel();
		phoneNumber = new JLabel();
		label4 = new JLabel();
		companyInformation = new JLabel();
		requestPanel = new JPanel();
		label5 = new JLabel();
		reasonComboBox = new JComboBox<>();
		label6 = new JLabel();
		subject = new SubjectField();
		label7 = new JLabel();
		messageScrollPane = new JScrollPane();
		messageText = new JTextArea();
		attachmentPanel = new JPanel();
		attachmentsScrollPane = new JScrollPane();
		attachmentsTable = new JTable();
		attachmentButton = new JButton();
		deleteAttachmentButton = new JButton();
		attachmentCountLabel = new JLabel();
		attachmentSizeLabel = new JLabel();

		//======== this ========
		setBorder(new EmptyBorder(5, 5, 5, 5));
		// The left column grows and fills, the right column is fixed at 300px by the "!"
		// constraint, and the single row fills the height.
		setLayout(new MigLayout("fill, hidemode 3", "[grow,fill][300!,fill]", "[grow,fill]"));

		//======== requestPanel ========
		{
			requestPanel.setBorder(new CompoundBorder(new TitledBorder("Ihre Anfrage"), new EmptyBorder(5, 5, 5, 5)));
			// The third row grows, so the message area takes the remaining height.
			requestPanel.setLayout(new MigLayout("fill, hidemode 3", "[80px,fill][grow,fill]", "[][][grow,fill]"));

			label5.setText("Anliegen");
			requestPanel.add(label5, "cell 0 0");
			// Index 0 is the placeholder prompt, not a reason, so only indexes 1 to 4 mean a
			// reason was chosen.
			reasonComboBox.setModel(new DefaultComboBoxModel<>(new String[] {
					"<bitte auswählen>",
					"Support anfordern",
					"einen Wunsch äußern",
					"einen Fehler melden",
					"eine Mitteilung machen"
			}));
			requestPanel.add(reasonComboBox, "cell 1 0");

			label6.setText("Betreff");
			requestPanel.add(label6, "cell 0 1");
			requestPanel.add(subject, "cell 1 1");

			label7.setText("Nachricht");
			// aligny top and growy 0 keep the label at the top of the tall message row instead of
			// stretching it.
			requestPanel.add(label7, "cell 0 2,aligny top,growy 0");
			// Lines wrap at word boundaries, so long text does not need horizontal scrolling.
			messageText.setLineWrap(true);
			messageText.setWrapStyleWord(true);
			messageScrollPane.setViewportView(messageText);
			requestPanel.add(messageScrollPane, "cell 1 2");
		}
		add(requestPanel, "cell 0 0");

		//======== contactPanel / attachmentPanel ========
		{
			// insets 0 keeps the nested column flush with the outer grid; its second row grows, so
			// the attachment block takes the height left under the contact block.
			JPanel rightPanel = new JPanel(new MigLayout("fill, insets 0, hidemode 3", "[grow,fill]", "[][grow,fill]"));

			contactPanel.setBorder(new CompoundBorder(new TitledBorder("Ansprechpartner"), new EmptyBorder(5, 5, 5, 5)));
			contactPanel.setLayout(new MigLayout("hidemode 3", "[60px,fill][grow,fill]", "[][][][]"));
			label1.setText("Name");
			contactPanel.add(label1, "cell 0 0");
			contactPanel.add(customerName, "cell 1 0");
			label2.setText("E-Mail");
			contactPanel.add(label2, "cell 0 1");
			contactPanel.add(emailAddress, "cell 1 1");
			label3.setText("Telefon");
			contactPanel.add(label3, "cell 0 2");
			contactPanel.add(phoneNumber, "cell 1 2");
			label4.setText("Firma");
			contactPanel.add(label4, "cell 0 3");
			contactPanel.add(companyInformation, "cell 1 3");
			rightPanel.add(contactPanel, "cell 0 0");

			attachmentPanel.setBorder(new CompoundBorder(new TitledBorder("Anhänge"), new EmptyBorder(5, 5, 5, 5)));
			attachmentPanel.setLayout(new MigLayout("fill, hidemode 3", "[grow,fill][]", "[][][grow,fill][][]"));
			attachmentButton.setText("Anhängen ...");
			// Both buttons span the two columns and so stretch over the full width.
			attachmentPanel.add(attachmentButton, "cell 0 0 2 1");
			deleteAttachmentButton.setText("Entfernen");
			// Starts disabled; nothing in this panel enables it, which is left to code outside.
			deleteAttachmentButton.setEnabled(false);
			attachmentPanel.add(deleteAttachmentButton, "cell 0 1 2 1");
			attachmentsScrollPane.setViewportView(attachmentsTable);
			attachmentPanel.add(attachmentsScrollPane, "cell 0 2 2 1");
			// The count label starts with the text for an empty list, and the size label starts
			// blank, right-aligned in the second column.
			attachmentCountLabel.setText("Keine Anhänge");
			attachmentPanel.add(attachmentCountLabel, "cell 0 3");
			attachmentPanel.add(attachmentSizeLabel, "cell 1 3,alignx right");
			rightPanel.add(attachmentPanel, "cell 0 1");

			add(rightPanel, "cell 1 0");
		}
	}
}
