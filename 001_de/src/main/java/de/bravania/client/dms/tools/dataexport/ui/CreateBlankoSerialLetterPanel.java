/*
 * Progress view with an icon beside a title label, a current-step label and a progress bar from 0
 * to 100. Callers set the text, icon and value through the getters.
 */
package de.bravania.client.dms.tools.dataexport.ui;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

/**
 * Fortschritt beim Erstellen eines leeren Serienbriefs
 */
@SuppressWarnings("serial")
public class CreateBlankoSerialLetterPanel extends JPanel {

	private final JLabel icon = new JLabel();
	private final JLabel label = new JLabel();
	private final JLabel currentProcess = new JLabel();
	private final JProgressBar processingProgressBar = new JProgressBar(0, 100);

	public CreateBlankoSerialLetterPanel() {
		// With "wrap 2" and the icon spanning three rows, the label, currentProcess and the bar
		// stack in the second column. "w 350!" fixes the bar's width.
		super(new MigLayout("wrap 2", "[][grow,fill]"));
		add(icon, "spany 3, top");
		add(label);
		add(currentProcess);
		add(processingProgressBar, "w 350!");
	}

	public JLabel getIcon() {
		return icon;
	}

	public JLabel getLabel() {
		return label;
	}

	public JLabel getCurrentProcess() {
		return currentProcess;
	}

	public JProgressBar getProcessingProgressBar() {
		return processingProgressBar;
	}
}
