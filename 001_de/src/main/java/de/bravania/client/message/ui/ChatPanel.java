/*
 * Builds the chat view: a header with the state icon and receiver name above a vertical split. The
 * top of the split holds the read-only history; the bottom holds the emoticon button and the input
 * area. The panel has no behaviour of its own; its getters hand the components to other code,
 * which fills and wires them.
 */
package de.bravania.client.message.ui;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Chatfenster: Empfänger mit Status, Verlauf und Eingabefeld
 */
public class ChatPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public ChatPanel() {
		initComponents();
	}

	public JLabel getOnlineStateIcon() {
		return onlineStateIcon;
	}

	public JLabel getReceiver() {
		return receiver;
	}

	public JEditorPane getHistoryPane() {
		return historyPane;
	}

	public JTextArea getMessage() {
		return message;
	}

	public JButton getEmoticonButton() {
		return emoticonButton;
	}

	public JSplitPane getSplitPane() {
		return splitPane;
	}

	private void initComponents() {
		onlineStateIcon = new JLabel();
		receiver = new JLabel();
		historyPane = new JEditorPane();
		message = new JTextArea();
		emoticonButton = new JButton(":-)");
		// The fields are declared at the end of the class but assigned here, and this runs from
		// the constructor, so the getters never return null after construction.
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

		setBorder(new EmptyBorder(5, 5, 5, 5));
		setLayout(new BorderLayout(5, 5));

		JPanel header = new JPanel(new BorderLayout(5, 0));
		header.add(onlineStateIcon, BorderLayout.WEST);
		header.add(receiver, BorderLayout.CENTER);
		add(header, BorderLayout.NORTH);

		historyPane.setEditable(false);
		splitPane.setTopComponent(new JScrollPane(historyPane));

		JPanel input = new JPanel(new BorderLayout(0, 2));
		JPanel tools = new JPanel(new BorderLayout());
		tools.add(emoticonButton, BorderLayout.WEST);
		input.add(tools, BorderLayout.NORTH);
		// Word wrapping keeps long input within the visible width instead of scrolling sideways.
		message.setLineWrap(true);
		message.setWrapStyleWord(true);
		input.add(new JScrollPane(message), BorderLayout.CENTER);
		splitPane.setBottomComponent(input);
		// A weight of 1.0 gives all extra height from resizing to the history, so the input area
		// keeps its size.
		splitPane.setResizeWeight(1.0);
		add(splitPane, BorderLayout.CENTER);
	}

	private JLabel onlineStateIcon;
	private JLabel receiver;
	private JEditorPane historyPane;
	private JTextArea message;
	private JButton emoticonButton;
	private JSplitPane splitPane;
}
