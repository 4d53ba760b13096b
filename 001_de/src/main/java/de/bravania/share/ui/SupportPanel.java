/*
 * A Swing panel with a fixed HTML support text in the center of a BorderLayout and a single button
 * along the bottom. The button starts disabled and is exposed through getFernwartung, so the code
 * that creates the panel must enable it and attach its action.
 */
package de.bravania.share.ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Formular mit den Supportkontakten und dem Knopf zum Start der Fernwartung
 */
public class SupportPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	protected JLabel contacts;

	protected JButton fernwartung;

	public SupportPanel() {
		super(new BorderLayout(10, 10));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		contacts = new JLabel("<html><b>Supportkontakte</b><br><br>"
				+ "Bitte wenden Sie sich bei Fragen und Problemen an Ihren BRAVANIA-Ansprechpartner.<br>"
				+ "Für eine Fernwartung starten Sie bitte die Fernwartung und nennen Sie dem Support<br>"
				+ "die angezeigte ID und das Kennwort.</html>");
		add(contacts, BorderLayout.CENTER);
		fernwartung = new JButton("Fernwartung starten");
		fernwartung.setEnabled(false);
		// The nested panel uses the default FlowLayout, so the button keeps its preferred size
		// instead of stretching across the SOUTH region.
		JPanel buttons = new JPanel();
		buttons.add(fernwartung);
		add(buttons, BorderLayout.SOUTH);
	}

	public JButton getFernwartung() {
		return fernwartung;
	}
}
