/*
 * Builds a Swing search form for stored files, with two titled filter groups, a right-aligned bar
 * with reset and search buttons, a scrolling table, and a hit-count label at the bottom. The panel
 * attaches no action to the buttons, the table or most inputs. It exposes every input through a
 * getter, so outside code fills the empty combo boxes, reads the filters and reacts to the
 * buttons. Two item listeners keep dependent inputs in step: the date operator enables one picker,
 * both pickers or neither and clears the disabled ones, and the file-name operator enables the
 * name field for every choice except the first.
 */
package de.bravania.client.tools.fileexplorer;

import com.github.lgooddatepicker.components.DateTimePicker;

import de.renvofen.commons.ui.ComboBoxStringIntegerItem;
import de.renvofen.commons.ui.ComboBoxStringStringItem;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Every component is created and placed once in the constructor, and no getter creates or replaces
 * one, so references handed out stay valid for the panel's whole lifetime.
 */
public class FileExplorerPanel extends JPanel {
    /**
     * Initialisiert ein neues FileExplorerPanel
     */
    public FileExplorerPanel() {
        // Builds and lays out every component, so all getters return non-null components once the
        // constructor returns.
        initComponents();
    }

    /**
     * Auswahl der Firma
     */
    public JComboBox<ComboBoxStringIntegerItem> getCompany() {
        // No model is set on this box during initialisation, so it starts with no entries and the
        // caller must add ComboBoxStringIntegerItem entries.
        return company;
    }

    /**
     * Auswahl des Moduls
     */
    public JComboBox<ComboBoxStringStringItem> getModules() {
        // Like the company box, this starts empty, and the caller supplies the
        // ComboBoxStringStringItem entries.
        return modules;
    }

    /**
     * Operator für den Datumsfilter
     */
    public JComboBox<String> getDateRangeOperator() {
        // The item index carries the meaning: 0 means all, 1 greater than, 2 less than, 3 between.
        // dateRangeOperatorItemStateChanged relies on this order.
        return dateRangeOperator;
    }

    /**
     * Erster Datumsfilter
     */
    public DateTimePicker getDate1() {
        // Enabled for operator indices 1, 2 and 3, and disabled and set to null when the operator
        // goes back to index 0.
        return date1;
    }

    /**
     * Zweiter Datumsfilter
     */
    public DateTimePicker getDate2() {
        // Enabled only at operator index 3 ("Liegt zwischen"), and set to null whenever the
        // operator moves to 0, 1 or 2.
        return date2;
    }

    /**
     * Operator für den Dateinamen
     */
    public JComboBox<String> getFileNameSearchOperator() {
        // Index 0 ("[alle]") disables the name field, and indices 1 to 4 stand for equals, starts
        // with, ends with and contains.
        return fileNameSearchOperator;
    }

    /**
     * Filter für den Dateinamen
     */
    public JTextField getFileName() {
        // While the operator is at index 0 this field is disabled but not emptied, so it can still
        // hold text from an earlier search. Readers should check the operator index before using
        // the text.
        return fileName;
    }

    /**
     * Filter für die Referenz
     */
    public JTextField getReference() {
        return reference;
    }

    /**
     * Filter für die Richtung
     */
    public JComboBox<String> getDirection() {
        // Index 0 ("[alle]") means no direction filter, 1 incoming, 2 outgoing and 3 internal.
        return direction;
    }

    /**
     * Filter für die Prozess-ID
     */
    public JTextField getProcessId() {
        // This is a plain text field with no input check, so any text, including non-numeric text,
        // can be read back.
        return processId;
    }

    /**
     * Filter für die Tagliste
     */
    public JTextField getTagList() {
        // This is a free text field beside tagAddDropdown, and the panel copies nothing from the
        // dropdown into it by itself.
        return tagList;
    }

    /**
     * Suchbutton
     */
    public JButton getSearchButton() {
        // No listener is attached here, so the caller must register the search action.
        return searchButton;
    }

