/*
 * Builds a scrollable settings group for a database-backed archive export. It holds an on/off
 * combo box, then text fields for host, port, database name, user and password. Each row adds a
 * label, a hidden status icon and the editor to a three-column grid that wraps after every third
 * component. The editors and the scroll pane are returned by getters; the status icons stay
 * protected fields, reachable only from a subclass or same-package code.
 */
package de.bravania.client.server.settings.ui;

import java.awt.BorderLayout;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Einstellungen der Triumph Adler-Schnittstelle
 */
public class M105Panel extends JPanel {

	public M105Panel() {
		initComponents();
	}

	public JComboBox<String> getArchiveExportEnabled() {
		return archiveExportEnabled;
	}

	public JTextField getArchiveExportDBHost() {
		return archiveExportDBHost;
	}

	public JTextField getArchiveExportDBPort() {
		return archiveExportDBPort;
	}

	public JTextField getArchiveExportDBName() {
		return archiveExportDBName;
	}

	public JTextField getArchiveExportUsername() {
		return archiveExportUsername;
	}

	public JTextField getArchiveExportPassword() {
		return archiveExportPassword;
	}

	/**
	 * Returns the scroll pane that wraps the whole group. It is the only component added directly
	 * to this panel.
	 */
	public JScrollPane getScollPane() {
		return scollPane;
	}

	private void initComponents() {
		panel1 = new JPanel();
		setBorder(new EmptyBorder(0, 0, 0, 0));
		//======== panel1 ========
		panel1.setLayout(new MigLayout("gap 10 10, wrap 3", "[180px!,label][16px!,fill][300px,grow,fill]", ""));
		panel1.setBorder(new CompoundBorder(new TitledBorder("Archivexport"), new EmptyBorder(5, 5, 5, 5)));
		// A new model selects index 0, the disabled choice, so the form starts with the export
		// off.
		archiveExportEnabled = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"deaktiviert", "aktiviert"}));
		panel1.add(new JLabel("Archivexport"));
		// Status icons follow row order: statusIcon1 belongs to the on/off row and statusIcon6 to
		// the password row. The user row's key ends in db-login.
		statusIcon1 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon1.setName("archive-export.enabled");
		statusIcon1.setVisible(false);
		panel1.add(statusIcon1);
		panel1.add(archiveExportEnabled);
		archiveExportDBHost = new JTextField();
		panel1.add(new JLabel("DB-Host"));
		statusIcon2 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon2.setName("archive-export.db-host");
		statusIcon2.setVisible(false);
		panel1.add(statusIcon2);
		panel1.add(archiveExportDBHost);
		// The port is a plain text field, so this form puts no numeric limit on its content; any
		// conversion or range check happens where the text is read.
		archiveExportDBPort = new JTextField();
		panel1.add(new JLabel("DB-Port"));
		statusIcon3 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon3.setName("archive-export.db-port");
		statusIcon3.setVisible(false);
		panel1.add(statusIcon3);
		panel1.add(archiveExportDBPort);
		archiveExportDBName = new JTextField();
		panel1.add(new JLabel("DB-Name"));
		statusIcon4 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon4.setName("archive-export.db-name");
		statusIcon4.setVisible(false);
		panel1.add(statusIcon4);
		panel1.add(archiveExportDBName);
		archiveExportUsername = new JTextField();
		panel1.add(new JLabel("Benutzer"));
		statusIcon5 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon5.setName("archive-export.db-login");
		statusIcon5.setVisible(false);
		panel1.add(statusIcon5);
		panel1.add(archiveExportUsername);
		archiveExportPassword = new JTextField();
		panel1.add(new JLabel("Passwort"));
		statusIcon6 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon6.setName("archive-export.db-password");
		statusIcon6.setVisible(false);
		panel1.add(statusIcon6);
		panel1.add(archiveExportPassword);
		JPanel content = new JPanel(new MigLayout("insets 10, wrap 1", "[grow,fill]", ""));
		content.add(panel1);
		// The scroll pane lets all six rows stay reachable when the panel is shorter than the
		// grid, instead of the rows being cut off.
		scollPane = new JScrollPane(content);
		setLayout(new BorderLayout());
		add(scollPane, BorderLayout.CENTER);
	}

	private JPanel panel1;
	private JComboBox<String> archiveExportEnabled;
	protected JLabel statusIcon1;
	private JTextField archiveExportDBHost;
	protected JLabel statusIcon2;
	private JTextField archiveExportDBPort;
	protected JLabel statusIcon3;
	private JTextField archiveExportDBName;
	protected JLabel statusIcon4;
	private JTextField archiveExportUsername;
	protected JLabel statusIcon5;
	private JTextField archiveExportPassword;
	protected JLabel statusIcon6;
	private JScrollPane scollPane;
}
