/*
 * Builds the changelog form once in the constructor and hands out its widgets through getters. No
 * listeners or data are attached here, so filling the build list, loading text into the editor
 * pane and reacting to the checkbox and button are left to whoever holds the panel. getButtonPanel
 * returns a panel that this layout never adds, so it only shows up where a caller places it.
 */
package de.bravania.client.dms.changelogs.ui;

import de.bravania.client.ui.dialog.ButtonPanel;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * Formular der Changelog-Anzeige: Auswahl des Builds, HTML-Anzeige der Änderungen, "gelesen"-Markierung und
 * Schließen-Knopf.
 */
public class ChangelogPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("rawtypes")
	private JComboBox buildSelector;
	private JEditorPane changelogEditorPane;
	private JScrollPane changelogScrollPane;
	private JCheckBox markAsSeenCheckBox;
	private ButtonPanel buttonPanel;

	public ChangelogPanel() {
		initComponents();
	}

	@SuppressWarnings("rawtypes")
	private void initComponents() {
		buildSelector = new JComboBox();
		changelogEditorPane = new JEditorPane();
		// Read-only, so the displayed changelog cannot be edited. Wrapping the pane in a scroll
		// pane lets long text scroll instead of growing the panel.
		changelogEditorPane.setEditable(false);
		changelogScrollPane = new JScrollPane(changelogEditorPane);
		markAsSeenCheckBox = new JCheckBox("Diese Änderungen als gelesen markieren");

		buttonPanel = new ButtonPanel();
		// Only the first button is shown and labelled, and getCloseButton returns this same
		// button.
		buttonPanel.getButton1().setVisible(true);
		buttonPanel.getButton1().setText("Schließen");

		// Gives 5-pixel gaps between regions and a 5-pixel empty margin around the panel. The
		// label and selector sit on top, the scroll pane takes the remaining center, and the
		// checkbox sits at the bottom.
		setLayout(new BorderLayout(5, 5));
		setBorder(new EmptyBorder(5, 5, 5, 5));

		JPanel top = new JPanel(new BorderLayout(5, 5));
		top.add(new JLabel("Build:"), BorderLayout.WEST);
		top.add(buildSelector, BorderLayout.CENTER);
		add(top, BorderLayout.NORTH);
		add(changelogScrollPane, BorderLayout.CENTER);
		add(markAsSeenCheckBox, BorderLayout.SOUTH);
	}

	@SuppressWarnings("rawtypes")
	public JComboBox getBuildSelector() {
		return buildSelector;
	}

	public JEditorPane getChangelogEditorPane() {
		return changelogEditorPane;
	}

	public JScrollPane getChangelogScrollPane() {
		return changelogScrollPane;
	}

	public JCheckBox getMarkAsSeenCheckBox() {
		return markAsSeenCheckBox;
	}

	public ButtonPanel getButtonPanel() {
		return buttonPanel;
	}

	public JButton getCloseButton() {
		return buttonPanel.getButton1();
	}
}
