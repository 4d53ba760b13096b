/*
 * Builds the non-resizable login window. It has a header label; a form in a TableLayout with error
 * and license rows above the user, password, company and save fields; a two-by-two grid of four
 * start buttons; and a status bar with connection and version labels. Nothing here fills values,
 * reacts to input or hides rows, and every component is exposed through a getter for the
 * controlling code. The frame is packed to its preferred size once, during construction.
 */
package de.bravania.client.dms.ui;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Formular des Login-Dialogs. Die Zeilen der Fehlermeldung und der Lizenzhinweise liegen im TableLayout des
 * {@link #getLoginFormPanel()} und werden über ihre Zeilenhöhe ein- und ausgeblendet.
 */
public class LoginFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	private JLabel icon;
	private JLabel picRight;
	private JPanel loginFormPanel;
	private JLabel errorLabel;
	private JLabel errorMessage;
	private JLabel licenseExpireInfo1;
	private JLabel licenseExpireInfo2;
	private JEditorPane licenseExpireInfo3;
	private JTextField benutzer;
	private JPasswordField passwort;
	private JComboBox<ComboboxFirma> firmen;
	private JCheckBox saveLogin;
	private JButton buttonBravaNia;
	private JButton buttonStempeluhr;
	private JButton buttonFibu;
	private JButton buttonAdministratorFibu;
	private JLabel connectionState;
	private JLabel clientVersion;
	private JLabel dmsVersionLabel;
	private JLabel dmsVersion;

	public LoginFrame() {
		initComponents();
	}

	private void initComponents() {
		setTitle("BRAVANIA Anmeldung");
		setResizable(false);

		icon = new JLabel("BRAVANIA");
		icon.setFont(icon.getFont().deriveFont(Font.BOLD, 18f));
		picRight = new JLabel();
		// The width of 120 reserves an empty strip on the east side; BorderLayout stretches it to
		// the centre's height regardless of the given height of 10.
		picRight.setPreferredSize(new Dimension(120, 10));

		errorLabel = new JLabel("Fehler:");
		errorLabel.setForeground(Color.RED);
		errorMessage = new JLabel();
		errorMessage.setForeground(Color.RED);
		licenseExpireInfo1 = new JLabel("Lizenz:");
		licenseExpireInfo2 = new JLabel();
		// The HTML editor pane is made non-editable, transparent and borderless so that it looks
		// like a label but can render HTML text.
		licenseExpireInfo3 = new JEditorPane("text/html", "");
		licenseExpireInfo3.setEditable(false);
		licenseExpireInfo3.setOpaque(false);
		licenseExpireInfo3.setBorder(null);

		benutzer = new JTextField(10);
		passwort = new JPasswordField(10);
		firmen = new JComboBox<ComboboxFirma>();
		saveLogin = new JCheckBox("Anmeldedaten speichern");

		buttonBravaNia = new JButton("BRAVANIA");
		buttonStempeluhr = new JButton("Stempeluhr");
		buttonFibu = new JButton("Finanzbuchhaltung");
		buttonAdministratorFibu = new JButton("Administrator Fibu");

		connectionState = new JLabel();
		clientVersion = new JLabel();
		dmsVersionLabel = new JLabel("DMS:");
		dmsVersion = new JLabel();

		double p = TableLayout.PREFERRED;
		// Columns are a 10 px margin, the label column at preferred width, a 10 px gap, the field
		// column taking the rest, and a 10 px margin. Rows 1 to 3 (error and license) take their
		// preferred height, followed by the inputs at rows 5, 7, 9 and 11 with 5 px gaps and the
		// buttons at row 13.
		double[][] size = {
				{ 10, p, 10, TableLayout.FILL, 10 },
				{ 10, p, p, p, 5, p, 5, p, 5, p, 5, p, 10, p, 10 } };
		loginFormPanel = new JPanel(new TableLayout(size));
		// Constraints read "column, row" as indices into the size array, so "3, 1" is the field
		// column of the error row.
		loginFormPanel.add(errorLabel, "1, 1");
		loginFormPanel.add(errorMessage, "3, 1");
		loginFormPanel.add(licenseExpireInfo1, "1, 2");
		loginFormPanel.add(licenseExpireInfo2, "3, 2");
		// "1, 3, 3, 3" spans columns 1 to 3 of row 3, so the HTML text uses the full width,
		// including the gap.
		loginFormPanel.add(licenseExpireInfo3, "1, 3, 3, 3");
		loginFormPanel.add(new JLabel("Benutzer"), "1, 5");
		loginFormPanel.add(benutzer, "3, 5");
		loginFormPanel.add(new JLabel("Passwort"), "1, 7");
		loginFormPanel.add(passwort, "3, 7");
		loginFormPanel.add(new JLabel("Firma"), "1, 9");
		loginFormPanel.add(firmen, "3, 9");
		loginFormPanel.add(saveLogin, "3, 11");

		// GridLayout fills row by row: BRAVANIA and Stempeluhr go in the first row, and the two
		// accounting buttons in the second.
		JPanel buttons = new JPanel(new GridLayout(2, 2, 5, 5));
		buttons.add(buttonBravaNia);
		buttons.add(buttonStempeluhr);
		buttons.add(buttonFibu);
		buttons.add(buttonAdministratorFibu);
		// The buttons span both columns of row 13.
		loginFormPanel.add(buttons, "1, 13, 3, 13");

		JPanel status = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
		status.add(connectionState);
		status.add(new JLabel("Client:"));
		status.add(clientVersion);
		status.add(dmsVersionLabel);
		status.add(dmsVersion);

		JPanel header = new JPanel(new BorderLayout());
		// The empty border is 10 px on the top, left and right, and 0 px at the bottom.
		header.setBorder(new EmptyBorder(10, 10, 0, 10));
		header.add(icon, BorderLayout.WEST);

		JPanel content = new JPanel(new BorderLayout());
		content.add(header, BorderLayout.NORTH);
		content.add(loginFormPanel, BorderLayout.CENTER);
		content.add(picRight, BorderLayout.EAST);
		content.add(status, BorderLayout.SOUTH);
		setContentPane(content);
		// The size is computed once here, and since the frame cannot be resized, later text
		// changes do not resize it unless pack is called again.
		pack();
	}

	public JLabel getIcon() {
		return icon;
	}

	public JLabel getPicRight() {
		return picRight;
	}

	public JPanel getLoginFormPanel() {
		return loginFormPanel;
	}

	public JLabel getErrorLabel() {
		return errorLabel;
	}

	public JLabel getErrorMessage() {
		return errorMessage;
	}

	public JLabel getLicenseExpireInfo1() {
		return licenseExpireInfo1;
	}

	public JLabel getLicenseExpireInfo2() {
		return licenseExpireInfo2;
	}

	public JEditorPane getLicenseExpireInfo3() {
		return licenseExpireInfo3;
	}

	public JTextField getBenutzer() {
		return benutzer;
	}

	public JPasswordField getPasswort() {
		return passwort;
	}

	public JComboBox<ComboboxFirma> getFirmen() {
		return firmen;
	}

	public JCheckBox getSaveLogin() {
		return saveLogin;
	}

	public JButton getButtonBravaNia() {
		return buttonBravaNia;
	}

	public JButton getButtonStempeluhr() {
		return buttonStempeluhr;
	}

	public JButton getButtonFibu() {
		return buttonFibu;
	}

	public JButton getButtonAdministratorFibu() {
		return buttonAdministratorFibu;
	}

	public JLabel getConnectionState() {
		return connectionState;
	}

	public JLabel getClientVersion() {
		return clientVersion;
	}

	public JLabel getDmsVersionLabel() {
		return dmsVersionLabel;
	}

	public JLabel getDmsVersion() {
		return dmsVersion;
	}
}
