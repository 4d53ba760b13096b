/*
 * Builds a form for re-running an export from a chosen point in time: an explanation, a date and
 * time picker, a confirmation check box, a progress bar, and start and cancel buttons. The start
 * button is gated by the check box. Running the export, reading the picker and driving the
 * progress bar are left to the caller through the getters.
 */
package de.bravania.client.server.settings.ui;

import com.github.lgooddatepicker.components.DateTimePicker;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Manueller EFA-Export (Toyota) ab einem Zeitpunkt
 */
public class M044ManualExportPanel extends JPanel {

	public M044ManualExportPanel() {
		initComponents();
	}

	public DateTimePicker getDateTime() {
		return dateTime;
	}

	public JProgressBar getProgressBar() {
		return progressBar;
	}

	public JButton getCancelButton() {
		return cancelButton;
	}

	public JButton getExecuteButton() {
		return executeButton;
	}

	public JCheckBox getApproveCheckBox() {
		return approveCheckBox;
	}

	private void initComponents() {
		dateTime = new DateTimePicker();
		approveCheckBox = new JCheckBox("Ich möchte den Export ab dem angegebenen Zeitpunkt erneut durchführen");
		progressBar = new JProgressBar();
		cancelButton = new JButton("Abbrechen");
		executeButton = new JButton("Export starten");

		setBorder(new EmptyBorder(10, 10, 10, 10));
		// Two columns: labels on the left and a growing, filling editor column on the right. Rows
		// that need the full width use span 2.
		setLayout(new MigLayout("gap 10 10, wrap 2", "[label][grow,fill]", ""));

		add(new JLabel("<html>Es werden alle Daten ab dem angegebenen Zeitpunkt erneut an EFA übertragen.</html>"), "span 2");
		add(new JLabel("Export ab"));
		add(dateTime);
		add(approveCheckBox, "span 2");
		progressBar.setStringPainted(true);
		// With string painting on, an empty string hides the default percentage text until the
		// caller sets its own.
		progressBar.setString("");
		add(progressBar, "span 2");
		// span 2 takes the whole row and split 2 shares it with the cancel button added next. Both
		// buttons are right-aligned at their natural width.
		add(executeButton, "span 2, split 2, right, growx 0");
		add(cancelButton, "growx 0");

		executeButton.setEnabled(false);
		// The listener runs on every select and deselect, so unticking the box disables the start
		// button again.
		approveCheckBox.addItemListener(e -> executeButton.setEnabled(approveCheckBox.isSelected()));
	}

	private DateTimePicker dateTime;
	private JCheckBox approveCheckBox;
	private JProgressBar progressBar;
	private JButton cancelButton;
	private JButton executeButton;
}
