/*
 * Builds an interface settings group in three parts. First comes a read-only HTML info area across
 * the full width. Then three combo box rows set on/off state, log level and debugging. Last come
 * nine company check box rows. Every editor row adds a label, a hidden status icon and the editor
 * to a three-column grid that wraps after every third component. There are no getters: the
 * editors, icons and info pane are protected fields, so only a subclass or same-package code can
 * fill and read them.
 */
package de.bravania.client.server.settings.ui;

import java.awt.BorderLayout;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Einstellungen der Schnittstelle zum Werkstattplaner Birne
 */
public class M101Panel extends JPanel {

	public M101Panel() {
		initComponents();
	}

	private void initComponents() {
		panel1 = new JPanel();
		setBorder(new EmptyBorder(0, 0, 0, 0));
		//======== panel1 ========
		panel1.setLayout(new MigLayout("gap 10 10, wrap 3", "[180px!,label][16px!,fill][300px,grow,fill]", ""));
		panel1.setBorder(new CompoundBorder(new TitledBorder("Birne"), new EmptyBorder(5, 5, 5, 5)));
		// The info pane is not editable and is transparent, so the group background shows through,
		// and it renders HTML. It starts empty, and span 3 gives it a row of its own above the
		// editor rows.
		infos = new JEditorPane();
		infos.setEditable(false);
		infos.setOpaque(false);
		infos.setContentType("text/html");
		panel1.add(infos, "span 3, growx");
		enabled = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"deaktiviert", "aktiviert"}));
		panel1.add(new JLabel("Aktivit\u00e4tszustand"));
		statusIcon1 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon1.setName("enabled");
		statusIcon1.setVisible(false);
		panel1.add(statusIcon1);
		panel1.add(enabled);
		// Choices are ordered INFO, DEBUG, TRACE, so INFO is selected when the panel starts.
		logLevel = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"INFO", "DEBUG", "TRACE"}));
		panel1.add(new JLabel("Log-Level"));
		statusIcon2 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon2.setName("logger.level");
		statusIcon2.setVisible(false);
		panel1.add(statusIcon2);
		panel1.add(logLevel);
		debugging = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"deaktiviert", "aktiviert"}));
		panel1.add(new JLabel("Debugging"));
		statusIcon3 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon3.setName("debugging");
		statusIcon3.setVisible(false);
		panel1.add(statusIcon3);
		panel1.add(debugging);
		// Each company check box starts unchecked with the text N/A. This class never changes that
		// text, so any real label has to be set from outside.
		company1 = new JCheckBox("N/A");
		panel1.add(new JLabel("Firmen"));
		statusIcon4 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		// Icon keys are numbered 1 to 9 in step with company1 to company9, so statusIconN belongs
		// to company N-3. For example, statusIcon4 pairs with company1 and statusIcon12 with
		// company9.
		statusIcon4.setName("birne.1.enabled");
		statusIcon4.setVisible(false);
		panel1.add(statusIcon4);
		panel1.add(company1);
		company2 = new JCheckBox("N/A");
		// This empty label fills the label column so the icon and check box keep their columns.
		// Without it, every later component would shift one cell left and break the three-per-row
		// pattern. Only the first company row carries the heading label.
		panel1.add(new JLabel());
		statusIcon5 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon5.setName("birne.2.enabled");
		statusIcon5.setVisible(false);
		panel1.add(statusIcon5);
		panel1.add(company2);
		company3 = new JCheckBox("N/A");
		panel1.add(new JLabel());
		statusIcon6 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon6.setName("birne.3.enabled");
		statusIcon6.setVisible(false);
		panel1.add(statusIcon6);
		panel1.add(company3);
		company4 = new JCheckBox("N/A");
		panel1.add(new JLabel());
		statusIcon7 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon7.setName("birne.4.enabled");
		statusIcon7.setVisible(false);
		panel1.add(statusIcon7);
		panel1.add(company4);
		company5 = new JCheckBox("N/A");
		panel1.add(new JLabel());
		statusIcon8 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon8.setName("birne.5.enabled");
		statusIcon8.setVisible(false);
		panel1.add(statusIcon8);
		panel1.add(company5);
		company6 = new JCheckBox("N/A");
		panel1.add(new JLabel());
		statusIcon9 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon9.setName("birne.6.enabled");
		statusIcon9.setVisible(false);
		panel1.add(statusIcon9);
		panel1.add(company6);
		company7 = new JCheckBox("N/A");
		panel1.add(new JLabel());
		statusIcon10 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon10.setName("birne.7.enabled");
		statusIcon10.setVisible(false);
		panel1.add(statusIcon10);
		panel1.add(company7);
		company8 = new JCheckBox("N/A");
		panel1.add(new JLabel());
		statusIcon11 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon11.setName("birne.8.enabled");
		statusIcon11.setVisible(false);
		panel1.add(statusIcon11);
		panel1.add(company8);
		company9 = new JCheckBox("N/A");
		panel1.add(new JLabel());
		statusIcon12 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon12.setName("birne.9.enabled");
		statusIcon12.setVisible(false);
		panel1.add(statusIcon12);
		panel1.add(company9);
		// The grid sits in a padded one-column panel whose column grows and fills, so the group
		// stretches to the full panel width.
		JPanel content = new JPanel(new MigLayout("insets 10, wrap 1", "[grow,fill]", ""));
		content.add(panel1);
		setLayout(new BorderLayout());
		add(content, BorderLayout.CENTER);
	}

	protected JEditorPane infos;
	private JPanel panel1;
	protected JComboBox<String> enabled;
	protected JLabel statusIcon1;
	protected JComboBox<String> logLevel;
	protected JLabel statusIcon2;
	protected JComboBox<String> debugging;
	protected JLabel statusIcon3;
	protected JCheckBox company1;
	protected JLabel statusIcon4;
	protected JCheckBox company2;
	protected JLabel statusIcon5;
	protected JCheckBox company3;
	protected JLabel statusIcon6;
	protected JCheckBox company4;
	protected JLabel statusIcon7;
	protected JCheckBox company5;
	protected JLabel statusIcon8;
	protected JCheckBox company6;
	protected JLabel statusIcon9;
	protected JCheckBox company7;
	protected JLabel statusIcon10;
	protected JCheckBox company8;
	protected JLabel statusIcon11;
	protected JCheckBox company9;
	protected JLabel statusIcon12;
}
