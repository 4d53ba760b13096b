/*
 * Builds the general settings for the Ford interfaces as a tabbed pane. Its one tab here,
 * "Allgemein", holds three titled sections in a scroll pane: dealer number and switches, FSA
 * certificate status with an upload button, and ECAT defaults. Editable rows carry a hidden error
 * icon named after a global configuration key with no {company} placeholder. Further tabs, values
 * and listeners come from outside through the getters; nothing here reads or writes configuration.
 */
package de.bravania.client.server.settings.ui;

import de.bravania.client.dms.ui.ComboboxFirma;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Einstellungen der Ford-Schnittstellen, je Firma ein weiterer Reiter
 */
public class M012Panel extends JTabbedPane {

	public M012Panel() {
		initComponents();
	}

	public JButton getFsaCertificateUploadButton() {
		return fsaCertificateUploadButton;
	}

	public JComboBox<ComboboxFirma> getEcatDefaultCompany() {
		return ecatDefaultCompany;
	}

	public JTextField getDealerNumberCertificate() {
		return dealerNumberCertificate;
	}

	public JComboBox<String> getFordstarTracelogs() {
		return fordstarTracelogs;
	}

	public JComboBox<String> getAutomaticCertificateDownload() {
		return automaticCertificateDownload;
	}

	public JTextField getEcatSessionTimeout() {
		return ecatSessionTimeout;
	}

	public JLabel getFsaCertificateState() {
		return fsaCertificateState;
	}

	public JLabel getFsaCertificateLastUpload() {
		return fsaCertificateLastUpload;
	}

	public JScrollPane getScollPane() {
		return scollPane;
	}

	private void initComponents() {
		panel1 = new JPanel();
		panel2 = new JPanel();
		panel3 = new JPanel();
		//======== panel1 ========
		panel1.setLayout(new MigLayout("gap 10 10, wrap 3", "[180px!,label][16px!,fill][300px,grow,fill]", ""));
		panel1.setBorder(new CompoundBorder(new TitledBorder("Allgemein"), new EmptyBorder(5, 5, 5, 5)));
		dealerNumberCertificate = new JTextField();
		panel1.add(new JLabel("H\u00e4ndlernummer Zertifikat"));
		statusIcon1 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		// The name is a global key, so a lookup must use exactly this text to find the icon.
		statusIcon1.setName("certificate.dealer-number");
		statusIcon1.setVisible(false);
		panel1.add(statusIcon1);
		panel1.add(dealerNumberCertificate);
		// Index 0 is deaktiviert and index 1 is aktiviert, so the boolean follows the index: 0 is
		// off and 1 is on.
		automaticCertificateDownload = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"deaktiviert", "aktiviert"}));
		panel1.add(new JLabel("Automatischer Zertifikatsdownload"));
		statusIcon2 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon2.setName("certificate.auto-download.enable");
		statusIcon2.setVisible(false);
		panel1.add(statusIcon2);
		panel1.add(automaticCertificateDownload);
		fordstarTracelogs = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"deaktiviert", "aktiviert"}));
		panel1.add(new JLabel("FordStar Tracelogs"));
		statusIcon3 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon3.setName("fordstar.traces.enable");
		statusIcon3.setVisible(false);
		panel1.add(statusIcon3);
		panel1.add(fordstarTracelogs);
		//======== panel2 ========
		panel2.setLayout(new MigLayout("gap 10 10, wrap 3", "[180px!,label][16px!,fill][300px,grow,fill]", ""));
		panel2.setBorder(new CompoundBorder(new TitledBorder("FSA-Zertifikat"), new EmptyBorder(5, 5, 5, 5)));
		// Read-only status values start as "-" until they are filled through the getters. The
		// empty JLabel holds the icon column, so the row still has three cells.
		fsaCertificateState = new JLabel("-");
		panel2.add(new JLabel("Zustand"));
		panel2.add(new JLabel());
		panel2.add(fsaCertificateState);
		fsaCertificateLastUpload = new JLabel("-");
		panel2.add(new JLabel("Letzter Upload"));
		panel2.add(new JLabel());
		panel2.add(fsaCertificateLastUpload);
		// No listener is attached here; any action has to be added through
		// getFsaCertificateUploadButton.
		fsaCertificateUploadButton = new JButton("Zertifikate hochladen...");
		// skip 2 places the button in the value column, and growx 0 keeps it at its natural width.
		panel2.add(fsaCertificateUploadButton, "skip 2, growx 0");
		//======== panel3 ========
		panel3.setLayout(new MigLayout("gap 10 10, wrap 3", "[180px!,label][16px!,fill][300px,grow,fill]", ""));
		panel3.setBorder(new CompoundBorder(new TitledBorder("ECAT"), new EmptyBorder(5, 5, 5, 5)));
		// Created without items; companies must be added by the caller before any selection is
		// possible.
		ecatDefaultCompany = new JComboBox<ComboboxFirma>();
		panel3.add(new JLabel("Standardfirma"));
		statusIcon4 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon4.setName("ecat.default.firma");
		statusIcon4.setVisible(false);
		panel3.add(statusIcon4);
		panel3.add(ecatDefaultCompany);
		// A plain text field for a value in minutes; no number check happens here.
		ecatSessionTimeout = new JTextField();
		panel3.add(new JLabel("Session-Timeout (Minuten)"));
		statusIcon5 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon5.setName("ecat.session.timeout");
		statusIcon5.setVisible(false);
		panel3.add(statusIcon5);
		panel3.add(ecatSessionTimeout);
		JPanel content = new JPanel(new MigLayout("insets 10, wrap 1", "[grow,fill]", ""));
		content.add(panel1);
		content.add(panel2);
		content.add(panel3);
		// Only the content is wrapped in the scroll pane, which becomes the first tab;
		// getScollPane exposes this pane to callers.
		scollPane = new JScrollPane(content);
		addTab("Allgemein", scollPane);
	}

	private JButton fsaCertificateUploadButton;
	private JPanel panel1;
	private JTextField dealerNumberCertificate;
	protected JLabel statusIcon1;
	private JComboBox<String> automaticCertificateDownload;
	protected JLabel statusIcon2;
	private JComboBox<String> fordstarTracelogs;
	protected JLabel statusIcon3;
	private JPanel panel2;
	private JLabel fsaCertificateState;
	private JLabel fsaCertificateLastUpload;
	private JPanel panel3;
	private JComboBox<ComboboxFirma> ecatDefaultCompany;
	protected JLabel statusIcon4;
	private JTextField ecatSessionTimeout;
	protected JLabel statusIcon5;
	private JScrollPane scollPane;
}
