/*
 * Shows a Swing progress window for a running export and drives it from the export's lifecycle
 * callbacks. started reads the row count and auto-open flag from the ExportContext and builds the
 * window. rowClosed advances the counter and refreshes the estimated time and rate. closing and
 * closed then switch the window to its finishing state and, depending on the auto-action choice,
 * dispose it, open the export file or enable the Open and Close buttons. rowClosed, aboarded,
 * closing and closed do nothing until started has run, and the row and close callbacks re-post
 * themselves to the event dispatch thread. The abort flag, set by aboarded or aboardedInternal,
 * makes closing skip the finishing display and closed just dispose the window. Button clicks reach
 * actionPerformed, where cancelling asks for confirmation and then requests the abort on the
 * context.
 */
package de.bravania.client.dms.tools.dataexport;

import de.bravania.client.dms.tools.dataexport.ui.DataExportProgressPanel;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardFrame;
import de.bravania.share.Utils;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * Zeigt den Status des Exportvorganges an.
 */
public class ExportProgressView implements ExportListener {

    private Logger logger = Logger.getLogger(ExportProgressView.class);

    private ExportContext context;

    private DataExportProgressPanel progressPanel = null;
    private ButtonPanel buttonPanel = null;

    private StandardFrame frame = null;

    /**
     * rows is the expected total from the context, negative when unknown; exportedRows counts
     * rowClosed calls processed on the event dispatch thread.
     */
    private int rows;
    private int exportedRows;
    private long startTime = 0;
    /**
     * Elapsed milliseconds at the last estimate update; used to throttle recalculation to about
     * once per second.
     */
    private long lastCalculate = 0;

    private boolean autoOpen;

    /**
     * Once set, closing leaves the display untouched and closed only disposes the frame.
     */
    private boolean aboardSignal = false;

    /**
     * Keeps callbacks from touching progressPanel, buttonPanel and frame before started has
     * created them.
     */
    private boolean started = false;

    /**
     * @param context der Kontext des Exportvorganges
     */
    public ExportProgressView(ExportContext context) {

        this.context = context;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.bravania.client.dms.tools.dataexport.ExportListener#started()
     */
    @Override
    public void started() {

        this.started = true;

        // Both values are read once here; later changes in the context do not reach this view.
        this.rows = this.context.getRows();
        this.autoOpen = this.context.isAutoOpen();

        this.progressPanel = new DataExportProgressPanel();
        this.buttonPanel = new ButtonPanel();

        this.frame = new StandardFrame();
        this.frame.setResizable(false);

        // Gemeinsamer Listener für die Buttons
        ActionListener l = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                ExportProgressView.this.actionPerformed(e);
            }
        };

        this.startTime = System.currentTimeMillis();

        // Without auto-open, the Open and Open-folder buttons are shown but stay disabled until
        // closed enables them. With auto-open, the auto-action chooser and its label are hidden
        // instead.
        if (!this.autoOpen) {
            this.buttonPanel.getButton3().setVisible(true);
            this.buttonPanel.getButton3().setEnabled(false);
            this.buttonPanel.getButton3().setText("Öffnen");
            this.buttonPanel.getButton3().setIcon(IconUtils.loadIcon("/icons/16x16/actions/document-open.png"));

            this.buttonPanel.getButton2().setVisible(true);
            this.buttonPanel.getButton2().setEnabled(false);
            this.buttonPanel.getButton2().setText("Ordner Öffnen");
            this.buttonPanel.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/document-open-folder.png"));

            this.buttonPanel.getButton3().addActionListener(l);
            this.buttonPanel.getButton2().addActionListener(l);
        } else {
            this.progressPanel.getAutoAction().setVisible(false);
            this.progressPanel.getAutoActionLabel().setVisible(false);
        }

        this.buttonPanel.getButton1().setVisible(true);
        this.buttonPanel.getButton1().setEnabled(true);
        this.buttonPanel.getButton1().setText("Abbrechen");
        this.buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-cancel.png"));
        this.buttonPanel.getButton1().addActionListener(l);

        // The window-close box does nothing, so the window can only be left through the buttons,
        // and the cancel confirmation cannot be bypassed.
        this.frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.frame.setButtonPanel(this.buttonPanel);
        this.frame.setTitle("Datenexport...");

        this.frame.setHeaderTitle("Datenexport aus BRAVANIA");

        // A negative row count means the total is unknown, so the bar runs indeterminate and the
        // label omits "von N".
        if (this.rows < 0) {
            this.progressPanel.getProgressLabel().setText("Datensatz 0");
            this.progressPanel.getProgressBar().setIndeterminate(true);
            this.progressPanel.getEtaLabel().setText("Unbekannt");
        } else {
            this.progressPanel.getProgressLabel().setText("Datensatz 0 von " + this.rows);
            this.progressPanel.getProgressBar().setMaximum(this.rows);
        }

