/*
 * Lays out a connection status view with an HTML message area in the centre. Below it sits a grid
 * holding a state image across two columns, a caption with a bold state label, and a server
 * address pair. The panel only builds and exposes the components; callers fill texts, icons and
 * HTML through the getters.
 */
package de.bravania.client.server;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Anzeige des Verbindungszustands mit dem Server.
 */
public class OnlineStatePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JEditorPane labelMessageText = new JEditorPane("text/html", "");
	private final JLabel imageCurrentState = new JLabel();
	private final JLabel labelCurrentState = new JLabel();
	private final JEditorPane serverAddressLink = new JEditorPane("text/html", "");
	private final JLabel labelServerAddress = new JLabel();

	public OnlineStatePanel() {
		super(new BorderLayout(0, 10));
		// The HTML panes are non-editable and transparent, so they read like labels on the panel
		// background.
		labelMessageText.setEditable(false);
		labelMessageText.setOpaque(false);
		serverAddressLink.setEditable(false);
		serverAddressLink.setOpaque(false);
		labelCurrentState.setFont(labelCurrentState.getFont().deriveFont(Font.BOLD, 16f));
		imageCurrentState.setHorizontalAlignment(JLabel.CENTER);

		JPanel state = new JPanel(new GridBagLayout());
		// The GridBagConstraints arguments are gridx, gridy, width, height, weightx, weighty,
		// anchor, fill, insets, ipadx and ipady; the image spans both columns of row 0 and is
		// centred.
		state.add(imageCurrentState, new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		state.add(new JLabel("Zustand:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(2, 5, 2, 10), 0, 0));
		// A weightx of 1 in column 1 gives the value labels all the spare width, while the
		// captions in column 0 keep their preferred size.
		state.add(labelCurrentState, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 5), 0, 0));
		state.add(serverAddressLink, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(2, 5, 2, 10), 0, 0));
		state.add(labelServerAddress, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 5), 0, 0));

		// The message pane sits in CENTER and takes all extra height, while the state grid in
		// SOUTH keeps its preferred height.
		add(labelMessageText, BorderLayout.CENTER);
		add(state, BorderLayout.SOUTH);
	}

	public JEditorPane getLabelMessageText() {
		return labelMessageText;
	}

	public JLabel getImageCurrentState() {
		return imageCurrentState;
	}

	public JLabel getLabelCurrentState() {
		return labelCurrentState;
	}

	public JEditorPane getServerAddressLink() {
		return serverAddressLink;
	}

	public JLabel getLabelServerAddress() {
		return labelServerAddress;
	}
}
