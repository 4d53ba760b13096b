/*
 * Static Swing helpers for the client: dialog builders, keyboard bindings, listeners, screen
 * geometry, icon lookup and a few Windows-native calls. The confirm and input dialogs follow one
 * path: pick an owner window from the parent component, set title, header and icon, put the
 * message or component in the main area, wire buttons to a ButtonListener, bind Escape and Enter
 * on the root pane, then pack, position and show modally and read the pressed button's action
 * command back as the int result. Text messages pass through createLabelForMessage, which turns
 * them into wrapped HTML for a JLabel. Message dialogs can be suppressed per user or per user and
 * host through a stored approved@ flag. Shared state is set once in the static initializer (tray
 * icon folder, one hyperlink listener), plus an optional base path.
 */
package de.bravania.client.ui;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.toedter.calendar.JCalendar;

import de.renvofen.jna.Kernel32;
import de.renvofen.jna.User32;
import de.bravania.client.ClientImpl;
import de.bravania.client.ServerProperties;
import de.bravania.client.ui.components.TimeSelector;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.ProgressDialog;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.client.ui.dialog.StandardMessageDialog;
import de.bravania.share.Utils;
import de.bravania.share.ui.SupportPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLDocument;

public class UIUtils extends de.renvofen.commons.ui.UIUtils {

	/**
	 * Button result codes are single bits so that an option mask can combine them; OK and APPROVE
	 * share bit 4 and count as the same button.
	 */
	public static final int YES_OPTION = 1;
	public static final int NO_OPTION = 2;
	public static final int OK_OPTION = 4;
	public static final int APPROVE_OPTION = 4;
	public static final int CANCEL_OPTION = 8;

	/**
	 * Message types only choose the 48x48 status icon in the dialog builders; PLAIN_MESSAGE uses
	 * the information icon.
	 */
	public static final int NO_ICON_MESSAGE = 0;
	public static final int ERROR_MESSAGE = 1;
	public static final int INFORMATION_MESSAGE = 2;
	public static final int WARNING_MESSAGE = 3;
	public static final int QUESTION_MESSAGE = 4;
	public static final int PLAIN_MESSAGE = 5;

	/**
	 * Option masks are ORs of the result bits: YES_NO is 1|2, YES_CANCEL 1|8, OK_CANCEL 4|8 and
	 * YES_NO_CANCEL 1|2|8. createButtonPanel reads these bits to decide which buttons appear.
	 */
	public static final int YES_NO_OPTION = 3;
	public static final int YES_CANCEL_OPTION = 9;
	public static final int OK_CANCEL_OPTION = 12;
	public static final int YES_NO_CANCEL_OPTION = 11;

	/**
	 * Resource folder for tray icons; the static initializer replaces the 16x16 default with 24x24
	 * or 32x32 when the system tray reports a larger icon height.
	 */
	private static String TrayIconPath = "/icons/16x16/tray/";
	/**
	 * Only stored and returned through the getter and setter; no code shown here reads it.
	 */
	private static File basePath;

	private static HyperlinkListener standardHyperlinkListener;

	public static File getBasePath() {
		return basePath;
	}

	/**
	 * Null is ignored, so an earlier path is never cleared by it, and passing the same File
	 * instance again is a no-op.
	 */
	public static void setBasePath(final File basePath) {
		if (basePath == null) {
			return;
		}
		if (UIUtils.basePath == basePath) {
			return;
		}
		UIUtils.basePath = basePath;
	}

	public static String getTrayIconPath() {
		return TrayIconPath;
	}

