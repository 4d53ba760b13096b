/*
 * Builds a non-modal dialog in which the user collects files and directories into a table, sees
 * their count and total size, and hands them to a data transferer obtained from the client's
 * server engine. ShowFileTransferPane creates the dialog and the pane. The constructor wires the
 * Add, Remove, Cancel and Send buttons and a model listener that keeps the labels and the Send
 * button in step with the table. Send runs startTransfer and closes the dialog only when that call
 * does not throw.
 */
package de.bravania.client.tools.filetransfer;

import de.bravania.client.Client;
import de.bravania.client.server.datatransfer.DataTransferer;
import de.bravania.client.server.datatransfer.TransferException;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.Utils;

import java.awt.Dialog;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.apache.log4j.Logger;

/**
 * File transfer dialog
 * */
public class FileTransferPane extends FileTransferPanel {

    static final Logger logger = Logger.getLogger(FileTransferPane.class);

    // ----------------------------------------------------------------------
    // Attributes
    // ----------------------------------------------------------------------
    
    private AttachmentTableModel attachmentTableModel = null;
    
    /**
     * Source of both the chooser's starting directory and the server engine used by startTransfer.
     */
    private Client client;
    
    /**
     * The hosting dialog, disposed by Cancel and after a successful Send.
     */
    private Dialog parent; 
    
    // ----------------------------------------------------------------------
    // Public
    // ----------------------------------------------------------------------
    
    /**
     * Zeigt den Dateitransferdialog an
     * 
     * @param client der Client, über den die Dateien übertragen werden
     */
    public static void ShowFileTransferPane(Client client) {
        
        // A null owner makes the dialog top-level; because it is set non-modal below, this method
        // returns as soon as the dialog is shown.
        StandardDialog dlg = new StandardDialog((Dialog)null);
        dlg.setTitle("Dateitransfer");
        dlg.setHeaderTitle("Dateitransfer zu Musterfirma");
        dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // The pane has to be installed before pack() so the dialog is sized to the pane's
        // preferred size.
        FileTransferPane pane = new FileTransferPane(dlg, client);
        dlg.setMainComponent( pane);
        dlg.pack();
        dlg.setModal( false);
        dlg.setLocationRelativeTo(null);
        dlg.setVisible(true);
    }
    
    // ----------------------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------------------

    private FileTransferPane(Dialog parent, Client theClient) {
        super();
        
        this.parent = parent;
        
        this.client = theClient;
        
        getAddFilesButton().addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Opens in the client's DMS base path and accepts several files and directories in
                // one selection.
                JFileChooser fc = new JFileChooser(client.getDMSEnvironment().getBasePath());
                fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                fc.setMultiSelectionEnabled(true);
                fc.setApproveButtonText("Hinzufügen");
                int Answ = fc.showOpenDialog( FileTransferPane.this );
                if (Answ == JFileChooser.APPROVE_OPTION) {
                    File[] files = fc.getSelectedFiles();
                    // Computed once per confirmed selection and passed to every TransferFile built
                    // from it.
                    String basePath = client.getDMSEnvironment().getBasePath().getAbsolutePath().toLowerCase();
                    for (File file : files) {
                        attachmentTableModel.addFile(new TransferFile(file, basePath));
                    }
                }
            }
        });
        
        getCancelButton().addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                parent.dispose();
            }
        });
        
        // dispose() is skipped when startTransfer throws, so on failure the dialog stays open with
        // the list intact for another try.
        getSendButton().addActionListener( new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                try {
                    startTransfer();
                    parent.dispose();
                } catch (TransferException e1) {
                    UIUtils.showMessageDialog( FileTransferPane.this, 
                        "Der Transfer konnte nicht gestartet werden:\n" + e1.getLocalizedMessage(), 
                        "Fehler beim Dateitransfer", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
        
        // The model is created here, after the button listeners above, which is fine because those
        // listeners read the field only when clicked, after construction has finished.
        final JTable table=getFilesTable();
        attachmentTableModel = new AttachmentTableModel();
        table.setModel(attachmentTableModel);
        table.setTableHeader(null);

        // Recomputes all summary widgets on every model change: an empty table shows "Keine
        // Dateien", clears the size and disables Send; otherwise sizes are summed, e.g. files of
        // 1024 and 2048 bytes give "2 Dateien" and humanReadableByteCount(3072, false).
        attachmentTableModel.addTableModelListener(new TableModelListener() {            
            @Override
            public void tableChanged(TableModelEvent e) {
                int rows=attachmentTableModel.getRowCount();
                if (rows==0) {
                    getFilesCountLabel().setText("Keine Dateien");
                    getFilesSizeLabel().setText("");
                    getSendButton().setEnabled(false);
                } else {
                    // calculate size
                    long attSize=0;
                    for (TransferFile file : attachmentTableModel.getFiles()) {
                        attSize += file.getSize();
                    }
                    
                    if (rows==1) {
                        getFilesCountLabel().setText("1 Date");
                    } else {
                        getFilesCountLabel().setText(""+rows+" Dateien");
                    }
                    getFilesSizeLabel().setText(Utils.humanReadableByteCount(attSize, false));
                    getSendButton().setEnabled(true);
                }
                // Runs for every change, empty or not, so Remove is enabled again only by the next
                // mouse click on the table.
                getRemoveFilesButton().setEnabled(false);
            }
        } );
        
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only mouse clicks update this; a selection changed by keyboard leaves Remove as
                // it was.
                getRemoveFilesButton().setEnabled(table.getSelectedRow()!=-1);
            }
        } );

        getRemoveFilesButton().addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // delete from the last selected row so the earlier indices stay valid
                int[] rows=table.getSelectedRows();
                
                // Example with rows {1, 3}: removing 3 first leaves row 1 where it was, whereas
                // removing 1 first would shift the old row 3 to index 2.
                for(int i=rows.length-1; i>=0; i--) {
                    attachmentTableModel.removeFile(rows[i]);
                }
            }
        } );

        // Column 0 is a narrow icon column, column 1 left-aligned text and column 2 right-aligned
        // with at most 80 pixels; rows are 7 pixels taller than the default.
        MyCellRenderer leftRenderer = new MyCellRenderer();
        MyCellRenderer rightRenderer = new MyCellRenderer();
        rightRenderer.setHorizontalAlignment(MyCellRenderer.RIGHT);
        
        table.getColumnModel().getColumn(0).setMaxWidth(23);
        // Applies to any column whose model class is ImageIcon, not only column 0.
        table.setDefaultRenderer(ImageIcon.class, new MyImageRenderer());
        table.getColumnModel().getColumn(1).setCellRenderer(leftRenderer);
        table.getColumnModel().getColumn(2).setCellRenderer(rightRenderer);
        table.getColumnModel().getColumn(2).setMaxWidth(80);
        table.setRowHeight(table.getRowHeight()+7);        
    }
    
    /**
     * A new transferer is created on every call; the default progress notification is shown unless
     * the background checkbox is ticked, transfer is set to asynchronous, and each listed file is
     * added by name before starting; a TransferException from here reaches the Send listener,
     * which shows it to the user.
     */
    public void startTransfer() throws TransferException {
        DataTransferer dataTransferer = client.getServerEngine().createDataTransferer();

        dataTransferer.setDisplayDefaultProgressNotification(!getDownloadInBackground().isSelected());
        dataTransferer.setAsynchronousTransfer(true);
        
        for(TransferFile file:attachmentTableModel.getFiles()) {
            dataTransferer.addFile(file.getFileName());
        }
        
        dataTransferer.startTransfer();
    }
}
