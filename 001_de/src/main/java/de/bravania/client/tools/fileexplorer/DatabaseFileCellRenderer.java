/*
 * Table cell renderer that expects each cell value to be a whole DatabaseFile and picks the
 * property to show by column index. Each call first takes the label from DefaultTableCellRenderer
 * with an empty value, so selection and focus colours still apply. It then clears the icon, text,
 * alignment and tooltip before filling in the column's data. This reset matters because
 * DefaultTableCellRenderer hands back the same label for every cell, so leftovers from one cell
 * would otherwise show in the next.
 */
package de.bravania.client.tools.fileexplorer;

import de.renvofen.commons.DateUtils;
import de.renvofen.commons.Utils;
import de.bravania.client.ui.IconUtils;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Definiere die Zellendarstellung
 *
 */
class DatabaseFileCellRenderer extends DefaultTableCellRenderer
{
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // The cast relies on the table model returning the DatabaseFile object for every column,
        // not a single property of it.
        DatabaseFile file = (DatabaseFile)value;

        // Passing "" instead of value keeps the superclass from writing the object's toString into
        // the label.
        JLabel label = (JLabel)super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
        label.setIcon(null);
        label.setText("");
        label.setHorizontalAlignment(SwingConstants.LEADING);
        label.setToolTipText(null);
        // A fresh border on each call adds 5 pixels of padding on every side.
        label.setBorder(new EmptyBorder(5, 5, 5, 5));

        switch(column)
        {
            // ID
            case 0:
                label.setText(file.getId() + "");
                break;

            // Kunde
            case 1:
                // A company of 0 leaves the cell empty; any other id is shown centred.
                if(file.getCompany() != 0)
                {
                    label.setText(file.getCompany() + "");
                    label.setHorizontalAlignment(SwingConstants.CENTER);
                }
                break;

            // Module
            case 2:
                String module = file.getModule();
                label.setText(module);
                break;

            // Name
            case 3:
                label.setText(file.getName());
                break;

            // Größe
            case 4:
                // The byte length goes through humanReadableByteCount, with false as its second
                // argument, to get the shown text.
                label.setText(Utils.humanReadableByteCount(file.getLength(), false));
                break;

            // Erstelldatum
            case 5:
                label.setText(file.getCreateDate().format(DateUtils.dateTimeFormatter_DefaultFullDateWithTimeAndMS));
                break;

            // Prozess ID
            case 6:
                if(file.getProcessId() != 0)
                    label.setText(file.getProcessId() + "");
                break;

            // Ist dies eine Tracedatei?
            case 8:
                // The boolean is shown as the text "true" or "false".
                label.setText(file.isMetaTraceFile() + "");
                break;

            // Ist dies eine Fehlerdatei?
            case 9:
                label.setText(file.isMetaErrorFile() + "");
                break;

            // Richtung
            case 11:
                label.setHorizontalAlignment(SwingConstants.CENTER);

                // UNKNOWN has no case here, so such rows keep the cleared icon and tooltip and
                // show only an empty centred cell.
                switch(file.getMetaFileDirection())
                {
                    case FROM_EXTERN:
                        label.setIcon(IconUtils.loadIcon("/icons/Basic/16x16/document_flat-import.png"));
                        label.setToolTipText("Empfangsrichtung");
                        break;

                    case TO_EXTERN:
                        label.setIcon(IconUtils.loadIcon("/icons/Basic/16x16/document_flat-export.png"));
                        label.setToolTipText("Senderichtung");
                        break;

                    case LOCAL:
                        label.setIcon(IconUtils.loadIcon("/icons/Basic/16x16/arrow_down.png"));
                        label.setToolTipText("Lokal");
                        break;
                }
                break;

            // Tags
            case 12:
                // A null tag list leaves the cell empty; otherwise the tags are joined with ", "
                // as separator.
                if(file.getMetaTags() != null)
                    label.setText(Utils.joinArray(", ", file.getMetaTags()));
                break;

            // Default
            default:
                label.setText("Unbekannte Spalte: " + column);
                break;
        }

        return label;
    }
}
