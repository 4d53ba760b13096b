/*
 * Builds every part of the SMS dialog in the constructor. Only the message editor, the status
 * line, the test checkbox and the send and cancel buttons are placed in the content pane. The
 * single and mass SMS parts are built and filled with their labels but not added anywhere, so
 * callers must attach them to the exposed containers. Those containers are the split pane's free
 * right side, the top information panel and the navigation panel under the editor. No listeners
 * are attached here; every control is reached through a getter.
 */
package de.bravania.client.tools.smsclient;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog für Einzel- und Massen-SMS. Die Teile für Einzel-SMS (Kundendaten, Textbausteine) und Massen-SMS
 * (Datensatz-Anzeige, Platzhalter, Navigation) werden vom {@link SMSSender} eingehängt.
 */
public class SMSDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private JPanel mainPanel = new JPanel(new BorderLayout());
	private JPanel messagePanel = new JPanel(new BorderLayout());
	private JPanel messagePanelTopInformation = new JPanel(new BorderLayout());
	private JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	private JTextPane message = new JTextPane();
	/**
	 * An HTML editor pane used only for display, since it is set non-editable during setup.
	 */
	private JEditorPane sendTime = new JEditorPane("text/html", "");
	/**
	 * Starts as "Sofort" while no send time is set; the clear button beside it is hidden until
	 * callers show it.
	 */
	private JLabel sendTimeValue = new JLabel("Sofort");
	private JButton sendTimeClear = new JButton("X");
	/**
	 * Starts at 0 characters and a count of 1 SMS; the dialog does not update these values itself.
	 */
	private JLabel smsLength = new JLabel("0");
	private JLabel smsCount = new JLabel("1");
	/**
	 * Icons are loaded while the fields are initialised, so a missing resource stops the dialog
	 * from being built.
	 */
	private JLabel massSMSCountInfoIcon = new JLabel(icon("/icons/16x16/status/dialog-information.png"));
	/**
	 * Empty holder below the editor into which callers put the single or mass navigation panel.
	 */
	private JPanel smsNavigationPanel = new JPanel(new BorderLayout());

	private JButton approveButton = new JButton("SMS Senden", icon("/icons/16x16/actions/mail-send.png"));
	private JButton cancelButton = new JButton("Abbrechen", icon("/icons/16x16/actions/dialog-cancel.png"));
	private JCheckBox testSMS = new JCheckBox("Test-SMS");

	// Einzel-SMS
	private JPanel customerInformationPanel = new JPanel(new MigLayout("", "[][grow,fill]"));
	private JLabel kundeKDNR = new JLabel();
	private JLabel kundeName = new JLabel();
	private JLabel kundeStrasse = new JLabel();
	private JLabel kundeOrt = new JLabel();
	/**
	 * Holds mixed objects because the combo box is editable: entries can be receiver numbers or
	 * text typed by the user.
	 */
	private JComboBox<Object> receiverNumbers = new JComboBox<>();
	private JLabel numberInformationIcon = new JLabel();
	private JLabel numberInformationMessage = new JLabel();
	private JTree presetTree = new JTree();
	private JScrollPane singleSMSPresetTreeComponent = new JScrollPane(presetTree);
	private JPanel singleSMSNavigation = new JPanel(new FlowLayout(FlowLayout.LEFT));

	// Massen-SMS
	private JPanel massSMSDataInformationPanel = new JPanel(new MigLayout("", "[][grow,fill]"));
	private JLabel placeholderNumberValueLabel = new JLabel();
	/**
	 * Fixed at five slots; the setup loop and the numbered getters both assume indices 0 to 4.
	 */
	private JLabel[] placeholderNameLabels = new JLabel[5];
	private JLabel[] placeholderValueLabels = new JLabel[5];
	private JLabel massNumbersFilteredIcon = new JLabel(icon("/icons/16x16/status/dialog-warning.png"));
	private JLabel massNumbersFilteredMessage = new JLabel();
	private JList<String> massSMSplaceHolderList = new JList<>();
	private JScrollPane massSMSplaceHolderListComponent = new JScrollPane(massSMSplaceHolderList);
	private JPanel massSMSNavigation = new JPanel(new FlowLayout(FlowLayout.LEFT));
	private JButton goFirstView = new JButton("|<");
	private JButton goPreviousView = new JButton("<");
	private JButton goNextView = new JButton(">");
	private JButton goLastView = new JButton(">|");
	/**
	 * Both counters start as "0" and are only labels; they are not bound to any data.
	 */
	private JLabel dataSetCurrentRow = new JLabel("0");
	private JLabel dataSetRowcount = new JLabel("0");
	private JToggleButton previewMessageToggleButton = new JToggleButton("Vorschau");

	public SMSDialog(Dialog owner) {
		super(owner);
		initComponents();
	}

	/**
	 * getResource returns null for a missing path, which ImageIcon does not accept.
	 */
	private static ImageIcon icon(String path) {
		return new ImageIcon(SMSDialog.class.getResource(path));
	}

	private void initComponents() {
		// Kundendaten und Empfänger
		customerInformationPanel.setBorder(new TitledBorder("Empfänger"));
		customerInformationPanel.add(new JLabel("Kunden-Nr.:"));
		customerInformationPanel.add(kundeKDNR, "wrap");
		customerInformationPanel.add(new JLabel("Name:"));
		customerInformationPanel.add(kundeName, "wrap");
		customerInformationPanel.add(new JLabel("Straße:"));
		customerInformationPanel.add(kundeStrasse, "wrap");
		customerInformationPanel.add(new JLabel("Ort:"));
		customerInformationPanel.add(kundeOrt, "wrap");
		customerInformationPanel.add(new JLabel("Mobilnummer:"));
		receiverNumbers.setEditable(true);
		customerInformationPanel.add(receiverNumbers, "wrap");
		// skip leaves the label column empty so the icon and its message sit under the number
		// combo box; growx 0 keeps the icon at its own size.
		customerInformationPanel.add(numberInformationIcon, "skip, split 2, growx 0");
		customerInformationPanel.add(numberInformationMessage);
		// The hint icon and message start hidden until callers have something to report about the
		// number.
		numberInformationIcon.setVisible(false);
		numberInformationMessage.setVisible(false);
		singleSMSNavigation.add(new JLabel("Doppelklick fügt einen Textbaustein ein"));

		// Datensatz einer Massen-SMS
		massSMSDataInformationPanel.setBorder(new TitledBorder("Datensatz"));
		massSMSDataInformationPanel.add(new JLabel("Mobilnummer:"));
		massSMSDataInformationPanel.add(placeholderNumberValueLabel, "wrap");
		for (int i = 0; i < 5; i++) {
			// The visible numbering starts at 1, while the array index starts at 0.
			placeholderNameLabels[i] = new JLabel("Platzhalter " + (i + 1) + ":");
			placeholderValueLabels[i] = new JLabel();
			massSMSDataInformationPanel.add(placeholderNameLabels[i]);
			massSMSDataInformationPanel.add(placeholderValueLabels[i], "wrap");
		}
		// The warning icon and message share one row spanning both columns and stay hidden until
		// callers show them.
		massSMSDataInformationPanel.add(massNumbersFilteredIcon, "span 2, split 2, growx 0");
		massSMSDataInformationPanel.add(massNumbersFilteredMessage);
		massNumbersFilteredIcon.setVisible(false);
		massNumbersFilteredMessage.setVisible(false);
		// Distinct action commands let one listener on all four buttons tell them apart with
		// getActionCommand.
		goFirstView.setActionCommand("first");
		goPreviousView.setActionCommand("previous");
		goNextView.setActionCommand("next");
		goLastView.setActionCommand("last");
		massSMSNavigation.add(goFirstView);
		massSMSNavigation.add(goPreviousView);
		massSMSNavigation.add(new JLabel("Datensatz"));
		massSMSNavigation.add(dataSetCurrentRow);
		massSMSNavigation.add(new JLabel("von"));
		massSMSNavigation.add(dataSetRowcount);
		massSMSNavigation.add(goNextView);
		massSMSNavigation.add(goLastView);
		massSMSNavigation.add(previewMessageToggleButton);

		// Nachricht
		JPanel editor = new JPanel(new MigLayout("", "[][grow,fill][]", "[][grow,fill][][]"));
		editor.add(sendTime);
		editor.add(sendTimeValue);
		editor.add(sendTimeClear, "wrap");
		sendTime.setEditable(false);
		sendTimeClear.setVisible(false);
		editor.add(new JScrollPane(message), "span 3, grow, wrap");
		// split 6 fits six components into one cell: the label, the length, the second label, the
		// count, the info icon and an empty label that carries the wrap.
		editor.add(new JLabel("Zeichen:"), "span 3, split 6");
		editor.add(smsLength);
		editor.add(new JLabel("Anzahl SMS:"), "gapleft 15");
		editor.add(smsCount);
		editor.add(massSMSCountInfoIcon);
		// The tooltip explains that in mass mode the count is worked out from the first record.
		massSMSCountInfoIcon.setToolTipText("Berechnet mit den Inhalten des ersten Datensatzes");
		massSMSCountInfoIcon.setVisible(false);
		editor.add(new JLabel(""), "wrap");
		editor.add(smsNavigationPanel, "span 3, growx");
		message.setBorder(new EmptyBorder(2, 2, 2, 2));

		// Only the left side is set; the right side stays empty until a caller adds, for example,
		// the preset tree or the placeholder list.
		splitPane.setLeftComponent(editor);
		messagePanel.add(messagePanelTopInformation, BorderLayout.NORTH);
		messagePanel.add(splitPane, BorderLayout.CENTER);
		mainPanel.add(messagePanel);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(testSMS);
		buttons.add(approveButton);
		buttons.add(cancelButton);

		// The main panel fills the dialog and the button row sits at the bottom.
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	public JPanel getMainPanel() {
		return mainPanel;
	}

	public JPanel getMessagePanel() {
		return messagePanel;
	}

	public JPanel getMessagePanelTopInformation() {
		return messagePanelTopInformation;
	}

	public JSplitPane getSplitPane() {
		return splitPane;
	}

	public JTextPane getMessage() {
		return message;
	}

	public JEditorPane getSendTime() {
		return sendTime;
	}

	public JLabel getSendTimeValue() {
		return sendTimeValue;
	}

	public JButton getSendTimeClear() {
		return sendTimeClear;
	}

	public JLabel getSmsLength() {
		return smsLength;
	}

	public JLabel getSmsCount() {
		return smsCount;
	}

	public JLabel getMassSMSCountInfoIcon() {
		return massSMSCountInfoIcon;
	}

	public JPanel getSmsNavigationPanel() {
		return smsNavigationPanel;
	}

	public JButton getApproveButton() {
		return approveButton;
	}

	public JButton getCancelButton() {
		return cancelButton;
	}

	public JCheckBox getTestSMS() {
		return testSMS;
	}

	public JPanel getCustomerInformationPanel() {
		return customerInformationPanel;
	}

	public JLabel getKundeKDNR() {
		return kundeKDNR;
	}

	public JLabel getKundeName() {
		return kundeName;
	}

	public JLabel getKundeStrasse() {
		return kundeStrasse;
	}

	public JLabel getKundeOrt() {
		return kundeOrt;
	}

	public JComboBox<Object> getReceiverNumbers() {
		return receiverNumbers;
	}

	public JLabel getNumberInformationIcon() {
		return numberInformationIcon;
	}

	public JLabel getNumberInformationMessage() {
		return numberInformationMessage;
	}

	public JTree getPresetTree() {
		return presetTree;
	}

	public JScrollPane getSingleSMSPresetTreeComponent() {
		return singleSMSPresetTreeComponent;
	}

	public JPanel getSingleSMSNavigation() {
		return singleSMSNavigation;
	}

	public JPanel getMassSMSDataInformationPanel() {
		return massSMSDataInformationPanel;
	}

	public JLabel getPlaceholderNumberValueLabel() {
		return placeholderNumberValueLabel;
	}

	/**
	 * Placeholder n maps to array index n - 1 in the name labels.
	 */
	public JLabel getPlaceholder1NameLabel() {
		return placeholderNameLabels[0];
	}

	public JLabel getPlaceholder2NameLabel() {
		return placeholderNameLabels[1];
	}

	public JLabel getPlaceholder3NameLabel() {
		return placeholderNameLabels[2];
	}

	public JLabel getPlaceholder4NameLabel() {
		return placeholderNameLabels[3];
	}

	public JLabel getPlaceholder5NameLabel() {
		return placeholderNameLabels[4];
	}

	/**
	 * Placeholder n maps to array index n - 1 in the value labels.
	 */
	public JLabel getPlaceholder1ValueLabel() {
		return placeholderValueLabels[0];
	}

	public JLabel getPlaceholder2ValueLabel() {
		return placeholderValueLabels[1];
	}

	public JLabel getPlaceholder3ValueLabel() {
		return placeholderValueLabels[2];
	}

	public JLabel getPlaceholder4ValueLabel() {
		return placeholderValueLabels[3];
	}

	public JLabel getPlaceholder5ValueLabel() {
		return placeholderValueLabels[4];
	}

	public JLabel getMassNumbersFilteredIcon() {
		return massNumbersFilteredIcon;
	}

	public JLabel getMassNumbersFilteredMessage() {
		return massNumbersFilteredMessage;
	}

	public JList<String> getMassSMSplaceHolderList() {
		return massSMSplaceHolderList;
	}

	public JScrollPane getMassSMSplaceHolderListComponent() {
		return massSMSplaceHolderListComponent;
	}

	public JPanel getMassSMSNavigation() {
		return massSMSNavigation;
	}

	public JButton getGoFirstView() {
		return goFirstView;
	}

	public JButton getGoPreviousView() {
		return goPreviousView;
	}

	public JButton getGoNextView() {
		return goNextView;
	}

	public JButton getGoLastView() {
		return goLastView;
	}

	public JLabel getDataSetCurrentRow() {
		return dataSetCurrentRow;
	}

	public JLabel getDataSetRowcount() {
		return dataSetRowcount;
	}

	public JToggleButton getPreviewMessageToggleButton() {
		return previewMessageToggleButton;
	}
}
