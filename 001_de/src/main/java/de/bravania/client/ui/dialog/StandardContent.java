/*
 * Builds the content pane shared by the standard windows. At the top is a white header with an
 * optional icon and title. In the middle is a main area with an optional icon on the left and one
 * main component in the centre. At the bottom is a button bar. The header, the main icon and the
 * button bar start hidden and become visible when their setters receive non-null values.
 * setCollapsed hides the main area and the buttons while the header stays.
 */
package de.bravania.client.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.UIManager;

/**
 * Inhalt von StandardDialog und StandardFrame: Kopfzeile (Icon links, Titel), Hauptbereich (Icon, Komponente) und
 * Buttonleiste.
 */
class StandardContent extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Fields are package-private so StandardDialog can reach mainPanel directly.
	 */
	final JPanel headerPanel = new JPanel(new BorderLayout(10, 0));
	final JLabel leftHeaderIcon = new JLabel();
	final JLabel headerTitle = new JLabel();
	final JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
	final JLabel mainIcon = new JLabel();
	final JPanel southPanel = new JPanel(new BorderLayout());
	Component mainComponent;
	ButtonPanel buttonPanel;

	StandardContent() {
		super(new BorderLayout());
		headerPanel.setBackground(Color.WHITE);
		headerPanel.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
		headerTitle.setFont(headerTitle.getFont().deriveFont(Font.BOLD, headerTitle.getFont().getSize2D() + 3f));
		leftHeaderIcon.setVisible(false);
		headerPanel.add(leftHeaderIcon, BorderLayout.WEST);
		headerPanel.add(headerTitle, BorderLayout.CENTER);
		headerPanel.setVisible(false);

		JPanel north = new JPanel(new BorderLayout());
		north.add(headerPanel, BorderLayout.CENTER);
		north.add(new JSeparator(), BorderLayout.SOUTH);

		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		mainIcon.setVerticalAlignment(JLabel.TOP);
		mainIcon.setVisible(false);
		mainPanel.add(mainIcon, BorderLayout.WEST);

		southPanel.add(new JSeparator(), BorderLayout.NORTH);
		southPanel.setVisible(false);

		add(north, BorderLayout.NORTH);
		add(mainPanel, BorderLayout.CENTER);
		add(southPanel, BorderLayout.SOUTH);
		// Uses the look-and-feel panel colour when one is defined, otherwise keeps the default.
		Color bg = UIManager.getColor("Panel.background");
		if (bg != null)
			setBackground(bg);
	}

	void setHeaderTitle(String title) {
		headerTitle.setText(title);
		// The header stays visible for a null title while the left icon is shown.
		headerPanel.setVisible(title != null || leftHeaderIcon.isVisible());
	}

	void setLeftHeaderIcon(Icon icon) {
		leftHeaderIcon.setIcon(icon);
		leftHeaderIcon.setVisible(icon != null);
		// The header is shown if an icon is set or the title text is non-null.
		headerPanel.setVisible(icon != null || headerTitle.getText() != null);
	}

	void setMainIcon(Icon icon) {
		mainIcon.setIcon(icon);
		mainIcon.setVisible(icon != null);
	}

	void setMainComponent(Component c) {
		// Replaces any earlier component; null only clears the centre. revalidate makes the layout
		// pick up the change.
		if (mainComponent != null)
			mainPanel.remove(mainComponent);
		mainComponent = c;
		if (c != null)
			mainPanel.add(c, BorderLayout.CENTER);
		mainPanel.revalidate();
	}

	void setButtonPanel(ButtonPanel bp, Object constraints) {
		if (buttonPanel != null)
			southPanel.remove(buttonPanel);
		buttonPanel = bp;
		if (bp != null) {
			JPanel wrap = new JPanel(new BorderLayout());
			wrap.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
			// removeAll clears the previous wrapper and separator, which are then rebuilt around
			// the new panel.
			southPanel.removeAll();
			southPanel.add(new JSeparator(), BorderLayout.NORTH);
			// Without constraints the buttons sit at the right (EAST) of the wrapper.
			wrap.add(bp, constraints == null ? BorderLayout.EAST : constraints);
			southPanel.add(wrap, BorderLayout.CENTER);
		}
		southPanel.setVisible(bp != null);
		southPanel.revalidate();
	}

	void setCollapsed(boolean collapsed) {
		mainPanel.setVisible(!collapsed);
		// Expanding shows the button bar again only if one is set.
		southPanel.setVisible(!collapsed && buttonPanel != null);
	}
}
