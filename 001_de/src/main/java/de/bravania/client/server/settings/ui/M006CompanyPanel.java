/*
 * Builds the PSA-related settings form for one company: an EDMS section and a Speeder section with
 * communication type, PSA-Box path and SFTP fields. Each row has a hidden error icon whose
 * component name is the configuration key pattern with a {company} placeholder, so code that marks
 * rejected keys can find the icon by that name. The input fields are reached through getters. The
 * icons stay protected fields named statusIcon1 to statusIcon7, the naming M103SettingsPane
 * matches when it scans its own panel.
 */
package de.bravania.client.server.settings.ui;

import java.awt.BorderLayout;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * PSA-Einstellungen einer Firma
 */
public class M006CompanyPanel extends JPanel {

	public M006CompanyPanel() {
		initComponents();
	}

	public JComboBox<String> getEdmsEnabled() {
		return edmsEnabled;
	}

	public JComboBox<String> getSpeederEnabled() {
		return speederEnabled;
	}

	public JComboBox<String> getSpeederCommunicationType() {
		return speederCommunicationType;
	}

	public JTextField getPsaboxPath() {
		return psaboxPath;
	}

	public JTextField getSftpUsername() {
		return sftpUsername;
	}

	public JTextField getSftpPassword() {
		return sftpPassword;
	}

	public JTextField getSftpRRDINumber() {
		return sftpRRDINumber;
	}

	private void initComponents() {
		panel1 = new JPanel();
		panel2 = new JPanel();
		setBorder(new EmptyBorder(0, 0, 0, 0));
		//======== panel1 ========
		panel1.setLayout(new MigLayout("gap 10 10, wrap 3", "[180px!,label][16px!,fill][300px,grow,fill]", ""));
		panel1.setBorder(new CompoundBorder(new TitledBorder("EDMS"), new EmptyBorder(5, 5, 5, 5)));
		// Item order sets the meaning of the selection: index 0 is deaktiviert and index 1 is
		// aktiviert, the same boolean scheme the settings panes test with index == 1.
		edmsEnabled = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"deaktiviert", "aktiviert"}));
		panel1.add(new JLabel("EDMS"));
		// getResource returns null when the icon is absent from the classpath, and the panel then
		// cannot be built. Each row loads its own icon instance.
		statusIcon1 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		// The name keeps the literal {company} placeholder, so a lookup by key only finds this
		// icon if the key is given in exactly this form, not with the company code filled in.
		statusIcon1.setName("company[{company}].edms.enabled");
		// Hidden until a result marks the key as rejected; the middle column has a fixed 16px
		// width, so showing or hiding the icon does not shift the value field.
		statusIcon1.setVisible(false);
		panel1.add(statusIcon1);
		panel1.add(edmsEnabled);
		//======== panel2 ========
		panel2.setLayout(new MigLayout("gap 10 10, wrap 3", "[180px!,label][16px!,fill][300px,grow,fill]", ""));
		panel2.setBorder(new CompoundBorder(new TitledBorder("Speeder"), new EmptyBorder(5, 5, 5, 5)));
		speederEnabled = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"deaktiviert", "aktiviert"}));
		panel2.add(new JLabel("Speeder"));
		statusIcon2 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon2.setName("company[{company}].speeder.enabled");
		statusIcon2.setVisible(false);
		panel2.add(statusIcon2);
		panel2.add(speederEnabled);
		// Indices are 0 for PSA-Box, 1 for SFTP and 2 for Test; any code that reads this choice by
		// index depends on this order.
		speederCommunicationType = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"PSA-Box", "SFTP", "Test"}));
		panel2.add(new JLabel("Kommunikation"));
		statusIcon3 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon3.setName("company[{company}].speeder.commtype");
		statusIcon3.setVisible(false);
		panel2.add(statusIcon3);
		panel2.add(speederCommunicationType);
		// The path and the SFTP fields are plain text fields with no check here, so any validation
		// happens in the code that reads them.
		psaboxPath = new JTextField();
		panel2.add(new JLabel("PSA-Box Pfad"));
		statusIcon4 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon4.setName("company[{company}].speeder.psabox.path");
		statusIcon4.setVisible(false);
		panel2.add(statusIcon4);
		panel2.add(psaboxPath);
		sftpUsername = new JTextField();
		panel2.add(new JLabel("SFTP-Benutzer"));
		statusIcon5 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon5.setName("company[{company}].speeder.sftp.login");
		statusIcon5.setVisible(false);
		panel2.add(statusIcon5);
		panel2.add(sftpUsername);
		sftpPassword = new JTextField();
		panel2.add(new JLabel("SFTP-Passwort"));
		statusIcon6 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon6.setName("company[{company}].speeder.sftp.password");
		statusIcon6.setVisible(false);
		panel2.add(statusIcon6);
		panel2.add(sftpPassword);
		sftpRRDINumber = new JTextField();
		panel2.add(new JLabel("RRDI-Nummer"));
		statusIcon7 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon7.setName("company[{company}].speeder.sftp.rrdi");
		statusIcon7.setVisible(false);
		panel2.add(statusIcon7);
		panel2.add(sftpRRDINumber);
		// Both titled sections stack in one column that grows to the panel width inside the
		// BorderLayout center.
		JPanel content = new JPanel(new MigLayout("insets 10, wrap 1", "[grow,fill]", ""));
		content.add(panel1);
		content.add(panel2);
		setLayout(new BorderLayout());
		add(content, BorderLayout.CENTER);
	}

	private JPanel panel1;
	private JComboBox<String> edmsEnabled;
	protected JLabel statusIcon1;
	private JPanel panel2;
	private JComboBox<String> speederEnabled;
	protected JLabel statusIcon2;
	private JComboBox<String> speederCommunicationType;
	protected JLabel statusIcon3;
	private JTextField psaboxPath;
	protected JLabel statusIcon4;
	private JTextField sftpUsername;
	protected JLabel statusIcon5;
	private JTextField sftpPassword;
	protected JLabel statusIcon6;
	private JTextField sftpRRDINumber;
	protected JLabel statusIcon7;
}
