/*
 * Static Swing helpers for sizing table columns, scrolling and handing addresses or files to the
 * desktop. browse and open use java.awt.Desktop when it supports the action; otherwise they start
 * a system handler through openWithSystem, which chooses the command from Utils.isWindowsOS.
 */
package de.renvofen.commons.ui;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import de.renvofen.commons.Utils;

/**
 * Allgemeine Swing-Hilfsfunktionen (Basis der UIUtils des Clients)
 */
public class UIUtils {

	/**
	 * Setzt die Breite einer Tabellenspalte fest
	 */
	public static void adjustFixedTableColumnWidth(JTable table, int column, int width) {
		// With equal minimum, maximum and preferred widths, neither the user nor the table's
		// auto-resize can change the column's width.
		TableColumn col = table.getColumnModel().getColumn(column);
		col.setMinWidth(width);
		col.setMaxWidth(width);
		col.setPreferredWidth(width);
	}

	/**
	 * Scrollt an den Anfang (nach dem Füllen des Inhalts)
	 */
	public static void scrollToTop(final JScrollPane scrollPane) {
		// Queued on the event thread so it runs after the layout still pending from filling the
		// content; setting 0 earlier could be undone when the scroll range changes.
		SwingUtilities.invokeLater(() -> {
			scrollPane.getVerticalScrollBar().setValue(0);
			scrollPane.getHorizontalScrollBar().setValue(0);
		});
	}

	/**
	 * Öffnet eine Adresse im Standardbrowser
	 */
	public static void browse(String url) throws IOException, URISyntaxException {
		// Parsing first makes a malformed address fail with URISyntaxException before anything is
		// started.
		URI uri = new URI(url);
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			Desktop.getDesktop().browse(uri);
		else
			openWithSystem(uri.toString());
	}

	/**
	 * Öffnet eine Datei mit dem zugeordneten Programm
	 */
	public static void open(File file) throws IOException {
		// Checked up front so a missing file gives the same IOException on both paths.
		if (!file.exists())
			throw new IOException("Die Datei " + file.getAbsolutePath() + " existiert nicht");
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
			Desktop.getDesktop().open(file);
		else
			openWithSystem(file.getAbsolutePath());
	}

	private static void openWithSystem(String target) throws IOException {
		// ProcessBuilder passes target as one argument with no shell parsing, and the started
		// process is not waited for.
		if (Utils.isWindowsOS())
			new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", target).start();
		else
			new ProcessBuilder("xdg-open", target).start();
	}
}
