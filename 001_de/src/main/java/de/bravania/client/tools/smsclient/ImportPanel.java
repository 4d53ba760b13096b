/*
 * Holds the two import pages as separate panels for callers to show in turn; the class itself is
 * no component. Page 1 collects the file settings (character set, quote character, column
 * separator, header line) above a preview table. Page 2 picks the phone-number column and moves
 * columns between the available list and the placeholder list. The class attaches no listeners and
 * fills no models apart from the quote choices, so callers must supply the data and read the
 * controls back through the getters.
 */
package de.bravania.client.tools.smsclient;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Die beiden Seiten des Imports einer Massen-SMS: Dateieinstellungen mit Vorschau (Seite 1),
 * Auswahl der Nummernspalte und der Platzhalter-Spalten (Seite 2).
 */
public class ImportPanel {

	/**
	 * Two columns, the second growing; five rows, of which only the last, the preview table, takes
	 * extra height.
	 */
	private JPanel page1 = new JPanel(new MigLayout("", "[][grow,fill]", "[][][][][grow,fill]"));
	private JComboBox<Object> characterSet = new JComboBox<>();
	/**
	 * Offers only the double quote and the single quote as text delimiters.
	 */
	private JComboBox<String> quoteKey = new JComboBox<>(new String[] { "\"", "'" });
	/**
	 * No separator is selected at first; choosing a default is left to the caller.
	 */
	private JRadioButton separatorOptionKomma = new JRadioButton("Komma");
	private JRadioButton separatorOptionSemikolon = new JRadioButton("Semikolon");
	private JRadioButton separatorOptionTabulator = new JRadioButton("Tabulator");
	/**
	 * Checked by default, so the first line is taken as column names unless the user clears it.
	 */
	private JCheckBox firstRecordContainsHeader = new JCheckBox("Erste Zeile enthält die Spaltennamen", true);
	private JTable previewTable = new JTable();

	/**
	 * Three columns where the two outer list columns grow and the button column does not; the
	 * fourth row, which holds the lists, takes extra height.
	 */
	private JPanel page2 = new JPanel(new MigLayout("", "[grow,fill][][grow,fill]", "[][][][grow,fill]"));
	private JComboBox<CSVColumnName> receiverNumberColumn = new JComboBox<>();
	/**
	 * The icon is loaded from the classpath when the field is initialised; if the resource is
	 * missing, ImageIcon gets a null URL and construction fails.
	 */
	private JLabel guessedColumnIcon = new JLabel(new ImageIcon(ImportPanel.class.getResource("/icons/16x16/status/dialog-information.png")));
	private JLabel guessedColumnMessage = new JLabel("Die Spalte mit den Mobilnummern wurde automatisch ermittelt");
	private JList<CSVColumnName> unusedColList = new JList<>();
	private JList<CSVColumnName> usedColList = new JList<>();
	private JButton useSelectedButton = new JButton(">");
	private JButton unuseSelectedButton = new JButton("<");

	public ImportPanel() {
		page1.setBorder(new TitledBorder("Import der Empfängerdaten"));
		page1.add(new JLabel("Zeichensatz:"));
		page1.add(characterSet, "wrap");
		page1.add(new JLabel("Textbegrenzer:"));
		// growx 0 keeps the small combo box at its own width instead of filling the growing
		// column.
		page1.add(quoteKey, "growx 0, wrap");
		page1.add(new JLabel("Spaltentrenner:"));
		JPanel separators = new JPanel(new MigLayout("insets 0"));
		separators.add(separatorOptionKomma);
		separators.add(separatorOptionSemikolon);
		separators.add(separatorOptionTabulator);
		page1.add(separators, "wrap");
		page1.add(firstRecordContainsHeader, "span 2, wrap");
		page1.add(new JScrollPane(previewTable), "span 2");

		page2.setBorder(new TitledBorder("Empfänger und Platzhalter"));
		// split 2 with span 3 puts the label and the combo box together in one cell that spans all
		// three columns.
		page2.add(new JLabel("Spalte mit den Mobilnummern:"), "split 2, span 3");
		page2.add(receiverNumberColumn, "wrap");
		page2.add(guessedColumnIcon, "split 2, span 3");
		page2.add(guessedColumnMessage, "wrap");
		page2.add(new JLabel("Verfügbare Spalten"));
		// Empty label that fills the middle column of the header row so the next label lands above
		// the right-hand list.
		page2.add(new JLabel(""));
		page2.add(new JLabel("Platzhalter (höchstens 5)"), "wrap");
		page2.add(new JScrollPane(unusedColList));
		// flowy stacks the two move buttons vertically between the lists.
		JPanel moveButtons = new JPanel(new MigLayout("insets 0, flowy"));
		moveButtons.add(useSelectedButton);
		moveButtons.add(unuseSelectedButton);
		page2.add(moveButtons, "aligny center");
		page2.add(new JScrollPane(usedColList));
	}

	public JPanel getPage1() {
		return page1;
	}

	public JComboBox<Object> getCharacterSet() {
		return characterSet;
	}

	public JComboBox<String> getQuoteKey() {
		return quoteKey;
	}

	public JRadioButton getSeparatorOptionKomma() {
		return separatorOptionKomma;
	}

	public JRadioButton getSeparatorOptionSemikolon() {
		return separatorOptionSemikolon;
	}

	public JRadioButton getSeparatorOptionTabulator() {
		return separatorOptionTabulator;
	}

	public JCheckBox getFirstRecordContainsHeader() {
		return firstRecordContainsHeader;
	}

	public JTable getPreviewTable() {
		return previewTable;
	}

	public JPanel getPage2() {
		return page2;
	}

	public JComboBox<CSVColumnName> getReceiverNumberColumn() {
		return receiverNumberColumn;
	}

	public JLabel getGuessedColumnIcon() {
		return guessedColumnIcon;
	}

	public JLabel getGuessedColumnMessage() {
		return guessedColumnMessage;
	}

	public JList<CSVColumnName> getUnusedColList() {
		return unusedColList;
	}

	public JList<CSVColumnName> getUsedColList() {
		return usedColList;
	}

	public JButton getUseSelectedButton() {
		return useSelectedButton;
	}

	public JButton getUnuseSelectedButton() {
		return unuseSelectedButton;
	}
}
