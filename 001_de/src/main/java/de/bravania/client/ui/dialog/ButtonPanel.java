/*
 * Holds three right-aligned buttons, 6 px apart, all hidden at first; callers set text, show and
 * wire the ones they need through the getters. FlowLayout gives hidden buttons no space, so the
 * visible ones stay flush right.
 */
package de.bravania.client.ui.dialog;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Buttonleiste der Standarddialoge: drei Buttons, die erst sichtbar werden, wenn der Aufrufer sie einschaltet.
 */
public class ButtonPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JButton button1 = new JButton();
	private final JButton button2 = new JButton();
	private final JButton button3 = new JButton();

	public ButtonPanel() {
		super(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		button1.setVisible(false);
		button2.setVisible(false);
		button3.setVisible(false);
		add(button1);
		add(button2);
		add(button3);
	}

	public JButton getButton1() {
		return button1;
	}

	public JButton getButton2() {
		return button2;
	}

	public JButton getButton3() {
		return button3;
	}
}
