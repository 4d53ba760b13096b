package de.bravania.client.tools.tests;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Benutzeroberläche des Tools um TestSzenarien abzuwickeln.
 */
public class FordXFITestSzenarioPanel extends JPanel {

	/**
	 * Erzeugt das Testszenario Dialog.
	 */
	public FordXFITestSzenarioPanel() {
		// All components exist only after this call, so the getters below never return null once
		// the constructor has finished.
		initComponents();
	}
	
	/**
	 * @return der Wert der Combobox mit der Auswahl des Ziels.
	 */
	public JComboBox<String> getTargetInterface() {
		return targetInterface;
	}

	/**
	 * @return der Wert der Combobox mit der Auswahl des Testfalls.
	 */
	public JComboBox<String> getEvaluationType() {
		return evaluationType;
	}

	/**
	 * @return der Wert der textbox  x-motive-trigger-id.
	 */
	public JTextField getTriggerId() {
		return triggerId;
	}

	/**
	 * @return der Button zum starten des Tests.
	 */
	public JButton getStartTestSzenraioButton() {
		// Each getter returns the component itself, not a value, so callers can read its state and
		// attach listeners directly.
		return startTestSzenraioButton;
	}

	/**
	 * @return der Button des umschalten Live.
	 */
	public JButton getStartLiveButton() {
		return startLiveButton;
	}

	/**
	 * @return der Button des Uploads des einer manuellen Datei
	 */
	public JButton getUploadFile() {
		return uploadFile;
	}

	/**
	 * Initialisierung des Panels.
	 */
	private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY //GEN-BEGIN:initComponents
		label1 = new JLabel();
		targetInterface = new JComboBox<>();
		label2 = new JLabel();
		evaluationType = new JComboBox<>();
		label3 = new JLabel();
		triggerId = new JTextField();
		startTestSzenraioButton = new JButton();
		startLiveButton = new JButton();
		uploadFile = new JButton();

		//======== this ========
		setLayout(new MigLayout(
			"hidemode 3",
			// columns
			"[fill][fill]",
			// rows
			"[]" +
			"[]" +
			"[]" +
			"[]" +
			"[]" +
			"[]"));

		//---- label1 ----
		label1.setText("Interface");
		// Each MigLayout constraint "cell x y" names column x and row y. Labels go in column 0 and
		// inputs in column 1, matching the two column specs and the six row specs above.
		add(label1, "cell 0 0");

		//---- targetInterface ----
		targetInterface.setModel(new DefaultComboBoxModel<>(new String[] {
			"UsedVehicleSales"
		}));
		// With a single entry, the selected item is "UsedVehicleSales" unless a caller replaces
		// the model.
		add(targetInterface, "cell 1 0");

		//---- label2 ----
		label2.setText("Evaluation Type");
		add(label2, "cell 0 1");

		//---- evaluationType ----
		evaluationType.setModel(new DefaultComboBoxModel<>(new String[] {
			"Basic Evaluation Testing",
			"Mock Test Case Evaluation",
			"PHASE1 Testing"
		}));
		// Index 0 to 2 of the selection follows the order of the strings listed here.
		add(evaluationType, "cell 1 1");

		//---- label3 ----
		label3.setText("x-motive-trigger-id");
		add(label3, "cell 0 2");
		add(triggerId, "cell 1 2");

		//---- startTestSzenraioButton ----
		startTestSzenraioButton.setText("Starte ausgew\u00e4hltes Test-Szenario");
		// Rows 3 to 5 hold only buttons in column 1, so column 0 stays empty in those rows.
		add(startTestSzenraioButton, "cell 1 3");

		//---- startLiveButton ----
		startLiveButton.setText("Wechsel in den LIVE-Betrieb");
		add(startLiveButton, "cell 1 4");

		//---- uploadFile ----
		uploadFile.setText("Manuelle Datei-Impfung");
		add(uploadFile, "cell 1 5");
		// JFormDesigner - End of component initialization  //GEN-END:initComponents
	}

	// JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
	private JLabel label1;
	/**
	 * Protected rather than private so subclasses can reach the same instances that the getters
	 * return.
	 */
	protected JComboBox<String> targetInterface;
	private JLabel label2;
	protected JComboBox<String> evaluationType;
	private JLabel label3;
	protected JTextField triggerId;
	protected JButton startTestSzenraioButton;
	protected JButton startLiveButton;
	protected JButton uploadFile;
	// JFormDesigner - End of variables declaration  //GEN-END:variables
}
