/*
 * Form for entering a text block: a group selector and a multi-line text area in a two-column
 * MigLayout. The combo box starts empty, so callers must fill it with group nodes and read both
 * fields back through the getters.
 */
package de.bravania.client.tools.smsclient;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

/**
 * Formular zum Anlegen und Ändern eines Textbausteins.
 */
public class AddPresetPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private JComboBox<GroupNode> groupSelector = new JComboBox<>();
	/**
	 * 6 rows by 40 columns sets only the preferred size; the scroll pane handles longer text.
	 */
	private JTextArea presetText = new JTextArea(6, 40);

	public AddPresetPanel() {
		// Second column and second row grow, so the text area takes all extra space when the panel
		// is resized.
		setLayout(new MigLayout("insets 0", "[][grow,fill]", "[][grow,fill]"));
		presetText.setLineWrap(true);
		// Wraps at word boundaries, so long text never scrolls sideways.
		presetText.setWrapStyleWord(true);
		add(new JLabel("Gruppe:"));
		add(groupSelector, "wrap");
		// Aligns the label with the top of the taller text area instead of its centre.
		add(new JLabel("Text:"), "top");
		add(new JScrollPane(presetText));
	}

	/** Auswahl der Gruppe des Textbausteins */
	public JComboBox<GroupNode> getGroupSelector() {
		return groupSelector;
	}

	/** Text des Textbausteins */
	public JTextArea getPresetText() {
		return presetText;
	}
}
