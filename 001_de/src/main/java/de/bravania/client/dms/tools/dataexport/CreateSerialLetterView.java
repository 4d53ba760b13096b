/*
 * Collects the rows of a data export through ExportListener callbacks and turns them into a new
 * Word mail-merge document. ExportContext calls started() to open a progress dialog. It then calls
 * headerAppended, dataAppended and rowClosed to fill the header and data, and finally closed() or
 * one of the aboarded callbacks. On a normal close, a worker thread writes the collected rows to a
 * temporary .xls file with Apache POI, starts Word over COM, creates a document from an optional
 * template and merges it with that file. The panel reports each step, and the dialog can only be
 * dismissed once the worker has ended.
 */
package de.bravania.client.dms.tools.dataexport;

import com.jacob.com.ComFailException;

import de.bravania.client.ClientImpl;
import de.bravania.client.dms.tools.dataexport.ui.CreateBlankoSerialLetterPanel;
import de.bravania.client.nativetools.windows.office.Word;
import de.bravania.client.server.LoginSession;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Führt komplett den kompletten Export für 
 * einen Serienbrief-Export durch.
 */
public class CreateSerialLetterView implements ExportListener {
	
	private static Logger logger = Logger.getLogger(CreateSerialLetterView.class);
	
	private ExportContext exportContext;
	
	private LoginSession loginSession;
	
	/**
	 * Progress panel of the dialog. Its bar runs from 1 to 5 as the worker passes the export, Word
	 * start, instance check, merge and finishing steps.
	 */
	private CreateBlankoSerialLetterPanel createBlankoSerialLetterPanel;
	
	/**
	 * Holds the Beenden button, which is created disabled and is enabled only in the worker's
	 * finally block.
	 */
	private ButtonPanel buttonPanel = null;
	
	/**
	 * Created in started() and disposed either by actionPerformed() or by closed() after an abort.
	 */
	private StandardDialog dialog;
	
	/**
	 * Wird gesetzt, sobald die Datenübertragung gestartet wurde.
	 */
	private boolean started = false;
	
	/**
	 * Speichert alle Werte für eine Zeile.
	 */
	private List<String> currentRow = new ArrayList<String>();
	
	/**
	 * Wurde der Kopf des Berichts bereits exportiert?
	 */
	private boolean headerExported = false;
	
	/**
	 * Der Kopf des Berichts (erste abgeschlossene Zeile).
	 */
	private String[] header;
	
	/**
	 * Die exportierten Datenzeilen.
	 */
	private List<String[]> data = new ArrayList<String[]>();
	
	/**
	 * Flag, ob der Export abgebrochen wurde.
	 */
	private boolean aboardExport = false;
	
	/**
	 * Flag, ob der Export erfolreich abgeschlossen wurde.
	 */
	private boolean exportFinished = false;
	
	/**
	 * Only stores the context and the session. No dialog is built until the context fires
	 * started().
	 */
	public CreateSerialLetterView(ExportContext exportContext, LoginSession loginSession) {
		this.exportContext = exportContext;
		this.loginSession = loginSession;
	}
	
