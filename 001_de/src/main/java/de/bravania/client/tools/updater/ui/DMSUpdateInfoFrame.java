/*
 * Builds a read-only HTML summary of pending DMS updates and shows it in a scroll pane. The
 * constructor appends one block per update to a single HTML string. Each block has a heading,
 * date, size, duration, hot-deployment flag and description. The string goes into a non-editable
 * JEditorPane, which is passed to setMainComponent.
 */
package de.bravania.client.tools.updater.ui;

import de.bravania.client.tools.updater.DMSUpdateBean;
import de.bravania.client.ui.dialog.StandardFrame;
import de.bravania.share.Utils;

import java.text.SimpleDateFormat;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * Zeigt die Angaben zu den anstehenden DMS-Updates an.
 */
public class DMSUpdateInfoFrame extends StandardFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * An empty array yields only the empty html/body frame; a null array throws a
	 * NullPointerException in the for-each loop.
	 */
	public DMSUpdateInfoFrame(DMSUpdateBean[] updates) {
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		StringBuilder html = new StringBuilder("<html><body>");
		for (DMSUpdateBean update : updates) {
			html.append("<h3>Version ").append(escape(update.getVersion())).append(" (Build ").append(update.getBuild()).append(")</h3>");
			// A missing release date prints an empty value rather than reaching format.
			html.append("Datum: ").append(update.getReleaseDate() == null ? "" : df.format(update.getReleaseDate())).append("<br>");
			html.append("Größe: ").append(Utils.humanReadableByteCount(update.getUpdateSize(), false)).append("<br>");
			html.append("Installationsdauer: ca. ").append(update.getDeploymentDuration()).append(" Minuten<br>");
			html.append("Installation im laufenden Betrieb: ").append(update.isHotDeployment() ? "ja" : "nein").append("<br>");
			// Escaping runs before the newline replacement so the inserted br tags are not
			// escaped; e.g. "a<b\nc" becomes "a&lt;b<br>c".
			html.append("<p>").append(escape(update.getDescription()).replace("\n", "<br>")).append("</p>");
		}
		html.append("</body></html>");

		JEditorPane text = new JEditorPane("text/html", html.toString());
		text.setEditable(false);
		// Caret at offset 0 so the view starts at the first update.
		text.setCaretPosition(0);
		setMainComponent(new JScrollPane(text));
	}

	/**
	 * Replaces & first so the entities added afterwards are not escaped a second time. Version and
	 * description then show literally instead of being parsed as HTML. Null becomes an empty
	 * string.
	 */
	private static String escape(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
