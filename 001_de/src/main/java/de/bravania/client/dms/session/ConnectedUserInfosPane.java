/*
 * Shows a modal dialog listing the client sessions connected to the server, together with counts
 * of used and free host licenses. The static entry point builds the pane, and the constructor
 * reads the license, builds the UI and loads the first data. After that the dialog is shown. Data
 * comes from a "getConnectedUsersInfos" request to the "core" generic service, and the JSON array
 * it returns is handed to the table model. Every cell of a row receives the whole session
 * JSONObject, and the inner renderer turns it into per-column text or HTML. Reloads are throttled
 * to one per second through a shared timestamp.
 */
package de.bravania.client.dms.session;

import de.pridanex.api.comm.endpoint.ServiceException;
import de.bravania.client.Client;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.dms.session.ui.ConnectedUserInfosPanel;
import de.bravania.client.server.LoginSession;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.ExceptionHandler;
import de.bravania.share.Utils;
import de.bravania.shared.communication.generic.GenericException;
import de.bravania.shared.communication.generic.GenericRequest;
import de.bravania.shared.communication.generic.GenericResponse;
import de.bravania.shared.license.LicenseException;
import de.bravania.shared.license.LicenseV1;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectedUserInfosPane extends ConnectedUserInfosPanel
{

    /** log4j Logger */
    private static Logger logger = Logger.getLogger(ConnectedUserInfosPane.class);
    /**
     * Used by each reload to reach the server engine, and by the renderer to recognise this
     * client's own session by uuid.
     */
    private Client client;
    private LoginSession loginSession;
    /**
     * Used only to find the owning frame for the dialog.
     */
    private Component parent;
    /**
     * Created in initUI, shown in doShow and disposed by the close button or the Escape key.
     */
    private StandardDialog dialog;

    /**
     * Holds the server's client sessions; every reload replaces its array.
     */
    private ConnectedUsersTableModel tableModel;

    /**
     * Shows a dialog with the currently connected users.
     *
     * @param client the DMS client
     * @param loginSession the login session used for the server request
     * @param parent the parent component
     * @throws ServiceException
     * @throws GenericException
     */
    public static void showConnectedUsers(Client client, LoginSession loginSession, Component parent) throws ServiceException, GenericException
    {
        // The constructor has already loaded the data, so the dialog opens filled; any server
        // error is thrown from here and no dialog appears.
        ConnectedUserInfosPane pane = new ConnectedUserInfosPane(client, loginSession, parent);
        // The dialog is modal, so this call returns only after the dialog is closed.
        pane.doShow();
    }

    /**
     * Time of the last successful reload in milliseconds; starting at 0 lets the first reload pass
     * the one-second throttle.
     */
    private long lastRealod = 0;
    /**
     * Stays null if the license lookup fails; the total and free license labels then show "-".
     */
    private LicenseV1 licence;

    /**
     * Constructor
     *
     * @param client the DMS client
     * @param loginSession
     * @param parent the parent component
     * @throws ServiceException
     * @throws GenericException
     */
    private ConnectedUserInfosPane(Client client, LoginSession loginSession, Component parent) throws ServiceException, GenericException
    {
        this.client = client;
        this.loginSession = loginSession;
        this.parent = parent;

        try
        {
            this.licence = client.getDMSEnvironment().getLicense();
        }
        catch (LicenseException e)
        {
            // The error is only logged, so the dialog still opens, just without license limits.
            logger.error("Fehler bei der Abfrage der Lizenz", e);
        }

        // initUI must run first because it creates tableModel, which doReloadData fills.
        initUI();
        doReloadData();
    }

    /**
     * Init the UI
     */
    private void initUI()
    {
        tableModel = new ConnectedUsersTableModel();
        this.connectedUsersTable.setModel(tableModel);

        // getColumnClass returns JSONObject for every column, so this one renderer draws all
        // cells.
        this.connectedUsersTable.setDefaultRenderer(JSONObject.class, new ConnectedUserCellRenderer());
        UIUtils.disableTableColumnReordering(connectedUsersTable);

        // Placeholders until doReloadData sets the real counts.
        this.sumFreeLicenses.setText("-");
        this.sumUsedLicenses.setText("-");
        // A limit of 99 or more is shown as "-": a limit of 5 shows "5", while 99 shows "-".
        if ((licence != null) && licence.getMaxConcurrentWorkstations() < 99)
        {
            this.sumLicenses.setText("" + licence.getMaxConcurrentWorkstations()) ;
        }
        else
        {
            this.sumLicenses.setText("-");
        }



        // Columns 0, 1, 2, 4 and 5 get fixed widths, and column 3 (DMS users) is the only one left
        // free, so it takes the remaining width when the dialog is resized.
        TableColumnModel columnModel = connectedUsersTable.getColumnModel();
        columnModel.getColumn(0).setMinWidth(25);
        columnModel.getColumn(0).setMaxWidth(25);
        columnModel.getColumn(0).setResizable(false);
        columnModel.getColumn(1).setMinWidth(150);
        columnModel.getColumn(1).setMaxWidth(150);
        columnModel.getColumn(1).setResizable(false);
        columnModel.getColumn(2).setMinWidth(250);
        columnModel.getColumn(2).setMaxWidth(250);
        columnModel.getColumn(2).setResizable(false);
        columnModel.getColumn(4).setMinWidth(25);
        columnModel.getColumn(4).setMaxWidth(25);
        columnModel.getColumn(4).setResizable(false);
        columnModel.getColumn(5).setMinWidth(125);
        columnModel.getColumn(5).setMaxWidth(125);
        columnModel.getColumn(5).setResizable(false);

        // add action listeners
        realoadButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    // Clicks within one second of the last reload return without a request because
                    // of the throttle in doReloadData.
                    doReloadData();
                }
                catch (ServiceException e1)
                {
                    // Errors from a manual reload are shown in a dialog rather than propagated out
                    // of the listener.
                    ExceptionHandler.showUnexpectedErrordialog(null, e1);
                }
                catch (GenericException e1)
                {
                    ExceptionHandler.showUnexpectedErrordialog(null, e1);
                }
            }
        });

        // setup main dialog
        dialog = new StandardDialog(JOptionPane.getFrameForComponent(parent));
        // Modal, so setVisible in doShow blocks the caller until the dialog closes.
        dialog.setModal(true);

        ButtonPanel buttonPanel = new ButtonPanel();
        ActionListener l = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                dialog.dispose();
            }
        };
        buttonPanel.getButton1().setVisible(true);
        buttonPanel.getButton1().setText("Schließen");
        buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
        buttonPanel.getButton1().addActionListener(l);

        dialog.setTitle("Angemeldete Benutzer");
        dialog.setHeaderTitle("Liste der derzeit angemeldeten Benutzer");
        UIUtils.installEscapeCloseOperation(dialog);
        dialog.setMainComponent(this);
        dialog.setButtonPanel(buttonPanel);



    }

    private void doShow()
    {
        // The dialog opens at 900x700, cannot shrink below 800x500, and is centred on the screen
        // because the location is relative to null.
        dialog.setSize(900, 700);
        dialog.setMinimumSize(new Dimension(800, 500));
        dialog.setResizable(true);
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }

    private void doReloadData() throws ServiceException, GenericException
    {
        // Example: with lastRealod = 10000, a call at 10500 returns without a request, while a
        // call at 11000 proceeds.
        if (System.currentTimeMillis() < (lastRealod + 1000))
        {
            // nur alle 1 sec. bitte aktualisieren
            return;
        }

        GenericRequest request = new GenericRequest("core");
        request.setMethod("getConnectedUsersInfos");
        // Waits for the server's reply on the calling thread, which is the event thread when the
        // reload button triggers it.
        GenericResponse genericResponse = client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
        JSONObject response = genericResponse.getResponse();

        // Setting the array fires a table change, after which row heights are recalculated so
        // multi-line HTML cells fit.
        tableModel.setClientSessions(response.getJSONArray("clientSessions"));
        UIUtils.recalculateOptimalTableRowHeights(connectedUsersTable, tableModel.getClientSessionsAsList());
        // Updated only after a successful request, so a failed request leaves the throttle open
        // for an immediate retry.
        this.lastRealod = System.currentTimeMillis();

        int licenseUseage = tableModel.getLicenseUseage();
        this.sumUsedLicenses.setText("" + licenseUseage);

        if ((licence != null) && licence.getMaxConcurrentWorkstations() < 99)
        {
            // Example: a limit of 10 with 3 sessions using a host license shows 7 free; the result
            // is negative if usage exceeds the limit.
            int licenseLeft = licence.getMaxConcurrentWorkstations() - licenseUseage;
            this.sumFreeLicenses.setText("" + licenseLeft) ;
        }
        else
        {
            this.sumFreeLicenses.setText("-");
        }

    }

    /**
     * Receives the full session JSONObject for each cell and uses the column index to choose which
     * fields to render.
     */
    class ConnectedUserCellRenderer extends DefaultTableCellRenderer
    {
        /*
           (non-Javadoc)
           * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
        */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            JSONObject clientSession = (JSONObject) value;

            // TableCellRedner resetten
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            label.setIcon(null);
            label.setText("");
            label.setVerticalAlignment(JLabel.TOP);
            label.setHorizontalAlignment(JLabel.LEFT);
            label.setBorder(new EmptyBorder(5, 5, 5, 5));

            String uuid = clientSession.getString("uuid");
            // The row whose uuid equals this client's own uuid is drawn in bold, and all other
            // rows in plain.
            if (client.getUuid().toString().equals(uuid))
            {
                label.setFont(label.getFont().deriveFont(Font.BOLD));
            }
            else
            {
                label.setFont(label.getFont().deriveFont(Font.PLAIN));
            }

            // TableCellRedner einstellen
            switch (column)
            {
                case ConnectedUsersTableModel.COL_ONLINE:
                {
                    long connectedSince = clientSession.getLong("connectedSince");
                    // Seconds elapsed since the session connected, based on the local clock.
                    int duration = (int) ((System.currentTimeMillis() - connectedSince) / 1000);

                    String since = "<html><head><style>body { margin:0px; }</style></head><body>" + "<span>" + Utils.df_simpleTime.format(new Date(clientSession.getLong("connectedSince"))) + " Uhr</span>";
                    // Beyond 86400 seconds, the cell shows the connect date and a "more than 1
                    // day" note instead of a counter.
                    if (duration > (24 * 60 * 60))
                    {
                        // mehr als 1 Tag?
                        since += ("<br>" + "<span>(am " + Utils.df_date_ddMM.format(new Date(clientSession.getLong("connectedSince"))) + ")</span>" + "<br>" + "<span>seit über 1 Tag</span>");
                    }
                    else
                    {
                        // Example: duration 3725 gives h = 1, m = 2, s = 5, shown as "seit
                        // 01:02:05".
                        int h = duration / 3600;
                        int m = (duration / 60) % 60;
                        int s = duration % 60;
                        since += MessageFormat.format("<br><span>seit {0,number,00}:{1,number,00}:{2,number,00}</span>", h, m, s);
                    }
                    since += "</body></html>";

                    label.setText(since);
                    break;
                }
                case ConnectedUsersTableModel.COL_NR:
                {
                    // A 1-based display position taken from the view row, not a value from the
                    // data.
                    label.setText("" + (row + 1));
                    break;
                }
                case ConnectedUsersTableModel.COL_USER:
                {
                    label.setText(clientSession.getString("userName"));
                    break;
                }
                case ConnectedUsersTableModel.COL_GEGENSTELLE:
                {
                    String text = "<html><head><style>body { margin:0px; }</style></head><body>" + "<div>";
                    // A "clientName" key marks a session relayed through another server: the first
                    // line gets a server icon, and a second "via" line names the client; otherwise
                    // a single computer icon is used.
                    if (clientSession.has("clientName"))
                    {
                        // Server ist eine Zwischenstation
                        text += "<img src=\"" + Utils.getResourceAsURL("/icons/16x16/places/network-server.png") + "\">&nbsp;";
                    }
                    else
                    {
                        // wir haben den eigenen Rechner
                        text += "<img src=\"" + Utils.getResourceAsURL("/icons/16x16/status/computer.png") + "\">&nbsp;";
                    }
                    text += "<span>" + clientSession.getString("hostName") + " (" + clientSession.getString("remoteAddress") + ")</span>";

                    if (clientSession.has("clientName"))
                    {
                        // Server ist eine Zwischenstation
                        text += "<br>" + "<img src=\"" + Utils.getResourceAsURL("/icons/16x16/status/computer.png") + "\">&nbsp;" + "via: " + clientSession.getString("clientName");
                    }
                    text += "</div></body></html>";

                    label.setText(text);
                    break;
                }
                case ConnectedUsersTableModel.COL_DMSUSER:
                {
                    StringBuilder html = new StringBuilder("<html><head><style>body { margin:0px; }</style></head><body>");

                    // Sessions without "loginSessions" show an italic "no active logins" note.
                    if (clientSession.has("loginSessions"))
                    {
                        JSONArray loginSessions = clientSession.getJSONArray("loginSessions");
                        for (int j = 0; j < loginSessions.length(); j++)
                        {
                            JSONObject loginSession = loginSessions.getJSONObject(j);
                            html.append("&bull; ");

                            // The employee name is used when "mitarbeiter" is not JSON null,
                            // otherwise the login's own name; get throws if the key is missing
                            // entirely.
                            if (loginSession.get("mitarbeiter") != JSONObject.NULL)
                            {
                                JSONObject mitarbeiter = loginSession.getJSONObject("mitarbeiter");
                                html.append(mitarbeiter.getString("name"));
                            }
                            else
                            {
                                html.append(loginSession.getString("name"));
                            }

                            html.append(" [" + loginSession.get("user") + "]");
                            // A login without a "firma" key is labelled "(Fibu)".
                            if (loginSession.has("firma"))
                            {
                                html.append(" (Firma " + loginSession.get("firma") + ")");
                            }
                            else
                            {
                                html.append(" (Fibu)");
                            }

                            html.append("<br>");

                            // Each application session is listed as an indented bullet under its
                            // login, followed by its start time.
                            if (loginSession.has("aplicationSessions"))
                            {
                                JSONArray applicationSessions = loginSession.getJSONArray("aplicationSessions");
                                for (int k = 0; k < applicationSessions.length(); k++)
                                {
                                    JSONObject applicationSession = applicationSessions.getJSONObject(k);

                                    html.append("&nbsp;&nbsp;&nbsp;&nbsp;&bull; ");

                                    int appUid = applicationSession.getInt("applicationId");
                                    // Id 19 gets a fixed label; other ids are looked up in the
                                    // application map, and an unknown id shows its number.
                                    if (appUid == 19)
                                    {
                                        html.append("Finanzbuchhaltung");
                                    }
                                    else
                                    {
                                        DMSApplication app = DMSApplication.UID2DMSApplication.get(appUid);
                                        if (app == null)
                                        {
                                            html.append("Unbekannte Anwendung (UID " + appUid + ")");
                                        }
                                        else
                                        {
                                            html.append(app.getName());
                                        }
                                    }

                                    html.append(" (");
                                    html.append(Utils.df_simpleTime.format(new Date(applicationSession.getLong("startedSince"))));
                                    html.append(")");
                                    html.append("<br>");
                                }
                            }
                        }
                    }
                    else
                    {
                        html.append("<i>Keine aktiven Logins</i>");
                    }

                    html.append("</body></html>");
                    label.setText(html.toString());
                    break;
                }
                case ConnectedUsersTableModel.COL_LIZENZ:
                {
                    // The icon is set only when the flag is true; otherwise the cell stays blank
                    // from the earlier reset.
                    if (clientSession.getBoolean("isHostLicenseInUse"))
                    {
                        label.setIcon(IconUtils.loadIcon("/icons/16x16/places/certificate-server.png"));
                    }
                    break;
                }
                default:
                    break;
            }

            return label;
        }
    }

}
