/*
 * Lays out the file transfer form on a MigLayout grid addressed by explicit cell coordinates. The
 * grid holds a heading, the file table with add and remove buttons beside it, count and size
 * labels, a background check box and a right-aligned send and cancel bar. The table starts without
 * a custom model, and the remove and send buttons start disabled. Setting the model, filling the
 * labels and enabling buttons is left to the caller through the getters.
 */
package de.bravania.client.tools.filetransfer;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Formular des Dateitransfers: Dateiliste, Hinzufügen/Entfernen, Zähler und Senden.
 */
public class FileTransferPanel extends JPanel {

	public FileTransferPanel() {
		initComponents();
	}

	public JButton getAddFilesButton() {
		return addFilesButton;
	}

	public JButton getRemoveFilesButton() {
		return removeFilesButton;
	}

	public JTable getFilesTable() {
		return filesTable;
	}

	public JLabel getFilesCountLabel() {
		return filesCountLabel;
	}

	public JLabel getFilesSizeLabel() {
		return filesSizeLabel;
	}

	public JCheckBox getDownloadInBackground() {
		return downloadInBackground;
	}

	public JButton getSendButton() {
		return sendButton;
	}

	public JButton getCancelButton() {
		return cancelButton;
	}

	private JLabel label1;
	private JScrollPane scrollPane1;
	private JTable filesTable;
	private JButton addFilesButton;
	private JButton removeFilesButton;
	private JLabel filesCountLabel;
	private JLabel filesSizeLabel;
	private JCheckBox downloadInBackground;
	private JPanel buttonBar;
	private JButton sendButton;
	private JButton cancelButton;

	private void initComponents() {
		label1 = new JLabel();
		scrollPane1 = new JScrollPane();
		filesTable = new JTable();
		addFilesButton = new JButton();
		removeFilesButton = new JButton();
		filesCountLabel = new JLabel();
		filesSizeLabel = new JLabel();
		downloadInBackground = new JCheckBox();
		buttonBar = new JPanel();
		sendButton = new JButton();
		cancelButton = new JButton();

		//======== this ========
		setBorder(new EmptyBorder(5, 5, 5, 5));
		// The grid has two columns, the first starting at 400px and growing, and seven rows of
		// which only the fourth grows. hidemode 3 makes hidden components take no space.
		setLayout(new MigLayout("fill, hidemode 3", "[400px,grow,fill][fill]", "[][][][grow,fill][][][]"));

		label1.setText("Folgende Dateien und Verzeichnisse werden übertragen:");
		// cell 0 0 2 1 means column 0, row 0, two columns wide and one row high, so the heading
		// spans both columns.
		add(label1, "cell 0 0 2 1");

		scrollPane1.setViewportView(filesTable);
		// The table spans rows 1 to 3 of column 0, so the buttons in rows 1 and 2 sit beside it.
		// Row 3, the growing row, gives it extra height; its height is at least 200px, with 250px
		// preferred.
		add(scrollPane1, "cell 0 1 1 3,height 200px:250px");

		addFilesButton.setText("Hinzufügen ...");
		add(addFilesButton, "cell 1 1");

		removeFilesButton.setText("Entfernen");
		removeFilesButton.setEnabled(false);
		add(removeFilesButton, "cell 1 2");

		filesCountLabel.setText("Keine Dateien");
		// split 2 shares cell 0 4 with the size label, which is pushed right at its natural width
		// and starts with no text.
		add(filesCountLabel, "cell 0 4,split 2");
		add(filesSizeLabel, "cell 0 4,alignx right,growx 0");

		downloadInBackground.setText("Im Hintergrund übertragen (ohne Fortschrittsanzeige)");
		add(downloadInBackground, "cell 0 5 2 1");

		//======== buttonBar ========
		{
			buttonBar.setLayout(new BorderLayout());
			JPanel buttons = new JPanel(new MigLayout("insets 0", "[][]", "[]"));
			sendButton.setText("Senden");
			sendButton.setEnabled(false);
			buttons.add(sendButton, "cell 0 0");
			cancelButton.setText("Abbrechen");
			buttons.add(cancelButton, "cell 1 0");
			buttonBar.add(buttons, BorderLayout.EAST);
		}
		// The bar spans both columns in the last row, and its inner buttons sit at the east edge
		// of a BorderLayout, which right-aligns them.
		add(buttonBar, "cell 0 6 2 1");
	}
}
