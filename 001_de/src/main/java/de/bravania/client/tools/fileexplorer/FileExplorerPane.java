/*
 * Searches files stored in the database by many criteria, lists them in a table and exports chosen
 * entries to a local directory. The static entry point keeps a single instance in the static field
 * pane. The constructor fills the company, module and tag combo boxes from the DMS and the
 * database, wires the listeners and sets up the table. The search button runs executeSearch, which
 * builds a filtered query, maps each row to a DatabaseFile, applies the tag filter in Java and
 * hands the list to fileListModel. A right-click on the table opens an export popup that writes
 * each chosen entry through downloadToFile, and closing the dialog saves its size in the local
 * user config.
 */
package de.bravania.client.tools.fileexplorer;

import de.renvofen.commons.DateUtils;
import de.renvofen.commons.FileUtils;
import de.renvofen.commons.ui.ComboBoxStringIntegerItem;
import de.renvofen.commons.ui.ComboBoxStringStringItem;
import de.bravania.client.Client;
import de.bravania.client.dms.DMSException;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.ExceptionHandler;
import de.bravania.share.Utils;
import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.service.GlobalServiceIDs;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.TableModelEvent;

/**
 * Ein Dialog, um aus der Datenbank direkt auf Dateien zugreifen zu können.
 */
public class FileExplorerPane extends FileExplorerPanel {

    /**
     * Nur ein Fenster erlauben.
     */
    private static FileExplorerPane pane;

    /**
     * Zeigt das Fenster an. Falls schon vorhanden, wird es nur nach vorne
     * geholt.
     *
     * @param client Das Client-Objekt
     * @throws FileExplorerException Falls etwas schief geht
     */
    public static void showFilesExplorerPane(Client client) throws FileExplorerException {
        // While a window is open, pane is non-null and its dialog is only brought forward; pane is
        // set back to null only by the windowClosing listener added in showPane.
        if (pane != null) {
            pane.bringtPaneToFront();
        } else {
            // If the constructor throws, pane is never assigned, so the next call tries again from
            // scratch.
            pane = new FileExplorerPane(client);
            pane.showPane();
        }
    }

    /**
     * Gives access to the database engine, the DMS environment and the local user config used
     * throughout.
     */
    private Client client;
    /**
     * Created only in showPane, so it stays null until then.
     */
    private StandardDialog dialog;
    /**
     * Holds the current search result; export looks files up by model row index in this model.
     */
    private FileListModel fileListModel = new FileListModel();

