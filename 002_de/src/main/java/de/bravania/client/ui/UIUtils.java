/*
 * Builds the application's modal message dialogs on top of StandardMessageDialog.
 * showMessageDialog works out an owner window from any component and picks a 48x48 status icon
 * from the message type. It turns a string message into a word-wrapped HTML label through
 * createLabelForMessage, or uses a Component message as it is. It then installs the Escape binding
 * and blocks until the dialog closes. showSupportDialog reuses this path for the support panel,
 * after wiring its button to an executable found under the dms.base.path system property.
 */
package de.bravania.client.ui;

import de.renvofen.commons.Utils;
import de.bravania.client.ui.dialog.StandardMessageDialog;
import de.bravania.share.ui.SupportPanel;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class UIUtils extends de.renvofen.commons.ui.UIUtils {

	/**
	 * Answer options are distinct bits, so they can be ORed together and tested with &.
	 * APPROVE_OPTION is an alias for OK_OPTION, not a separate bit.
	 */
	public static final int YES_OPTION = 1;
	public static final int NO_OPTION = 2;
	public static final int OK_OPTION = 4;
	public static final int APPROVE_OPTION = OK_OPTION;
	public static final int CANCEL_OPTION = 8;

	/**
	 * Message types are plain sequential codes, not bits. showMessageDialog uses them only to
	 * choose the header icon.
	 */
	public static final int NO_ICON_MESSAGE = 0;
	public static final int ERROR_MESSAGE = 1;
	public static final int INFORMATION_MESSAGE = 2;
	public static final int WARNING_MESSAGE = 3;
	public static final int QUESTION_MESSAGE = 4;
	public static final int PLAIN_MESSAGE = 5;

	/**
	 * Example: YES_NO_OPTION is 1 | 2 = 3, and YES_NO_CANCEL_OPTION is 1 | 2 | 8 = 11.
	 */
	public static final int YES_NO_OPTION = YES_OPTION | NO_OPTION;
	public static final int YES_CANCEL_OPTION = YES_OPTION | CANCEL_OPTION;
	public static final int OK_CANCEL_OPTION = OK_OPTION | CANCEL_OPTION;
	public static final int YES_NO_CANCEL_OPTION = YES_OPTION | NO_OPTION | CANCEL_OPTION;

	private static final KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
	public static final String dispatchWindowClosingActionMapKey = "de.renvofen.dms.dispatch:WINDOW_CLOSING";

	public enum ApproveTarget {
		USER,
		USER_AND_HOST
	}

	public static void showSupportDialog(final Component parentComponent) {
		SupportPanel support = new SupportPanel();
		// The button gets a listener and is enabled only when the property is set and names a
		// directory holding that file as a readable regular file.
		if (System.getProperty("dms.base.path") != null) {
			final File fernwartung = new File(System.getProperty("dms.base.path"), "TeamViewerQS_de-idc2dhprbx.exe");
			if (fernwartung.isFile() && fernwartung.canRead()) {
				support.getFernwartung().setEnabled(true);
				support.getFernwartung().addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						try {
							// The path is passed as a single array element, so spaces in the base
							// path are not split into separate arguments.
							Runtime.getRuntime().exec(new String[] { fernwartung.getAbsolutePath() });
						} catch (IOException e1) {
							UIUtils.showMessageDialog(
									parentComponent,
									"Die Fernwartung konnte nicht gestartet werden.\nDie Fehlermeldung lautete:"
											+ e1.getLocalizedMessage(),
									"Fehler beim Starten der Fernwartung", UIUtils.ERROR_MESSAGE);
						}
					}
				});
			}
		}

		// SupportPanel is a Component, so it becomes the dialog body directly instead of being
		// turned into a label.
		showMessageDialog(parentComponent, support, "Supportkontakte", UIUtils.INFORMATION_MESSAGE);

	}

	public static void showMessageDialog(Component parentComponent, Object message, String title, int messageType) {
		Dialog.ModalityType modalityType = Dialog.ModalityType.APPLICATION_MODAL;
		Icon icon = null;
		StandardMessageDialog dialog = null;
		// A Frame or Dialog parent becomes the owner directly. Any other component is mapped to
		// its enclosing window, and a null parent gives an ownerless dialog.
		if (parentComponent == null) {
			dialog = new StandardMessageDialog((Dialog) null);
		} else if (parentComponent instanceof Frame) {
			dialog = new StandardMessageDialog((Frame) parentComponent);
		}
		else if (parentComponent instanceof Dialog) {
			dialog = new StandardMessageDialog((Dialog) parentComponent);
		} else {
			Window window = SwingUtilities.windowForComponent(parentComponent);
			if (window != null) {
				if (window instanceof Dialog) {
					dialog = new StandardMessageDialog((Dialog) window);
				} else if (window instanceof Frame) {
					dialog = new StandardMessageDialog((Frame) window);
				}
			}
		}
		// Component without a usable owner window: show without owner
		if (dialog == null) {
			dialog = new StandardMessageDialog((Dialog) null);
		}
		dialog.setTitle(title);
		dialog.setHeaderTitle(title);
		if (icon == null) {
			try {
				String iconStr = "";
				// PLAIN_MESSAGE, and any code not listed here, gets the information icon.
				switch (messageType) {
				case ERROR_MESSAGE:
					iconStr = "/icons/48x48/status/dialog-error.png";
					break;
				case INFORMATION_MESSAGE:
				case PLAIN_MESSAGE:
					iconStr = "/icons/48x48/status/dialog-information.png";
					break;
				case WARNING_MESSAGE:
					iconStr = "/icons/48x48/status/dialog-warning.png";
					break;
				case QUESTION_MESSAGE:
					iconStr = "/icons/48x48/status/dialog-question.png";
					break;
				default:
					iconStr = "/icons/48x48/status/dialog-information.png";
					break;
				}

				dialog.setMainIcon(new ImageIcon(ImageIO.read(Utils.getResourceAsStream(iconStr))));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Now we have to create the main component:
		if (message instanceof Component) {
			Component c = (Component) message;
			dialog.setMainComponent(c);
		} else {
			// Other messages are rendered through toString, so a null message throws
			// NullPointerException here.
			String messageStr = message.toString();
			int autoWrapColumn = 120;
			// An optional prefix overrides the default wrap width of 120 columns. For example,
			// "{wrapAtColumn:60}Some text" wraps at 60 and shows "Some text", the text after the
			// first closing brace. A width of 0 turns wrapping off.
			Pattern p = Pattern.compile("^\\{wrapAtColumn:(\\d{1,})\\}.*");
			Matcher m = p.matcher(messageStr);
			if (m.matches()) {
				autoWrapColumn = Integer.parseInt(m.group(1));
				messageStr = messageStr.substring(messageStr.indexOf("}") + 1);
			}
			JLabel label = createLabelForMessage(messageStr, autoWrapColumn);
			dialog.setMainComponent(label);
		}

		installEscapeCloseOperation(dialog);

		// The dialog is packed before setLocationRelativeTo so that centring uses its final size.
		// For this modal dialog, setVisible(true) blocks until the dialog is closed.
		dialog.pack();

		dialog.setModalityType(modalityType);
		dialog.setLocationRelativeTo(parentComponent);
		dialog.setResizable(false);
		dialog.setVisible(true);
		return;
	}

	public static void installStandardRightClickMenu(JComponent component) {

		ContextMenuMouseListener listener = new ContextMenuMouseListener();
		component.addMouseListener(listener);
	}

	public static void installEscapeCloseOperation(final JDialog dialog) {
		Action dispatchClosing = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Sending WINDOW_CLOSING makes Escape act like the window's close button, so the
				// dialog's own close handling runs.
				dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			}
		};
		JRootPane root = dialog.getRootPane();
		// WHEN_IN_FOCUSED_WINDOW lets Escape work whichever child of the dialog holds the focus.
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeStroke, dispatchWindowClosingActionMapKey);
		root.getActionMap().put(dispatchWindowClosingActionMapKey, dispatchClosing);
	}

	private static JLabel createLabelForMessage(String message, int autoWrapColumn) {
		JLabel label = new JLabel();
		// Plain text is put inside an html element with newlines turned into br, so JLabel shows
		// it over several lines. Text that already starts with <html is kept as it is.
		if(!message.startsWith("<html")){
			message = "<html>"+message.replaceAll("\n", "<br>")+"</html>";
		}
		message = message.replaceAll("<p>", "<br><br>");
		message = message.replaceAll("</p>", "");
		
		if(autoWrapColumn > 0){
			// Each br-separated segment is wrapped on its own. Characters inside <...> join the
			// current word without counting toward the column. A space ends a word and counts as
			// one column, and repeated spaces collapse because empty words are skipped.
			String[] lines = message.split("<br>");
			char c = ' ';
			
			for (int i = 0; i < lines.length; i++) {
				StringBuilder newLines = new StringBuilder();
				
				int currentCol = 0;
				boolean forward = false;
				StringBuilder currentWord = new StringBuilder();
				StringBuilder currentLine = new StringBuilder();
				
				for (int j = 0; j < lines[i].length(); j++) {
					c= lines[i].charAt(j);
					if(!forward && c == '<' ){
						forward = true;
						currentWord.append(c);
						continue;
					}
					if(forward && c == '>'){
						forward = false;
						currentWord.append(c);
						continue;
					}
					if(forward){
						currentWord.append(c);
						continue;
					}
					if(c== ' '){
						if(currentWord.length()>0){
							currentLine.append(currentWord.toString()).append(" ");
							currentWord = new StringBuilder();
							currentCol++;
						}
						continue;
					}
					currentCol++;
					// Once a visible character passes the limit, the finished words are flushed
					// with a break, and the column restarts at the length of the word in progress.
					// Example with width 5 and "abc def": "abc " reaches column 4, d makes 5 and e
					// makes 6. So "abc " is emitted, the column becomes 1, and the segment ends as
					// "abc <br>\ndef\n".
					if((currentCol)>autoWrapColumn){
						newLines.append(currentLine.toString());
						newLines.append("<br>\n");
						currentLine = new StringBuilder();
						currentCol = currentWord.length();
					}
					currentWord.append(c);
				}
				if(currentWord.length()>0){
					currentLine.append(currentWord.toString());
				}
				if(currentLine.length()>0){
					newLines.append(currentLine.toString());
					newLines.append("\n");
				}
				lines[i] = newLines.toString();
			}
			// Segments are joined again with the same break that split them, so the original line
			// breaks remain alongside the inserted ones.
			message = "";
			boolean firstLine = true;
			for (int i = 0; i < lines.length; i++) {
				if(firstLine){
					firstLine = false;
				}else{
					message += "<br>\n";
				}
				message += lines[i];
			}
		}
		label.setText(message);
		return label;
	}
}
