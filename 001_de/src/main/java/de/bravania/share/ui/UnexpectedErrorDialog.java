/*
 * Builds and shows an application-modal error dialog. The top holds an HTML label with the message
 * and optional error code, the middle an optional extra component, and the bottom a hidden,
 * scrollable details area above the buttons. showDialog resolves the owner window, then constructs
 * and shows the dialog on the event dispatch thread in both of its branches. Because the dialog is
 * modal, the caller stays blocked until the dialog is closed. The Details button toggles the
 * details area and repacks, so the window grows and shrinks with it.
 */
package de.bravania.share.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Dialog für unerwartete Fehler: Meldung, optional Fehlercode, eine Zusatzkomponente und die aufklappbaren Details
 */
public class UnexpectedErrorDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final String DEFAULT_TITLE = "Unerwarteter Fehler";

	private UnexpectedErrorDialog(Window owner, String title, String message, final String details, String errorCode,
			JComponent additional) {
		// A null title falls back to DEFAULT_TITLE, and APPLICATION_MODAL blocks input to every
		// other window of the application while the dialog is open.
		super(owner, title == null ? DEFAULT_TITLE : title, ModalityType.APPLICATION_MODAL);
		JPanel content = new JPanel(new BorderLayout(10, 10));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Newlines in the message become <br> because the label renders HTML, and a null message
		// yields empty text. With errorCode "E42", the label ends with two breaks and "Fehlercode:
		// <b>E42</b>".
		JLabel label = new JLabel("<html>" + (message == null ? "" : message.replace("\n", "<br>"))
				+ (errorCode != null ? "<br><br>Fehlercode: <b>" + errorCode + "</b>" : "") + "</html>",
				UIManager.getIcon("OptionPane.errorIcon"), JLabel.LEFT);
		content.add(label, BorderLayout.NORTH);
		if (additional != null)
			content.add(additional, BorderLayout.CENTER);

		// The details area is built even when details is null, but it then stays hidden because no
		// Details button is added to reveal it.
		final JScrollPane detailPane = new JScrollPane(new JTextArea(details == null ? "" : details));
		detailPane.setPreferredSize(new Dimension(600, 250));
		detailPane.setVisible(false);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		if (details != null) {
			final JButton detailButton = new JButton("Details");
			detailButton.addActionListener(e -> {
				detailPane.setVisible(!detailPane.isVisible());
				// Repacking resizes the dialog so that it includes or drops the 600x250 details
				// pane.
				pack();
			});
			buttons.add(detailButton);
		}
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> dispose());
		buttons.add(ok);

		JPanel south = new JPanel(new BorderLayout(5, 5));
		south.add(detailPane, BorderLayout.CENTER);
		south.add(buttons, BorderLayout.SOUTH);
		content.add(south, BorderLayout.SOUTH);

		setContentPane(content);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// OK is the default button, so pressing Enter closes the dialog.
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Zeigt den Dialog modal an (auch aus anderen Threads als dem Event-Dispatch-Thread)
	 * @param parent übergeordnete Komponente oder null
	 * @param title Titel, null für den Standardtitel
	 * @param message Meldung an den Benutzer
	 * @param details technische Details (z.B. Stacktrace) oder null
	 * @param errorCode Fehlercode oder null
	 * @param additional weitere Komponente oder null
	 */
	public static void showDialog(final Component parent, final String title, final String message, final String details,
			final String errorCode, final JComponent additional) {
		Runnable show = () -> {
			// A Window parent is used directly; any other component is mapped to its enclosing
			// window, which is null if it has none.
			Window owner = parent == null ? null
					: parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
			new UnexpectedErrorDialog(owner, title, message, details, errorCode, additional).setVisible(true);
		};
		if (SwingUtilities.isEventDispatchThread()) {
			show.run();
		} else {
			try {
				// If the caller is interrupted, its interrupt flag is restored and the method
				// returns. An exception thrown while building or showing the dialog is printed,
				// not rethrown.
				SwingUtilities.invokeAndWait(show);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (InvocationTargetException e) {
				e.getCause().printStackTrace();
			}
		}
	}
}