    private FileExplorerPane(Client client) throws FileExplorerException {
        this.client = client;

        // Alle Combos füllen
        Connection c = null;
        try {
            // This connection is used only to fill the combo boxes and is closed in the finally
            // block on every outcome.
            c = client.getDatabaseEngine().getConnection(false);

            // Companys
            List<CompanyDto> companies = client.getDMSEnvironment().getCompanies();
            DefaultComboBoxModel<ComboBoxStringIntegerItem> companyModel = new DefaultComboBoxModel<>();
            this.company.setModel(companyModel);
            // Index 0 must stay "[alle]", because executeSearch adds no company filter when the
            // selected index is 0.
            companyModel.addElement(new ComboBoxStringIntegerItem(0, "[alle]"));
            for (CompanyDto companyDto : companies) {
                companyModel.addElement(new ComboBoxStringIntegerItem(companyDto.getCompanyCode(), companyDto.getName()));
            }

            // Module[id]
            DefaultComboBoxModel<ComboBoxStringStringItem> modulesModel = new DefaultComboBoxModel<>();
            this.modules.setModel(modulesModel);
            // Index 0 ("[alle]") and index 1 ("Core") both carry an empty id; executeSearch tells
            // them apart by index only: 0 means no filter, 1 means plugin = '', and higher indices
            // use the item id.
            modulesModel.addElement(new ComboBoxStringStringItem("", "[alle]"));
            modulesModel.addElement(new ComboBoxStringStringItem("", "Core"));
            // GROUP BY returns each distinct plugin once, sorted by name, so each module appears
            // once in the combo.
            String sql = "SELECT plugin FROM file_header GROUP BY plugin order by plugin asc";
            ResultSet rs = null;
            try {
                rs = c.createStatement().executeQuery(sql);
                while (rs.next()) {
                    String moduleName = rs.getString(1);
                    // An empty plugin name is already covered by the fixed "Core" entry, so it is
                    // skipped to avoid a duplicate.
                    if ("".equals(moduleName)) {
                        continue;
                    }
                    // When the ID map knows the module, the label becomes "id (name)"; otherwise
                    // the raw id is shown. The item id stays the raw plugin value that the search
                    // compares against.
                    String desc = GlobalServiceIDs.ServiceIDToNameMap.get(moduleName);
                    if (desc != null) {
                        desc = moduleName + " (" + desc + ")";
                    } else {
                        desc = moduleName;
                    }
                    modulesModel.addElement(new ComboBoxStringStringItem(moduleName, desc));
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }

            // Tags als Dropdownbox
            DefaultComboBoxModel<String> tagsModel = new DefaultComboBoxModel<>();
            // Distinct tag names in sorted order become the choices for adding a tag to the filter
            // text.
            String sql1 = "SELECT \"name\" FROM file_metadata_tag GROUP BY \"name\" ORDER BY \"name\"";
            ResultSet rs1 = null;
            try {
                rs1 = c.createStatement().executeQuery(sql1);
                while (rs1.next()) {
                    tagsModel.addElement(rs1.getString(1));
                }
            } finally {
                if (rs1 != null) {
                    rs1.close();
                }
            }
            this.tagAddDropdown.setModel(tagsModel);
        } catch (SQLException e) {
            // Both kinds of failure abort construction with a FileExplorerException, so the caller
            // never gets a half-filled pane.
            throw new FileExplorerException("Fehler bei der Datenbankabfrage", e);
        } catch (DMSException e) {
            throw new FileExplorerException("Fehler bei der Abfrage des DMS", e);
        } finally {
            client.getDatabaseEngine().closeResources(c);
        }

        // Jetzt die Events einrichten
        // tagAddDropdown
        this.tagAddDropdown.addActionListener((ActionEvent event) -> {
            // The text field is parsed again on each selection, so tags the user typed or removed
            // by hand are taken into account.
            List<String> currentTags = getTagsFromStringList(this.tagList.getText());

            // Der neue Tag
            String newTag = this.tagAddDropdown.getSelectedItem().toString();

            // In den vorhandenen Tags schauen, ob der Tag hinzugefügt werden darf
            for (String tag : currentTags) {
                // Matching is exact and case-sensitive; a tag already in the list leaves the text
                // unchanged.
                if (tag.equals(newTag)) {
                    // Ignorieren
                    return;
                }
            }

            // Darf hinzugefügt werden
            currentTags.add(newTag);
            // Joining with ", " matches the " *, *" split in getTagsFromStringList, so the text
            // round-trips. For example, "a, b" plus the new tag c becomes "a, b, c".
            this.tagList.setText(Utils.joinArray(", ", currentTags));
        });

        // Klick-Listener für filesTable
        this.filesTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                int rowView = FileExplorerPane.this.filesTable.rowAtPoint(e.getPoint());
                int rowModel = rowView;
                // rowAtPoint returns -1 when the click is below the last row, so only a real view
                // index is converted to a model index.
                if (rowModel != -1) {
                    rowModel = FileExplorerPane.this.filesTable.convertRowIndexToModel(rowModel);
                }

                if (e.getButton() == MouseEvent.BUTTON1) {
                    // Aktuell nichts
                } else if (e.getButton() == MouseEvent.BUTTON3) {
                    // The right mouse button opens the export popup at the click position; the
                    // left button currently triggers nothing.
                    doShowEntryPopup(e);
                }
            }
        });

        // Filter zurücksetzen
        this.resetFilterButton.addActionListener((ActionEvent event) -> {
            int result = UIUtils.showConfirmDialog(FileExplorerPane.this, "Dies setzt alle Einstellungen zurück. Sicher?", "Filter zurück setzen", "Filter zurück setzen", JOptionPane.QUESTION_MESSAGE, 4);
            // Only a dialog result of 1 resets the filters; any other answer leaves everything as
            // it is.
            if (result == 1) {
                this.company.setSelectedIndex(0);
                this.modules.setSelectedIndex(0);
                this.dateRangeOperator.setSelectedIndex(0);
                this.fileNameSearchOperator.setSelectedIndex(0);
                this.textContent.setText("");
                this.reference.setText("");
                this.direction.setSelectedIndex(0);
                this.processId.setText("");
                this.archiveFlag.setSelectedIndex(0);
                this.traceFlag.setSelectedIndex(0);
                this.errorFlag.setSelectedIndex(0);
                this.tagList.setText("");
                // Clearing the model empties the result table along with the filters.
                this.fileListModel.setFiles(null);
            }
        });

        // Suchbutton
        this.searchButton.addActionListener((ActionEvent event) -> executeSearch());

        // Filecounter
        this.fileListModel.addTableModelListener((TableModelEvent event) -> this.hitCount.setText("" + this.fileListModel.getRowCount()));

        // Tabelle intialisieren
        this.filesTable.setModel(this.fileListModel);
        // Cells whose column class is DatabaseFile are drawn by DatabaseFileCellRenderer.
        this.filesTable.setDefaultRenderer(DatabaseFile.class, new DatabaseFileCellRenderer());

        // Zeilenhöhe
        this.filesTable.setRowHeight(this.filesTable.getRowHeight() + 7);

        // Die Spaltenbreiten
        UIUtils.adjustFixedTableColumnWidth(this.filesTable, 0, 60);
        // The widths are set by model column index; column 3 is not given a fixed width here.
        UIUtils.adjustFixedTableColumnWidth(this.filesTable, 1, 50);
        UIUtils.adjustFixedTableColumnWidth(this.filesTable, 2, 140);
        UIUtils.adjustFixedTableColumnWidth(this.filesTable, 4, 80);
        UIUtils.adjustFixedTableColumnWidth(this.filesTable, 5, 150);
        UIUtils.adjustFixedTableColumnWidth(this.filesTable, 6, 60);
        UIUtils.adjustFixedTableColumnWidth(this.filesTable, 7, 50);
        UIUtils.adjustFixedTableColumnWidth(this.filesTable, 8, 50);
        UIUtils.adjustFixedTableColumnWidth(this.filesTable, 9, 50);
        UIUtils.adjustFixedTableColumnWidth(this.filesTable, 10, 90);
        UIUtils.adjustFixedTableColumnWidth(this.filesTable, 11, 60);
    }

    /**
     * Holt das Fenster nach vorne.
     */
    private void bringtPaneToFront() {
        // Relies on dialog having been created by showPane, which the static entry point always
        // calls right after construction.
        UIUtils.bringToFront(this.dialog);
    }

    /**
     * Zeigt das Panel in einem neuen Dialog an.
     */
    private void showPane() {
        // A null owner makes the dialog stand alone. It is also non-modal, so the rest of the
        // client stays usable while it is open.
        this.dialog = new StandardDialog((Dialog) null);
        this.dialog.setTitle("Datenbank-Dateiexplorer");
        this.dialog.setHeaderTitle("Suchen und exportieren von Dateien aus der Datenbank");
        // DISPOSE_ON_CLOSE releases the window on close, and the listener below resets pane so a
        // fresh instance can be built next time.
        this.dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        this.dialog.setMainComponent(this);
        UIUtils.installEscapeCloseOperation(this.dialog);
        // The size saved by cleanup under the same key is restored, with 1300 x 900 used when none
        // is stored yet.
        Dimension size = client.getLocalUserConfig().getDimension("fileexplorer.dialog#size", new Dimension(1300, 900));
        this.dialog.setSize(size);
        this.dialog.setModal(false);
        this.dialog.setLocationRelativeTo(null);
        this.dialog.setVisible(true);
        // Because the dialog is non-modal, setVisible returns at once and this listener is
        // attached before the user can close the window.
        this.dialog.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                // The static pane is this instance while it is open. The size is saved first, then
                // the field is cleared so showFilesExplorerPane builds a new pane next time.
                pane.cleanup();
                // Wenn weggemacht, dann darf ein neues Fenster erzeugt werden
                FileExplorerPane.pane = null;
            }
        });
    }

    /**
     * Räumt auf beim Beenden.
     */
    private void cleanup() {
        // Save Dimension
        client.getLocalUserConfig().setDimension("fileexplorer.dialog#size", this.dialog.getSize());
    }

    /**
     * Das Popup
     *
     * @param e Das Mouseevent
     */
    private void doShowEntryPopup(MouseEvent e) {
        // The popup is built fresh on each right-click. Both items share one listener, which tells
        // them apart by event source.
        JPopupMenu menu = new JPopupMenu();
        JMenuItem exportSelectedEntries = new JMenuItem("Markierte Einträge exportieren");
        JMenuItem exportAllEntries = new JMenuItem("Alle Einträge exportieren");
        ActionListener exportListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // Exportieren
                String lastPath = client.getLocalUserConfig().getProperty("fileexplorer.lastSelectedPath");
                final JFileChooser chooser = new JFileChooser(lastPath);
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                int result = chooser.showOpenDialog(FileExplorerPane.this);
                if (result == JFileChooser.APPROVE_OPTION) {
                    File directory = chooser.getSelectedFile();
                    // The directory is saved as soon as it is chosen, so it is remembered even
                    // when the export below fails.
                    client.getLocalUserConfig().setProperty("fileexplorer.lastSelectedPath", directory.getAbsolutePath());
                    Path path = directory.toPath();
                    // Die Zeilen, abhängig vom gewählten Menüeintrag
                    int[] rows = null;
                    if (event.getSource() == exportSelectedEntries) {
                        // Selected rows come as view indices; they are turned into model indices
                        // because fileListModel is addressed by model row, which differs from the
                        // view row when the table is sorted.
                        rows = FileExplorerPane.this.filesTable.getSelectedRows();
                        // Dann mit den Model-Indizes arbeiten
                        for (int i = 0; i < rows.length; i++) {
                            rows[i] = FileExplorerPane.this.filesTable.convertRowIndexToModel(rows[i]);
                        }
                    } else {
                        // For "all entries", the indices run 0 to rowCount - 1 in model order,
                        // whatever the view order is.
                        rows = new int[FileExplorerPane.this.fileListModel.getRowCount()];
                        for (int i = 0; i < FileExplorerPane.this.fileListModel.getRowCount(); i++) {
                            rows[i] = i;
                        }
                    }

                    // The try wraps the whole loop, so the first failing file stops the remaining
                    // ones and shows a single error dialog. Files written before that stay in the
                    // directory.
                    try {
                        for (int i = 0; i < rows.length; i++) {
                            int row = rows[i];
                            DatabaseFile file = FileExplorerPane.this.fileListModel.getDatabaseFile(row);
                            // Die Metatags und die ID fließen in den Dateinamen ein
                            List<String> ordinalNames = new ArrayList<>(file.getMetaTags());
                            ordinalNames.add("" + file.getId());
                            // The name is the result of createDebugFilename for the last modify
                            // date and the tags plus id, followed by "-" and the stored file name.
                            String fileName = Utils.createDebugFilename(file.getLastModifyDate(), ordinalNames.toArray(new String[0])) + "-" + file.getName();
                            // Files.newOutputStream creates the target or truncates an existing
                            // file of the same name, so an earlier export with the same resolved
                            // name is overwritten.
                            Path toFile = path.resolve(fileName);
                            // Passing false leaves the choice to decompress to the stored
                            // compression flag. Afterwards the file's modification time is set to
                            // the stored last modify date, read in the Europe/Berlin zone.
                            downloadToFile(file.getId(), false, toFile);
                            // Der Zeitstempel
                            Files.setLastModifiedTime(toFile, FileTime.from(DateUtils.toInstant(file.getLastModifyDate(), "Europe/Berlin")));
                        }
                    } catch (SQLException | IOException exception) {
                        ExceptionHandler.showUnexpectedErrordialog(FileExplorerPane.this, exception, null, "Fehler beim Exportieren der Daten aus der Datenbank");
                    }
                }
            }
        };
        // Sharing one listener is what makes the event.getSource() check inside it necessary.
        exportSelectedEntries.addActionListener(exportListener);
        exportAllEntries.addActionListener(exportListener);
        menu.add(exportSelectedEntries);
        menu.add(exportAllEntries);

        // Anzeigen
        menu.show(this.filesTable, e.getX(), e.getY());
    }

    /**
     * Exportiert die Datei in file_data anhand der ID in file_header
     *
     * @param id Die id des File-Headers
     * @param enableCompression Gibt an, ob die Datei entpackt werden soll.
     * @param file Das Zielverzeichnis inc. der Datei
     * @throws SQLException Falls ein Datenbankfehler auftritt
     * @throws IOException Falls die Datei nicht gefunden oder nicht geschrieben werden kann
     */
    private void downloadToFile(int id, boolean enableCompression, Path file) throws SQLException, IOException {
        // Looks up the header by id, then either streams the stored bytes out as they are or
        // decompresses them into the target file. It opens and closes its own connection for each
        // call, so exporting n files opens n connections in turn.
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            c = client.getDatabaseEngine().getConnection(false);
            // The header points to its data row through file_data_id. The query returns the data
            // bytes and the header's compression flag.
            String sql = "SELECT file_data.data, file_header.enable_compression FROM file_header as file_header JOIN file_data as file_data ON file_data.id = file_header.file_data_id WHERE file_header.id = ?";
            ps = c.prepareStatement(sql);
            ps.setInt(1, id);
            rs = ps.executeQuery();
            // An unknown id raises FileNotFoundException, which is an IOException, before the
            // target file is created, so no empty file is left behind.
            if (!rs.next()) {
                throw new FileNotFoundException("Unbekanntes File. ID " + id + " wurde nicht gefunden");
            }

            // The target file is created here. If decompression fails partway, try-with-resources
            // still closes the stream and whatever was written stays on disk.
            try (OutputStream os = Files.newOutputStream(file)) {
                // Decompresses when the caller asks for it or when the header says the data is
                // stored compressed.
                if (enableCompression || rs.getBoolean(2)) {
                    // Entpacken
                    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    // The whole blob is read into memory and wrapped in a stream for
                    // FileUtils.decompressStream, which writes the result straight to the file
                    // stream.
                    bOut.write(rs.getBytes(1));
                    FileUtils.decompressStream(new ByteArrayInputStream(bOut.toByteArray()), os);
                } else {
                    // Pur
                    try (BufferedOutputStream fOut = new BufferedOutputStream(os)) {
                        // Closing the BufferedOutputStream flushes it and also closes os, before
                        // the outer try-with-resources closes os again.
                        fOut.write(rs.getBytes(1));
                    }
                }
            }
        } finally {
            // Result set, statement and connection are released together, whether the method
            // returned or threw.
            client.getDatabaseEngine().closeResources(rs, ps, c);
        }
    }

    /**
     * Gibt aus der Liste die einzelnen Tags zurück als String-Liste.
     *
     * @param stringList Die kommaseparierte String-Liste mit Tags.
     */
    private List<String> getTagsFromStringList(String stringList) {
        // Null is treated like an empty text, which gives an empty list.
        if (stringList == null) {
            stringList = "";
        }
        stringList = stringList.trim();
        List<String> currentTags = new ArrayList<>();

        // The split allows any number of spaces around each comma. For example, " a ,b,  c " is
        // trimmed to "a ,b,  c" and becomes [a, b, c]. Trailing empty parts are dropped by split,
        // so "a," gives [a], while a leading comma keeps an empty first element.
        if (stringList.contains(",")) {
            currentTags.addAll(Arrays.asList(stringList.split(" *, *")));
        } else if (stringList.length() > 0) {
            // Without a comma, any non-empty text is a single tag; an empty text adds nothing. The
            // returned list is a mutable ArrayList, so callers may append to it.
            currentTags.add(stringList);
        }
        return currentTags;
    }

    /**
     * Führt die Suche aus.
     */
    private void executeSearch() {
        // Validierung der Eingaben
        if ((dateRangeOperator.getSelectedIndex() == 1 || dateRangeOperator.getSelectedIndex() == 2 || dateRangeOperator.getSelectedIndex() == 3) && date1.getDateTimePermissive() == null) {
            UIUtils.showMessageDialog(this, "Das erste Datumsfeld muss einen Wert enthalten", "Datum nicht gewählt", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (dateRangeOperator.getSelectedIndex() == 3 && date2.getDateTimePermissive() == null) {
            UIUtils.showMessageDialog(this, "Das zweite Datumsfeld muss einen Wert enthalten", "Datum nicht gewählt", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Any operator other than 0 needs a name. Only an empty text is rejected, so whitespace
        // alone passes.
        if (fileNameSearchOperator.getSelectedIndex() != 0 && fileName.getText().length() == 0) {
            UIUtils.showMessageDialog(this, "Der gesuchte Datiname muss einen Wert enthalten", "Dateiname nicht ausgefüllt", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // SQL zusammenbasteln:
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // The SQL and params are built together: each branch that appends a "?" adds its value in
        // the same step, so placeholder order equals list order. Reordering the filter blocks
        // keeps this as long as each pair stays together.
        StringBuilder sql = new StringBuilder();
        // Werte für die Platzhalter im SQL, in Reihenfolge
        List<Object> params = new ArrayList<>();
        // The tag filter is read once here and applied to each result row after the query.
        List<String> selectedTags = getTagsFromStringList(this.tagList.getText());
        try {
            c = client.getDatabaseEngine().getConnection(false);

            // The 17 columns are read by position through the col++ counter below, so their order
            // here must match the reading order. string_agg joins a file's tag names with "," and
            // gives null when it has none.
            sql.append("SELECT fh.id, fh.plugin, fh.create_time, fh.company_code, fh.enable_compression, fh.auto_delete_time, fd.length, fd.\"name\", fd.file_time, meta.file_reference, meta.direction, meta.process_id, meta.trace_file, meta.description, meta.error_file, meta.archive_file, string_agg(tag.name, ',') ");
            sql.append("FROM file_header fh ");
            sql.append("JOIN file_data fd ON fh.file_data_id = fd.id ");
            // The LEFT JOINs keep files without metadata or tags. Their meta columns are null,
            // which JDBC reads as 0 or false.
            sql.append("LEFT JOIN file_metadata meta ON meta.file_header_id = fh.id ");
            sql.append("LEFT JOIN file_metadata_tag_file_metadata meta_tags on meta_tags.file_metadata_id = meta.id ");
            sql.append("LEFT JOIN file_metadata_tag tag ON meta_tags.file_metadata_tag_id = tag.id ");
            // "WHERE true" lets every filter start with "AND" regardless of which filters come
            // before it.
            sql.append("WHERE true ");
            if (company.getSelectedIndex() != 0) {
                // The company code comes from the selected item's id. Index 0 ("[alle]") adds no
                // company filter.
                sql.append("AND company_code = " + ((ComboBoxStringIntegerItem) company.getSelectedItem()).getId());
            }
            // The filter fragments have no trailing space, so a space is appended between them to
            // keep consecutive AND clauses apart.
            sql.append(" ");
            // The module combo's layout decides the filter: an index above 1 uses the selected
            // item id as a parameter, and index 1 ("Core") matches the empty plugin.
            if (modules.getSelectedIndex() > 1) {
                sql.append("AND plugin = ?");
                params.add(((ComboBoxStringStringItem) modules.getSelectedItem()).getId());
            } else if (modules.getSelectedIndex() == 1) {
                // Ohne Modul
                sql.append("AND plugin = ''");
            }
            sql.append(" ");
            // The dates are written into the SQL as text using the English full date-time
            // formatter, and compared against fd.file_time.
            switch (dateRangeOperator.getSelectedIndex()) {
                case 0:
                    // Alles
                    break;
                case 1:
                    // >=
                    sql.append("AND fd.file_time >= '" + date1.getDateTimePermissive().format(DateUtils.dateTimeFormatter_DefaultFullDateWithTime_English) + "'");
                    break;
                case 2:
                    // <=
                    sql.append("AND fd.file_time <= '" + date1.getDateTimePermissive().format(DateUtils.dateTimeFormatter_DefaultFullDateWithTime_English) + "'");
                    break;
                case 3:
                    // Zwischen
                    sql.append("AND fd.file_time BETWEEN '" + date1.getDateTimePermissive().format(DateUtils.dateTimeFormatter_DefaultFullDateWithTime_English) + "' AND '" + date2.getDateTimePermissive().format(DateUtils.dateTimeFormatter_DefaultFullDateWithTime_English) + "'");
                    break;
                default:
                    UIUtils.showMessageDialog(this, "Unbekannter selektierter Index für dateRangeOperator: " + dateRangeOperator.getSelectedIndex(), "Unbekannte Suchoption", JOptionPane.INFORMATION_MESSAGE);
                    return;
            }
            sql.append(" ");
            // ILIKE compares without regard to case. For example, "abc" becomes "abc%" for begins
            // with, "%abc" for ends with and "%abc%" for contains; operator 1 compares exactly
            // with =.
            switch (fileNameSearchOperator.getSelectedIndex()) {
                case 0:
                    // Alles
                    break;
                case 1:
                    // ==
                    sql.append("AND fd.\"name\" = ?");
                    params.add(fileName.getText());
                    break;
                case 2:
                    // Begins with
                    sql.append("AND fd.\"name\" ILIKE ?");
                    params.add(fileName.getText() + "%");
                    break;
                case 3:
                    // Ends with
                    sql.append("AND fd.\"name\" ILIKE ?");
                    params.add("%" + fileName.getText());
                    break;
                case 4:
                    // Contains
                    sql.append("AND fd.\"name\" ILIKE ?");
                    params.add("%" + fileName.getText() + "%");
                    break;
                default:
                    UIUtils.showMessageDialog(this, "Unbekannter selektierter Index für fileNameSearchOperator: " + fileNameSearchOperator.getSelectedIndex(), "Unbekannte Suchoption", JOptionPane.INFORMATION_MESSAGE);
                    return;
            }
            sql.append(" ");
            if (textContent.getText().length() != 0) {
                // Nur unkomprimierte Textdateien
                sql.append("AND fh.enable_compression = FALSE ");
                sql.append("AND fd.media_type LIKE 'text/%' ");
                sql.append("AND encode(fd.\"data\", 'escape') ILIKE ?");
                params.add("%" + textContent.getText() + "%");
            }
            sql.append(" ");
            if (reference.getText().length() != 0) {
                sql.append("AND meta.file_reference = ?");
                params.add(reference.getText());
            }
            sql.append(" ");
            // The UI order differs from the stored codes: index 1 maps to 2, index 2 to 3 and
            // index 3 to 1. The same codes are decoded back further down.
            switch (this.direction.getSelectedIndex()) {
                case 0:
                    // Alles
                    break;
                case 1:
                    // Von extern
                    sql.append("AND meta.direction = 2");
                    break;
                case 2:
                    // Nach extern
                    sql.append("AND meta.direction = 3");
                    break;
                case 3:
                    // Lokal
                    sql.append("AND meta.direction = 1");
                    break;
                default:
                    UIUtils.showMessageDialog(this, "Unbekannter selektierter Index für direction: " + this.direction.getSelectedIndex(), "Unbekannte Suchoption", JOptionPane.INFORMATION_MESSAGE);
                    return;
            }
            sql.append(" ");
            if (processId.getText().length() != 0) {
                sql.append("AND meta.process_id = ?");
                params.add(processId.getText());
            }
            sql.append(" ");
            // Optionen
            switch (archiveFlag.getSelectedIndex()) {
                case 0:
                    // Alles
                    break;
                case 1:
                    // True
                    sql.append("AND meta.archive_file = true");
                    break;
                case 2:
                    // False
                    sql.append("AND meta.archive_file = false");
                    break;
                default:
                    UIUtils.showMessageDialog(this, "Unbekannter selektierter Index für archiveFlag: " + archiveFlag.getSelectedIndex(), "Unbekannte Suchoption", JOptionPane.INFORMATION_MESSAGE);
                    return;
            }
            sql.append(" ");
            switch (traceFlag.getSelectedIndex()) {
                case 0:
                    // Alles
                    break;
                case 1:
                    // True
                    sql.append("AND meta.trace_file = true");
                    break;
                case 2:
                    // False
                    sql.append("AND meta.trace_file = false");
                    break;
                default:
                    UIUtils.showMessageDialog(this, "Unbekannter selektierter Index für traceFlag: " + traceFlag.getSelectedIndex(), "Unbekannte Suchoption", JOptionPane.INFORMATION_MESSAGE);
                    return;
            }
            sql.append(" ");
            switch (errorFlag.getSelectedIndex()) {
                case 0:
                    // Alles
                    break;
                case 1:
                    // True
                    sql.append("AND meta.error_file = true");
                    break;
                case 2:
                    // False
                    sql.append("AND meta.error_file = false");
                    break;
                default:
                    UIUtils.showMessageDialog(this, "Unbekannter selektierter Index für errorFlag: " + errorFlag.getSelectedIndex(), "Unbekannte Suchoption", JOptionPane.INFORMATION_MESSAGE);
                    return;
            }

            sql.append(" ");
            // Grouping is required by the string_agg aggregate and gives one row per file, however
            // many tags it has.
            sql.append("GROUP BY fh.id, fd.id, meta.id ");

            // The newest files come first, and this order is kept in the list handed to the table.
            sql.append("ORDER BY fd.file_time desc");

            ps = c.prepareStatement(sql.toString());
            // Den Typ vom Server bestimmen lassen, wie bei einem Literal
            for (int i = 0; i < params.size(); i++) {
                // Every collected value is a String. Types.OTHER leaves the server to infer the
                // column type, just as it would for a literal written into the SQL.
                ps.setObject(i + 1, params.get(i), Types.OTHER);
            }
            rs = ps.executeQuery();
            List<DatabaseFile> files = new ArrayList<>();
            while (rs.next()) {
                DatabaseFile file = new DatabaseFile();
                // col walks the SELECT list from left to right; each getter below consumes exactly
                // one column.
                int col = 1;
                file.setId(rs.getInt(col++));
                file.setModule(rs.getString(col++));
                file.setCreateDate(DateUtils.asLocalDateTime(rs.getTimestamp(col++)));
                file.setCompany(rs.getInt(col++));
                file.setCompressed(rs.getBoolean(col++));
                // The auto delete time is nullable and is set only when present, unlike the create
                // and file times, which are converted directly.
                Timestamp ts = rs.getTimestamp(col++);
                if (ts != null) {
                    file.setAutoDeleteTime(DateUtils.asLocalDateTime(ts));
                }
                file.setLength(rs.getLong(col++));
                file.setName(rs.getString(col++));
                file.setLastModifyDate(DateUtils.asLocalDateTime(rs.getTimestamp(col++)));
                file.setMetaReference(rs.getString(col++));
                // Direction is read into a local variable here and turned into the enum after the
                // remaining columns.
                int direction = rs.getInt(col++);
                file.setProcessId(rs.getInt(col++));
                file.setMetaTraceFile(rs.getBoolean(col++));
                file.setMetaDescription(rs.getString(col++));
                file.setMetaErrorFile(rs.getBoolean(col++));
                file.setMetaArchiveFile(rs.getBoolean(col++));
                DatabaseFile.FileDirection metaFileDirection = DatabaseFile.FileDirection.UNKNOWN;
                // Codes 1, 2 and 3 map to LOCAL, FROM_EXTERN and TO_EXTERN. Any other value,
                // including 0 for missing metadata, stays UNKNOWN.
                if (direction == 1) {
                    metaFileDirection = DatabaseFile.FileDirection.LOCAL;
                } else if (direction == 2) {
                    metaFileDirection = DatabaseFile.FileDirection.FROM_EXTERN;
                } else if (direction == 3) {
                    metaFileDirection = DatabaseFile.FileDirection.TO_EXTERN;
                }

                file.setMetaFileDirection(metaFileDirection);
                // The aggregated string has no spaces, for example "b,a". It is split into [b, a]
                // and sorted to [a, b], which also fixes the tag order used in export file names.
                String tagListString = rs.getString(col++);
                List<String> tagList = new ArrayList<>();
                if (tagListString != null) {
                    tagList = getTagsFromStringList(tagListString);
                    Collections.sort(tagList);
                }
                // Der Tag-Filter wird hier geprüft statt im SQL, weil die Tags per outer join
                // mehrfach verknüpft sind und eine Filterung dort nicht hinhaut
                if (selectedTags.size() > 0) {
                    // A row is kept only if it has every selected tag. For example, with [a, b]
                    // selected, a file tagged [a, b, c] stays and one tagged [a] is skipped, so
                    // the hit count reflects the filtered list.
                    if (!tagList.containsAll(selectedTags)) {
                        // Nicht alle vorhanden, also überspringen
                        continue;
                    }
                }
                file.setMetaTags(tagList);
                files.add(file);
            }
            // Die Tabelle nach oben scrollen
            UIUtils.scrollToTop(this.filesTableScrollPane);
            // The table contents are replaced with the new result list.
            this.fileListModel.setFiles(files);
        } catch (SQLException e) {
            // The error is shown in a dialog and the table keeps its previous result.
            ExceptionHandler.showUnexpectedErrordialog(this, e, null, "Fehler bei der Datenbankabfrage");
            return;
        } finally {
            // This also runs when an unknown combo index returns early after the connection was
            // opened, so the connection is released on that path too.
            client.getDatabaseEngine().closeResources(rs, ps, c);
        }
    }
}