        this.frame.setMainComponent(this.progressPanel);

        this.frame.pack();

        this.frame.setLocationRelativeTo(null);
        this.frame.setVisible(true);

        // If the native bring-to-front call fails, only the error code is logged; the window stays
        // open wherever it appeared.
        boolean success = UIUtils.bringToFrontNative(this.frame);

        if (!success) {
            int lastError = UIUtils.getLastErrorNative();
            this.logger.warn("Konnte das Fenster nicht mittels windows-API in den Vordergrund holen. Fehler: "
                    + lastError);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.bravania.client.dms.tools.dataexport.ExportListener#headerAppended(java.lang.String, int,
     * java.lang.String, java.lang.String)
     */
    @Override
    public void headerAppended(String name, int dataType, String javaFormat, String excelFormat) {

        // Nicht benötigt
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.bravania.client.dms.tools.dataexport.ExportListener#rowClosed()
     */
    @Override
    public void rowClosed() {

        if (!this.started) {
            return;
        }

        // Export threads call this method. Each call posts exactly one Runnable that re-enters on
        // the event dispatch thread, so every row is counted once and Swing components change only
        // there.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {

                    ExportProgressView.this.rowClosed();
                }
            });
            return;
        }
        this.exportedRows++;

        this.progressPanel.getProgressBar().setValue(this.exportedRows);

        if (this.rows < 0) {
            this.progressPanel.getProgressLabel().setText("Datensatz " + this.exportedRows);
        } else {
            this.progressPanel.getProgressLabel().setText("Datensatz " + this.exportedRows + " von " + this.rows);
        }

        long timeElapsed = System.currentTimeMillis() - this.startTime;

        // Updates start after 2 s and then happen at most once per second. The 2 s threshold also
        // keeps timeElapsed / 1000 at 2 or more, so the rate division below never divides by zero.
        // Example: with 250 of 1000 rows after 5000 ms, perLineDuration is 20 ms, the ETA is 750 *
        // 20 = 15000 ms, and the rate is 250 / 5 = 50 rows/s.
        if (timeElapsed > 2000 && (timeElapsed - this.lastCalculate) > 1000) {
            long perLineDuration = timeElapsed / this.exportedRows;

            // No ETA is shown for an unknown (negative) or zero total; the label keeps its
            // previous text.
            if (this.rows > 0) {
                long eta = ((this.rows - this.exportedRows) * perLineDuration);
                this.progressPanel.getEtaLabel().setText(Utils.humanReadableTime(eta));
            }

            // Integer division truncates the seconds, so 2999 ms counts as 2 s and the shown rate
            // runs slightly high.
            long rowsPerSecond = this.exportedRows / (timeElapsed / 1000);
            this.progressPanel.getTransferRateLabel().setText("" + rowsPerSecond + " Datensätze/s");
            this.lastCalculate = timeElapsed;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.bravania.client.dms.tools.dataexport.ExportListener#dataAppended(java.lang.String)
     */
    @Override
    public void dataAppended(String value) {

        // Nicht benötigt
    }

    @Override
    public void dataAppended(String value, int dataType, String javaFormat, String excelFormat) {

        // Nicht benötigt
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.bravania.client.dms.tools.dataexport.ExportListener#aboarded(java.lang.String)
     */
    @Override
    public void aboarded(String reason) {

        if (!this.started) {
            return;
        }

        // The flag is set before the dialog, so closing and closed see the abort even while the
        // message is still open.
        this.aboardSignal = true;

        UIUtils.showMessageDialog(null, "Der Exportvorgang wurde von außen abgebrochen.\n\nUrsache: " + reason,
                "Abbruch", 1);
    }

    @Override
    public void aboardedInternal() {

        // Has no started check; the cancel button path has already switched the display to
        // "Vorgang wird abgebrochen...".
        this.aboardSignal = true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.bravania.client.dms.tools.dataexport.ExportListener#closing()
     */
    @Override
    public void closing() {

        if (!this.started) {
            return;
        }

        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {

                    ExportProgressView.this.closing();
                }
            });
            return;
        }

        // This runs only on a normal finish. The bar turns indeterminate and Cancel is disabled,
        // so no abort can be requested while the export finishes.
        if (!this.aboardSignal) {
            this.progressPanel.getProgressAction().setText("Vorgang wird abgeschlossen...");
            this.progressPanel.getEtaLabel().setText("Wenige Augenblicke");
            this.progressPanel.getTransferRateLabel().setText("-");
            this.progressPanel.getProgressBar().setIndeterminate(true);
            this.buttonPanel.getButton1().setEnabled(false);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.bravania.client.dms.tools.dataexport.ExportListener#closed()
     */
    @Override
    public void closed() {

        if (!this.started) {
            return;
        }

        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {

                    ExportProgressView.this.closed();
                }
            });
            return;
        }

        if (!this.aboardSignal) {
            try {
                // With auto-action index 2, the window is disposed and the file opened; with index
                // 1, the window is only disposed. Any other index keeps the window and switches it
                // to its completed state.
                if (this.progressPanel.getAutoAction().getSelectedIndex() == 2) {
                    this.frame.dispose();
                    Desktop.getDesktop().open(this.context.getExportFile());
                } else if (this.progressPanel.getAutoAction().getSelectedIndex() == 1) {
                    this.frame.dispose();
                } else {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {

                            ExportProgressView.this.progressPanel.getAutoAction().setEnabled(false);
                            ExportProgressView.this.progressPanel.getProgressAction()
                                    .setText("Vorgang abgeschlossen!");
                            ExportProgressView.this.progressPanel.getEtaLabel().setText("Abgeschlossen");
                            ExportProgressView.this.progressPanel.getTransferRateLabel().setText("-");
                            ExportProgressView.this.progressPanel.getProgressBar().setIndeterminate(false);
                            ExportProgressView.this.progressPanel.getProgressBar().setValue(
                                    ExportProgressView.this.progressPanel.getProgressBar().getMaximum());
                            ExportProgressView.this.buttonPanel.getButton3().setEnabled(true);
                            ExportProgressView.this.buttonPanel.getButton2().setEnabled(true);
                            ExportProgressView.this.buttonPanel.getButton1().setEnabled(true);
                            // Renaming the cancel button to "Schließen" makes the shared listener
                            // route its next click to the dispose branch in actionPerformed.
                            ExportProgressView.this.buttonPanel.getButton1().setText("Schließen");
                            ExportProgressView.this.buttonPanel.getButton1().setIcon(
                                    IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
                        }
                    });
                }
            } catch (IOException e) {
                // Only Desktop.open in the index-2 branch can throw here; the message names the
                // file type matching the export format.
                this.logger.error("Fehler beim Öffnen der Ausgabedatei: " + e.getLocalizedMessage(), e);

                String fileTypeName = null;

                switch (this.context.getExportFormat()) {
                case TXT:
                case CSV:
                    fileTypeName = "Textdateien";
                    break;

                case XLS:
                case XLSX:
                    fileTypeName = "Excel-Dateien";
                    break;

                default:
                    break;
                }

                UIUtils.showMessageDialog(
                        null,
                        "Fehler beim Öffnen der Ausgabedatei\n\nBitte stellen Sie sicher, dass ein Programm zum öffnen von "
                                + fileTypeName + " auf Ihrem System installiert ist", "Fehler beim Öffnen",
                        1);
            }
        } else {
            // After an abort, the window is simply disposed; the null check covers a frame that
            // was never built.
            if (this.frame != null) {
                this.frame.dispose();
            }
        }
    }

    /**
     * Reagiert auf Aktionen an den Schaltern.
     * 
     * @param e
     */
    private void actionPerformed(ActionEvent e) {

        // The commands compared here are the button texts set in started and closed.
        if ("Abbrechen".equals(e.getActionCommand())) {
            Utils.playInternalSound("/sounds/notify.wav");

            int answer = UIUtils
                    .showConfirmDialog(
                            this.frame,
                            "<html><body><b>Der Export läuft noch.</b><br>Möchten Sie den Vorgang wirklich abbrechen?</body></html>",
                            "Frage", "Vorgang abbrechen", 3, 4);

            // Only an answer of 1 proceeds. The abort is merely requested from the context, and
            // disabling the button prevents a second request while the window waits for closed.
            if (answer == 1) {
                this.context.prepareInternalAboard();
                this.buttonPanel.getButton1().setEnabled(false);
                this.progressPanel.getProgressBar().setIndeterminate(true);
                this.progressPanel.getProgressAction().setText("Vorgang wird abgebrochen...");
            }
        } else if ("Schließen".equals(e.getActionCommand())) {
            this.frame.dispose();
        } else if ("Öffnen".equals(e.getActionCommand())) {
            try {
                // The window is disposed before the file is opened, in both this branch and the
                // folder branch.
                this.frame.dispose();
                Desktop.getDesktop().open(this.context.getExportFile());
            } catch (IOException e1) {
                UIUtils.showMessageDialog(this.frame,
                        "Fehler beim Öffnen der Ausgabedatei: " + e1.getLocalizedMessage(), "Fehler",
                        1);
            }
        } else if ("Ordner Öffnen".equals(e.getActionCommand())) {
            try {
                this.frame.dispose();
                // Opens the directory that contains the export file rather than the file itself.
                Desktop.getDesktop().open(this.context.getExportFile().getParentFile());
            } catch (IOException e1) {
                UIUtils.showMessageDialog(this.frame,
                        "Fehler beim Öffnen des Ordners: " + e1.getLocalizedMessage(), "Fehler",
                        1);
            }
        }
    }

}