	/**
	 * Fired by ExportContext.startData(). It sets started so that the dataAppended and abort
	 * callbacks stop ignoring events, then builds and shows the dialog.
	 */
	@Override
	public void started() {
		this.started = true;
		
		createBlankoSerialLetterPanel = new CreateBlankoSerialLetterPanel();
		
		ActionListener buttonListener = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				CreateSerialLetterView.this.actionPerformed(e);
			}
		};
		
		buttonPanel = new ButtonPanel();
        buttonPanel.getButton1().setVisible(true);
        // Disabled until the worker ends, because the dialog ignores the window close button and
        // this button is the only way to dispose it.
        buttonPanel.getButton1().setEnabled(false);
        buttonPanel.getButton1().setText("Beenden");
        buttonPanel.getButton1().addActionListener(buttonListener);

		createBlankoSerialLetterPanel.getCurrentProcess().setText("Selektion der Musterdaten");
		
		dialog = new StandardDialog();
		dialog.setResizable(false);
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.setTitle("Neuer Serienbrief");
        dialog.setHeaderTitle("Erstellen eines neuen Serienbriefs");
        dialog.setMainComponent(createBlankoSerialLetterPanel);
        dialog.setButtonPanel(buttonPanel);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
	}
	
	/**
	 * Unlike the data callbacks, this one does not check started. Column names appended before
	 * startData() therefore still land in currentRow and become the header at the first
	 * rowClosed().
	 */
	@Override
	public void headerAppended(String name, int dataType, String javaFormat, String excelFormat) {
		currentRow.add(name);
	}
	
	/**
	 * Wird aufgerufen, wenn eine Zeile abgeschlossen wurde.
	 */
	@Override
	public void rowClosed() {
		// The first closed row is taken as the header and every later one as a data row; either
		// way currentRow is copied to an array and cleared. Example: headers Name and Ort, then
		// rowClosed, then values A and B, then rowClosed gives header [Name, Ort] and data [[A,
		// B]].
		if (headerExported == false) {
			headerExported = true;
			header = currentRow.toArray(new String[]{});
			currentRow.clear();
		} else {
			data.add(currentRow.toArray(new String[]{}));
			currentRow.clear();
		}
	}
	
	@Override
	public void dataAppended(String value) {
		// Values that arrive before started() are dropped.
		if (this.started == false) { return; }

		currentRow.add(value);
	}
	
	@Override
	public void dataAppended(String value, int dataType, String javaFormat, String excelFormat) {
		if (this.started == false) { return; }
		
		currentRow.add(value);
	}
	
	@Override
	public void aboarded(String reason) {
		// Ignored before started(), when no dialog exists yet. Otherwise the reason is shown to
		// the user, and closed() then only disposes the dialog because aboardExport is set.
		if (this.started == false) { return; }

		this.aboardExport = true;
        UIUtils.showMessageDialog(null, "Der Vorgang wurde unterbrochen: " + reason, "Abbruch durch System", JOptionPane.INFORMATION_MESSAGE);
		closed();
	}
	
	/**
	 * Wird aufgerufen, wenn es zu einem internen Fehler kam.
	 */
	@Override
	public void aboardedInternal() {
		// Same as aboarded() but without a message. ExportContext calls this after any failed call
		// to the state.
		if (this.started == false) { return; }

         this.aboardExport = true;
         closed();
	}
	
	/**
	 * Wird vor dem Schließen aufgerufen; hier ist nichts zu tun.
	 */
	@Override
	public void closing() {
		
	}
	
	/**
	 * Schließt den Export ab und erzeugt den Serienbrief in einem eigenen Thread.
	 */
	@Override
	public void closed() {
		// After an abort nothing is exported and the dialog is simply disposed.
		if (this.aboardExport == true) {
			dialog.dispose();
			return;
		}
		
		// Values not yet followed by rowClosed() are kept. With value C pending, it becomes the
		// data row [C], or the header if no row was closed before.
		if (currentRow.size() > 0) {
			rowClosed();
		}
		
		this.exportFinished = true;

		// The export and the Word automation run on a separate thread, so this callback returns to
		// ExportContext without waiting. Any Throwable, including the ExportException from Word,
		// ends in the catch and is shown in the panel instead of propagating.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
			        File xlsFile = performExportData();
			        performSerialLetter(xlsFile);
					createBlankoSerialLetterPanel.getProcessingProgressBar().setValue(5);
					createBlankoSerialLetterPanel.getCurrentProcess().setText("Abgeschlossen");
					createBlankoSerialLetterPanel.getIcon().setIcon(IconUtils.loadIcon("/icons/64x64/actions/dialog-ok.png"));
					createBlankoSerialLetterPanel.getLabel().setText("Der Vorgang wurde erfolgreich abgeschlossen.");
				} catch (Throwable e) {
					logger.error("Es kam zu einem Fehler währen der Verarbeitung: " + e.getLocalizedMessage(), e);
					createBlankoSerialLetterPanel.getCurrentProcess().setText(e.getLocalizedMessage());
					createBlankoSerialLetterPanel.getIcon().setIcon(IconUtils.loadIcon("/icons/64x64/actions/dialog-cancel.png"));
					createBlankoSerialLetterPanel.getLabel().setText("Der Vorgang konnte nicht erfolgeich abgeschlossen werden");
				} finally {
					// Runs on success and failure alike, so the user can always close the dialog
					// afterwards.
					dialog.disableFadeoutEffekt();
					buttonPanel.getButton1().setEnabled(true);
				}
			}
		}, "Serienbriefgenerator").start();
	}

	/**
	 * Schreibt Kopf und Daten in eine temporäre Excel-Datei.
	 * 
	 * @throws IOException 
	 */
	private File performExportData() throws IOException {
		
        // Progress updates from this worker method are posted to the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() { public void run() {
        	CreateSerialLetterView.this.createBlankoSerialLetterPanel.getProcessingProgressBar().setValue(1);
        	CreateSerialLetterView.this.createBlankoSerialLetterPanel.getCurrentProcess().setText("Export der Musterdaten");
		}});

		Workbook workbook = null;
		workbook = new HSSFWorkbook();
		((HSSFWorkbook)workbook).createInformationProperties();

		SummaryInformation summaryInfo = ((HSSFWorkbook)workbook).getSummaryInformation();
		summaryInfo.setAuthor("BRAVANIA");

        // One sheet holds the whole export: row 0 is the header, and data rows follow from row 1
        // in the order they were closed.
        Sheet sheet = workbook.createSheet("Tabelle1");

        DataFormatter defaultFormatter = new DataFormatter(true);

        int rowIndex = 0;
        Row row = null;

        /*
         * Kopf erstellen.
         */
        row = sheet.createRow(rowIndex++);
        // Relies on header having been set by rowClosed(). Each value is written as a string cell
        // at the index it had in its row, so rows may differ in length.
        for (int i = 0; i < header.length; i++) {
        	String col = header[i];
			Cell cell = row.createCell(i);
            defaultFormatter.formatCellValue(cell);
			cell.setCellValue(col);					
        }
        
        /*
         * Daten übertragen
         */
        for (int i = 0; i < data.size(); i++) {
        	row = sheet.createRow(rowIndex++);
        	String[] values = data.get(i);
        	for (int j = 0; j < values.length; j++) {
        		String col = values[j];
				Cell cell = row.createCell(j);
	            defaultFormatter.formatCellValue(cell);
				cell.setCellValue(col);					
        	}
        }

        // The file lives in the default temp directory and is removed only when the JVM exits, so
        // Word can still read it after this method returns.
        File tmpFile = File.createTempFile("export", ".xls");
        tmpFile.deleteOnExit();
        FileOutputStream fileOut = new FileOutputStream(tmpFile);
        // The workbook is written before the stream is flushed and closed.
        workbook.write(fileOut);
        workbook.close();
        fileOut.flush();
        fileOut.close();
        
        return tmpFile;
	}
	
	/**
	 * Startet Word und verbindet die Excel-Datei per Seriendruck mit einem neuen Dokument.
	 * 
	 * @throws ExportException
	 */
	private void performSerialLetter(File xlsFile) throws ExportException {

        SwingUtilities.invokeLater(new Runnable() { public void run() {
        	CreateSerialLetterView.this.createBlankoSerialLetterPanel.getProcessingProgressBar().setValue(2);
        	CreateSerialLetterView.this.createBlankoSerialLetterPanel.getCurrentProcess().setText("Starten von Word");
		}});
		
		Word word = null;
		try {
			// A COM failure here means Word could not be started; it is turned into an
			// ExportException carrying a message for the user.
			word = Word.getInstance();
		} catch (ComFailException e1) {
			throw new ExportException("Word konnte nicht aufgerufen werden. Bitte stellen Sie sicher, dass Microsoft Word richtig installiert wurde!");
		}
		
		File template = null;

    	// Looks first for blanko.dot and then for blanko.dotx in the letter template directory. If
    	// neither exists, template stays null and Word gets a new document without a template.
    	File tmp = null;
    	tmp = new File(ClientImpl.getInstance().getDMSEnvironment().getSerienbriefeVorlagenPath(), "blanko.dot");
    	if (tmp.exists() == true) {
    		template = tmp;
    	} else {
        	tmp = new File(ClientImpl.getInstance().getDMSEnvironment().getSerienbriefeVorlagenPath(), "blanko.dotx");
        	if (tmp.exists() == true) {
        		template = tmp;
        	}
    	}
		
		boolean success = false;
		try {
			
	        SwingUtilities.invokeLater(new Runnable() { public void run() {
	        	CreateSerialLetterView.this.createBlankoSerialLetterPanel.getProcessingProgressBar().setValue(3);
	        	CreateSerialLetterView.this.createBlankoSerialLetterPanel.getCurrentProcess().setText("Prüfen der Instanz");
			}});
	        
			logger.debug("Aktuelle Office-Version: " + word.getVersionString());

	        SwingUtilities.invokeLater(new Runnable() { public void run() {
	        	CreateSerialLetterView.this.createBlankoSerialLetterPanel.getProcessingProgressBar().setValue(4);
	        	CreateSerialLetterView.this.createBlankoSerialLetterPanel.getCurrentProcess().setText("Verbinden der Daten mit dem Dokument");
			}});

    		if (template != null) {
    			logger.debug("Verwende Vorlage: " + template.getAbsolutePath());
    			word.addDocument(template.getAbsolutePath());
    		} else {
    			word.addDocument(null);
    		}
			// Links the document to the .xls file as its mail-merge data source, then points
			// Word's documents path to the template directory.
			word.mailMerge(xlsFile);
			word.setDocumentsPath(ClientImpl.getInstance().getDMSEnvironment().getSerienbriefeVorlagenPath().getAbsolutePath());
		} catch (RuntimeException e) {
			// Runtime errors from the Word calls are wrapped, so the worker shows their message in
			// the panel.
			throw new ExportException(e.getLocalizedMessage(), e);
		} finally {

	        SwingUtilities.invokeLater(new Runnable() { public void run() {
	        	CreateSerialLetterView.this.createBlankoSerialLetterPanel.getProcessingProgressBar().setValue(5);
	        	CreateSerialLetterView.this.createBlankoSerialLetterPanel.getCurrentProcess().setText("Abschließen");
			}});

    		// Both branches make Word visible, so the user sees Word even when the merge threw.
    		if (success == true) {
    			word.setVisible(true);
    			word.bringToFront();
    		} else {
    			word.setVisible(true);
    		}
		}
	}
	
	/**
	 * Called by the Beenden button and only disposes the dialog.
	 */
	private void actionPerformed(ActionEvent e) {
		dialog.dispose();
	}

}
