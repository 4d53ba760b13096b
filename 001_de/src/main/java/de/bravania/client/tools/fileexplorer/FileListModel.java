/*
 * Turns a list of DatabaseFile objects into table rows, one file per row across thirteen fixed
 * columns. The four flag columns return Boolean values, so JTable draws them as check boxes. Every
 * other column returns the whole DatabaseFile, so a renderer has to choose what to show for each
 * column. setFiles replaces the list and fires a full data-change event.
 */
package de.bravania.client.tools.fileexplorer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Das TableModel für die Darstellung der Dateien
 */
public class FileListModel extends AbstractTableModel {
    /**
     * Index der ID Spalte
     */
    public static final int COL_ID = 0;

    /**
     * Index der Firmen Spalte
     */
    public static final int COL_COMPANY = 1;

    /**
     * Index der Modul Spalte
     */
    public static final int COL_MODULE = 2;

    /**
     * Index der Dateiname Spalte
     */
    public static final int COL_NAME = 3;

    /**
     * Index der Dateigrösse Spalte
     */
    public static final int COL_SIZE = 4;

    /**
     * Index der Datum Spalte
     */
    public static final int COL_DATE = 5;

    /**
     * Index der Prozess-ID Spalte
     */
    public static final int COL_PROCESS_ID = 6;

    /**
     * Index der Archiv-Flag Spalte
     */
    public static final int COL_IS_ARCHIVE = 7;

    /**
     * Index der Trace-Flag Spalte
     */
    public static final int COL_IS_TRACE = 8;

    /**
     * Index der Fehler-Flag Spalte
     */
    public static final int COL_IS_ERROR = 9;

    /**
     * Index der Automatisches löschen Spalte
     */
    public static final int COL_IS_AUTODELETE = 10;

    /**
     * Index der Direction Spalte
     */
    public static final int COL_DIRECTION = 11;

    /**
     * Index der Tag-Liste Spalte
     */
    public static final int COL_TAGS = 12;

    /**
     * Eine Liste aller angezeigten Dateien
     */
    private List<DatabaseFile> files = new ArrayList<>();

    @Override
    public int getRowCount() {
        return files.size();
    }

    @Override
    public int getColumnCount() {
        // Must equal the highest COL_ index plus one (12 + 1). Adding a column means raising this
        // number and naming the column in getColumnName.
        return 13;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Returning Boolean makes JTable's default renderer draw these four columns as check
        // boxes.
        switch (columnIndex) {
            case COL_IS_ARCHIVE:
            case COL_IS_TRACE:
            case COL_IS_ERROR:
            case COL_IS_AUTODELETE:
                return Boolean.class;
        }

        // Without a renderer registered for DatabaseFile, JTable falls back to the Object
        // renderer, which shows toString() in every such column.
        return DatabaseFile.class;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Throws IndexOutOfBoundsException for a row outside 0 to getRowCount()-1.
        DatabaseFile file = files.get(rowIndex);

        switch (columnIndex) {
            case COL_IS_ARCHIVE:
                return file.isMetaArchiveFile();
            case COL_IS_TRACE:
                return file.isMetaTraceFile();
            case COL_IS_ERROR:
                return file.isMetaErrorFile();
            case COL_IS_AUTODELETE:
                // True whenever an auto-delete time is set, whatever that time is.
                return file.getAutoDeleteTime() != null;
            default:
                // Columns without a flag return the row object itself, matching getColumnClass.
                return file;
        }
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case COL_ID:
                return "#";
            case COL_COMPANY:
                return "Firma";
            case COL_MODULE:
                return "Modul";
            case COL_NAME:
                return "Dateiname";
            case COL_SIZE:
                return "Gr\u00f6\u00dfe";
            case COL_DATE:
                return "Datum";
            case COL_PROCESS_ID:
                return "PID";
            case COL_IS_ARCHIVE:
                return "Archiv";
            case COL_IS_TRACE:
                return "Trace";
            case COL_IS_ERROR:
                return "Error";
            case COL_IS_AUTODELETE:
                return "Löschen";
            case COL_DIRECTION:
                return "Richtung";
            case COL_TAGS:
                return "Tags";
        }

        // Only reached for an index outside 0 to 12.
        return "Unbekannt col:" + column;
    }

    /**
     * Setzt welche Dateien das Model beinhaltet
     */
    public void setFiles(List<DatabaseFile> files) {
        // Null becomes an empty list, so getRowCount and getValueAt never see a null list.
        if (files == null) {
            this.files = new ArrayList<>();
        } else {
            // The list is kept by reference, not copied, so later changes to the caller's list
            // reach the table only after another change event.
            this.files = files;
        }

        // Tells listeners that all rows and values may have changed, so the table reads everything
        // again.
        fireTableDataChanged();
    }

    public DatabaseFile getDatabaseFile(int row) {
        // The row is a model index, so with a sorted or filtered table a view index must first go
        // through JTable.convertRowIndexToModel.
        return files.get(row);
    }
}