	static {

		// The choice goes by height only: a 22 pixel tray gets the 16x16 folder, 24 to 31 gets
		// 24x24, and 32 or more gets 32x32. Without tray support the field keeps its 16x16
		// default.
		if (SystemTray.isSupported()) {
			final SystemTray tray = SystemTray.getSystemTray();
			final Dimension traySize = tray.getTrayIconSize();
			if (traySize.height >= 32) {
				TrayIconPath = "/icons/32x32/tray/";
			} else if (traySize.height >= 24) {
				TrayIconPath = "/icons/24x24/tray/";
			} else {
				TrayIconPath = "/icons/16x16/tray/";
			}
		}

		// This single instance is reused by every installStandardHyperlinkListener call, so it
		// must not hold any per-component state.
		standardHyperlinkListener = new HyperlinkListener() {

			@Override
			public void hyperlinkUpdate(final HyperlinkEvent e) {
				// Only ACTIVATED events (clicks) are handled, and only http and https URLs are
				// handed to the desktop browser; other schemes are ignored. IO, URI syntax and
				// runtime errors are printed instead of being thrown back into the editor pane.
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					try {
						final URL url = e.getURL();
						final String protocol = url.getProtocol();
						if ("http".equals(protocol) || "https".equals(protocol)) {
							Desktop.getDesktop().browse(url.toURI());
						}
					} catch (final IOException ex) {
						ex.printStackTrace();
					} catch (final URISyntaxException ex) {
						ex.printStackTrace();
					} catch (final RuntimeException ex) {
						ex.printStackTrace();
					}
				}
			}

		};

	}

	/**
	 * Callback for showDateTimePickupPopup; it is called after the popup has been hidden, with the
	 * chosen day and time.
	 */
	public interface DatePickerRecall {
		public void pickerCallFinished(final Date dateTime);
	}

	/**
	 * Escape and Enter without modifiers, bound at root-pane level by the install methods below.
	 */
	private static final KeyStroke escapeStroke =
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
	private static final KeyStroke enterStroke =
			KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
	/**
	 * Action map key shared by every Escape installer below, so installing a second Escape
	 * behaviour on the same root pane replaces the first.
	 */
	public static final String dispatchWindowClosingActionMapKey =
			"de.renvofen.dms.dispatch:WINDOW_CLOSING";
	/**
	 * Action map key for the Enter binding set by installEnterApprovingOperation.
	 */
	public static final String dispatchDialogApprovingActionMapKey =
			"de.renvofen.dms.dispatch:DIALOG_APPROVING";

	/**
	 * Swing calls belong on the event dispatch thread, so a call from another thread re-posts
	 * itself with invokeLater and returns before the frame has moved. An iconified frame is
	 * restored to NORMAL before toFront is called.
	 */
	public static void bringToFront(final Frame frame) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					bringToFront(frame);
				}
			});
			return;
		}
		switch (frame.getState()) {
		case Frame.ICONIFIED:
			frame.setState(Frame.NORMAL);
		}
		frame.toFront();
		frame.repaint();
	}

	/**
	 * Unlike the Frame overload this does not switch to the event dispatch thread, so callers
	 * should already be on it.
	 */
	public static void bringToFront(final Dialog dialog) {
		dialog.toFront();
		dialog.repaint();
	}

	/**
	 * Windows only: reads the native window handle through getWindowHandle and asks User32
	 * SetForegroundWindow to activate it, returning that call's result. On other systems, or when
	 * the handle comes back as 0, it returns false and does nothing; getLastErrorNative can be
	 * called afterwards for the error code.
	 */
	public static boolean bringToFrontNative(final Component component) {
		if (Utils.isWindowsOS()) {
			final long handle = getWindowHandle(component);
			if (handle != 0) {
				final WinDef.HWND hWnd = new WinDef.HWND(new Pointer(handle));
				final WinDef.BOOL bool = User32.INSTANCE.SetForegroundWindow(hWnd);
				return bool.booleanValue();
			}
			return false;
		}
		return false;
	}

	/**
	 * Dispatching WINDOW_CLOSING makes the window react as if its close box were clicked: window
	 * listeners run and the default close operation applies, instead of the window being disposed
	 * directly.
	 */
	public static void closeWindow(final Window w) {
		w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
	}

	/**
	 * Integer.MIN_VALUE marks non-Windows systems, where no native error code is read.
	 */
	public static int getLastErrorNative() {
		if (Utils.isWindowsOS()) {
			return Kernel32.INSTANCE.GetLastError();
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Reads the handle by reflection: the component's peer object comes from getPeer and its
	 * getHWnd result is unboxed. Any failure along the way, including a missing method, is printed
	 * and reported as 0, which bringToFrontNative treats as no handle.
	 */
	private static long getWindowHandle(final Component component) {
		if (!Utils.isWindowsOS()) {
			return 0;
		}
		try {
			final Object wComponentPeer = invokeMethod(component, "getPeer");
			final Long hwnd = (Long) invokeMethod(wComponentPeer, "getHWnd");
			return hwnd;
		} catch (final Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}

	/**
	 * Calls a public method (own or inherited) with the given name, the first one getMethods
	 * lists, passing no arguments; overloads are not told apart, so a match that needs parameters
	 * makes invoke throw IllegalArgumentException. A RuntimeException is thrown when no method has
	 * that name.
	 */
	private static Object invokeMethod(final Object o, final String methodName)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		final Class<?> c = o.getClass();
		for (final Method m : c.getMethods()) {
			if (m.getName().equals(methodName)) {
				final Object ret = m.invoke(o);
				return ret;
			}
		}
		throw new RuntimeException("Could not find method named '" + methodName + "' on class " + c);
	}

	/**
	 * The shorter overloads fill in defaults and end in the full version: NO_ICON_MESSAGE as
	 * message type and APPLICATION_MODAL as modality.
	 */
	public static int showConfirmDialog(final Component parentComponent, final Object message, final String title,
			final String headline, final int option) {
		return showConfirmDialog(parentComponent, message, title, headline, option, NO_ICON_MESSAGE);
	}

	public static int showConfirmDialog(final Component parentComponent, final Dialog.ModalityType modalityType, final Object message, final String title, final String headline,
			final int option) {
		return showConfirmDialog(parentComponent, modalityType, message, title, headline, option, NO_ICON_MESSAGE);
	}

	public static int showConfirmDialog(final Component parentComponent, final Object message, final String title, final String headline, final int option,
			final int messageType) {
		return showConfirmDialog(parentComponent, Dialog.ModalityType.APPLICATION_MODAL, message, title, headline, option, messageType);
	}

	/**
	 * Returns the bit of the pressed button, e.g. YES_OPTION (1) or NO_OPTION (2), or
	 * CANCEL_OPTION (8) when no action command was recorded, as when Escape closes the dialog. A
	 * null modality falls back to APPLICATION_MODAL.
	 */
	public static int showConfirmDialog(final Component parentComponent, Dialog.ModalityType modalityType, final Object message, final String title, final String headline,
			final int option,
			final int messageType) {

		if (modalityType == null) {
			modalityType = Dialog.ModalityType.APPLICATION_MODAL;
		}

		StandardDialog dialog = null;
		// Owner choice: a Frame or Dialog parent owns the dialog directly, any other component
		// lends its enclosing window, and a null parent gives an ownerless dialog.
		if (parentComponent == null) {
			dialog = new StandardDialog();
		} else if (parentComponent instanceof Frame) {
			dialog = new StandardDialog((Frame) parentComponent);
		} else if (parentComponent instanceof Dialog) {
			dialog = new StandardDialog((Dialog) parentComponent);
		} else {
			final Window window = SwingUtilities.windowForComponent(parentComponent);
			if (window != null) {
				if (window instanceof Dialog) {
					dialog = new StandardDialog((Dialog) window);
				} else if (window instanceof Frame) {
					dialog = new StandardDialog((Frame) window);
				}
			}
		}
		dialog.setTitle(title);
		dialog.setHeaderTitle(headline);
		try {
			String icon = "";
			// NO_ICON_MESSAGE leaves the icon slot empty and any unlisted type gets the
			// information icon. An IOException while reading the image is printed and the dialog
			// continues without an icon.
			switch (messageType) {
			case NO_ICON_MESSAGE:
				icon = null;
				break;
			case ERROR_MESSAGE:
				icon = "/icons/48x48/status/dialog-error.png";
				break;
			case INFORMATION_MESSAGE:
			case PLAIN_MESSAGE:
				icon = "/icons/48x48/status/dialog-information.png";
				break;
			case WARNING_MESSAGE:
				icon = "/icons/48x48/status/dialog-warning.png";
				break;
			case QUESTION_MESSAGE:
				icon = "/icons/48x48/status/dialog-question.png";
				break;
			default:
				icon = "/icons/48x48/status/dialog-information.png";
			}
			if (icon != null) {
				dialog.setMainIcon(new ImageIcon(ImageIO.read(Utils.getResourceAsStream(icon))));
			}
		} catch (final IOException e1) {
			e1.printStackTrace();
		}

		// The listener is bound to the dialog; its getActionCommand is read after setVisible
		// returns to form the result.
		final ButtonListener buttonListener = new ButtonListener(dialog);

		// Buttons come from the option mask; see createButtonPanel for how the bits map to
		// buttons.
		final ButtonPanel bp = createButtonPanel(option, buttonListener);
		dialog.setButtonPanel(bp, BorderLayout.CENTER);

		// A Component message is shown as it is; anything else goes through toString and the HTML
		// wrapping of createLabelForMessage.
		if (message instanceof Component) {
			dialog.setMainComponent((Component) message);
		} else {
			String messageStr = message.toString();
			int autoWrapColumn = 120;
			// an optional "{wrapAtColumn:N}" prefix overrides the wrap column
			final Pattern p = Pattern
					.compile("^\\{wrapAtColumn:(\\d{1,})\\}.*");
			// Example: {wrapAtColumn:60}Text sets the column to 60 and keeps Text, since the
			// substring starts after the first closing brace. The pattern's dot does not cross
			// line breaks, so a message containing a newline does not match and keeps the default
			// of 120.
			final Matcher m = p.matcher(messageStr);
			if (m.matches()) {
				autoWrapColumn = Integer.parseInt(m.group(1));
				messageStr = messageStr.substring(messageStr
						.indexOf("}") + 1);
			}
			final JLabel label = createLabelForMessage(
					messageStr, autoWrapColumn);
			dialog.setMainComponent(label);
		}

		// Escape dispatches WINDOW_CLOSING and Enter clicks button 1, which createButtonPanel
		// always shows (Ja or Okay), so Enter confirms.
		installEscapeCloseOperation(dialog);
		installEnterApprovingOperation(dialog, bp.getButton1());

		// Packing before setLocationRelativeTo centres the dialog on its final size; setVisible
		// blocks until the dialog is hidden only for modal types, and the result is read right
		// after it.
		dialog.pack();
		dialog.setModalityType(modalityType);
		dialog.setLocationRelativeTo(parentComponent);
		dialog.setVisible(true);

		if (buttonListener.getActionCommand() == null) {
			return CANCEL_OPTION;
		} else {
			return Integer.parseInt(buttonListener.getActionCommand());
		}
	}

	/**
	 * Converts a plain or HTML message into JLabel HTML with soft wrapping. Plain text is wrapped
	 * in html tags with newlines turned into br, and each p becomes a double br while closing p
	 * tags are dropped. Each br-separated segment is then re-flowed so visible characters per line
	 * stay near autoWrapColumn, with tag characters not counted. A column of 0 or less skips the
	 * re-flow.
	 */
	private static JLabel createLabelForMessage(String message,
			final int autoWrapColumn) {
		final JLabel label = new JLabel();

		if (!message.startsWith("<html")) {
			message = "<html>" + message.replaceAll("\n", "<br>") + "</html>";
		}

		message = message.replaceAll("<p>", "<br><br>");
		message = message.replaceAll("</p>", "");

		if (autoWrapColumn > 0) {
			final String[] lines = message.split("<br>");

			char c = ' ';
			for (int i = 0; i < lines.length; i++) {
				StringBuilder newLines = new StringBuilder();

				int currentCol = 0;
				// true while inside an HTML tag, which does not count towards the column
				boolean forward = false;
				StringBuilder currentWord = new StringBuilder();
				StringBuilder currentLine = new StringBuilder();

				// Per character: tag text is copied into the current word without counting, a
				// space moves a non-empty word onto the line and counts one column, and any other
				// character counts one column; once the count passes the limit, the words gathered
				// so far are emitted with a br and counting restarts at the length of the
				// unfinished word.
				for (int j = 0; j < lines[i].length(); j++) {
					c = lines[i].charAt(j);

					if (!forward && c == '<') {
						forward = true;
						currentWord.append(c);
					} else if (forward && c == '>') {
						forward = false;
						currentWord.append(c);
					} else if (forward) {
						currentWord.append(c);
					} else if (c == ' ') {
						if (currentWord.length() > 0) {
							currentLine.append(currentWord.toString())
									.append(" ");
							currentWord = new StringBuilder();
							currentCol++;
						}
					} else {
						currentCol++;
						// Example with a limit of 5 and the text ab cd ef: after ab cd and its
						// space the count is 6, the letter e raises it to 7, so ab cd is emitted
						// followed by a br and ef starts the next line.
						if (currentCol > autoWrapColumn) {
							newLines.append(currentLine.toString());
							newLines.append("<br>\n");
							currentLine = new StringBuilder();
							currentCol = currentWord.length();
						}
						currentWord.append(c);
					}
				}
				// Whatever remains after the last character becomes the segment's final line; an
				// empty segment stays empty.
				if (currentWord.length() > 0) {
					currentLine.append(currentWord.toString());
				}
				if (currentLine.length() > 0) {
					newLines.append(currentLine.toString());
					newLines.append("\n");
				}

				lines[i] = newLines.toString();
			}

			// The re-flowed segments are joined again with the br they were split on, each
			// followed by a newline.
			message = "";
			boolean firstLine = true;
			for (int i = 0; i < lines.length; i++) {
				if (firstLine) {
					firstLine = false;
				} else {
					message += "<br>\n";
				}
				message += lines[i];
			}
		}

		label.setText(message);
		return label;
	}

	/**
	 * Shows the support panel in an information dialog. The panel's getFernwartung button is
	 * enabled only when the dms.base.path system property names a directory holding that readable
	 * executable; clicking it starts the file with Runtime.exec and reports an IOException in an
	 * error dialog.
	 */
	public static void showSupportDialog(final Component parentComponent) {
		final SupportPanel support = new SupportPanel();
		if (System.getProperty("dms.base.path") != null) {
			final File fernwartung = new File(System.getProperty("dms.base.path"),
					"TeamViewerQS_de-idc2dhprbx.exe");
			if (fernwartung.isFile()
					&& fernwartung.canRead()) {
				support.getFernwartung().setEnabled(true);
				support.getFernwartung().addActionListener(
						new ActionListener() {
							@Override
							public void actionPerformed(final ActionEvent e) {
								try {
									Runtime.getRuntime().exec(
											fernwartung.getAbsolutePath());
								} catch (final IOException e1) {
									showMessageDialog(
											parentComponent,
											"Die Fernwartung konnte " +
													"nicht gestartet werden.\n"
													+
													"Die Fehlermeldung lautete:"
													+ e1.getLocalizedMessage(),
													"Fehler beim Starten " +
															"der Fernwartung",
															UIUtils.ERROR_MESSAGE);
								}
							}
						});
			}
		}
		showMessageDialog(parentComponent, support, "Supportkontakte",
				UIUtils.INFORMATION_MESSAGE);
	}

	/**
	 * Plain message dialog without suppression: identifier and approve target are null, so the
	 * do-not-show-again logic is skipped.
	 */
	public static void showMessageDialog(final Component parentComponent,
			final Object message, final String title, final int messageType) {
		showApproveableMessageDialog(parentComponent, message, title,
				messageType, null, null, null);
	}

	/**
	 * With a non-null identifier the dialog can be suppressed: once the user ticks
	 * do-not-show-again, later calls with the same identifier return without showing anything.
	 */
	public static void showApproveableMessageDialog(final Component parentComponent,
			final Object message, final String title, final int messageType,
			final String identifier, final ApproveTarget approveTarget) {
		showApproveableMessageDialog(parentComponent, message, title,
				messageType, null, identifier, approveTarget);
	}

	public static void showMessageDialog(final Component parentComponent,
			final Object message, final String title, final int messageType,
			final Icon icon) {
		showApproveableMessageDialog(parentComponent, message, title,
				messageType, icon, null, null);
	}

	public static void showApproveableMessageDialog(final Component parentComponent,
			final Object message, final String title, final int messageType,
			final Icon icon, final String identifier,
			final ApproveTarget approveTarget) {
		showApproveableMessageDialog(parentComponent, null, message, title,
				messageType, icon, identifier, approveTarget);
	}

	/**
	 * Full message dialog. A null modality becomes APPLICATION_MODAL and a null target becomes
	 * USER.
	 */
	public static void showApproveableMessageDialog(final Component parentComponent, Dialog.ModalityType modalityType,
			final Object message, final String title,
			final int messageType, final Icon icon,
			String identifier,
			ApproveTarget approveTarget) {

		if (modalityType == null) {
			modalityType = Dialog.ModalityType.APPLICATION_MODAL;
		}

		if (approveTarget == null) {
			approveTarget = ApproveTarget.USER;
		}

		ServerProperties properties = null;
		// The flag key is approved@ plus the identifier, e.g. hint becomes approved@hint, read
		// from the user properties for USER and from the user-host properties for USER_AND_HOST. A
		// stored true returns at once. When the chosen property set is null the identifier is
		// dropped, so the dialog shows without the checkbox.
		if (identifier != null) {
			identifier = "approved@" + identifier;
			if (approveTarget == ApproveTarget.USER) {
				properties = ClientImpl.getInstance().getUserProperties();
			} else {
				properties = ClientImpl.getInstance().getUserHostProperties();
			}
			if (properties != null) {
				if (properties.getBoolean(identifier, false)) {
					return;
				}
			} else {
				identifier = null;
			}
		}

		// Owner is chosen as in the confirm dialog; a null parent uses the Dialog-typed
		// constructor with null.
		StandardMessageDialog dialog = null;
		if (parentComponent == null) {
			dialog = new StandardMessageDialog((Dialog) null);
		} else if (parentComponent instanceof Frame) {
			dialog = new StandardMessageDialog((Frame) parentComponent);
		} else if (parentComponent instanceof Dialog) {
			dialog = new StandardMessageDialog((Dialog) parentComponent);
		} else {
			final Window window = SwingUtilities.windowForComponent(parentComponent);
			if (window != null) {
				if (window instanceof Dialog) {
					dialog = new StandardMessageDialog((Dialog) window);
				} else if (window instanceof Frame) {
					dialog = new StandardMessageDialog((Frame) window);
				}
			}
		}
		dialog.setTitle(title);
		dialog.setHeaderTitle(title);

		// Unlike the confirm dialog, NO_ICON_MESSAGE reaches the default branch here and shows the
		// information icon; an explicit icon argument takes precedence over the type.
		if (icon == null) {
			try {
				String iconStr = "";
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
				}

				dialog
						.setMainIcon(new ImageIcon(ImageIO
								.read(Utils.getResourceAsStream(iconStr))));
			} catch (final IOException e1) {
				e1.printStackTrace();
			}
		} else {
			dialog.setMainIcon(icon);
		}

		if (message instanceof Component) {
			final Component c = (Component) message;
			dialog.setMainComponent(c);
		} else {
			String messageStr = message.toString();
			int autoWrapColumn = 120;
			final Pattern p = Pattern
					.compile("^\\{wrapAtColumn:(\\d{1,})\\}.*");
			final Matcher m = p.matcher(messageStr);
			if (m.matches()) {
				autoWrapColumn = Integer.parseInt(m.group(1));
				messageStr = messageStr.substring(messageStr
						.indexOf("}") + 1);
			}
			final JLabel label = createLabelForMessage(
					messageStr, autoWrapColumn);
			dialog.setMainComponent(label);
		}

		installEscapeCloseOperation(dialog);

		// The flag is written only in windowClosed and only when the checkbox is ticked, and this
		// code only ever sets it to true. The locals are copied into finals so the anonymous
		// listener can capture them.
		if (identifier != null) {
			dialog.getDoNotShowAgainCheckBox().setVisible(true);
			final StandardMessageDialog hereDialog = dialog;
			final ServerProperties hereProperties = properties;
			final String hereIdentifier = identifier;
			dialog.addWindowListener(new WindowAdapter() {

				@Override
				public void windowClosed(final WindowEvent e) {
					if (hereDialog.getDoNotShowAgainCheckBox()
							.isSelected()) {
						hereProperties
								.setBoolean(hereIdentifier,
										true);
					}
				}

			});
		}

		// Message dialogs are packed to their content and then made non-resizable; setVisible
		// blocks here for modal types.
		dialog.pack();
		dialog.setModalityType(modalityType);
		dialog.setLocationRelativeTo(parentComponent);
		dialog.setResizable(false);
		dialog.setVisible(true);
	}

	/**
	 * Shows component in a modal dialog with an approve and an Abbrechen button and returns
	 * APPROVE_OPTION (4) or CANCEL_OPTION (8), the latter also when no command was recorded. The
	 * entered data stays in the passed component. A null approve label becomes Ok.
	 */
	public static int showInputDialog(final Component parent, final Component component, final String title, final String header, String approveButtonLabel,
			final Icon icon) {

		if (approveButtonLabel == null) {
			approveButtonLabel = "Ok";
		}

		StandardDialog dialog = null;
		if (parent == null) {
			dialog = new StandardDialog();
		} else if (parent instanceof Frame) {
			dialog = new StandardDialog((Frame) parent);
		} else if (parent instanceof Dialog) {
			dialog = new StandardDialog((Dialog) parent);
		} else {
			final Window window = SwingUtilities.windowForComponent(parent);
			if (window != null) {
				if (window instanceof Dialog) {
					dialog = new StandardDialog((Dialog) window);
				} else if (window instanceof Frame) {
					dialog = new StandardDialog((Frame) window);
				}
			}
		}
		dialog.setTitle(title);
		dialog.setHeaderTitle(header);
		if (icon != null) {
			dialog.setMainIcon(icon);
		}
		dialog.setMainComponent(component);

		final ButtonListener buttonListener = new ButtonListener(dialog);
		final ButtonPanel buttonPanel = new ButtonPanel();
		final JButton approveButton = buttonPanel.getButton1();
		final JButton cancelButton = buttonPanel.getButton2();
		approveButton.setVisible(true);
		cancelButton.setVisible(true);
		approveButton.setText(approveButtonLabel);
		cancelButton.setText("Abbrechen");
		// Action commands are the numeric codes as strings, which the parseInt at the end reads
		// back.
		approveButton.setActionCommand(String.valueOf(APPROVE_OPTION));
		cancelButton.setActionCommand(String.valueOf(CANCEL_OPTION));
		approveButton.addActionListener(buttonListener);
		cancelButton.addActionListener(buttonListener);
		dialog.setButtonPanel(buttonPanel);

		installEscapeCloseOperation(dialog);
		installEnterApprovingOperation(dialog, buttonPanel.getButton1());

		dialog.pack();
		// setModal(true) applies the default modal type, application modal, so setVisible blocks
		// until the dialog is hidden.
		dialog.setModal(true);
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);

		if (buttonListener.getActionCommand() == null) {
			return CANCEL_OPTION;
		} else {
			return Integer.parseInt(buttonListener.getActionCommand());
		}
	}

	/**
	 * Builds a packed, centred, non-resizable progress dialog with title, header and message set,
	 * but does not show it; what happens next is left to the returned ProgressDialogControlImpl
	 * wrapper.
	 */
	public static ProgressDialogControl createProgressDialog(final Component parentComponent,
			final String title,
			final String message) {


		ProgressDialog dialog = null;
		if (parentComponent == null) {
			dialog = new ProgressDialog((Dialog) null);
		} else if (parentComponent instanceof Frame) {
			dialog = new ProgressDialog((Frame) parentComponent);
		} else if (parentComponent instanceof Dialog) {
			dialog = new ProgressDialog((Dialog) parentComponent);
		} else {
			final Window window = SwingUtilities.windowForComponent(parentComponent);
			if (window != null) {
				if (window instanceof Dialog) {
					dialog = new ProgressDialog((Dialog) window);
				} else if (window instanceof Frame) {
					dialog = new ProgressDialog((Frame) window);
				}
			}
		}
		dialog.setTitle(title);
		dialog.getHeaderTitle().setText(title);
		dialog.getMessage().setText(message);
		dialog.pack();
		dialog.setLocationRelativeTo(parentComponent);
		dialog.setResizable(false);

		return new ProgressDialogControlImpl(dialog);
	}

	/**
	 * Maps an option mask to up to three buttons. Button 1 always shows: Okay with APPROVE_OPTION
	 * when bit 4 is set, otherwise Ja with YES_OPTION. With the NO bit, button 2 is Nein and
	 * button 3 may be Abbrechen; without it, a CANCEL bit puts Abbrechen on button 2. Example:
	 * YES_NO_CANCEL (11) gives Ja, Nein, Abbrechen; OK_CANCEL (12) gives Okay, Abbrechen; 0 gives
	 * only Ja.
	 */
	public static ButtonPanel createButtonPanel(final int option, final ActionListener l) {
		final ButtonPanel bp = new ButtonPanel();
		final JButton btn1 = bp.getButton1();
		final JButton btn2 = bp.getButton2();
		final JButton btn3 = bp.getButton3();

		if ((option & APPROVE_OPTION) == APPROVE_OPTION) {
			btn1.setText("Okay");
			btn1.setActionCommand(String.valueOf(APPROVE_OPTION));
		} else {
			btn1.setText("Ja");
			btn1.setActionCommand(String.valueOf(YES_OPTION));
		}

		// An IOException while loading the icon is ignored and the button keeps only its text.
		try {
			btn1.setIcon(new ImageIcon(ImageIO.read(Utils.getResourceAsStream("/icons/16x16/actions/dialog-ok.png"))));
		} catch (final IOException e) {}
		btn1.setVisible(true);
		btn1.addActionListener(l);

		// largest tracks the widest button's preferred size so every visible button can later be
		// given the same size.
		Dimension largest = bp.getButton1().getPreferredSize();

		if ((option & NO_OPTION) == NO_OPTION) {
			btn2.setText("Nein");
			btn2.setActionCommand(String.valueOf(NO_OPTION));
			btn2.setVisible(true);
			btn2.addActionListener(l);
			try {
				btn2.setIcon(new ImageIcon(ImageIO.read(Utils.getResourceAsStream("/icons/16x16/actions/dialog-close.png"))));
			} catch (final IOException e) {}
			if (btn2.getPreferredSize().width > largest.width) {
				largest = btn2.getPreferredSize();
			}

			if ((option & CANCEL_OPTION) == CANCEL_OPTION) {
				btn3.setText("Abbrechen");
				btn3.setActionCommand(String.valueOf(CANCEL_OPTION));
				btn3.setVisible(true);
				btn3.addActionListener(l);
				try {
					btn3.setIcon(new ImageIcon(ImageIO.read(Utils.getResourceAsStream("/icons/16x16/actions/dialog-cancel.png"))));
				} catch (final IOException e) {}
				if (btn3.getPreferredSize().width > largest.width) {
					largest = btn3.getPreferredSize();
				}
			}
		} else if ((option & CANCEL_OPTION) == CANCEL_OPTION) {
			btn2.setText("Abbrechen");
			btn2.setActionCommand(String.valueOf(CANCEL_OPTION));
			btn2.setVisible(true);
			btn2.addActionListener(l);
			try {
				btn2.setIcon(new ImageIcon(ImageIO.read(Utils.getResourceAsStream("/icons/16x16/actions/dialog-cancel.png"))));
			} catch (final IOException e) {}
			if (btn2.getPreferredSize().width > largest.width) {
				largest = btn2.getPreferredSize();
			}
		}

		// Setting equal preferred and minimum sizes keeps the visible buttons the same width;
		// hidden buttons are left untouched.
		if (bp.getButton1().isVisible()) {
			bp.getButton1().setPreferredSize(largest);
			bp.getButton1().setMinimumSize(largest);
		}
		if (bp.getButton2().isVisible()) {
			bp.getButton2().setPreferredSize(largest);
			bp.getButton2().setMinimumSize(largest);
		}

		if (bp.getButton3().isVisible()) {
			bp.getButton3().setPreferredSize(largest);
			bp.getButton3().setMinimumSize(largest);
		}

		return bp;
	}


	/**
	 * Binds Enter anywhere in the dialog's focused window to approveButton.doClick, which runs the
	 * button's listeners as a real click would. A focused component with its own Enter binding
	 * handles the key before this root-pane binding is reached.
	 */
	public static void installEnterApprovingOperation(final JDialog dialog, final JButton approveButton) {
		final Action dispatchClosing = new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				approveButton.doClick();
			}
		};
		final JRootPane root = dialog.getRootPane();
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
				put(enterStroke, dispatchDialogApprovingActionMapKey);
		root.getActionMap().put(dispatchDialogApprovingActionMapKey,
				dispatchClosing);
	}

	/**
	 * The same worker is registered on the column model and as a mouse listener on the table
	 * header, so it receives both column changes and header mouse events.
	 */
	public static void installTableColumnListener(final JTable table, final TableColumnListener l) {
		final TableColumnListenerWorker tclw = new TableColumnListenerWorker(l);
		table.getColumnModel().addColumnModelListener(tclw);
		table.getTableHeader().addMouseListener(tclw);
	}

	/**
	 * Escape closes the dialog via WINDOW_CLOSING, so the dialog's close operation and window
	 * listeners decide what happens; it replaces any earlier Escape binding under the shared key.
	 */
	public static void installEscapeCloseOperation(final JDialog dialog) {
		final Action dispatchClosing = new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				dialog.dispatchEvent(new WindowEvent(dialog,
						WindowEvent.WINDOW_CLOSING));
			}
		};
		final JRootPane root = dialog.getRootPane();
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
				put(escapeStroke, dispatchWindowClosingActionMapKey);
		root.getActionMap().put(dispatchWindowClosingActionMapKey,
				dispatchClosing);
	}

	/**
	 * Escape clicks button instead of closing; this and the other Escape installers write the same
	 * key, so the last one installed wins.
	 */
	public static void installEscapeOperation(final JDialog dialog, final AbstractButton button) {
		final Action buttonClick = new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				button.doClick();
			}
		};
		final JRootPane root = dialog.getRootPane();
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
				put(escapeStroke, dispatchWindowClosingActionMapKey);
		root.getActionMap().put(dispatchWindowClosingActionMapKey,
				buttonClick);
	}

	/**
	 * Adds a listener that disposes the dialog whenever button fires, alongside any other action
	 * listeners it already has.
	 */
	public static void installDisposeListener(final JDialog dialog, final AbstractButton button) {
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				dialog.dispose();
			}
		});
	}

	/**
	 * Escape calls listener directly with the key binding's ActionEvent; no button is involved.
	 */
	public static void installEscapeOperation(final JDialog dialog, final ActionListener listener) {
		final Action buttonClick = new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				listener.actionPerformed(event);
			}
		};
		final JRootPane root = dialog.getRootPane();
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
				put(escapeStroke, dispatchWindowClosingActionMapKey);
		root.getActionMap().put(dispatchWindowClosingActionMapKey,
				buttonClick);
	}

	/**
	 * Frame counterparts of the dialog installers above, using the same shared Escape key.
	 */
	public static void installEscapeCloseOperation(final JFrame frame) {
		final Action dispatchClosing = new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				frame.dispatchEvent(new WindowEvent(frame,
						WindowEvent.WINDOW_CLOSING));
			}
		};
		final JRootPane root = frame.getRootPane();
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
				put(escapeStroke, dispatchWindowClosingActionMapKey);
		root.getActionMap().put(dispatchWindowClosingActionMapKey,
				dispatchClosing);
	}

	public static void installEscapeOperation(final JFrame frame, final AbstractButton button) {
		final Action buttonClick = new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				button.doClick();
			}
		};
		final JRootPane root = frame.getRootPane();
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
				put(escapeStroke, dispatchWindowClosingActionMapKey);
		root.getActionMap().put(dispatchWindowClosingActionMapKey,
				buttonClick);
	}

	public static void installEscapeOperation(final JFrame frame, final ActionListener listener) {
		final Action buttonClick = new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				listener.actionPerformed(event);
			}
		};
		final JRootPane root = frame.getRootPane();
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
				put(escapeStroke, dispatchWindowClosingActionMapKey);
		root.getActionMap().put(dispatchWindowClosingActionMapKey,
				buttonClick);
	}

	/**
	 * Adds a new ContextMenuMouseListener to the component, one instance per call.
	 */
	public static void installStandardRightClickMenu(final JComponent component) {
		final ContextMenuMouseListener listener = new ContextMenuMouseListener();
		component.addMouseListener(listener);
	}

	public static void installStandardHyperlinkListener(final JEditorPane component) {
		component.addHyperlinkListener(standardHyperlinkListener);
	}

	/**
	 * On focus gain the whole text of an editable, enabled component is selected; empty, read-only
	 * or disabled components keep their selection, and losing focus does nothing.
	 */
	public static void installMarkAllOnFocus(final JTextComponent component) {
		component.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(final FocusEvent e) {
			}

			@Override
			public void focusGained(final FocusEvent e) {
				final JTextComponent c = (JTextComponent) e.getSource();
				if (c.isEditable() && c.isEnabled()) {
					if (c.getText().length() == 0) {
						return;
					}
					c.setSelectionStart(0);
					c.setSelectionEnd(c.getText().length());
				}
			}
		});
	}

	/**
	 * Chooses which property set stores a do-not-show-again flag: USER uses the user properties,
	 * USER_AND_HOST the user-host properties.
	 */
	public enum ApproveTarget {
		USER, USER_AND_HOST
	}

	/**
	 * Shows a popup with a JCalendar and a TimeSelector right-aligned under invoker. racall
	 * receives a date only when the approve button is pressed; closing the popup any other way
	 * gives no callback.
	 */
	public static void showDateTimePickupPopup(final Component invoker, final Date date, final DatePickerRecall racall) {

		final DateTimePickerInterchange interchange = new DateTimePickerInterchange();

		final JCalendar jCal = new JCalendar();
		final JPopupMenu popupMenu = new JPopupMenu() {

			private static final long serialVersionUID = -6078272560337577761L;

			// Showing always goes through; hiding is allowed only after a date was approved or
			// when the popup's JPopupMenu.firePopupMenuCanceled client property is TRUE. Every
			// other hide request is swallowed, so the popup stays open until one of those happens.
			@Override
			public void setVisible(final boolean b) {
				final Boolean isCanceled = (Boolean) getClientProperty("JPopupMenu.firePopupMenuCanceled");
				if (b || (!b && interchange.dateSelected) ||
						((isCanceled != null) && (!b && isCanceled))) {
					super.setVisible(b);
				}
			}
		};
		jCal.getDayChooser().setAlwaysFireDayProperty(true);

		final TimeSelector timeSelector = new TimeSelector();
		timeSelector.getApproveButton().addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				// The day comes from the calendar, hour and minute from the spinners, and seconds
				// are zeroed. dateSelected is set before hiding because the overridden setVisible
				// would otherwise ignore the hide, and the callback runs once the popup is gone.
				final Calendar calendar = Calendar.getInstance();
				calendar.setTime(jCal.getDate());
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.HOUR_OF_DAY, (Integer) timeSelector.getHour().getValue());
				calendar.set(Calendar.MINUTE, (Integer) timeSelector.getMinute().getValue());
				interchange.dateSelected = true;
				popupMenu.setVisible(false);
				racall.pickerCallFinished(calendar.getTime());
			}
		});

		// A given date presets both the calendar and the spinners; with null the calendar starts
		// at the current date and the spinners keep the TimeSelector's own values.
		final Calendar calendar = Calendar.getInstance();
		if (date != null) {
			calendar.setTime(date);
			timeSelector.getHour().setValue(calendar.get(Calendar.HOUR_OF_DAY));
			timeSelector.getMinute().setValue(calendar.get(Calendar.MINUTE));
		} else {
			calendar.setTime(new Date());
		}
		jCal.setCalendar(calendar);


		popupMenu.add(jCal, BorderLayout.CENTER);
		popupMenu.add(timeSelector, BorderLayout.SOUTH);

		// x right-aligns the popup with the invoker and y puts it under its bottom edge; e.g. a
		// 120 pixel wide invoker and a 300 pixel popup give x = -180, so the popup extends to the
		// left.
		final int x = invoker.getWidth() - (int) popupMenu.getPreferredSize().getWidth();
		final int y = invoker.getHeight();
		popupMenu.show(invoker, x, y);
	}

	/**
	 * For an HTMLDocument the Label.font family and point size are added as a body rule to its
	 * style sheet; other documents get the font through setFont.
	 */
	public static void setDefaultSystemFont(final JEditorPane component) {
		if (component.getDocument() instanceof HTMLDocument) {
			final Font font = UIManager.getFont("Label.font");
			final String bodyRule = "body { font-family: " + font.getFamily() + "; font-size: "
					+ font.getSize() + "pt; }";
			((HTMLDocument) component.getDocument()).getStyleSheet().addRule(bodyRule);
		} else {
			final Font font = UIManager.getFont("Label.font");
			component.setFont(font);
		}
	}

	/**
	 * Makes a text component look like a label: label font, read-only and non-opaque so the
	 * parent's background shows through, while the text can still be selected.
	 */
	public static void adjustComponentAsLabel(final JTextComponent component) {
		final Font font = UIManager.getFont("Label.font");
		component.setFont(font);
		component.setEditable(false);
		component.setOpaque(false);
	}

	/**
	 * Builds a CSS body rule with zero margin, the label background colour as the hex value from
	 * Utils.getRGBHex, and the label font family and size.
	 */
	public static String getDefaultHTMLBodyStyleForSemiTransparentJEditorPanes() {
		final Font font = UIManager.getFont("Label.font");
		final Color c = UIManager.getColor("Label.background");
		return "body { " +
				"margin:0px; " +
				"background-color: " + Utils.getRGBHex(c) + "; " +
				"font-family: " + font.getFamily() + "; " +
				"font-size: "
				+ font.getSize() + "; " +
				"}";
	}

	/**
	 * Finds the deepest component at p, given in top's coordinates. For a root pane container the
	 * point is converted into the layered pane and searched there, which skips the glass pane
	 * because it is not part of the layered pane. Other tops are searched directly as containers,
	 * and a top that is not showing gives null.
	 */
	public static Component findComponentUnderGlassPaneAt(final Point p, final Component top) {
		Component c = null;
		if (top.isShowing()) {
			if (top instanceof RootPaneContainer) {
				c = ((RootPaneContainer) top).getLayeredPane()
						.findComponentAt(SwingUtilities
								.convertPoint(top, p,
										((RootPaneContainer) top)
														.getLayeredPane()));
			} else {
				c = ((Container) top).findComponentAt(p);
			}
		}
		return c;
	}

	/**
	 * The resource name is the MIME type with slashes turned into dashes, e.g. text/plain loads
	 * text-plain.png from the mimetypes folder. Missing image types fall back to image-x-generic
	 * and everything else to unknown, which also covers a null type and any exception while
	 * reading.
	 */
	public static Icon getIconForMimeType(String mimeType) {
		if (mimeType == null) {
			mimeType = "unknown";
		}
		Icon unknown = IconUtils.loadIcon("/icons/16x16/mimetypes/unknown.png");
		Icon icon = null;
		try {
			InputStream is = Utils.getResourceAsStream("/icons/16x16/mimetypes/" + mimeType.replace('/', '-') + ".png");
			if (is == null) {
				if (mimeType.startsWith("image")) {
					mimeType = "image-x-generic";
					is = Utils.getResourceAsStream("/icons/16x16/mimetypes/image-x-generic.png");
					if (is != null) {
						icon = new ImageIcon(ImageIO.read(is));
					} else {
						icon = unknown;
					}
				} else {
					icon = unknown;
				}
			} else {
				icon = new ImageIcon(ImageIO.read(is));
			}
		} catch (final Exception e) {
			System.err.println("Fehler beim Einladen des MimType-Icon: " + e.getMessage());
			icon = unknown;
		}
		return icon;
	}

	public static Icon getMimetypeIconForFile(final File file) throws IOException {
		// Files.probeContentType returns null when it cannot tell the type, and getIconForMimeType
		// turns that into the unknown icon.
		if (Utils.getJavaSpecificationVersion() >= 1.7) {
			return getIconForMimeType(Files.probeContentType(file.toPath()));
		}
		return getIconForMimeType(null);
	}

	/**
	 * Returns the position of the window's screen device in the environment's screen list, or 0
	 * when no entry matches.
	 */
	public static int getScreenIndexForWindow(final Window window) {
		final GraphicsConfiguration config = window.getGraphicsConfiguration();
		final GraphicsDevice myScreen = config.getDevice();
		final GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		final GraphicsDevice[] allScreens = env.getScreenDevices();
		int screenIndex = 0;
		for (int i = 0; i < allScreens.length; i++) {
			if (allScreens[i].equals(myScreen)) {
				screenIndex = i;
				break;
			}
		}
		return screenIndex;
	}

	/**
	 * Converts the on-screen position into coordinates relative to the component's own screen;
	 * e.g. a screen starting at x 1920 and a component at 2000,100 gives 80,100. The component
	 * must be showing, since getLocationOnScreen throws otherwise.
	 */
	public static Point getLocationOnCurrentScreen(final Component c) {
		final Point relativeLocation = c.getLocationOnScreen();
		final Rectangle currentScreenBounds = c.getGraphicsConfiguration().getBounds();
		relativeLocation.x -= currentScreenBounds.x;
		relativeLocation.y -= currentScreenBounds.y;
		return relativeLocation;
	}

	/**
	 * True when any screen's default bounds contain the point; a point in a gap between monitors
	 * of different sizes gives false.
	 */
	public static boolean isLocationInScreenBounds(final Point location) {
		final GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
		final GraphicsDevice[] graphicsDevices = graphicsEnvironment.getScreenDevices();
		final Rectangle graphicsConfigurationBounds = new Rectangle();
		for (int j = 0; j < graphicsDevices.length; j++) {
			final GraphicsDevice graphicsDevice = graphicsDevices[j];
			graphicsConfigurationBounds.setRect(
					graphicsDevice.getDefaultConfiguration().getBounds());
			graphicsConfigurationBounds.setRect(
					graphicsConfigurationBounds.x,
					graphicsConfigurationBounds.y,
					graphicsConfigurationBounds.width,
					graphicsConfigurationBounds.height);
			if (graphicsConfigurationBounds.contains(location.x, location.y)) {
				return true;
			}
		}
		return false;
	}

	public static void adjustScrollPaneWheelSpeed(final JScrollPane scrollPane) {
		// Sets 16 pixels per wheel unit on the vertical bar only; the horizontal bar keeps its
		// increment.
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
	}

	/**
	 * A temporary always-on-top frame, never made visible, serves as the chooser's parent; it is
	 * disposed once the modal chooser returns, and the chooser's own return code is passed
	 * through.
	 */
	public static int showSaveDialogOnTop(final JFileChooser chooser, String title) {
		if (title == null) {
			title = "Dialog";
		}
		final JFrame jf = new JFrame(title);
		jf.setAlwaysOnTop(true);
		final int returnVal = chooser.showSaveDialog(jf);
		jf.dispose();
		return returnVal;
	}

	public static void disableTableColumnReordering(final JTable table) {
		table.getTableHeader().setReorderingAllowed(false);
	}

	/**
	 * For each item row, every column's renderer is asked for its minimum height at the column's
	 * current width with unlimited height, and the row gets the largest value. The whole item is
	 * passed as the cell value for every column, with selected and focused set true. items must
	 * not be longer than the table's row count, and setRowHeight rejects a height of 0.
	 */
	public static void recalculateOptimalTableRowHeights(
			final JTable table,
			final List<?> items) {
		for (int row = 0; row < items.size(); row++) {
			int prefHeight = 0;
			for (int column = 0; column < table.getColumnCount(); column++) {
				final int textColWidth = table.getColumnModel()
						.getColumn(column).getWidth();
				final TableCellRenderer cellRenderer = table.getCellRenderer(row, column);

				final Component c = cellRenderer.getTableCellRendererComponent(
						table,
						items.get(row),
						true,
						true,
						row,
						column);
				c.setSize(textColWidth, Integer.MAX_VALUE);
				final Dimension d = c.getMinimumSize();
				if (d.height > prefHeight) {
					prefHeight = d.height;
				}
			}
			table.setRowHeight(row, prefHeight);
		}
	}

	/**
	 * Installs a fresh MyTextFieldDocument limited to maxLength; the component's current text is
	 * not moved over, so call this before setting text.
	 */
	public static void limitTextComponentLength(final JTextComponent c, final int maxLength) {
		c.setDocument(new MyTextFieldDocument(maxLength));
	}

}
