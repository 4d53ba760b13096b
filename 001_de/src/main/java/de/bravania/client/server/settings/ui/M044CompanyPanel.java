/*
 * Builds a company settings group with three rows: an on/off combo box, a user name field and a
 * password field. Each row is a label, a hidden status icon and the editor, placed in a
 * three-column grid that wraps after every third component. A manual export button follows under
 * the editors. The editors and the button are returned by getters so the caller can read them,
 * fill them and attach actions; the three status icons stay protected fields.
 */
package de.bravania.client.server.settings.ui;

import java.awt.BorderLayout;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Toyota-Einstellungen einer Firma
 */
public class M044CompanyPanel extends JPanel {

	public M044CompanyPanel() {
		initComponents();
	}

	public JComboBox<String> getEfaEnabled() {
		return efaEnabled;
	}

	public JTextField getEfaUsername() {
		return efaUsername;
	}

	public JTextField getEfaPassword() {
		return efaPassword;
	}

	public JButton getEfaManualExport() {
		return efaManualExport;
	}

	private void initComponents() {
		panel1 = new JPanel();
		setBorder(new EmptyBorder(0, 0, 0, 0));
		//======== panel1 ========
		panel1.setLayout(new MigLayout("gap 10 10, wrap 3", "[180px!,label][16px!,fill][300px,grow,fill]", ""));
		// Grid columns: a fixed 180px label column, a fixed 16px icon column and an editor column
		// that starts at 300px, grows and fills.
		panel1.setBorder(new CompoundBorder(new TitledBorder("EFA"), new EmptyBorder(5, 5, 5, 5)));
		efaEnabled = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"deaktiviert", "aktiviert"}));
		panel1.add(new JLabel("EFA"));
		// Icon names contain a literal {company} placeholder. This class neither replaces the
		// placeholder nor makes the icon visible.
		statusIcon1 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon1.setName("company[{company}].efa.enabled");
		statusIcon1.setVisible(false);
		panel1.add(statusIcon1);
		panel1.add(efaEnabled);
		efaUsername = new JTextField();
		panel1.add(new JLabel("Benutzername"));
		statusIcon2 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon2.setName("company[{company}].efa.login");
		statusIcon2.setVisible(false);
		panel1.add(statusIcon2);
		panel1.add(efaUsername);
		efaPassword = new JTextField();
		panel1.add(new JLabel("Passwort"));
		statusIcon3 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon3.setName("company[{company}].efa.password");
		statusIcon3.setVisible(false);
		panel1.add(statusIcon3);
		panel1.add(efaPassword);
		efaManualExport = new JButton("Manueller Export...");
		// skip 2 leaves the label and icon cells of this new row empty, so the button lands in the
		// editor column. growx 0 keeps it at its preferred width instead of stretching across the
		// growing column.
		panel1.add(efaManualExport, "skip 2, growx 0");
		JPanel content = new JPanel(new MigLayout("insets 10, wrap 1", "[grow,fill]", ""));
		content.add(panel1);
		setLayout(new BorderLayout());
		add(content, BorderLayout.CENTER);
	}

	private JButton efaManualExport;
	private JPanel panel1;
	private JComboBox<String> efaEnabled;
	protected JLabel statusIcon1;
	private JTextField efaUsername;
	protected JLabel statusIcon2;
	private JTextField efaPassword;
	protected JLabel statusIcon3;
}
