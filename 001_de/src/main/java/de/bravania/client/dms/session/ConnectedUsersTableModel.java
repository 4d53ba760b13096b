/*
 * Holds the server's JSON array of client sessions and exposes it as a six-column table in which
 * every cell of a row is that row's session JSONObject, so rendering is left entirely to the
 * pane's renderer. setClientSessions swaps the array and notifies the table, and getLicenseUseage
 * counts sessions flagged as using a host license, which the pane uses for its totals.
 */
package de.bravania.client.dms.session;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A table model for the client sessions connected to the server.
 */
class ConnectedUsersTableModel extends AbstractTableModel
{
    /**
     * These indices must match the renderer's switch cases and the fixed widths the pane sets on
     * columns 0, 1, 2, 4 and 5.
     */
    public static final int COL_NR = 0;
    public static final int COL_USER = 1;
    public static final int COL_GEGENSTELLE = 2;
    public static final int COL_DMSUSER = 3;
    public static final int COL_LIZENZ = 4;
    public static final int COL_ONLINE = 5;

    /**
     * Starts empty, so the table has no rows before the first load.
     */
    private JSONArray clientSessions = new JSONArray();

    /**
     * @see javax.swing.table.TableModel#getRowCount()
     */
    @Override
    public int getRowCount()
    {
        return clientSessions.length();
    }

    /** @see javax.swing.table.TableModel#getColumnCount() */
    @Override
    public int getColumnCount()
    {
        return 6;
    }

    /** @see javax.swing.table.TableModel#getValueAt(int, int) */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // The column index is ignored because every column receives the whole session.
        return clientSessions.getJSONObject(rowIndex);
    }

    /*
       (non-Javadoc)
       * @see javax.swing.table.TableModel#getColumnName(int)
    */
    @Override
    public String getColumnName(int column)
    {
        switch (column)
        {
            case COL_NR:
                return "#";
            case COL_USER:
                return "Windows-Login";
            case COL_GEGENSTELLE:
                return "Angemeldete Gegenstelle";
            case COL_DMSUSER:
                return "Angemeldete DMS-Benutzer";
            case COL_LIZENZ:
                // The license column has a blank header; its cells show only an icon.
                return "";
            case COL_ONLINE:
                return "Online";
            default:
                return "Unbekannte Spalte: " + column;
        }
    }

    /*
       (non-Javadoc)
       * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
    */
    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        // Returning one class for every column routes all cells to the JSONObject renderer.
        return JSONObject.class;
    }

    /** @return the clientSessions */
    public JSONArray getClientSessions()
    {
        return clientSessions;
    }

    /** @return the clientSessions as list */
    public List<JSONObject> getClientSessionsAsList()
    {
        // Builds a new list on each call, used by the pane to recalculate row heights.
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < clientSessions.length(); i++)
        {
            list.add(clientSessions.getJSONObject(i));
        }
        return list;
    }

    /** @param clientSessions the clientSessions to set */
    public void setClientSessions(JSONArray clientSessions)
    {
        this.clientSessions = clientSessions;
        fireTableDataChanged();
    }

    /**
     * Return the number of client sessions using a host license.
     * @return int
     */
    public int getLicenseUseage()
    {
        int count = 0;

        for (int i = 0; i < clientSessions.length(); i++)
        {
            JSONObject clientSession = clientSessions.getJSONObject(i);
            // A session without an "isHostLicenseInUse" key makes getBoolean throw instead of
            // being counted as false.
            if (clientSession.getBoolean("isHostLicenseInUse"))
            {
                count++;
            }
        }

        return count;
    }
}
