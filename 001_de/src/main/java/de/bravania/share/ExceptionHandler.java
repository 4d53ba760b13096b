package de.bravania.share;

import de.bravania.share.ui.UnexpectedErrorDialog;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.text.MessageFormat;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * Zentrale Behandlung unerwarteter Fehler: protokollieren, ausgeben und dem Benutzer anzeigen
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final Logger logger = Logger.getLogger(ExceptionHandler.class);

	private static final String DEFAULT_MESSAGE = "Es ist ein unerwarteter Fehler aufgetreten";

	/**
	 * Registriert den Handler für alle nicht abgefangenen Ausnahmen (auch im Event-Dispatch-Thread)
	 */
	public static void install() {
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		logException(e, "Nicht behandelter Fehler im Thread " + t.getName(), null);
		showUnexpectedErrordialog(null, e);
	}

	/**
	 * Gibt einen Fehler auf stderr aus
	 * @param pattern MessageFormat-Muster, {0} wird durch die Fehlermeldung ersetzt
	 */
	public static void printException(String pattern, Throwable e) {
		System.err.println(MessageFormat.format(pattern, e == null ? null : e.getLocalizedMessage()));
		if (e != null)
			e.printStackTrace();
	}

	/**
	 * Protokolliert einen Fehler
	 * @param e der Fehler
	 * @param message Meldung (null: die des Fehlers)
	 * @param errorCode optionaler Fehlercode
	 */
	public static void logException(Throwable e, String message, String errorCode) {
		if (message == null)
			message = e == null ? DEFAULT_MESSAGE : e.getLocalizedMessage();
		if (errorCode != null)
			message = "[" + errorCode + "] " + message;
		logger.error(message, e);
	}

	public static void showUnexpectedErrordialog(Component parent, Throwable e) {
		showUnexpectedErrordialog(parent, e, null, null, null);
	}

	/**
	 * @param errorCode Fehlercode, z.B. aus einer GenericException
	 * @param message Meldung an den Benutzer
	 */
	public static void showUnexpectedErrordialog(Component parent, Throwable e, String errorCode, String message) {
		showUnexpectedErrordialog(parent, e, errorCode, message, null);
	}

	/**
	 * Protokolliert den Fehler und zeigt ihn dem Benutzer an (ohne Bildschirm nur auf stderr)
	 * @param info ein Fehlercode (String) oder eine Komponente mit weiteren Angaben (z.B. ein ErrorMessagePanel)
	 * @param message Meldung an den Benutzer (null: die des Fehlers)
	 * @param title Titel des Dialogs (null: Standardtitel)
	 */
	public static void showUnexpectedErrordialog(Component parent, Throwable e, Object info, String message, String title) {
		String errorCode = info instanceof String ? (String) info : null;
		JComponent additional = info instanceof JComponent ? (JComponent) info : null;
		if (message == null)
			message = e != null && e.getLocalizedMessage() != null ? e.getLocalizedMessage() : DEFAULT_MESSAGE;
		logException(e, message, errorCode);
		String details = e == null ? null : Utils.toString(e);
		if (GraphicsEnvironment.isHeadless()) {
			System.err.println((title != null ? title + ": " : "") + message);
			if (details != null)
				System.err.println(details);
			return;
		}
		UnexpectedErrorDialog.showDialog(parent, title, message, details, errorCode, additional);
	}
}
