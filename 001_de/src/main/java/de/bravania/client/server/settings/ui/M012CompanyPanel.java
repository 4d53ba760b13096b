/*
 * A scrollable form for company-level settings: a dealer number, two OAuth credential fields and
 * six combos that each switch one interface off (index 0) or on (index 1). The constructor runs
 * initComponents once, which builds the whole component tree and sets panel4 as the viewport view.
 * The getters then hand the live input components to callers, who read and write their values
 * directly. Three hidden error icons sit in a narrow column beside the LDS, VMI and OWS combos,
 * reachable only through protected fields. Every combo's item listener forwards to
 * efaEnabledItemStateChanged.
 */
package de.bravania.client.server.settings.ui;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ItemEvent;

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
 * Extending JScrollPane lets the whole form scroll when the dialog is smaller than the form's
 * preferred size.
 */
public class M012CompanyPanel extends JScrollPane {
	
	/**
	 * Every field is assigned during construction, so the getters never return null.
	 */
	public M012CompanyPanel() {
		initComponents();
	}

	/**
	 * Receives item events from all six combos. Because the body is empty, a change of selection
	 * has no effect inside this panel.
	 */
	private void efaEnabledItemStateChanged(ItemEvent e) {
	}

	/**
	 * Returns the live combo. Index 1 reads as enabled and index 0 as disabled, and the same holds
	 * for every combo getter.
	 */
	public JComboBox<String> getLdsEnabled() {
		return ldsEnabled;
	}

	public JComboBox<String> getVmiEnabled() {
		return vmiEnabled;
	}

	public JComboBox<String> getOwsEnabled() {
		return owsEnabled;
	}

	/**
	 * Returns the live field. Its text is whatever was typed, with no check on format.
	 */
	public JTextField getDealerNumber() {
		return dealerNumber;
	}

	public JComboBox<String> getFsaEnabled() {
		return fsaEnabled;
	}

	public JComboBox<String> getEcatEnabled() {
		return ecatEnabled;
	}

	public JComboBox<String> getFhdsalesEnabled() {
		return fhdsalesEnabled;
	}

	public JComboBox<String> getUvsEnabled() {
		return uvsEnabled;
	}

	public JTextField getOAuthClientId() {
		return oAuthClientId;
	}

	public JTextField getOAuthSecret() {
		return oAuthSecret;
	}

