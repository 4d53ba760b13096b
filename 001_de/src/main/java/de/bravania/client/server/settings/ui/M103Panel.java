/*
 * Builds a tabbed pane whose first tab, titled Allgemein, holds a titled settings group with three
 * combo box rows: on/off state, log level and debugging. Each row adds a label, a hidden status
 * icon and the combo box to a three-column grid that wraps after every third component. The
 * editors and icons are protected fields without getters, so reading and filling them happens in a
 * subclass or in same-package code.
 */
package de.bravania.client.server.settings.ui;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Einstellungen der Snapon-Schnittstelle, je Firma ein weiterer Reiter
 */
public class M103Panel extends JTabbedPane {

	public M103Panel() {
		initComponents();
	}

	private void initComponents() {
		panel1 = new JPanel();
		//======== panel1 ========
		panel1.setLayout(new MigLayout("gap 10 10, wrap 3", "[180px!,label][16px!,fill][300px,grow,fill]", ""));
		panel1.setBorder(new CompoundBorder(new TitledBorder("Snapon"), new EmptyBorder(5, 5, 5, 5)));
		// Index 0 is the disabled choice, and a new model selects it, so the interface shows as
		// off on start.
		enabled = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"deaktiviert", "aktiviert"}));
		panel1.add(new JLabel("Aktivit\u00e4tszustand"));
		statusIcon1 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon1.setName("enabled");
		statusIcon1.setVisible(false);
		panel1.add(statusIcon1);
		panel1.add(enabled);
		// INFO comes first, so it is the level selected on start.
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
		JPanel content = new JPanel(new MigLayout("insets 10, wrap 1", "[grow,fill]", ""));
		content.add(panel1);
		// As the first addTab call, this tab gets index 0, and any tab added later follows it.
		// Unlike the other settings panels, this component gets no outer empty border.
		addTab("Allgemein", content);
	}

	private JPanel panel1;
	protected JComboBox<String> enabled;
	protected JLabel statusIcon1;
	protected JComboBox<String> logLevel;
	protected JLabel statusIcon2;
	protected JComboBox<String> debugging;
	protected JLabel statusIcon3;
}
