/*
 * Builds a Swing page of RIM settings. A combo box switches the interface on or off, and each of
 * the Jaguar and Landrover areas has a toggle, username and password fields and an initial-export
 * button. Item listeners wired in initComponents keep the enabled state of these controls
 * consistent: the combo gates the toggles, and each toggle gates its own fields and button. Export
 * buttons pass through a helper that re-enables a button only if it was enabled when last switched
 * off, so nothing in this class offers an export for the first time.
 */
package de.bravania.client.server.settings.ui;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.event.ItemEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Company preferences page with RIM settings.
 */
public class M017CompanyPanel extends javax.swing.JPanel {
	/**
	 * All components start disabled except the combo, which shows its first item, "Deaktiviert",
	 * so the initial state already matches a switched-off interface without any listener having
	 * run.
	 */
	public M017CompanyPanel() {
		initComponents();
	}
	
	/**
	 * Set to true when the helper disables the Jaguar export button while it is enabled; only then
	 * may a later enable request take effect. Nothing in this class sets it back to false.
	 */
	private boolean rimJaguarInitialExportWasEnabled = false;
	/**
	 * Same remembered state for the Landrover export button.
	 */
	private boolean rimLandroverInitialExportWasEnabled = false;

	/**
	 * Only SELECTED events count, because a combo change also delivers a DESELECTED event for the
	 * old item. Each area's fields and export button need both the combo on and that area's toggle
	 * selected: with the combo on and only the Jaguar toggle selected, the Jaguar fields are
	 * enabled and the Landrover ones stay disabled. Toggle selections are read, not changed, so
	 * they survive switching the combo off and on.
	 */
	private void rimEnabledItemStateChanged(java.awt.event.ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			Object item = e.getItem();
			// Only the item "Aktiviert" matches, ignoring case; "Deaktiviert" gives false.
			boolean enabled = "aktiviert".equalsIgnoreCase(item.toString());
			boolean jaguarEnabled = rimJaguarEnabled.isSelected();
			boolean landroverEnabled = rimLandroverEnabled.isSelected();
			
			rimJaguarEnabled.setEnabled(enabled);
			rimLandroverEnabled.setEnabled(enabled);
			
			rimJaguarUsername.setEnabled(enabled && jaguarEnabled);
			rimJaguarPassword.setEnabled(enabled && jaguarEnabled);
			setRimJaguarInitialExportEnabled(enabled && jaguarEnabled);
			
			rimLandroverUsername.setEnabled(enabled && landroverEnabled);
			rimLandroverPassword.setEnabled(enabled && landroverEnabled);
			setRimLandroverInitialExportEnabled(enabled && landroverEnabled);
		}
	}


	/**
	 * Trace: outside code enables the button, then the combo goes to "Deaktiviert" and this runs
	 * with false, so the flag is set and the button disabled; back on "Aktiviert" with the toggle
	 * selected, the call with true finds the flag set and re-enables it. If the button was never
	 * enabled, a true request becomes false and it stays off.
	 */
	private void setRimJaguarInitialExportEnabled(boolean enabled) {
		if (!enabled && rimJaguarInitialExport.isEnabled()) {
			rimJaguarInitialExportWasEnabled = true;
		} else if (enabled && !rimJaguarInitialExportWasEnabled){
			enabled = false;
		}
		rimJaguarInitialExport.setEnabled(enabled);
	}

	/**
	 * Same logic as the Jaguar helper, using the Landrover button and its own flag.
	 */
	private void setRimLandroverInitialExportEnabled(boolean enabled) {
		if (!enabled && rimLandroverInitialExport.isEnabled()) {
			rimLandroverInitialExportWasEnabled = true;
		} else if (enabled && !rimLandroverInitialExportWasEnabled){
			enabled = false;
		}
		rimLandroverInitialExport.setEnabled(enabled);
	}


	/**
	 * These getters hand out the live components rather than their values, so callers read and
	 * write the settings, and may enable the export buttons, directly on this page.
	 */
	public JComboBox<String> getRimEnabled() {
		return rimEnabled;
	}

	public JTextField getRimJaguarUsername() {
		return rimJaguarUsername;
	}


	public JTextField getRimJaguarPassword() {
		return rimJaguarPassword;
	}


	public JTextField getRimLandroverUsername() {
		return rimLandroverUsername;
	}


	public JTextField getRimLandroverPassword() {
		return rimLandroverPassword;
	}


	public JToggleButton getRimJaguarEnabled() {
		return rimJaguarEnabled;
	}


	public JToggleButton getRimLandroverEnabled() {
		return rimLandroverEnabled;
	}

	public JButton getRimJaguarInitialExport() {
		return rimJaguarInitialExport;
	}


	public JButton getRimLandroverInitialExport() {
		return rimLandroverInitialExport;
	}
	

	/**
	 * Runs on both selection and deselection and follows only the toggle's own state, not the
	 * combo; a disabled toggle cannot be clicked, so the combo still gates it. The event is also
	 * written to standard output.
	 */
	private void rimJaguarEnabledItemStateChanged(java.awt.event.ItemEvent e) {
		rimJaguarUsername.setEnabled(rimJaguarEnabled.isSelected());
		rimJaguarPassword.setEnabled(rimJaguarEnabled.isSelected());
		setRimJaguarInitialExportEnabled(rimJaguarEnabled.isSelected());
		
		System.out.println(e);
	}


	/**
	 * Same gating as the Jaguar handler, without printing the event.
	 */
	private void rimLandroverEnabledItemStateChanged(java.awt.event.ItemEvent e) {
		rimLandroverUsername.setEnabled(rimLandroverEnabled.isSelected());
		rimLandroverPassword.setEnabled(rimLandroverEnabled.isSelected());
		setRimLandroverInitialExportEnabled(rimLandroverEnabled.isSelected());
	}

	private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
		panel1 = new JPanel();
		label1 = new JLabel();
		label4 = new JLabel();
		statusIcon1 = new JLabel();
		rimEnabled = new JComboBox<String>();
		label2 = new JLabel();
		rimJaguarEnabled = new JToggleButton();
		label36 = new JLabel();
		statusIcon2 = new JLabel();
		rimJaguarUsername = new JTextField();
		label37 = new JLabel();
		statusIcon3 = new JLabel();
		rimJaguarPassword = new JTextField();
		rimJaguarInitialExport = new JButton();
		label5 = new JLabel();
		rimLandroverEnabled = new JToggleButton();
		label6 = new JLabel();
		rimLandroverUsername = new JTextField();
		label7 = new JLabel();
		rimLandroverPassword = new JTextField();
		rimLandroverInitialExport = new JButton();

		//======== this ========
		setBorder(new EmptyBorder(10, 10, 10, 10));
		// One filling column and one row of preferred height hold the single titled panel.
		setLayout(new TableLayout(new double[][] {
			{TableLayout.FILL},
			{TableLayout.PREFERRED}}));
		((TableLayout)getLayout()).setHGap(10);
		((TableLayout)getLayout()).setVGap(10);

		//======== panel1 ========
		{
			panel1.setBorder(new CompoundBorder(
				new TitledBorder("RIM"),
				new EmptyBorder(5, 5, 5, 5)));
			// Columns are a fixed 150px label column, a fixed 16px column for status icons and a
			// growing input column. Ten rows have paragraph gaps before the Jaguar block and
			// before the Landrover block. Cells below are addressed as "cell column row", and the
			// help text spans all three columns.
			panel1.setLayout(new MigLayout(
				"gap 10 10",
				// columns
				"[150px!,label]" +
				"[16px!,fill]" +
				"[400px,grow,left]",
				// rows
				"[top]" +
				"[]para" +
				"[]" +
				"[]" +
				"[]" +
				"[]para" +
				"[]" +
				"[]" +
				"[]" +
				"[]"));

			//---- label1 ----
			label1.setText("<html><body>RIM ist die Schnittstelle zur Meldung von täglichen und wöchentlichen Teileverbräuchen. Sie wird jeden Tag zu den angegebenen Zeiten gestartet und exportiert die aktuellen Daten durch einen Upload auf die jeweilen JLR-Server. Die Zeiten der Exporte müssen mit JLR abgestimmt werden und sind individuell. Dasselbe trifft auf die Logindaten der jeweiligen Server zu.\n</body></html>");
			panel1.add(label1, "cell 0 0 3 1");

			//---- label4 ----
			label4.setText("Aktivit\u00e4tszustand");
			panel1.add(label4, "cell 0 1");

			//---- statusIcon1 ----
			statusIcon1.setName("enabled");
			// getResource returns null if the icon is missing from the classpath, and the
			// ImageIcon constructor then throws, so the page cannot be built without it. Each
			// status icon starts hidden and nothing in this class shows it.
			statusIcon1.setIcon(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
			statusIcon1.setVisible(false);
			panel1.add(statusIcon1, "cell 1 1");

			//---- rimEnabled ----
			rimEnabled.setModel(new DefaultComboBoxModel<String>(new String[] {
				"Deaktiviert",
				"Aktiviert"
			}));
			// Added after the model is set, so the initial selection of the first item raises no
			// event.
			rimEnabled.addItemListener(e -> rimEnabledItemStateChanged(e));
			panel1.add(rimEnabled, "cell 2 1");

			//---- label2 ----
			label2.setText("Bereich Jaguar");
			panel1.add(label2, "cell 0 2");

			//---- rimJaguarEnabled ----
			rimJaguarEnabled.setText("Aktivieren");
			// Starts disabled to match the initial "Deaktiviert"; rimEnabledItemStateChanged turns
			// it on.
			rimJaguarEnabled.setEnabled(false);
			rimJaguarEnabled.addItemListener(e -> rimJaguarEnabledItemStateChanged(e));
			panel1.add(rimJaguarEnabled, "cell 2 2");

			//---- label36 ----
			label36.setText("Benutzername");
			panel1.add(label36, "cell 0 3");

			//---- statusIcon2 ----
			statusIcon2.setName("mail.primary.auth.user");
			statusIcon2.setIcon(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
			statusIcon2.setVisible(false);
			panel1.add(statusIcon2, "cell 1 3");

			//---- rimJaguarUsername ----
			rimJaguarUsername.setColumns(15);
			rimJaguarUsername.setEnabled(false);
			panel1.add(rimJaguarUsername, "cell 2 3");

			//---- label37 ----
			label37.setText("Passwort");
			panel1.add(label37, "cell 0 4");

			//---- statusIcon3 ----
			statusIcon3.setName("mail.primary.auth.pass");
			statusIcon3.setIcon(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
			statusIcon3.setVisible(false);
			panel1.add(statusIcon3, "cell 1 4");

			//---- rimJaguarPassword ----
			rimJaguarPassword.setColumns(15);
			rimJaguarPassword.setEnabled(false);
			panel1.add(rimJaguarPassword, "cell 2 4");

			//---- rimJaguarInitialExport ----
			rimJaguarInitialExport.setText("Initialen Export starten");
			// Disabled with its remembered flag still false, so the helper keeps it off until
			// outside code first enables it.
			rimJaguarInitialExport.setEnabled(false);
			panel1.add(rimJaguarInitialExport, "cell 2 5");

			//---- label5 ----
			label5.setText("Bereich Landrover");
			panel1.add(label5, "cell 0 6");

			//---- rimLandroverEnabled ----
			rimLandroverEnabled.setText("Aktivieren");
			rimLandroverEnabled.setEnabled(false);
			rimLandroverEnabled.addItemListener(e -> rimLandroverEnabledItemStateChanged(e));
			panel1.add(rimLandroverEnabled, "cell 2 6");

			//---- label6 ----
			label6.setText("Benutzername");
			panel1.add(label6, "cell 0 7");

			//---- rimLandroverUsername ----
			rimLandroverUsername.setColumns(15);
			rimLandroverUsername.setEnabled(false);
			panel1.add(rimLandroverUsername, "cell 2 7");

			//---- label7 ----
			label7.setText("Password");
			panel1.add(label7, "cell 0 8");

			//---- rimLandroverPassword ----
			rimLandroverPassword.setColumns(15);
			rimLandroverPassword.setEnabled(false);
			panel1.add(rimLandroverPassword, "cell 2 8");

			//---- rimLandroverInitialExport ----
			rimLandroverInitialExport.setText("Initialen Export starten");
			rimLandroverInitialExport.setEnabled(false);
			panel1.add(rimLandroverInitialExport, "cell 2 9");
		}
		add(panel1, new TableLayoutConstraints(0, 0, 0, 0, TableLayout.FULL, TableLayout.FULL));
		// JFormDesigner - End of component initialization  //GEN-END:initComponents
	}

	// JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
	private JPanel panel1;
	private JLabel label1;
	private JLabel label4;
	protected JLabel statusIcon1;
	protected JComboBox<String> rimEnabled;
	private JLabel label2;
	protected JToggleButton rimJaguarEnabled;
	private JLabel label36;
	protected JLabel statusIcon2;
	protected JTextField rimJaguarUsername;
	private JLabel label37;
	protected JLabel statusIcon3;
	protected JTextField rimJaguarPassword;
	protected JButton rimJaguarInitialExport;
	private JLabel label5;
	protected JToggleButton rimLandroverEnabled;
	private JLabel label6;
	protected JTextField rimLandroverUsername;
	private JLabel label7;
	protected JTextField rimLandroverPassword;
	protected JButton rimLandroverInitialExport;
	// JFormDesigner - End of variables declaration  //GEN-END:variables
}
