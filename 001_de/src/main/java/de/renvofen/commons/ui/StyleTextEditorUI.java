/*
 * Builds only the editor's view: a non-floating toolbar of formatting buttons, font boxes and
 * colour buttons above a scrollable JTextPane. Apart from the two list buttons, which carry
 * HTMLEditorKit insert actions, the controls get no behaviour here. The fields are protected so
 * that subclasses or code in the same package can wire them up and read them. All toolbar controls
 * are non-focusable, so clicking them leaves the keyboard focus in the text pane.
 */
package de.renvofen.commons.ui;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Formular des {@link StyleTextEditor}: Werkzeugleiste über einem HTML-Textfeld
 */
public class StyleTextEditorUI extends JPanel {

	private static final long serialVersionUID = 1L;

	protected JToolBar toolBar;
	protected JTextPane textPane;

	protected JToggleButton bold;
	protected JToggleButton italic;
	protected JToggleButton underline;
	protected JToggleButton strikethrough;

	protected JButton orderedList;
	protected JButton unorderedList;

	protected JToggleButton alignLeft;
	protected JToggleButton alignCenter;
	protected JToggleButton alignRight;
	protected JToggleButton alignJustified;

	protected JComboBox<Font> fontNames;
	protected JComboBox<Integer> fontSizes;

	protected JButton fontColor;
	protected JButton backgroundColor;
	protected JButton clearFormat;

	public StyleTextEditorUI() {
		super(new BorderLayout());
		toolBar = new JToolBar();
		toolBar.setFloatable(false);

		// The button faces use Swing's HTML label rendering to show the style they stand for.
		bold = button(new JToggleButton("<html><b>F</b></html>"), "Fett");
		italic = button(new JToggleButton("<html><i>K</i></html>"), "Kursiv");
		underline = button(new JToggleButton("<html><u>U</u></html>"), "Unterstrichen");
		strikethrough = button(new JToggleButton("<html><strike>S</strike></html>"), "Durchgestrichen");

		// The action inserts the given HTML under a BODY element, starting at its OL tag; "ol" is
		// only the action's name.
		orderedList = button(new JButton(new HTMLEditorKit.InsertHTMLTextAction("ol", "<ol><li></li></ol>",
				HTML.Tag.BODY, HTML.Tag.OL)), "Nummerierte Liste");
		// A JButton built from an action takes the action's name as its text, so setText replaces
		// that name with the visible label.
		orderedList.setText("1.");
		unorderedList = button(new JButton(new HTMLEditorKit.InsertHTMLTextAction("ul", "<ul><li></li></ul>",
				HTML.Tag.BODY, HTML.Tag.UL)), "Aufzählung");
		unorderedList.setText("\u2022");

		alignLeft = button(new JToggleButton("\u2190"), "Linksbündig");
		alignCenter = button(new JToggleButton("\u2194"), "Zentriert");
		alignRight = button(new JToggleButton("\u2192"), "Rechtsbündig");
		alignJustified = button(new JToggleButton("\u2261"), "Blocksatz");
		// The ButtonGroup makes the four alignment toggles exclusive: selecting one deselects the
		// others.
		ButtonGroup alignment = new ButtonGroup();
		alignment.add(alignLeft);
		alignment.add(alignCenter);
		alignment.add(alignRight);
		alignment.add(alignJustified);

		// Both boxes start empty; fontNames holds Font objects and fontSizes holds Integer sizes,
		// the value types that FontNameCellRenderer and FontSizeCellRenderer display.
		fontNames = new JComboBox<Font>();
		fontNames.setFocusable(false);
		fontNames.setToolTipText("Schriftart");
		fontSizes = new JComboBox<Integer>();
		fontSizes.setFocusable(false);
		fontSizes.setToolTipText("Schriftgröße");

		fontColor = button(new JButton("<html><font color=red>A</font></html>"), "Schriftfarbe");
		backgroundColor = button(new JButton("<html><span style='background:yellow'>A</span></html>"),
				"Hintergrundfarbe");
		clearFormat = button(new JButton("<html><strike>Format</strike></html>"), "Formatierung entfernen");

		// The toolbar follows the order of this array; each of the four null entries becomes a
		// separator, which splits the controls into five groups.
		for (java.awt.Component c : new java.awt.Component[] {bold, italic, underline, strikethrough, null, orderedList,
				unorderedList, null, alignLeft, alignCenter, alignRight, alignJustified, null, fontNames, fontSizes, null,
				fontColor, backgroundColor, clearFormat}) {
			if (c == null)
				toolBar.addSeparator();
			else
				toolBar.add(c);
		}

		// The text pane sits in a JScrollPane in the centre, so long text scrolls under the
		// toolbar, which stays in place.
		textPane = new JTextPane();
		add(toolBar, BorderLayout.NORTH);
		add(new JScrollPane(textPane), BorderLayout.CENTER);
	}

	/**
	 * Generic so the call returns the exact button type it was given, which lets the result go
	 * into a JToggleButton or JButton field without a cast.
	 */
	private static <B extends AbstractButton> B button(B b, String toolTip) {
		b.setFocusable(false);
		b.setToolTipText(toolTip);
		return b;
	}

	public JTextPane getTextPane() {
		return textPane;
	}
}
