/*
 * Settings form with two titled boxes of radio buttons, one for where the main menu is placed and
 * one for where program windows go. Each box has its own ButtonGroup, so at most one choice per
 * box can be selected, and none is selected until a caller sets one. The getters return the live
 * buttons, so callers both read and change the choices through them.
 */
package de.bravania.client.dms.session.ui;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * Formular: Einstellungen zur Position des Hauptmenüs und der Programmfenster.
 */
public class SettingsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private JRadioButton menuDockLeft;
	private JRadioButton menuDockRight;
	private JRadioButton menuFloat;
	private JRadioButton programDock;
	private JRadioButton programFloat;

	public SettingsPanel() {
		initComponents();
	}

	public JRadioButton getMenuDockLeft() {
		return menuDockLeft;
	}

	public JRadioButton getMenuDockRight() {
		return menuDockRight;
	}

	public JRadioButton getMenuFloat() {
		return menuFloat;
	}

	public JRadioButton getProgramDock() {
		return programDock;
	}

	public JRadioButton getProgramFloat() {
		return programFloat;
	}

	private void initComponents() {
		menuDockLeft = new JRadioButton("Am linken Bildschirmrand");
		menuDockRight = new JRadioButton("Am rechten Bildschirmrand");
		menuFloat = new JRadioButton("An der zuletzt verwendeten Position");
		programDock = new JRadioButton("Neben dem Hauptmenü");
		// Its text matches menuFloat; only the titled border of its box tells the two apart.
		programFloat = new JRadioButton("An der zuletzt verwendeten Position");

		// Separate groups keep the two choices independent: picking a menu position does not clear
		// the program window position.
		ButtonGroup menuGroup = new ButtonGroup();
		menuGroup.add(menuDockLeft);
		menuGroup.add(menuDockRight);
		menuGroup.add(menuFloat);
		ButtonGroup programGroup = new ButtonGroup();
		programGroup.add(programDock);
		programGroup.add(programFloat);

		setLayout(new MigLayout("wrap 1", "[grow,fill]", ""));

		JPanel menuPanel = new JPanel(new MigLayout("wrap 1"));
		menuPanel.setBorder(BorderFactory.createTitledBorder("Position des Hauptmenüs"));
		menuPanel.add(menuDockLeft);
		menuPanel.add(menuDockRight);
		menuPanel.add(menuFloat);
		add(menuPanel);

		JPanel programPanel = new JPanel(new MigLayout("wrap 1"));
		programPanel.setBorder(BorderFactory.createTitledBorder("Position der Programmfenster"));
		programPanel.add(programDock);
		programPanel.add(programFloat);
		add(programPanel);
	}
}