	/**
	 * Creates every component first, then configures and places them: panel2 goes in panel4's top
	 * row and panel1 below it.
	 */
	private void initComponents() {
		panel4 = new JPanel();
		panel2 = new JPanel();
		label2 = new JLabel();
		panel3 = new JPanel();
		dealerNumber = new JTextField();
		label3 = new JLabel();
		label38 = new JLabel();
		label12 = new JLabel();
		oAuthClientId = new JTextField();
		label15 = new JLabel();
		label13 = new JLabel();
		oAuthSecret = new JTextField();
		label14 = new JLabel();
		panel1 = new JPanel();
		label1 = new JLabel();
		label8 = new JLabel();
		fsaEnabled = new JComboBox<>();
		label9 = new JLabel();
		ecatEnabled = new JComboBox<>();
		label10 = new JLabel();
		fhdsalesEnabled = new JComboBox<>();
		label4 = new JLabel();
		statusIcon1 = new JLabel();
		ldsEnabled = new JComboBox<>();
		label5 = new JLabel();
		label36 = new JLabel();
		statusIcon2 = new JLabel();
		vmiEnabled = new JComboBox<>();
		label6 = new JLabel();
		label37 = new JLabel();
		statusIcon3 = new JLabel();
		owsEnabled = new JComboBox<>();
		label7 = new JLabel();
		label11 = new JLabel();
		uvsEnabled = new JComboBox<>();

		//======== panel4 ========
		{
			// Leaves a 10 px margin around the whole form inside the scroll pane.
			panel4.setBorder(new EmptyBorder(10, 10, 10, 10));
			// One column that fills the width and two rows at preferred height: row 0 holds panel2
			// and row 1 holds panel1. The gaps add 10 px between cells.
			panel4.setLayout(new TableLayout(new double[][] {
				{TableLayout.FILL},
				{TableLayout.PREFERRED, TableLayout.PREFERRED}}));
			((TableLayout)panel4.getLayout()).setHGap(10);
			((TableLayout)panel4.getLayout()).setVGap(10);

			//======== panel2 ========
			{
				panel2.setBorder(new CompoundBorder(
					new TitledBorder("Firmenspezifische Grundeinstellung"),
					new EmptyBorder(5, 5, 5, 5)));
				// hidemode 3 makes invisible components take no space. The columns are a fixed 150
				// px label column, a fixed 16 px column sized for a status icon, and a field
				// column that starts at 400 px and takes spare width. A 0 after a row removes the
				// gap below it, so the help texts in rows 1, 3 and 5 sit directly under the inputs
				// in rows 0, 2 and 4.
				panel2.setLayout(new MigLayout(
					"hidemode 3,gap 10 10",
					// columns
					"[150px!,label]" +
					"[16px!,fill]" +
					"[400px,grow,left]",
					// rows
					"[]0" +
					"[]" +
					"[]0" +
					"[]" +
					"[]0" +
					"[]"));

				//---- label2 ----
				label2.setText("H\u00e4ndlernummer");
				// "cell 0 0" means column 0, row 0. Column 1 stays empty in this panel.
				panel2.add(label2, "cell 0 0");

				//======== panel3 ========
				{
					// Puts a 10 px horizontal gap between the field in WEST and the hint in
					// CENTER.
					panel3.setLayout(new BorderLayout(10, 0));

					//---- dealerNumber ----
					dealerNumber.setColumns(10);
					// WEST keeps the field at the preferred width of about ten average characters,
					// and the hint takes the rest of the row.
					panel3.add(dealerNumber, BorderLayout.WEST);

					//---- label3 ----
					label3.setText("Mit L\u00e4nderk\u00fcrzel. Z.B.: DEU97028");
					// Makes the font one point smaller than the label's default, for example 12 pt
					// becomes 11 pt. The other hint labels use the same rule.
					label3.setFont(label3.getFont().deriveFont(label3.getFont().getSize() - 1f));
					label3.setForeground(new Color(102, 102, 102));
					panel3.add(label3, BorderLayout.CENTER);
				}
				panel2.add(panel3, "cell 2 0");

				//---- label38 ----
				label38.setText("<html>Die Angabe der H\u00e4ndlernummer f\u00fcr diese Firma ist obligatorisch f\u00fcr die Schnittstellen LDS, OWS und VMI. Ohne die H\u00e4ndlernummer k\u00f6nnen keine Daten verarbeitet werden</html>");
				label38.setFont(label38.getFont().deriveFont(label38.getFont().getSize() - 1f));
				// grow lets the HTML text take the cell's width and wrap inside it.
				panel2.add(label38, "cell 2 1,grow");

				//---- label12 ----
				label12.setText("oAuth Client-ID");
				panel2.add(label12, "cell 0 2");

				//---- oAuthClientId ----
				oAuthClientId.setColumns(50);
				// Fifty columns give the credential fields a much wider preferred size than the
				// dealer number.
				panel2.add(oAuthClientId, "cell 2 2");

				//---- label15 ----
				label15.setText("<html>oAuth Client-ID f\u00fcr die Authentifikation bei Ford. Diese Informationen werden von Ford pro H\u00e4ndlernummer zur Verf\u00fcgung gestellt und ohne diese Angabe funktionieren einige Schnittstellen nicht</html>");
				panel2.add(label15, "cell 2 3,grow");

				//---- label13 ----
				label13.setText("oAuth Secret");
				panel2.add(label13, "cell 0 4");

				//---- oAuthSecret ----
				oAuthSecret.setColumns(50);
				panel2.add(oAuthSecret, "cell 2 4");

				//---- label14 ----
				label14.setText("<html>oAuth Secret f\u00fcr die Authentifikation bei Ford. Siehe oAuth Client-ID</html>");
				panel2.add(label14, "cell 2 5,grow");
			}
			// The constraints read first column, first row, last column, last row, then horizontal
			// and vertical alignment. FULL stretches panel2 across cell (0,0).
			panel4.add(panel2, new TableLayoutConstraints(0, 0, 0, 0, TableLayout.FULL, TableLayout.FULL));

			//======== panel1 ========
			{
				panel1.setBorder(new CompoundBorder(
					new TitledBorder("Schnittstellen"),
					new EmptyBorder(5, 5, 5, 5)));
				// There is no hidemode here, so the hidden status icons still keep their place in
				// the layout. Rows 4, 6 and 8 end with 0, so the hints in rows 5, 7 and 9 sit
				// close under LDS, VMI and OWS. Row 0 is top-aligned.
				panel1.setLayout(new MigLayout(
					"gap 10 10",
					// columns
					"[150px!,label]" +
					"[16px!,fill]" +
					"[400px,grow,left]",
					// rows
					"[top]" +
					"[]" +
					"[]" +
					"[]" +
					"[]0" +
					"[]" +
					"[]0" +
					"[]" +
					"[]0" +
					"[]" +
					"[]"));

				//---- label1 ----
				label1.setText("<html><body>Aktivierung/Deaktivierung der verschiedenen Schnittstellen\n</body></html>");
				// Spans all three columns of row 0.
				panel1.add(label1, "cell 0 0 3 1");

				//---- label8 ----
				label8.setText("FSA");
				panel1.add(label8, "cell 0 1");

				//---- fsaEnabled ----
				fsaEnabled.setModel(new DefaultComboBoxModel<>(new String[] {
					"Deaktiviert",
					"Aktiviert"
				}));
				// Forwards to efaEnabledItemStateChanged. Each combo below does the same.
				fsaEnabled.addItemListener(e -> efaEnabledItemStateChanged(e));
				panel1.add(fsaEnabled, "cell 2 1");

				//---- label9 ----
				label9.setText("ECAT");
				panel1.add(label9, "cell 0 2");

				//---- ecatEnabled ----
				ecatEnabled.setModel(new DefaultComboBoxModel<>(new String[] {
					"Deaktiviert",
					"Aktiviert"
				}));
				ecatEnabled.addItemListener(e -> efaEnabledItemStateChanged(e));
				panel1.add(ecatEnabled, "cell 2 2");

				//---- label10 ----
				label10.setText("FHDS@les");
				panel1.add(label10, "cell 0 3");

				//---- fhdsalesEnabled ----
				fhdsalesEnabled.setModel(new DefaultComboBoxModel<>(new String[] {
					"Deaktiviert",
					"Aktiviert"
				}));
				fhdsalesEnabled.addItemListener(e -> efaEnabledItemStateChanged(e));
				panel1.add(fhdsalesEnabled, "cell 2 3");

				//---- label4 ----
				label4.setText("LDS");
				panel1.add(label4, "cell 0 4");

				//---- statusIcon1 ----
				statusIcon1.setName("enabled");
				// The leading slash resolves the path from the classpath root. If the file is
				// missing, getResource returns null and the ImageIcon constructor throws, so the
				// panel cannot be built. The same applies to the other two icons.
				statusIcon1.setIcon(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
				// Starts hidden, together with the name string set just above. With no getter,
				// only subclasses or classes in this package can show it through the field.
				statusIcon1.setVisible(false);
				// Places the icon in the 16 px column, left of the combo in the same row.
				panel1.add(statusIcon1, "cell 1 4");

				//---- ldsEnabled ----
				ldsEnabled.setModel(new DefaultComboBoxModel<>(new String[] {
					"Deaktiviert",
					"Aktiviert"
				}));
				ldsEnabled.addItemListener(e -> efaEnabledItemStateChanged(e));
				panel1.add(ldsEnabled, "cell 2 4");

				//---- label5 ----
				label5.setText("Ben\u00f6tigt obige Angabe der H\u00e4ndlernummer");
				label5.setFont(label5.getFont().deriveFont(label5.getFont().getSize() - 1f));
				// The hint row sits directly under the LDS row because row 4 has a zero gap.
				panel1.add(label5, "cell 2 5");

				//---- label36 ----
				label36.setText("VMI");
				panel1.add(label36, "cell 0 6");

				//---- statusIcon2 ----
				statusIcon2.setName("mail.primary.auth.user");
				statusIcon2.setIcon(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
				statusIcon2.setVisible(false);
				panel1.add(statusIcon2, "cell 1 6");

				//---- vmiEnabled ----
				vmiEnabled.setModel(new DefaultComboBoxModel<>(new String[] {
					"Deaktiviert",
					"Aktiviert"
				}));
				vmiEnabled.addItemListener(e -> efaEnabledItemStateChanged(e));
				panel1.add(vmiEnabled, "cell 2 6");

				//---- label6 ----
				label6.setText("Ben\u00f6tigt obige Angabe der H\u00e4ndlernummer");
				label6.setFont(label6.getFont().deriveFont(label6.getFont().getSize() - 1f));
				panel1.add(label6, "cell 2 7");

				//---- label37 ----
				label37.setText("OWS");
				panel1.add(label37, "cell 0 8");

				//---- statusIcon3 ----
				statusIcon3.setName("mail.primary.auth.pass");
				statusIcon3.setIcon(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
				statusIcon3.setVisible(false);
				panel1.add(statusIcon3, "cell 1 8");

				//---- owsEnabled ----
				owsEnabled.setModel(new DefaultComboBoxModel<>(new String[] {
					"Deaktiviert",
					"Aktiviert"
				}));
				owsEnabled.addItemListener(e -> efaEnabledItemStateChanged(e));
				panel1.add(owsEnabled, "cell 2 8");

				//---- label7 ----
				label7.setText("Ben\u00f6tigt obige Angabe der H\u00e4ndlernummer");
				label7.setFont(label7.getFont().deriveFont(label7.getFont().getSize() - 1f));
				panel1.add(label7, "cell 2 9");

				//---- label11 ----
				label11.setText("UVS (UsedVehicleSales)");
				panel1.add(label11, "cell 0 10");

				//---- uvsEnabled ----
				uvsEnabled.setModel(new DefaultComboBoxModel<>(new String[] {
					"Deaktiviert",
					"Aktiviert"
				}));
				uvsEnabled.addItemListener(e -> efaEnabledItemStateChanged(e));
				// UVS in row 10 is the last row and has neither a status icon nor a hint.
				panel1.add(uvsEnabled, "cell 2 10");
			}
			panel4.add(panel1, new TableLayoutConstraints(0, 1, 0, 1, TableLayout.FULL, TableLayout.FULL));
		}
		// Makes panel4 the viewport's only view. With the default policy, scroll bars appear only
		// when the viewport is smaller than panel4's preferred size.
		setViewportView(panel4);
	}

	private JPanel panel4;
	private JPanel panel2;
	private JLabel label2;
	private JPanel panel3;
	/**
	 * Protected input fields can also be used directly by subclasses and by classes in this
	 * package, besides through the getters.
	 */
	protected JTextField dealerNumber;
	private JLabel label3;
	private JLabel label38;
	private JLabel label12;
	protected JTextField oAuthClientId;
	private JLabel label15;
	private JLabel label13;
	protected JTextField oAuthSecret;
	private JLabel label14;
	private JPanel panel1;
	private JLabel label1;
	private JLabel label8;
	protected JComboBox<String> fsaEnabled;
	private JLabel label9;
	protected JComboBox<String> ecatEnabled;
	private JLabel label10;
	protected JComboBox<String> fhdsalesEnabled;
	private JLabel label4;
	/**
	 * The three status icons have no getters, so the protected field is the only way to reach
	 * them.
	 */
	protected JLabel statusIcon1;
	protected JComboBox<String> ldsEnabled;
	private JLabel label5;
	private JLabel label36;
	protected JLabel statusIcon2;
	protected JComboBox<String> vmiEnabled;
	private JLabel label6;
	private JLabel label37;
	protected JLabel statusIcon3;
	protected JComboBox<String> owsEnabled;
	private JLabel label7;
	private JLabel label11;
	protected JComboBox<String> uvsEnabled;
}