    /**
     * Dateitabelle
     */
    public JTable getFilesTable() {
        // Created with JTable's default model of zero rows, so a caller has to assign the real
        // model.
        return filesTable;
    }

    /**
     * Der Datumsfilter wurde verändert
     */
    private void dateRangeOperatorItemStateChanged(ItemEvent e) {
        // The handler reads the current selection instead of the event, so the DESELECTED and
        // SELECTED events that a JComboBox fires for one change leave the same state. For example,
        // moving from "Liegt zwischen" (3) to "Kleiner als" (2) keeps date1 enabled, disables
        // date2 and erases its value.
        if (dateRangeOperator.getSelectedIndex() == 1 || dateRangeOperator.getSelectedIndex() == 2) {
            date1.setEnabled(true);
            date2.setEnabled(false);
            date2.setDateTimeStrict(null);
        } else if (dateRangeOperator.getSelectedIndex() == 3) {
            // Both pickers become active and nothing is cleared, so dates entered earlier stay in
            // place.
            date1.setEnabled(true);
            date2.setEnabled(true);
        } else {
            // Index 0, and any index outside 1 to 3, ends up here. Both pickers are disabled and
            // emptied, so no date value remains once the filter is off.
            date1.setEnabled(false);
            date2.setEnabled(false);

            date1.setDateTimeStrict(null);
            date2.setDateTimeStrict(null);
        }
    }

    /**
     * Der Operator für den Suchnamen wurde verändert
     */
    private void fileNameSearchOperatorItemStateChanged(ItemEvent e) {
        // For example, index 2 ("fängt an mit") enables the field, and going back to 0 disables it
        // again without clearing its text.
        fileName.setEnabled(fileNameSearchOperator.getSelectedIndex() != 0);
    }

    /**
     * Auswahl für den Tag
     */
    public JComboBox<String> getTagAddDropdown() {
        // No model is set here, so the tag choices have to come from the caller.
        return tagAddDropdown;
    }

    /**
     * Trefferzähler
     */
    public JLabel getHitCount() {
        // Shows the text "0" from initialisation until a caller sets it, and the panel never
        // updates this label itself.
        return hitCount;
    }

    /**
     * Enthält den Sichtbereich der Tabelle
     */
    public JScrollPane getFilesTableScrollPane() {
        // Lets callers adjust scrolling or the viewport, whose view is filesTable.
        return filesTableScrollPane;
    }

    /**
     * Items by index are 0 "[ignorieren]" (do not filter), 1 set and 2 unset. The trace and error
     * boxes use the same order.
     */
    public JComboBox<String> getArchiveFlag() {
        return archiveFlag;
    }

    public JComboBox<String> getTraceFlag() {
        return traceFlag;
    }

    public JComboBox<String> getErrorFlag() {
        return errorFlag;
    }

    /**
     * No listener is attached, so putting the filter fields back is left to the caller.
     */
    public JButton getResetFilterButton() {
        return resetFilterButton;
    }

    public JTextField getTextContent() {
        return textContent;
    }

    /**
     * Every protected field below has a public getter. The private ones are only labels and
     * container panels used for layout.
     */
    private JPanel panel3;
    private JPanel panel1;
    private JLabel label1;
    protected JComboBox<ComboBoxStringIntegerItem> company;
    private JLabel label2;
    protected JComboBox<ComboBoxStringStringItem> modules;
    private JLabel label3;
    private JPanel panel2;
    protected JComboBox<String> dateRangeOperator;
    protected DateTimePicker date1;
    protected DateTimePicker date2;
    private JLabel label4;
    private JPanel panel5;
    protected JComboBox<String> fileNameSearchOperator;
    protected JTextField fileName;
    private JLabel label22;
    protected JTextField textContent;
    private JPanel panel4;
    private JLabel label6;
    protected JTextField reference;
    private JLabel label5;
    protected JComboBox<String> direction;
    private JLabel label7;
    protected JTextField processId;
    private JLabel label8;
    private JPanel panel6;
    private JLabel label19;
    protected JComboBox<String> archiveFlag;
    private JLabel label20;
    protected JComboBox<String> traceFlag;
    private JLabel label21;
    protected JComboBox<String> errorFlag;
    private JLabel label9;
    private JPanel panel7;
    protected JTextField tagList;
    protected JComboBox<String> tagAddDropdown;
    private JPanel panel8;
    protected JButton resetFilterButton;
    protected JButton searchButton;
    private JPanel panel10;
    protected JScrollPane filesTableScrollPane;
    protected JTable filesTable;
    private JPanel panel11;
    private JLabel label11;
    private JLabel label12;
    private JLabel label13;
    private JLabel label14;
    private JLabel label15;
    private JLabel label16;
    private JLabel label17;
    private JLabel label18;
    private JPanel panel9;
    private JLabel label10;
    protected JLabel hitCount;

