/*
 * Builds a frame showing a title, overall progress, a step description and a step container, plus
 * three step panels for a serial-letter wizard. The constructor adds only the frame parts, so
 * callers place step1Panel, step2Panel or step3Panel into currentStepContainer. Step 1 shows
 * export progress, counters and a paged preview table. Step 2 offers the action, printer and
 * copies, and step 3 shows processing progress. No listeners are attached here, and all behaviour
 * is wired through the getters.
 */
package de.bravania.client.dms.tools.dataexport.ui;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Assistent des Serienbriefs: Schritt 1 Datenexport mit Vorschau, Schritt 2 Nachfolgeaktion, Schritt 3 Ausführung
 */
@SuppressWarnings("serial")
public class SerialLetterExporterUI extends JPanel {

	private final JLabel serialLetterTitle = new JLabel();
	/**
	 * With the range 0 to 3 and the string painted, value 1 shows 33% and value 2 shows 67%.
	 */
	private final JProgressBar overallProgressProgressBar = new JProgressBar(0, 3);
	private final JLabel currentStepDescription = new JLabel();
	/**
	 * A BorderLayout container: a step panel added without a constraint goes to CENTER and fills
	 * it, and the container sits in the growing fourth row.
	 */
	private final JPanel currentStepContainer = new JPanel(new BorderLayout());

	private final JPanel step1Panel = new JPanel(new MigLayout("wrap 4, fill", "[][grow][][grow]"));
	private final JLabel actionMessage = new JLabel("Daten werden exportiert...");
	private final JProgressBar progressBar = new JProgressBar();
	private final JLabel exportedRows = new JLabel("0");
	private final JLabel excludedRows = new JLabel("0");
	private final JTable table = new JTable();
	private final JScrollPane tableScrollPane = new JScrollPane(table);
	private final JButton navigationGoFirst = new JButton("|<");
	private final JButton navigationGoPrevious = new JButton("<");
	/**
	 * The field is three columns wide and starts at page 1, matching the page-count label "/ 1".
	 */
	private final JTextField navigationCurrentPage = new JTextField("1", 3);
	private final JLabel navigationPageCount = new JLabel("/ 1");
	private final JButton navigationGoNext = new JButton(">");
	private final JButton navigationGoLast = new JButton(">|");
	private final JLabel navigationCurrentViewRange = new JLabel();
	/**
	 * The page-size choices are strings, so a reader must parse the selected item to get a number,
	 * e.g. 50 for the second entry.
	 */
	private final JComboBox<String> navigationHitsPerPage = new JComboBox<>(new String[] { "25", "50", "100", "250" });

	private final JPanel step2Panel = new JPanel(new MigLayout("wrap 2", "[][grow,fill]"));
	/**
	 * The first entry, opening the letter, is selected by default.
	 */
	private final JComboBox<String> executeAction = new JComboBox<>(new String[] { "Serienbrief öffnen", "Serienbrief drucken" });
	private final JLabel outputPrinterLabel = new JLabel("Drucker:");
	private final JComboBox<String> outputPrinter = new JComboBox<>();
	/**
	 * A label, not an input field, shows the number of copies.
	 */
	private final JLabel outputExemplar = new JLabel();

	private final JPanel step3Panel = new JPanel(new MigLayout("wrap 2", "[][grow,fill]"));
	private final JLabel step3Icon = new JLabel();
	private final JLabel step3CurrentProcess = new JLabel();
	private final JProgressBar processingProgressBar = new JProgressBar();
	private final JLabel step3ExtraLabel = new JLabel();
	private final JLabel step3ExtraMessage = new JLabel();

