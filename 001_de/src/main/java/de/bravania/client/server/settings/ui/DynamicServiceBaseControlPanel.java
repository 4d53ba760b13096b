/*
 * Lays out fixed controls for one server service: description and state labels, start and stop
 * buttons, log level and debugging choices, and a button for the service's own settings. No
 * listeners or data are attached here. The widgets are kept in protected fields for other code to
 * wire and fill.
 */
package de.bravania.client.server.settings.ui;

import java.awt.BorderLayout;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Steuerung eines Server-Services (Start/Stopp, Logging)
 */
public class DynamicServiceBaseControlPanel extends JPanel {

	public DynamicServiceBaseControlPanel() {
		initComponents();
	}

	private void initComponents() {
		panel1 = new JPanel();
		setBorder(new EmptyBorder(0, 0, 0, 0));
		//======== panel1 ========
		panel1.setLayout(new MigLayout("gap 10 10, wrap 3", "[180px!,label][16px!,fill][300px,grow,fill]", ""));
		descriptionLabel = new JLabel();
		panel1.add(new JLabel("Beschreibung"));
		// Every row fills three columns: a 180px label, a fixed 16px middle cell left empty here,
		// and a growing value. The empty JLabel keeps wrap 3 in step.
		panel1.add(new JLabel());
		panel1.add(descriptionLabel);
		currentStateLabel = new JLabel();
		panel1.add(new JLabel("Zustand"));
		panel1.add(new JLabel());
		panel1.add(currentStateLabel);
		startButton = new JButton("Starten");
		stopButton = new JButton("Anhalten");
		// skip 2 leaves the label and middle cells empty, and split 2 puts both buttons into the
		// value cell without stretching them.
		panel1.add(startButton, "skip 2, split 2, growx 0");
		panel1.add(stopButton, "growx 0");
		// Item order fixes the indices: INFO is 0, DEBUG is 1 and TRACE is 2. The debugging combo
		// below uses 0 for off and 1 for on.
		logLevel = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"INFO", "DEBUG", "TRACE"}));
		panel1.add(new JLabel("Log-Level"));
		panel1.add(new JLabel());
		panel1.add(logLevel);
		debugging = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"deaktiviert", "aktiviert"}));
		panel1.add(new JLabel("Debugging"));
		panel1.add(new JLabel());
		panel1.add(debugging);
		serviceSettingsButton = new JButton("Einstellungen der Schnittstelle");
		panel1.add(serviceSettingsButton, "skip 2, growx 0");
		JPanel content = new JPanel(new MigLayout("insets 10, wrap 1", "[grow,fill]", ""));
		content.add(panel1);
		setLayout(new BorderLayout());
		add(content, BorderLayout.CENTER);
	}

	protected JButton startButton;
	protected JButton stopButton;
	protected JButton serviceSettingsButton;
	private JPanel panel1;
	protected JLabel descriptionLabel;
	protected JLabel currentStateLabel;
	protected JComboBox<String> logLevel;
	protected JComboBox<String> debugging;
}
