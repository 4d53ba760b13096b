/*
 * Builds the screenshot tool's form with three areas: capture mode, delay and a capture button at
 * the top, a preview label in the centre and action buttons at the bottom. The class attaches no
 * listeners; it only creates components and hands them out through getters, and callers must wire
 * them. The combo box and spinner hold display strings, so callers must map the selection to a
 * capture mode and a delay themselves.
 */
package de.bravania.client.tools.screenshot;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Formular des Bildschirmfotowerkzeugs: Aufnahmeart, Verzögerung, Vorschau und Schaltflächen.
 */
public class ScreenshotPanel extends JPanel {

	public ScreenshotPanel() {
		initComponents();
	}

	/**
	 * The selected index is 0 for the full screen, 1 for a rectangular area and 2 for the window
	 * under the mouse pointer.
	 */
	public JComboBox<String> getScreenshotMode() {
		return screenshotMode;
	}

	/**
	 * The spinner value is one of the German strings in the list model, not a number; callers must
	 * turn it into seconds.
	 */
	public JSpinner getDelaySpinner() {
		return delaySpinner;
	}

	public JButton getScreenshotButton() {
		return screenshotButton;
	}

	/**
	 * The centred alignment keeps content placed on this label in the middle of the central area.
	 */
	public JLabel getPreview() {
		return preview;
	}

	public JButton getEditButton() {
		return editButton;
	}

	public JButton getPrintButton() {
		return printButton;
	}

	public JButton getApproveButton() {
		return approveButton;
	}

	public JButton getCloseButton() {
		return closeButton;
	}

	private JPanel panel1;
	private JLabel label1;
	private JComboBox<String> screenshotMode;
	private JLabel label2;
	private JSpinner delaySpinner;
	private JButton screenshotButton;
	private JLabel preview;
	private JPanel panel2;
	private JButton editButton;
	private JButton printButton;
	private JButton approveButton;
	private JButton closeButton;

	private void initComponents() {
		panel1 = new JPanel();
		label1 = new JLabel();
		screenshotMode = new JComboBox<>();
		label2 = new JLabel();
		delaySpinner = new JSpinner();
		screenshotButton = new JButton();
		preview = new JLabel();
		panel2 = new JPanel();
		editButton = new JButton();
		printButton = new JButton();
		approveButton = new JButton();
		closeButton = new JButton();

		//======== this ========
		setBorder(new EmptyBorder(5, 5, 5, 5));
		// A border layout with 5 px gaps, inside a 5 px empty border.
		setLayout(new BorderLayout(5, 5));

		//======== panel1 ========
		{
			panel1.setLayout(new FlowLayout(FlowLayout.LEFT, 6, 2));

			label1.setText("Aufnahme");
			panel1.add(label1);
			screenshotMode.setModel(new DefaultComboBoxModel<>(new String[] {
					"Vollbild",
					"Rechteckiger Bereich",
					"Fenster unter dem Mauszeiger"
			}));
			panel1.add(screenshotMode);

			label2.setText("Verzögerung");
			panel1.add(label2);
			// A list model cycles only through these six entries, starting at "keine", so no free
			// number can be typed in.
			delaySpinner.setModel(new SpinnerListModel(new String[] {
					"keine",
					"1 Sekunde",
					"2 Sekunden",
					"3 Sekunden",
					"5 Sekunden",
					"10 Sekunden"
			}));
			panel1.add(delaySpinner);

			screenshotButton.setText("Neues Bildschirmfoto");
			panel1.add(screenshotButton);
		}
		add(panel1, BorderLayout.NORTH);

		//---- preview ----
		preview.setHorizontalAlignment(SwingConstants.CENTER);
		preview.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		add(preview, BorderLayout.CENTER);

		//======== panel2 ========
		{
			panel2.setLayout(new FlowLayout(FlowLayout.RIGHT, 6, 2));

			editButton.setText("Bearbeiten");
			// Edit and approve start disabled, so they can only be used after a caller enables
			// them.
			editButton.setEnabled(false);
			panel2.add(editButton);

			printButton.setText("Drucken");
			panel2.add(printButton);

			approveButton.setEnabled(false);
			panel2.add(approveButton);

			panel2.add(closeButton);
		}
		add(panel2, BorderLayout.SOUTH);
	}
}