    /**
     * Creates all components first, then fills three regions of this BorderLayout: the filter form
     * to the north, the table area in the center and the hit count to the south.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        panel3 = new JPanel();
        panel1 = new JPanel();
        label1 = new JLabel();
        company = new JComboBox<>();
        label2 = new JLabel();
        modules = new JComboBox<>();
        label3 = new JLabel();
        panel2 = new JPanel();
        dateRangeOperator = new JComboBox<>();
        date1 = new DateTimePicker();
        date2 = new DateTimePicker();
        label4 = new JLabel();
        panel5 = new JPanel();
        fileNameSearchOperator = new JComboBox<>();
        fileName = new JTextField();
        label22 = new JLabel();
        textContent = new JTextField();
        panel4 = new JPanel();
        label6 = new JLabel();
        reference = new JTextField();
        label5 = new JLabel();
        direction = new JComboBox<>();
        label7 = new JLabel();
        processId = new JTextField();
        label8 = new JLabel();
        panel6 = new JPanel();
        label19 = new JLabel();
        archiveFlag = new JComboBox<>();
        label20 = new JLabel();
        traceFlag = new JComboBox<>();
        label21 = new JLabel();
        errorFlag = new JComboBox<>();
        label9 = new JLabel();
        panel7 = new JPanel();
        tagList = new JTextField();
        tagAddDropdown = new JComboBox<>();
        panel8 = new JPanel();
        resetFilterButton = new JButton();
        searchButton = new JButton();
        panel10 = new JPanel();
        filesTableScrollPane = new JScrollPane();
        filesTable = new JTable();
        panel11 = new JPanel();
        label11 = new JLabel();
        label12 = new JLabel();
        label13 = new JLabel();
        label14 = new JLabel();
        label15 = new JLabel();
        label16 = new JLabel();
        label17 = new JLabel();
        label18 = new JLabel();
        panel9 = new JPanel();
        label10 = new JLabel();
        hitCount = new JLabel();

        //======== this ========
        setLayout(new BorderLayout(10, 10));

        //======== panel3 ========
        {
            // One filling column, with three rows holding the parameter box, the metadata box and
            // the button bar, from top to bottom.
            panel3.setLayout(new TableLayout(new double[][]{
                    {TableLayout.FILL},
                    {TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED}}));

            //======== panel1 ========
            {
                panel1.setBorder(new javax.swing.border.CompoundBorder(
                        new TitledBorder("Datei Parameter"),
                        new EmptyBorder(5, 5, 5, 5)));
                // "hidemode 3" gives invisible components no space. Labels sit in a fixed 80px
                // column and fields in a growing, left-aligned column across five rows.
                panel1.setLayout(new MigLayout(
                        "hidemode 3",
                        // columns
                        "[80px,fill][grow,left]",
                        // rows
                        "[]" +
                                "[]" +
                                "[]" +
                                "[]" +
                                "[]"));

                //---- label1 ----
                label1.setText("Firma");
                panel1.add(label1, "cell 0 0");

                //---- company ----
                panel1.add(company, "cell 1 0");

                //---- label2 ----
                label2.setText("Modul");
                panel1.add(label2, "cell 0 1");

                //---- modules ----
                panel1.add(modules, "cell 1 1");

                //---- label3 ----
                label3.setText("Datum");
                panel1.add(label3, "cell 0 2");

                //======== panel2 ========
                {
                    // The operator sits in the filling first column, the two pickers take their
                    // preferred widths after it, and the gaps are 6px.
                    panel2.setLayout(new TableLayout(new double[][]{
                            {TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED},
                            {TableLayout.PREFERRED}}));
                    ((TableLayout) panel2.getLayout()).setHGap(6);
                    ((TableLayout) panel2.getLayout()).setVGap(6);

                    //---- dateRangeOperator ----
                    dateRangeOperator.setModel(new DefaultComboBoxModel<>(new String[]{
                            "[alle]",
                            "Gr\u00f6\u00dfer als",
                            "Kleiner als",
                            "Liegt zwischen"
                    }));
                    // The listener runs only when the selection changes, so the starting enabled
                    // state of the pickers is set by hand below.
                    dateRangeOperator.addItemListener(e -> dateRangeOperatorItemStateChanged(e));
                    panel2.add(dateRangeOperator, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.LEFT, TableLayoutConstraints.CENTER));

                    //---- date1 ----
                    date1.setEnabled(false);
                    panel2.add(date1, new TableLayoutConstraints(1, 0, 1, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.CENTER));

                    //---- date2 ----
                    date2.setEnabled(false);
                    panel2.add(date2, new TableLayoutConstraints(2, 0, 2, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.CENTER));
                }
                panel1.add(panel2, "cell 1 2");

                //---- label4 ----
                label4.setText("Name");
                panel1.add(label4, "cell 0 3");

                //======== panel5 ========
                {
                    // The operator takes its preferred width and the name field takes the
                    // remaining width of the row.
                    panel5.setLayout(new TableLayout(new double[][]{
                            {TableLayout.PREFERRED, TableLayout.FILL},
                            {TableLayout.PREFERRED}}));
                    ((TableLayout) panel5.getLayout()).setHGap(6);
                    ((TableLayout) panel5.getLayout()).setVGap(6);

                    //---- fileNameSearchOperator ----
                    fileNameSearchOperator.setModel(new DefaultComboBoxModel<>(new String[]{
                            "[alle]",
                            "ist gleich",
                            "f\u00e4ngt an mit",
                            "endet mit",
                            "enth\u00e4lt"
                    }));
                    fileNameSearchOperator.addItemListener(e -> fileNameSearchOperatorItemStateChanged(e));
                    panel5.add(fileNameSearchOperator, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.CENTER));

                    //---- fileName ----
                    fileName.setColumns(25);
                    // Disabled to match the starting operator index 0, for the same reason as the
                    // date pickers.
                    fileName.setEnabled(false);
                    panel5.add(fileName, new TableLayoutConstraints(1, 0, 1, 0, TableLayoutConstraints.LEFT, TableLayoutConstraints.CENTER));
                }
                panel1.add(panel5, "cell 1 3");

                //---- label22 ----
                label22.setText("Inhalt");
                // getResource returns null when this icon is not on the classpath, and ImageIcon
                // then throws, so building the panel depends on this file and the two button icons
                // being present.
                label22.setIcon(new ImageIcon(getClass().getResource("/icons/Basic/16x16/warning.png")));
                label22.setHorizontalTextPosition(SwingConstants.LEADING);
                label22.setToolTipText("Suche nach Textinhalten beschränkt die Dateiauswahl auf unkomprimierte \"text/*\" Datei-Typen");
                panel1.add(label22, "cell 0 4");

                //---- textContent ----
                textContent.setToolTipText("Suche nach Textinhalten beschränkt die Dateiauswahl auf unkomprimierte \"text/*\" Datei-Typen");
                textContent.setColumns(30);
                panel1.add(textContent, "cell 1 4");
            }
            panel3.add(panel1, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

            //======== panel4 ========
            {
                panel4.setBorder(new javax.swing.border.CompoundBorder(
                        new TitledBorder("Datei Metadaten"),
                        new EmptyBorder(5, 5, 5, 5)));
                // Uses the same two-column, five-row layout as the parameter box, so labels in
                // both boxes line up at 80px.
                panel4.setLayout(new MigLayout(
                        "hidemode 3",
                        // columns
                        "[80px,fill][grow,left]",
                        // rows
                        "[]" +
                                "[]" +
                                "[]" +
                                "[]" +
                                "[]"));

                //---- label6 ----
                label6.setText("Referenz");
                panel4.add(label6, "cell 0 0");

                //---- reference ----
                reference.setColumns(50);
                panel4.add(reference, "cell 1 0");

                //---- label5 ----
                label5.setText("Richtung");
                panel4.add(label5, "cell 0 1");

                //---- direction ----
                direction.setModel(new DefaultComboBoxModel<>(new String[]{
                        "[alle]",
                        "Eingehend",
                        "Ausgehend",
                        "Intern"
                }));
                panel4.add(direction, "cell 1 1");

                //---- label7 ----
                label7.setText("Vorgang");
                panel4.add(label7, "cell 0 2");

                //---- processId ----
                processId.setColumns(8);
                panel4.add(processId, "cell 1 2");

                //---- label8 ----
                label8.setText("Flags");
                panel4.add(label8, "cell 0 3");

                //======== panel6 ========
                {
                    // Six columns at preferred width alternate label and combo box, for archive,
                    // trace and error, with 10px gaps.
                    panel6.setLayout(new TableLayout(new double[][]{
                            {TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED},
                            {TableLayout.PREFERRED}}));
                    ((TableLayout) panel6.getLayout()).setHGap(10);
                    ((TableLayout) panel6.getLayout()).setVGap(10);

                    //---- label19 ----
                    label19.setText("Archiv");
                    panel6.add(label19, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

                    //---- archiveFlag ----
                    archiveFlag.setModel(new DefaultComboBoxModel<>(new String[]{
                            "[ignorieren]",
                            "gesetzt",
                            "ungesetzt"
                    }));
                    panel6.add(archiveFlag, new TableLayoutConstraints(1, 0, 1, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

                    //---- label20 ----
                    label20.setText("Trace");
                    panel6.add(label20, new TableLayoutConstraints(2, 0, 2, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

                    //---- traceFlag ----
                    traceFlag.setModel(new DefaultComboBoxModel<>(new String[]{
                            "[ignorieren]",
                            "gesetzt",
                            "ungesetzt"
                    }));
                    panel6.add(traceFlag, new TableLayoutConstraints(3, 0, 3, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

                    //---- label21 ----
                    label21.setText("Fehler");
                    panel6.add(label21, new TableLayoutConstraints(4, 0, 4, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

                    //---- errorFlag ----
                    errorFlag.setModel(new DefaultComboBoxModel<>(new String[]{
                            "[ignorieren]",
                            "gesetzt",
                            "ungesetzt"
                    }));
                    panel6.add(errorFlag, new TableLayoutConstraints(5, 0, 5, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));
                }
                panel4.add(panel6, "cell 1 3");

                //---- label9 ----
                label9.setText("Tags");
                panel4.add(label9, "cell 0 4");

                //======== panel7 ========
                {
                    // The tag text field takes the filling column and the dropdown sits to its
                    // right at preferred width.
                    panel7.setLayout(new TableLayout(new double[][]{
                            {TableLayout.FILL, TableLayout.PREFERRED},
                            {TableLayout.PREFERRED}}));
                    ((TableLayout) panel7.getLayout()).setHGap(6);
                    ((TableLayout) panel7.getLayout()).setVGap(6);

                    //---- tagList ----
                    tagList.setColumns(30);
                    panel7.add(tagList, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.LEFT, TableLayoutConstraints.CENTER));

                    //---- tagAddDropdown ----
                    panel7.add(tagAddDropdown, new TableLayoutConstraints(1, 0, 1, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.CENTER));
                }
                panel4.add(panel7, "cell 1 4");
            }
            panel3.add(panel4, new TableLayoutConstraints(0, 1, 0, 1, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

            //======== panel8 ========
            {
                // The bar is right-aligned, and reset is added before search, so it appears to the
                // left of it.
                panel8.setLayout(new FlowLayout(FlowLayout.RIGHT));

                //---- resetFilterButton ----
                resetFilterButton.setText("Filter zur\u00fcck setzen");
                resetFilterButton.setIcon(new ImageIcon(getClass().getResource("/icons/Database/16x16/filter-delete.png")));
                panel8.add(resetFilterButton);

                //---- searchButton ----
                searchButton.setText("Suche starten");
                searchButton.setIcon(new ImageIcon(getClass().getResource("/icons/Database/16x16/database-find.png")));
                panel8.add(searchButton);
            }
            panel3.add(panel8, new TableLayoutConstraints(0, 2, 0, 2, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));
        }
        // The north region gives the whole filter form its preferred height, and the table area
        // below takes the remaining space.
        add(panel3, BorderLayout.NORTH);

        //======== panel10 ========
        {
            panel10.setLayout(new BorderLayout(10, 10));

            //======== filesTableScrollPane ========
            {
                // Putting the table in a scroll pane gives it scroll bars and shows its column
                // headers.
                filesTableScrollPane.setViewportView(filesTable);
            }
            panel10.add(filesTableScrollPane, BorderLayout.CENTER);

            //======== panel11 ========
            {
                panel11.setBorder(new javax.swing.border.CompoundBorder(
                        new TitledBorder("Datei Informationen"),
                        new EmptyBorder(5, 5, 5, 5)));
                // The info box starts hidden, and BorderLayout leaves no room for invisible
                // components, so the table fills the whole center area. Its value labels carry
                // fixed texts that nothing here links to a table row.
                panel11.setVisible(false);
                // A filling label column and a growing value column, with four rows for ID, name,
                // creation date and last change.
                panel11.setLayout(new MigLayout(
                        "hidemode 3",
                        // columns
                        "[fill]" +
                                "[grow,left]",
                        // rows
                        "[]" +
                                "[]" +
                                "[]" +
                                "[]"));

                //---- label11 ----
                label11.setText("ID");
                panel11.add(label11, "cell 0 0");

                //---- label12 ----
                label12.setText("4711");
                panel11.add(label12, "cell 1 0");

                //---- label13 ----
                label13.setText("Name");
                panel11.add(label13, "cell 0 1");

                //---- label14 ----
                label14.setText("hansDampf.xml");
                panel11.add(label14, "cell 1 1");

                //---- label15 ----
                label15.setText("Anlagedatum");
                panel11.add(label15, "cell 0 2");

                //---- label16 ----
                label16.setText("12.01.2021 15:26:39 Uhr");
                panel11.add(label16, "cell 1 2");

                //---- label17 ----
                label17.setText("Letzte \u00c4nderung");
                panel11.add(label17, "cell 0 3");

                //---- label18 ----
                label18.setText("12.01.2021 15:26:39 Uhr");
                panel11.add(label18, "cell 1 3");
            }
            panel10.add(panel11, BorderLayout.SOUTH);
        }
        add(panel10, BorderLayout.CENTER);

        //======== panel9 ========
        {
            // Two columns at preferred width hold the caption and then the count, 5px apart.
            panel9.setLayout(new TableLayout(new double[][]{
                    {TableLayout.PREFERRED, TableLayout.PREFERRED},
                    {TableLayout.PREFERRED}}));
            ((TableLayout) panel9.getLayout()).setHGap(5);
            ((TableLayout) panel9.getLayout()).setVGap(5);

            //---- label10 ----
            label10.setText("Anzahl Treffer:");
            panel9.add(label10, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

            //---- hitCount ----
            hitCount.setText("0");
            // Starts at "0" so the count reads sensibly before any search has run.
            panel9.add(hitCount, new TableLayoutConstraints(1, 0, 1, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));
        }
        add(panel9, BorderLayout.SOUTH);
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }
}