	public SerialLetterExporterUI() {
		// One growing column; only the fourth row, the step container, grows vertically.
		super(new MigLayout("wrap 1, fill", "[grow,fill]", "[][][][grow,fill]"));
		overallProgressProgressBar.setStringPainted(true);
		progressBar.setStringPainted(true);
		add(serialLetterTitle);
		add(overallProgressProgressBar);
		add(currentStepDescription);
		add(currentStepContainer);

		// Step 1 uses four columns. The message, bar, table and navigation span all four, and the
		// two counters sit side by side as caption/value pairs.
		step1Panel.add(actionMessage, "span 4");
		step1Panel.add(progressBar, "span 4, growx");
		step1Panel.add(new JLabel("Exportiert:"));
		step1Panel.add(exportedRows);
		step1Panel.add(new JLabel("Ausgeschlossen:"));
		step1Panel.add(excludedRows);
		// "h 200::" gives the preview table's scroll pane a minimum height of 200.
		step1Panel.add(tableScrollPane, "span 4, grow, h 200::");
		JPanel navigation = new JPanel(new MigLayout("insets 0"));
		navigation.add(navigationGoFirst);
		navigation.add(navigationGoPrevious);
		navigation.add(navigationCurrentPage);
		navigation.add(navigationPageCount);
		navigation.add(navigationGoNext);
		navigation.add(navigationGoLast);
		// "gapleft 10" separates the range text and the page-size controls from the navigation
		// buttons.
		navigation.add(navigationCurrentViewRange, "gapleft 10");
		navigation.add(new JLabel("Treffer je Seite:"), "gapleft 10");
		navigation.add(navigationHitsPerPage);
		step1Panel.add(navigation, "span 4");

		step2Panel.add(new JLabel("Aktion:"));
		step2Panel.add(executeAction);
		// outputPrinter starts with no items; nothing in this class fills the printer list.
		step2Panel.add(outputPrinterLabel);
		step2Panel.add(outputPrinter);
		step2Panel.add(new JLabel("Exemplare:"));
		step2Panel.add(outputExemplar);

		// The icon spans two rows in the first column, with "wrap 2" putting currentProcess and
		// the bar in the second column. The extra caption and message then form a third row.
		step3Panel.add(step3Icon, "spany 2, top");
		step3Panel.add(step3CurrentProcess);
		step3Panel.add(processingProgressBar);
		step3Panel.add(step3ExtraLabel);
		step3Panel.add(step3ExtraMessage);
		// The extra caption and message start hidden. Without a hidemode constraint, MigLayout
		// still reserves their cells in the layout.
		step3ExtraLabel.setVisible(false);
		step3ExtraMessage.setVisible(false);
	}

	/**
	 * Every getter returns the live component, so callers change the wizard's UI directly.
	 */
	public JLabel getSerialLetterTitle() {
		return serialLetterTitle;
	}

	public JProgressBar getOverallProgressProgressBar() {
		return overallProgressProgressBar;
	}

	public JLabel getCurrentStepDescription() {
		return currentStepDescription;
	}

	public JPanel getCurrentStepContainer() {
		return currentStepContainer;
	}

	public JPanel getStep1Panel() {
		return step1Panel;
	}

	public JLabel getActionMessage() {
		return actionMessage;
	}

	public JProgressBar getProgressBar() {
		return progressBar;
	}

	public JLabel getExportedRows() {
		return exportedRows;
	}

	public JLabel getExcludedRows() {
		return excludedRows;
	}

	public JTable getTable() {
		return table;
	}

	public JScrollPane getTableScrollPane() {
		return tableScrollPane;
	}

	public JButton getNavigationGoFirst() {
		return navigationGoFirst;
	}

	public JButton getNavigationGoPrevious() {
		return navigationGoPrevious;
	}

	public JTextField getNavigationCurrentPage() {
		return navigationCurrentPage;
	}

	public JLabel getNavigationPageCount() {
		return navigationPageCount;
	}

	public JButton getNavigationGoNext() {
		return navigationGoNext;
	}

	public JButton getNavigationGoLast() {
		return navigationGoLast;
	}

	public JLabel getNavigationCurrentViewRange() {
		return navigationCurrentViewRange;
	}

	public JComboBox<String> getNavigationHitsPerPage() {
		return navigationHitsPerPage;
	}

	public JPanel getStep2Panel() {
		return step2Panel;
	}

	public JComboBox<String> getExecuteAction() {
		return executeAction;
	}

	public JLabel getOutputPrinterLabel() {
		return outputPrinterLabel;
	}

	public JComboBox<String> getOutputPrinter() {
		return outputPrinter;
	}

	public JLabel getOutputExemplar() {
		return outputExemplar;
	}

	public JPanel getStep3Panel() {
		return step3Panel;
	}

	public JLabel getStep3Icon() {
		return step3Icon;
	}

	public JLabel getStep3CurrentProcess() {
		return step3CurrentProcess;
	}

	public JProgressBar getProcessingProgressBar() {
		return processingProgressBar;
	}

	public JLabel getStep3ExtraLabel() {
		return step3ExtraLabel;
	}

	public JLabel getStep3ExtraMessage() {
		return step3ExtraMessage;
	}
}
