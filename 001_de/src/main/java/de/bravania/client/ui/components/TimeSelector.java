/*
 * Offers an hour spinner (0 to 23) and a minute spinner (0 to 59), both starting at 0, beside an
 * apply button in a left-aligned row. The class reacts to nothing itself; callers read the
 * spinners and listen on the button through the getters.
 */
package de.bravania.client.ui.components;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Auswahl von Stunde und Minute mit Übernehmen-Button.
 */
public class TimeSelector extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * The number models hold Integer values and keep them within the given bounds.
	 */
	private final JSpinner hour = new JSpinner(new SpinnerNumberModel(0, 0, 23, 1));
	private final JSpinner minute = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
	private final JButton approveButton = new JButton("Übernehmen");

	public TimeSelector() {
		super(new FlowLayout(FlowLayout.LEFT));
		add(new JLabel("Uhrzeit:"));
		add(hour);
		add(new JLabel(":"));
		add(minute);
		add(approveButton);
	}

	public JSpinner getHour() {
		return hour;
	}

	public JSpinner getMinute() {
		return minute;
	}

	public JButton getApproveButton() {
		return approveButton;
	}
}
