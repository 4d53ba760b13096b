/*
 * Lays out the messaging settings in four titled sections: new-message actions, the double-click
 * action on a contact, the contact list window and the automatic presence timers. The panel holds
 * no settings itself; other code reads and writes the controls through the getters.
 */
package de.bravania.client.message.ui;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Einstellungen des Nachrichtensystems
 */
public class SettingsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public SettingsPanel() {
		initComponents();
	}

	/**
	 * The getters return the controls themselves, so values set through them show in the panel
	 * directly.
	 */
	public JCheckBox getActionAutoOpen() {
		return actionAutoOpen;
	}

	public JCheckBox getActionNotifyOnNewMessage() {
		return actionNotifyOnNewMessage;
	}

	public JCheckBox getActionRaiseOnNewMessage() {
		return actionRaiseOnNewMessage;
	}

	public JRadioButton getDefaultActionOpenChat() {
		return defaultActionOpenChat;
	}

	public JRadioButton getDefaultActionNewMessage() {
		return defaultActionNewMessage;
	}

	public JCheckBox getDockletStartMinimized() {
		return dockletStartMinimized;
	}

	public JCheckBox getDockletUseDoubleklick() {
		return dockletUseDoubleklick;
	}

	public JSpinner getAutoIdleSpinner() {
		return autoIdleSpinner;
	}

	public JSpinner getAutoNASpinner() {
		return autoNASpinner;
	}

	private void initComponents() {
		actionAutoOpen = new JCheckBox("Neue Nachrichten automatisch öffnen");
		actionNotifyOnNewMessage = new JCheckBox("Bei neuen Nachrichten benachrichtigen");
		actionRaiseOnNewMessage = new JCheckBox("Chatfenster bei neuen Nachrichten in den Vordergrund holen");
		defaultActionOpenChat = new JRadioButton("Chat öffnen");
		defaultActionNewMessage = new JRadioButton("Nachricht senden");
		dockletStartMinimized = new JCheckBox("Kontaktliste minimiert starten");
		dockletUseDoubleklick = new JCheckBox("Kontaktliste mit Doppelklick auf das Systray-Symbol öffnen");
		// Both spinners count minutes from 0 to 999 in steps of 1, starting at 10 for away and 30
		// for not available. The two values are not checked against each other here.
		autoIdleSpinner = new JSpinner(new SpinnerNumberModel(Integer.valueOf(10), Integer.valueOf(0), Integer.valueOf(999), Integer.valueOf(1)));
		autoNASpinner = new JSpinner(new SpinnerNumberModel(Integer.valueOf(30), Integer.valueOf(0), Integer.valueOf(999), Integer.valueOf(1)));

		// The group makes the two double-click actions mutually exclusive. Neither is selected
		// initially, so a caller has to pick one.
		ButtonGroup defaultAction = new ButtonGroup();
		defaultAction.add(defaultActionOpenChat);
		defaultAction.add(defaultActionNewMessage);

		setBorder(new EmptyBorder(10, 10, 10, 10));
		// One column that grows and fills, with one section per row, so every section spans the
		// full width of the panel.
		setLayout(new MigLayout("insets 0, wrap 1", "[grow,fill]", ""));

		JPanel events = new JPanel(new MigLayout("wrap 1"));
		// Each section gets a title border with 5 pixels of padding inside it.
		events.setBorder(new CompoundBorder(new TitledBorder("Neue Nachrichten"), new EmptyBorder(5, 5, 5, 5)));
		events.add(actionAutoOpen);
		events.add(actionNotifyOnNewMessage);
		events.add(actionRaiseOnNewMessage);
		add(events);

		JPanel action = new JPanel(new MigLayout("wrap 1"));
		action.setBorder(new CompoundBorder(new TitledBorder("Doppelklick auf einen Kontakt"), new EmptyBorder(5, 5, 5, 5)));
		action.add(defaultActionOpenChat);
		action.add(defaultActionNewMessage);
		add(action);

		JPanel docklet = new JPanel(new MigLayout("wrap 1"));
		docklet.setBorder(new CompoundBorder(new TitledBorder("Kontaktliste"), new EmptyBorder(5, 5, 5, 5)));
		docklet.add(dockletStartMinimized);
		docklet.add(dockletUseDoubleklick);
		add(docklet);

		// Three columns hold the label, a 60-pixel spinner and the unit. The row wraps after each
		// unit label, so each timer takes one row.
		JPanel idle = new JPanel(new MigLayout("wrap 3", "[label][60px,fill][]"));
		idle.setBorder(new CompoundBorder(new TitledBorder("Automatischer Status"), new EmptyBorder(5, 5, 5, 5)));
		idle.add(new JLabel("Abwesend nach"));
		idle.add(autoIdleSpinner);
		idle.add(new JLabel("Minuten"));
		idle.add(new JLabel("Nicht verfügbar nach"));
		idle.add(autoNASpinner);
		idle.add(new JLabel("Minuten"));
		add(idle);
	}

	/**
	 * Assigned only in initComponents, which the constructor calls.
	 */
	private JCheckBox actionAutoOpen;
	private JCheckBox actionNotifyOnNewMessage;
	private JCheckBox actionRaiseOnNewMessage;
	private JRadioButton defaultActionOpenChat;
	private JRadioButton defaultActionNewMessage;
	private JCheckBox dockletStartMinimized;
	private JCheckBox dockletUseDoubleklick;
	private JSpinner autoIdleSpinner;
	private JSpinner autoNASpinner;
}
