/*
 * Builds a one-row settings form: a titled group laid out as a three-column grid holding a label,
 * a hidden status icon and a two-choice combo box. The group sits in a padded inner panel that
 * fills the centre of this panel. Only the combo box has a getter; the status icon is a protected
 * field.
 */
package de.bravania.client.server.settings.ui;

import java.awt.BorderLayout;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Hyundai-Einstellungen einer Firma
 */
public class M015CompanyPanel extends JPanel {

	public M015CompanyPanel() {
		initComponents();
	}

	public JComboBox<String> getWorkshopAutomationEnabled() {
		return workshopAutomationEnabled;
	}

	private void initComponents() {
		panel1 = new JPanel();
		setBorder(new EmptyBorder(0, 0, 0, 0));
		//======== panel1 ========
		panel1.setLayout(new MigLayout("gap 10 10, wrap 3", "[180px!,label][16px!,fill][300px,grow,fill]", ""));
		// The column spec just set fixes the label column at 180px and the icon column at 16px.
		// The editor column starts at 300px and takes any extra width.
		panel1.setBorder(new CompoundBorder(new TitledBorder("Hyundai"), new EmptyBorder(5, 5, 5, 5)));
		// Index 0 is the disabled choice and index 1 the enabled one. A model built from an array
		// selects its first item, so the form starts on disabled.
		workshopAutomationEnabled = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"deaktiviert", "aktiviert"}));
		panel1.add(new JLabel("Workshop Automation"));
		// Each row must add exactly three components, in the order label, icon, editor, because
		// the grid wraps after every third one. The icon starts hidden, and nothing in this class
		// makes it visible.
		statusIcon1 = new JLabel(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
		statusIcon1.setName("company[{company}].wa.enabled");
		statusIcon1.setVisible(false);
		panel1.add(statusIcon1);
		panel1.add(workshopAutomationEnabled);
		JPanel content = new JPanel(new MigLayout("insets 10, wrap 1", "[grow,fill]", ""));
		content.add(panel1);
		setLayout(new BorderLayout());
		add(content, BorderLayout.CENTER);
	}

	private JPanel panel1;
	private JComboBox<String> workshopAutomationEnabled;
	protected JLabel statusIcon1;
}
